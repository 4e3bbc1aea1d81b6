package com.syvovan.apprender;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Steps shared by the parent-meeting, authorization and "Mi QR" tests. */
public abstract class PruebaPadres extends PruebaApp {
    /** The host's part: the Firebase provider the system would start. */
    @Before
    public void firebase() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.syvovan.apprender.firebaseinitprovider");
    }

    /** Logs in and reaches the classic main menu (choosing it on frmSelectMenu the first time). */
    protected frmPrincipal menu(String correo, String contrasena) {
        Activity a = entrar(correo, contrasena);
        if (a instanceof frmSelectMenu) {
            pulsar(a, R.id.cmdClasico);
            a = abrir(siguiente(a));
        }
        return (frmPrincipal) a;
    }

    /** Presses a button and opens the screen it starts. */
    protected static <T extends Activity> T abrirDesde(Activity a, int boton) {
        pulsar(a, boton);
        return abrir(siguiente(a));
    }

    protected static void elegir(Activity a, int spinner, int posicion) {
        ((Spinner) a.findViewById(spinner)).setSelection(posicion);
        idle();
    }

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
        // each test is a new process to the host: forget the provider roots an earlier test's storage gave
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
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

    /** The text a QR shown in the ImageView encodes. */
    protected static String leerQR(ImageView imagen) throws Exception {
        Bitmap b = ((BitmapDrawable) imagen.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }
}
