/*
 * Drives the inbox and message detail screens against the test server's mensajes list, where each
 * message has a recipient, a type, a date and the entregado and leido flags. After a login on the
 * classic menu, the inbox opens by itself when there are unread messages. Tests therefore take the
 * menu's next started screen as that inbox, or finish it before opening the inbox from the menu
 * button. enviar adds messages on the server, and the tests then check row titles and icons, the
 * local copy through Configuration, and the server's flags. The directory test checks the login's
 * directory text and its one email link.
 */
package com.syvovan.apprender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Messages: the inbox, a message's detail, the inbox opening itself after login, pruning, and the directory. */
public class MensajesTest extends PruebaApp {
    private static final String TUTOR = "tutor@escuela.mx";

    @Test
    public void losNoLeidosAbrenLaBandejaTrasElLoginYLosViejosSePodan() {
        // Dated now, this notice is newer than every stored message, so it becomes row 0.
        enviar(20, "C", "Cita de Atención a Padres", "Coordinación ha agendado una cita de Atención a Padres para hoy.");
        frmPrincipal menu = menu();
        frmMensajes bandeja = abrir(siguiente(menu));
        // newest first; the old appointment notice (id 2) is pruned, today's one is kept
        assertEquals(Arrays.asList("Cita de Atención a Padres", "Pago de inscripción recibido", "Cierre del primer periodo",
                "Tarea de Matemáticas", "Cita con Dirección", "Suspensión de clases"), titulos(bandeja));
        // The 17-character prefix that titulos drops is the date, the time and one space, as in
        // 2024-09-13 11:00 here.
        assertTrue(titulo(lista(bandeja), 1).startsWith("2024-09-13 11:00 "));
        assertNull(Configuration.getMensaje(contexto(), "2"));
        // Message 2 no longer has a local copy, yet the server records it as entregado.
        assertTrue(servidor(2).get("entregado").getAsBoolean());
    }

    @Test
    public void elMenuLateralDelAlumnoAbreSusNoLeidos() {
        // Both the saved setting and the static flag are set, so the login goes straight to the
        // side menu.
        Configuration.getUpdateConfiguracion(contexto(), "menuNuevo", "true");
        Configuration.nuevoMenu = true;
        Activity menu = entrar("alumno@escuela.mx", "alumno123");
        assertTrue(menu instanceof frmPrincipalNuevo);
        assertEquals(Arrays.asList("Proyecto de Ciencias"), titulos(abrir(siguiente(menu))));
    }

    @Test
    public void laBandejaDelMenuTraeLosNuevosYSeVacia() {
        frmPrincipal menu = menu();
        // The inbox that opened by itself is closed, so the menu button opens a new one that
        // fetches again.
        abrir(siguiente(menu)).finish();
        enviar(21, "T", "Tarea de Español", "Leer el capítulo 3.");
        frmMensajes bandeja = abrirCon(menu, R.id.cmd_mensajes);
        // Six rows: the new message joins the five from the first fetch.
        assertEquals(6, lista(bandeja).getAdapter().getCount());
        assertEquals("Tarea de Español", titulos(bandeja).get(0));
        // Fetching marks the new message entregado on the server.
        assertTrue(servidor(21).get("entregado").getAsBoolean());

        pulsar(bandeja, R.id.cmdVaciar);
        assertEquals("Se eliminarán todos los mensajes. ¿Continuar?", alerta());
        aceptar();
        assertTrue(bandeja.isFinishing());
        // everything was acknowledged, so the next fetch brings nothing back
        frmMensajes vacia = abrirCon(menu, R.id.cmd_mensajes);
        // With no messages the adapter holds a single text item instead of message rows, and the
        // empty-inbox button is hidden.
        assertEquals("No hay mensajes disponibles", lista(vacia).getAdapter().getItem(0));
        assertEquals(View.GONE, vacia.findViewById(R.id.cmdVaciar).getVisibility());
    }

