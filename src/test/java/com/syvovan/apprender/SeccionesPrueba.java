package com.syvovan.apprender;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.imageio.ImageIO;

/** Steps shared by the profile, payments, timetable and web-section tests. */
@Config(shadows = SeccionesPrueba.WebViewPost.class)
abstract class SeccionesPrueba extends PruebaApp {
    /** The host's WebView keeps what the app posts (Robolectric's shadow keeps only loadUrl). */
    @Implements(WebView.class)
    public static class WebViewPost extends ShadowWebView {
        String url;
        String cuerpo;

        @Implementation
        protected void postUrl(String url, byte[] datos) {
            this.url = url;
            this.cuerpo = new String(datos, StandardCharsets.US_ASCII);
        }
    }

    /** The school's setting of a module for a role, before its users log in. */
    protected void modulo(String nivel, String clave, String valor) {
        ws.datos().seccion("modulos").getAsJsonObject(nivel).addProperty(clave, valor);
    }

    /** Logs in (camera granted, as the device would) and reaches the classic menu. */
    protected Activity menu(String correo, String contrasena) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity a = entrar(correo, contrasena);
        if (a instanceof frmSelectMenu) {
            pulsar(a, R.id.cmdClasico);
            a = abrir(siguiente(a));
        }
        return a;
    }

    /** Presses a button and starts the screen it opens. */
    protected static <T extends Activity> T abre(Activity a, int boton) {
        pulsar(a, boton);
        return abrir(siguiente(a));
    }

    /** The web view's shadow: what the app handed it. */
    protected static WebViewPost web(Activity a) {
        return Shadow.extract(a.findViewById(R.id.webView));
    }

    /** "address body" of what the screen posted. */
    protected static String post(Activity a) {
        return web(a).url + " " + web(a).cuerpo;
    }

    /** What the app posts for a user: the section's key=value, then the user's token and origin. */
    protected String esperado(String ruta, String claveValor, String correo) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest((correo + "SECRET_KEY_PLACEHOLDER").getBytes(StandardCharsets.UTF_8));
        return ws.url() + "/app" + ruta + " " + claveValor + "&tk=%40" + String.format("%032x", new BigInteger(1, md5)) + "%23&from=kaizen";
    }

    /** Picks the option of the photo dialog and delivers the picked file as the gallery or file chooser would. */
    protected static File elegir(Activity a, int opcion, File archivo) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, opcion, opcion);
        idle();
        ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("nothing was started for a result", pedido);
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(archivo)));
        idle();
        return archivo;
    }

    /** Presses the photo button and picks an image from the gallery. */
    protected static File foto(Activity a, int boton) throws Exception {
        pulsar(a, boton);
        File imagen = File.createTempFile("galeria", ".png");
        imagen.deleteOnExit();
        BufferedImage b = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) b.setRGB(x, y, x < 20 ? 0x2E7D32 : 0xF2A900);
        ImageIO.write(b, "png", imagen);
        return elegir(a, 1, imagen);
    }
}
