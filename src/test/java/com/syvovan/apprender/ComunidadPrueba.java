package com.syvovan.apprender;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Steps shared by the comments, surveys and events tests: the menu, its modules, list rows and the devices' results. */
abstract class ComunidadPrueba extends PruebaApp {
    /** Logs in and reaches the classic menu, choosing it when the app asks. */
    protected Activity menu(String correo, String contrasena) {
        Activity a = entrar(correo, contrasena);
        if (a instanceof frmSelectMenu) {
            pulsar(a, R.id.cmdClasico);
            a = abrir(siguiente(a));
        }
        return a;
    }

    /** Presses a menu button and starts the screen it opens. */
    protected static <T extends Activity> T modulo(Activity menu, int boton) {
        pulsar(menu, boton);
        return abrir(siguiente(menu));
    }

    protected static View fila(Activity a, int lista, int posicion) {
        ListView lv = a.findViewById(lista);
        return lv.getAdapter().getView(posicion, null, lv);
    }

    /** Taps a list row and starts the screen it opens. */
    protected static <T extends Activity> T abrirFila(Activity a, int lista, int posicion) {
        ListView lv = a.findViewById(lista);
        lv.performItemClick(fila(a, lista, posicion), posicion, posicion);
        idle();
        return abrir(siguiente(a));
    }

    /** The last dialog's message without the line break showAlert puts first. */
    protected static String aviso() {
        return alerta().trim();
    }

    protected static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Grants camera and storage, presses the photo button, picks the gallery and delivers a picked image. */
    protected static void foto(Activity a, int boton) throws IOException {
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        pulsar(a, boton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        File imagen = File.createTempFile("galeria", ".png");
        imagen.deleteOnExit();
        BufferedImage b = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) b.setRGB(x, y, x < 20 ? 0x2E7D32 : 0xF2A900);
        ImageIO.write(b, "png", imagen);
        resultado(a, new Intent().setData(Uri.fromFile(imagen)));
    }

    /** Delivers the result of the activity the screen started for a result. */
    protected static void resultado(Activity a, Intent datos) {
        ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("nothing was started for a result", pedido);
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, datos);
        idle();
    }

    protected JsonObject ultimo(String lista) {
        JsonArray l = ws.datos().lista(lista);
        return l.get(l.size() - 1).getAsJsonObject();
    }
}
