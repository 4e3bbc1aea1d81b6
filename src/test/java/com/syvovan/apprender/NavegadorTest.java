/*
 * Drives the web sections of the app as each role sees them. Every test logs in through the
 * classic menu, presses a button and opens the frmNavegador screen it starts. It then compares
 * what that screen posts with the form that esperado builds for the path, key and user. Other
 * tests cover pages loaded by address, links handed to an outside browser, the page's file chooser
 * routed through the attach choice, attachments sent to DownloadManager, and the page's JavaScript
 * dialogs. The static Configuration.auxiliar is shared with the screens.
 */
package com.syvovan.apprender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The web sections: what each menu button and screen hands the WebView, and what the app does with the page's callbacks. */
public class NavegadorTest extends SeccionesPrueba {
    /** Presses each button of the menu and checks the section it posts ("button id, key=value" pairs). */
    private void secciones(Activity menu, String correo, Object... botonYClave) {
        // The varargs alternate a button id and its expected key, so the step is two; an odd count
        // throws when the last key is read.
        for (int i = 0; i < botonYClave.length; i += 2) {
            // Each press opens a new frmNavegador from the same menu activity, which stays alive
            // across the loop.
            frmNavegador n = abrirCon(menu, (Integer) botonYClave[i]);
            String clave = (String) botonYClave[i + 1];
            assertEquals(esperado("/informacion", clave, correo), post(n));
            // The signature layout must show only for keys starting "u9=" (here the documents
            // section). The key is the assertion message, so a failure names the section.
            assertEquals(clave, clave.startsWith("u9=") ? View.VISIBLE : View.GONE, n.findViewById(R.id.layoutFirma).getVisibility());
        }
    }

    @Test
    public void cadaSeccionDelMenuDelTutorSePublicaConElCodigoDelAlumno() {
        // Module values are set before menu() logs in; the three spellings differ and are used as
        // they stand.
        modulo("tutor", "appHorario", "onLine");
        modulo("tutor", "appPerfilAlumno", "isOnline");
        modulo("tutor", "appDocumentos", "Online");
        Activity menu = menu("tutor@escuela.mx", "tutor123");
        // Student sections post the child's code A001, while news (u21) and tools (u18) post the
        // user name "tutor".
        secciones(menu, "tutor@escuela.mx", R.id.cmd_mapacurricular, "u7=A001", R.id.cmd_portafolio, "u8=A001",
                R.id.cmd_calificaciones, "u12=A001", R.id.cmd_transporte, "u14=A001", R.id.cmd_novedades, "u21=tutor",
                R.id.cmd_lunch, "u5=A001", R.id.txtHerramientas, "u18=tutor", R.id.cmd_horarios, "u16=A001",
                R.id.cmd_perfil, "u10=A001", R.id.cmd_documento, "u9=A001");
        // A second visit to the documents section checks that its signature button starts
        // frmFirmaDigital.
        frmNavegador documento = abrirCon(menu, R.id.cmd_documento);
        pulsar(documento, R.id.cmdFirma);
        assertEquals(frmFirmaDigital.class.getName(), siguiente(documento).getComponent().getClassName());
    }

    @Test
    public void elPersonalYElAlumnoPublicanSuNivelOSuCodigoSegunLaSeccion() {
        modulo("profesor", "appHorario", "onLine");
        modulo("alumno", "appHorario", "onLine");
        // Grades post "u12=1" for the teacher rather than the user name, unlike the teacher's
        // other sections.
        secciones(menu("profesor@escuela.mx", "profesor123"), "profesor@escuela.mx", R.id.cmd_transporte, "u14=profesor",
                R.id.cmd_lunch, "u6=profesor", R.id.cmd_calificaciones, "u12=1", R.id.cmd_recoger_alumnos, "u20=profesor",
                R.id.cmd_horarios, "u16=profesor", R.id.cmd_novedades, "u21=profesor", R.id.txtHerramientas, "u18=profesor");
        // The student posts his own code A003 for grades and schedules, but his user name for
        // transport.
        secciones(menu("alumno@escuela.mx", "alumno123"), "alumno@escuela.mx", R.id.cmd_calificaciones, "u12=A003",
                R.id.cmd_horarios, "u16=A003", R.id.cmd_transporte, "u14=alumno");
    }

