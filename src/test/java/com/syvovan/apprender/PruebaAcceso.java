package com.syvovan.apprender;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** For the guard's and the tutor's modules: the camera (the QR scanner) and storage are granted, as the user allows them. */
public abstract class PruebaAcceso extends PruebaApp {
    @Before
    public void anfitrion() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** What the screen started last for a result (the device that answers it). */
    protected static Intent pedido(Activity activity) {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }
}
