package com.syvovan.apprender;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.Servidor;

/**
 * Shared test base: the web-service stand-in on a free port with the app pointed at it (apprender.ws), the
 * app's static session reset, the camera allowed and the FileProvider hosted, and the steps a person takes:
 * log in through frmLogin, reach the classic menu, open what a button starts, pick options, read texts and the
 * alert shown, and deliver a device's result (scanner, camera, gallery, file).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {
    protected Servidor ws;

    @Before
    public void iniciarServicio() throws ReflectiveOperationException {
        // each test has new storage folders; FileProvider keeps the roots of the first one for the process
        Field raices = FileProvider.class.getDeclaredField("sCache");
        raices.setAccessible(true);
        ((Map<?, ?>) raices.get(null)).clear();
        // the host's part: Robolectric does not start the manifest's providers, so Firebase and the
        // FileProvider (through which the camera writes the photo) are set up here
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.syvovan.apprender.firebaseinitprovider");
        Robolectric.setupContentProvider(FileProvider.class);
        // the user allows the camera (photos and the QR scanner), as on a device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // the device's keystore, which holds the key of remembered passwords
        LlaveroDelDispositivo.instalar();
        ws = Servidor.iniciar(0);
        System.setProperty("apprender.ws", ws.url());
        // the WebServices calls run on the calling thread; their results are handled when the main looper idles
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Configuration.login = false;
        Configuration.nuevoMenu = false;
        Configuration.leerNuevos = false;
        Configuration.isReturning = false;
        Configuration.mensaje_id = "";
        Configuration.storage = "";
        Configuration.auxiliar = "";
        Configuration.urlAuxiliar = "";
        Configuration.auxiliarContrasena = "";
        Configuration.setUsuario("");
        Configuration.setNivel("");
        Configuration.reiniciaModulos();
    }

    @After
    public void detenerServicio() {
        ws.detener();
        System.clearProperty("apprender.ws");
        FirebaseApp.clearInstancesForTest();
    }

    /** Runs what is posted to the main looper until cond holds (bounded). */
    protected static void esperar(BooleanSupplier cond) {
        long limite = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > limite) fail("tiempo agotado");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in on frmLogin; returns the login screen (its next started activity is the screen after login). */
    protected frmLogin ingresar(String correo, String contrasena) {
        frmLogin login = Robolectric.buildActivity(frmLogin.class).setup().get();
        escribir(login, R.id.txtCorreo, correo);
        escribir(login, R.id.txtContrasena, contrasena);
        login.findViewById(R.id.cmdIngresar).performClick();
        idle();
        return login;
    }

    /** Logs in and starts the screen the app opens after login. */
    protected Activity entrar(String correo, String contrasena) {
        return abrir(siguiente(ingresar(correo, contrasena)));
    }

    /** Logs in and reaches the classic menu, choosing it on frmSelectMenu when the app asks (the first time). */
    protected frmPrincipal menu(String correo, String contrasena) {
        Activity a = entrar(correo, contrasena);
        if (a instanceof frmSelectMenu) {
            pulsar(a, R.id.cmdClasico);
            a = abrir(siguiente(a));
        }
        return (frmPrincipal) a;
    }

    /** Presses the button and opens the screen it starts. */
    protected static <T extends Activity> T abrirCon(Activity a, int boton) {
        pulsar(a, boton);
        return abrir(siguiente(a));
    }

    /** The next screen the activity started (system requests such as permission dialogs are skipped). */
    protected static Intent siguiente(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
            assertNotNull("no screen was started", intent);
        } while ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    /** Starts the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T abrir(Intent intent) {
        try {
            Class<T> clase = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(clase, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void escribir(Activity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    protected static void pulsar(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    protected static void elegir(Activity a, int spinner, int posicion) {
        elegir((Spinner) a.findViewById(spinner), posicion);
    }

    protected static void elegir(Spinner spinner, int posicion) {
        spinner.setSelection(posicion);
        idle();
    }

    protected static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Delivers the result of the activity the screen started for a result (a device: camera, gallery, scanner). */
    protected static void resultado(Activity a, Intent datos) {
        ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("nothing was started for a result", pedido);
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, datos);
        idle();
    }

    /** The scanner the screen launched reads this text. */
    protected static void escanear(Activity a, String contenido) {
        resultado(a, new Intent().putExtra(Intents.Scan.RESULT, contenido));
    }

    /** The text a QR shown in the ImageView encodes. */
    protected static String leerQR(ImageView imagen) throws Exception {
        Bitmap b = ((BitmapDrawable) imagen.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    /** The record the stand-in stored last in that list. */
    protected JsonObject ultimo(String lista) {
        JsonArray l = ws.datos().lista(lista);
        return l.get(l.size() - 1).getAsJsonObject();
    }

    /** The message of the dialog shown last. */
    protected static String alerta() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        TextView mensaje = dialog.findViewById(android.R.id.message);
        return mensaje.getText().toString().trim();
    }

    protected static void aceptar() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A small PNG, as a camera or gallery hands back. */
    protected static final byte[] FOTO = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mM4oaGBFTEMLQkAgl1GARdiiXUAAAAASUVORK5CYII=");

    /** Presses the attach button and picks option 0 camera, 1 gallery or 2 file in the app's choice (see responder). */
    protected static void adjuntar(Activity a, int boton, int opcion, String nombre, byte[] contenido) throws IOException {
        pulsar(a, boton);
        elegir(a, opcion, nombre, contenido);
    }

    /** Picks option 0 camera, 1 gallery or 2 file in the choice the app shows, and answers as that app would. */
    protected static void elegir(Activity a, int opcion, String nombre, byte[] contenido) throws IOException {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, opcion, opcion);
        idle();
        responder(a, nombre, contenido);
    }

    /**
     * Plays the other app the screen started: the camera writes the photo where it is told; the gallery or
     * file app answers with a document of that name. Returns the request it answered.
     */
    protected static Intent responder(Activity a, String nombre, byte[] contenido) throws IOException {
        ShadowActivity.IntentForResult pedido;
        do { // the queue also holds earlier screens and permission requests
            pedido = shadowOf(a).getNextStartedActivityForResult();
        } while (pedido != null && (pedido.requestCode < 1 || pedido.requestCode > 3));
        assertNotNull("nothing started", pedido);
        Intent respuesta = null;
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(pedido.intent.getAction())) {
            try (OutputStream os = contexto().getContentResolver().openOutputStream(pedido.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                os.write(contenido);
            }
        } else {
            File doc = new File(Environment.getExternalStorageDirectory(), "Download/" + nombre);
            doc.getParentFile().mkdirs();
            Files.write(doc.toPath(), contenido);
            respuesta = new Intent().setData(Uri.fromFile(doc));
        }
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, respuesta);
        idle();
        return pedido.intent;
    }

    protected static android.content.Context contexto() {
        return RuntimeEnvironment.getApplication();
    }
}
