package com.syvovan.apprender;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.provider.MediaStore;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Steps shared by the parent-meeting, authorization and "Mi QR" tests: a spinner's options and the camera. */
public abstract class PruebaPadres extends PruebaApp {
    protected static List<String> opciones(Activity a, int spinner) {
        Spinner s = a.findViewById(spinner);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < s.getCount(); i++) r.add(s.getItemAtPosition(i).toString());
        return r;
    }

    /** The camera as the device would act: the user picks "Tomar foto", the camera writes where it was told and answers OK. */
    protected static void capturar(Activity a, int boton) throws Exception {
        // as on a device, the app's external files live under the external storage root (the provider's external-path)
        ShadowEnvironment.setExternalStorageDirectory(a.getExternalFilesDir(null).toPath().getParent().getParent().getParent().getParent());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        pulsar(a, boton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        Intent camara = shadowOf(a).getNextStartedActivityForResult().intent;
        ProviderInfo proveedor = new ProviderInfo();
        proveedor.authority = "com.syvovan.apprender.provider";
        proveedor.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(proveedor);
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        img.setRGB(5, 5, 0xFF0000);
        try (OutputStream os = a.getContentResolver().openOutputStream(camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            ImageIO.write(img, "jpg", os);
        }
        shadowOf(a).receiveResult(camara, Activity.RESULT_OK, null);
        idle();
    }
}