    @Test
    public void laBandejaSeAbreTrasVerElDetalleDeUnaEncuesta() {
        frmPrincipal menu = menu();
        abrir(siguiente(menu)).finish();
        frmEncuestas encuestas = abrirCon(menu, R.id.cmd_encuestas);
        ListView lv = encuestas.findViewById(R.id.cboEncuestas);
        // Opens the first survey's detail; the inbox opened after closing it must stay open.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        abrir(siguiente(encuestas)).finish();
        assertFalse(abrirCon(menu, R.id.cmd_mensajes).isFinishing());
    }

    @Test
    public void sinServicioLaBandejaAvisaYSeCierra() {
        frmPrincipal menu = menu();
        abrir(siguiente(menu));
        // The service stops after the first inbox, so the inbox opened from the menu gets a
        // connection error and closes once the alert is accepted.
        ws.detener();
        frmMensajes bandeja = abrirCon(menu, R.id.cmd_mensajes);
        assertTrue(alerta().startsWith("No se logró conectar al servidor."));
        aceptar();
        assertTrue(bandeja.isFinishing());
    }

    @Test
    public void elDetalleSeMarcaLeidoAbreSuAdjuntoYSeElimina() {
        frmMensajes bandeja = abrir(siguiente(menu()));
        frmMensajesDetalles detalle = abrirMensaje(bandeja, "Suspensión de clases");
        assertEquals("2024-09-10 09:00 hrs.", texto(detalle, R.id.txtAvisoDetalleFecha));
        assertEquals("Suspensión de clases", texto(detalle, R.id.txtAvisoDetalleTitulo));
        assertEquals("El viernes no habrá clases por junta de consejo técnico.", texto(detalle, R.id.txtAvisoDetalleContenido));
        // Opening the detail marks the message read both on the server and in the local copy.
        assertTrue(servidor(1).get("leido").getAsBoolean());
        assertEquals(1, Configuration.getMensaje(contexto(), "1").getLeido());

        pulsar(detalle, R.id.cmdVerAdjunto);
        Intent adjunto = siguiente(detalle);
        assertEquals(Intent.ACTION_VIEW, adjunto.getAction());
        // The attachment is a server file, opened with ACTION_VIEW on its URL under the test
        // server.
        assertEquals(ws.url() + "/files/circular.html", adjunto.getDataString());

        pulsar(detalle, R.id.cmdEliminar);
        aceptar();
        assertTrue(detalle.isFinishing());
        // Deleting closes the detail, sets the global isReturning flag and removes the local copy.
        assertTrue(Configuration.isReturning);
        assertNull(Configuration.getMensaje(contexto(), "1"));
    }