    @Test
    public void lasSeccionesQueAbrenOtrasPantallasPublicanLoQueEstasDejan() {
        frmEventosMenu eventos = abrirCon(menu("director@escuela.mx", "director123"), R.id.cmd_actividades);
        // The events list is reached through the frmEventosMenu screen, not straight from the
        // menu.
        assertEquals(esperado("/informacion", "u19=director", "director@escuela.mx"), post(abrirCon(eventos, R.id.cmdEventosLista)));

        String v = "vigilancia@escuela.mx";
        Activity vigilancia = menu(v, "vigilancia123");
        assertEquals(esperado("/informacion", "u11=vigilancia", v), post(abrirCon(abrirCon(vigilancia, R.id.cmd_asistencia), R.id.cmdAlumno)));
        frmFiltroEscolar filtro = abrirCon(abrirCon(vigilancia, R.id.cmd_filtroescolar), R.id.cmdFiltroAlumno);
        assertEquals(esperado("/informacion", "u4=vigilancia", v), post(abrirCon(filtro, R.id.cmdConsultar)));
        frmAutorizacionesVigilante autorizaciones = abrirCon(vigilancia, R.id.cmd_autorizaciones);
        // The search by paternal surname must return at least one student, since the first row of
        // the list is clicked.
        escribir(autorizaciones, R.id.txtPaterno, "martinez");
        frmAutorizacionesVigilanteResultados encontrados = abrirCon(autorizaciones, R.id.cmdConsultar);
        ListView lista = encontrados.findViewById(R.id.cboAlumnos);
        lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
        // Student code and user are joined by a colon, which the posted form encodes as %3A.
        assertEquals(esperado("/informacion", "u1=A003%3Avigilancia", v), post(abrir(siguiente(encontrados))));
        pulsar(autorizaciones, R.id.cmdEscanear);
        // The scanner's result is delivered by hand to the request the screen started, with the
        // barcode text as SCAN_RESULT.
        shadowOf(autorizaciones).receiveResult(shadowOf(autorizaciones).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "EXP 7F3K"));
        // The space in the scanned text is form-encoded as "+".
        assertEquals(esperado("/informacion", "u15=EXP+7F3K", v), post(abrir(siguiente(autorizaciones))));
        // a section the web view does not know closes it without loading anything
        Configuration.auxiliar = "otra";
        frmNavegador otra = abrir(new Intent(contexto(), frmNavegador.class));
        assertTrue(otra.isFinishing());
        assertNull(web(otra).url);

