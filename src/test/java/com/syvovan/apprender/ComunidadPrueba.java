package com.syvovan.apprender;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Steps shared by the comments, surveys and events tests: list rows and the gallery's result. */
abstract class ComunidadPrueba extends PruebaApp {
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
}
