package com.syvovan.apprender;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Steps shared by the classroom, profile, payments, timetable and web-section tests. */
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

    /** The web view's shadow: what the app handed it. */
    protected static WebViewPost web(Activity a) {
        return Shadow.extract(a.findViewById(R.id.webView));
    }

    /** The page calls alert(mensaje): the app takes it; returns how it answered the page (true: confirmed). */
    protected static List<Boolean> alertaDeLaPagina(Activity a, String mensaje) {
        List<Boolean> respuestas = new ArrayList<>();
        assertTrue(web(a).getWebChromeClient().onJsAlert(a.findViewById(R.id.webView), "", mensaje,
                new JsResult(x -> respuestas.add(x.getResult()))));
        return respuestas;
    }

    /** "address body" of what the screen posted. */
    protected static String post(Activity a) {
        return web(a).url + " " + web(a).cuerpo;
    }

    /** What the app posts for a user: the section's key=value, then the user's token and origin. */
    protected String esperado(String ruta, String claveValor, String correo) {
        return ws.url() + "/app" + ruta + " " + claveValor + "&tk=%40" + Configuration.getMD5(correo) + "%23&from=kaizen";
    }
}