        String p = "profesor@escuela.mx";
        Activity profesor = menu(p, "profesor123");
        // The gallery from the classroom screen posts the teacher's user name, but the tutor's
        // gallery posts the student code.
        assertEquals(esperado("/informacion", "u13=profesor", p), post(abrirCon(abrirCon(profesor, R.id.cmd_salon), R.id.cmdGaleria)));
        assertEquals(esperado("/informacion", "u2=1", p), post(abrirCon(abrirCon(profesor, R.id.cmd_tareas), R.id.cmdTareasConsulta)));
        String t = "tutor@escuela.mx";
        Activity tutor = menu(t, "tutor123");
        assertEquals(esperado("/informacion", "u13=A001", t), post(abrirCon(abrirCon(tutor, R.id.cmd_salon), R.id.cmdGaleria)));
    }

    @Test
    public void lasDireccionesConfiguradasSeAbrenTalCual() {
        // The "{url}" in the configured address is expected to become the server's own address, as
        // the calendario check shows.
        modulo("tutor", "appCalendario", "{url}/files/calendario.html");
        modulo("tutor", "appDocumentos", "Online");
        Activity menu = menu("tutor@escuela.mx", "tutor123");
        abrirCon(menu, R.id.cmd_documento);
        int[] botones = {R.id.txtManual, R.id.txtPrivacidad, R.id.txtTerminos, R.id.cmd_calendario_escolar};
        String[] paginas = {"manual", "privacidad", "terminos", "calendario"};
        for (int i = 0; i < botones.length; i++) {
            frmNavegador n = abrirCon(menu, botones[i]);
            // These pages are loaded by address rather than posted, so the shadow's post url stays
            // null and no signature row shows.
            assertEquals(ws.url() + "/files/" + paginas[i] + ".html", web(n).getLastLoadedUrl());
            assertNull(web(n).url);
            assertEquals(View.GONE, n.findViewById(R.id.layoutFirma).getVisibility());
        }
        pulsar(menu, R.id.txtManual);
        // Recreating the controller plays a rotation; the new activity must load the manual again.
        ActivityController<frmNavegador> girada = Robolectric.buildActivity(frmNavegador.class, siguiente(menu)).setup();
        girada.recreate(); // rotated: still the manual
        frmNavegador manual = girada.get();
        assertEquals(ws.url() + "/files/manual.html", web(manual).getLastLoadedUrl());
        // The page's alert is answered with true, so its script continues.
        assertEquals("the page's script goes on", List.of(true), alertaDeLaPagina(manual, "Listo"));
        // Both buttons leave the app with ACTION_VIEW. The selector's "http:" data lets any
        // browser take the intent.
        for (int boton : new int[]{R.id.cmd_santillana, R.id.cmd_unoi}) {
            pulsar(menu, boton);
            Intent navegador = shadowOf(menu).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, navegador.getAction());
            assertEquals(ws.url() + (boton == R.id.cmd_santillana ? "/files/santillana.html" : "/files/unoi.html"), navegador.getDataString());
            assertEquals("http:", navegador.getSelector().getDataString());
        }
    }

    @Test
    public void elSelectorDeArchivosDeLaPaginaPasaPorMultimedia() throws Exception {
        Activity menu = menu("tutor@escuela.mx", "tutor123");
        pulsar(menu, R.id.cmd_portafolio);
        ActivityController<frmNavegador> c = Robolectric.buildActivity(frmNavegador.class, siguiente(menu)).setup();
        frmNavegador n = c.get();
        WebChromeClient chrome = web(n).getWebChromeClient();
        List<Uri[]> respuestas = new ArrayList<>();
        // The page's callback is respuestas::add, so each answer the app gives the page is
        // recorded in order.
        chrome.onShowFileChooser(n.findViewById(R.id.webView), respuestas::add, null);
        byte[] pdf = "%PDF-1.4 boleta".getBytes(StandardCharsets.US_ASCII);
        // Option 2 is the file app; the picked document is copied to the "seleccion" file and
        // handed to the page as a file: URI.
        elegir(n, 2, "boleta.pdf", pdf);
        assertEquals(1, respuestas.size());
        assertEquals("file:" + Configuration.getFileName("seleccion", ".pdf"), respuestas.get(0)[0].toString());
        assertArrayEquals(pdf, Files.readAllBytes(new File(Configuration.getFileName("seleccion", ".pdf")).toPath()));

        // This chooser is left unanswered. Pausing and resuming must make the app answer null, so
        // the page's callback is not left pending.
        chrome.onShowFileChooser(n.findViewById(R.id.webView), respuestas::add, null);
        idle();
        c.pause().resume();
        assertEquals(2, respuestas.size());
        assertNull(respuestas.get(1));

        // rotated while the picker is open: the new screen takes the pick without failing
        chrome.onShowFileChooser(n.findViewById(R.id.webView), respuestas::add, null);
        c.recreate();
        c.get().onActivityResult(3, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Download/boleta.pdf"))));
    }

    @Test
    public void losAdjuntosVanAlGestorDeDescargasYLosAvisosDeLaPaginaSeContestan() throws Exception {
        frmNavegador n = abrirCon(menu("tutor@escuela.mx", "tutor123"), R.id.cmd_portafolio);
        String url = ws.url() + "/files/boleta?id=7";
        // The file name comes from the Content-Disposition header, and the request goes to
        // DownloadManager rather than to the WebView.
        web(n).getDownloadListener().onDownloadStart(url, "WebView", "attachment; filename=\"boleta_A001.pdf\"", "application/pdf", 15);
        DownloadManager dm = (DownloadManager) n.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request r = shadowOf(dm).getRequest(0);
        assertEquals(url, shadowOf(r).getUri().toString());
        assertTrue(shadowOf(r).getDestination().toString().endsWith("/Download/boleta_A001.pdf"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(r).getNotificationVisibility());
        assertEquals("Descargando adjunto", ShadowToast.getTextOfLatestToast());

        WebChromeClient chrome = web(n).getWebChromeClient();
        WebView w = n.findViewById(R.id.webView);
        // The listener does nothing; the shadow records whether the result was confirmed or
        // cancelled.
        JsResult firmar = new JsResult(x -> { });
        // A confirm whose text begins "¿@Firmar" is handled by the app: with no signature set up,
        // it warns and cancels.
        assertTrue(chrome.onJsConfirm(w, url, "¿@Firmar el documento?", firmar));
        assertEquals("Por favor configura la firma para poder continuar.", alerta());
        assertTrue(((ShadowJsResult) Shadow.extract(firmar)).wasCancelled());
        // A plain alert of the page is shown as a dialog, and the page receives true.
        List<Boolean> pagina = alertaDeLaPagina(n, "Documento guardado");
        assertEquals("Documento guardado", alerta());
        assertEquals(List.of(true), pagina);
    }
}
