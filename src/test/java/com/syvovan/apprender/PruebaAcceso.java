package com.syvovan.apprender;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.client.android.Intents;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Helpers for the guard's and the tutor's modules: open a module from the classic menu, and the host's part of
 * the QR scanner (the scanned text comes back to the screen that launched it).
 */
public abstract class PruebaAcceso extends PruebaApp {
    @Before
    public void anfitrion() {
        // the host's part: Robolectric starts none of the manifest's providers
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty())
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.syvovan.apprender.firebaseinitprovider");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Logs in, takes the classic menu and presses the module's button there; returns the screen it opens. */
    protected <T extends Activity> T modulo(String correo, String contrasena, int boton) {
        frmSelectMenu seleccion = (frmSelectMenu) entrar(correo, contrasena);
        pulsar(seleccion, R.id.cmdClasico);
        frmPrincipal menu = abrir(siguiente(seleccion));
        pulsar(menu, boton);
        return abrir(siguiente(menu));
    }

    /** The scanner the screen launched reads this text. */
    protected static void escanear(Activity activity, String contenido) {
        shadowOf(activity).receiveResult(pedido(activity), Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contenido));
        idle();
    }

    /** What the screen started last for a result (the device that answers it). */
    protected static Intent pedido(Activity activity) {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The message of the alert shown last (showAlert puts a line break before it). */
    protected static String mensaje() {
        return alerta().trim();
    }

    protected static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected JsonObject ultimo(String lista) {
        JsonArray l = ws.datos().lista(lista);
        return l.get(l.size() - 1).getAsJsonObject();
    }
}