    @Test
    public void unArchivoLocalSeAbreConUnaUriDelProveedor() throws Exception {
        // checkStorage runs before getFileName so the file path points into prepared storage.
        Configuration.checkStorage(contexto());
        java.io.File pdf = new java.io.File(Configuration.getFileName("circular", ".pdf"));
        java.nio.file.Files.write(pdf.toPath(), new byte[]{'%', 'P', 'D', 'F'});
        Configuration.openFile(contexto(), pdf.getPath());
        // openFile is given the application context, so the start is recorded on the application.
        Intent ver = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("content", ver.getData().getScheme());
        assertEquals("application/pdf", ver.getType());
        // The viewer gets a content URI from the provider with read permission granted, not a file
        // path, and the type is application/pdf for this .pdf file.
        assertTrue((ver.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void elIconoSigueElTipoYSiSeLeyo() {
        frmPrincipal menu = menu();
        frmMensajes bandeja = abrir(siguiente(menu));
        ListView lv = lista(bandeja);
        // There are five unread rows, each with its type's unread icon; only the last row has an
        // attachment clip, and 0 means no drawable.
        assertEquals(Arrays.asList(R.drawable.ic_iconopagonuevo, R.drawable.ic_iconociclonuevo, R.drawable.ic_iconotareanuevo,
                R.drawable.ic_iconocitanuevo, R.drawable.ic_iconoavisonuevo), iconos(lv, R.id.listview_image));
        assertEquals(Arrays.asList(0, 0, 0, 0, R.drawable.ic_iconoclip), iconos(lv, R.id.listview_image_clip));

        abrirMensaje(bandeja, "Pago de inscripción recibido");
        pulsar(menu, R.id.cmd_mensajes);
        // After the payment message has been read, a new inbox shows its read icon in row 0.
        assertEquals(R.drawable.ic_iconopago, (int) iconos(lista(abrir(siguiente(menu))), R.id.listview_image).get(0));
    }

    @Test
    public void elDirectorioMuestraElTextoDelLoginConSusEnlaces() {
        frmPrincipal menu = menu();
        // The inbox started after login is consumed here, so the next start read belongs to the
        // directory.
        siguiente(menu);
        frmDirectorio directorio = abrirCon(menu, R.id.txtDirectorio);
        EditText txt = directorio.findViewById(R.id.txtDirectorio);
        assertTrue(txt.getText().toString().startsWith("DIRECTORIO\n\nDirección: 55 5555 0100\nControl Escolar: 55 5555 0101"));
        URLSpan[] enlaces = ((Spanned) txt.getText()).getSpans(0, txt.length(), URLSpan.class);
        // Only the email address is a link, and clicking it opens a mailto URI.
        assertEquals(1, enlaces.length);
        enlaces[0].onClick(txt);
        Intent correo = siguiente(directorio);
        assertEquals(Intent.ACTION_VIEW, correo.getAction());
        assertEquals("mailto:control@escuela.mx", correo.getDataString());
    }

    /** The tutor logs in on the classic menu; its next started screen is the inbox it opened by itself. */
    private frmPrincipal menu() {
        return menu(TUTOR, "tutor123");
    }

    /** The school sends the tutor a new message, dated now. */
    private void enviar(int id, String tipo, String titulo, String contenido) {
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("destinatario", TUTOR);
        m.addProperty("tipo", tipo);
        m.addProperty("titulo", titulo);
        m.addProperty("contenido", contenido);
        // ahora gives the server's current time, which makes this the newest message.
        m.addProperty("fecha", ws.datos().ahora());
        m.addProperty("entregado", false);
        ws.datos().lista("mensajes").add(m);
    }

    private JsonObject servidor(int id) {
        // The id is matched as text.
        return ws.datos().buscar("mensajes", "id", String.valueOf(id));
    }

    private static frmMensajesDetalles abrirMensaje(frmMensajes bandeja, String titulo) {
        ListView lv = lista(bandeja);
        // The row is found by its title, so callers do not depend on the row order.
        int i = titulos(bandeja).indexOf(titulo);
        lv.performItemClick(fila(lv, i), i, i);
        return abrir(siguiente(bandeja));
    }

    private static ListView lista(Activity bandeja) {
        return bandeja.findViewById(R.id.lstMensajes);
    }

    private static View fila(ListView lv, int i) {
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String titulo(ListView lv, int i) {
        return ((TextView) fila(lv, i).findViewById(R.id.listview_item_title)).getText().toString();
    }

    /** Each row's title without its date ("yyyy-MM-dd HH:mm "). */
    private static List<String> titulos(Activity bandeja) {
        ListView lv = lista(bandeja);
        List<String> t = new ArrayList<>();
        // substring(17) removes the date prefix, so a row whose text is shorter than 17 characters
        // throws.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) t.add(titulo(lv, i).substring(17));
        return t;
    }

    /** The drawable resource each row's image shows (0 for none). */
    private static List<Integer> iconos(ListView lv, int id) {
        List<Integer> r = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Drawable d = ((ImageView) fila(lv, i).findViewById(id)).getDrawable();
            // getCreatedFromResId gives the resource a drawable was loaded from, so icons compare
            // as resource ids.
            r.add(d == null ? 0 : shadowOf(d).getCreatedFromResId());
        }
        return r;
    }
}
