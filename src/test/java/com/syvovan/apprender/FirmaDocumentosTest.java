/*
 * Drives the signature screen and the tutor's document screens through a logged-in menu, checking
 * what each action shows, stores on the device and sends to the test server. Every test logs in
 * with the tutor account. The documento helper opens the document list from the menu and then the
 * detail of one row, which is where a signature is configured and a document is sent. Assertions
 * read alert texts, whether a screen is finishing, the local signature file through Configuration,
 * and the server data reached through ws.datos().
 */
package com.syvovan.apprender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** Signature (frmFirmaDigital with its CanvasView) and documents (frmDocumentos, frmDocumentosDetalles). */
public class FirmaDocumentosTest extends PruebaFirmaFiltro {
    /** The tutor's documents, then the detail of the row at that position. */
    private frmDocumentosDetalles documento(Activity principal, int fila) {
        // The list is opened through the menu's document button, so the app fills it as it
        // normally does instead of the test building it by hand.
        frmDocumentos documentos = abrirCon(principal, R.id.cmd_documento);
        ListView lista = documentos.findViewById(R.id.cboListado);
        // Clicking the adapter's own row view at position fila, with the position also passed as
        // the id, starts the detail screen; siguiente then picks up that started intent.
        lista.performItemClick(lista.getAdapter().getView(fila, null, lista), fila, fila);
        return abrir(siguiente(documentos));
    }

    /**
     * Builds a fresh row view through the adapter and reads the text of one child view, so the
     * check does not depend on which rows are laid out on screen.
     */
    private static String fila(ListView lista, int i, int id) {
        return ((TextView) lista.getAdapter().getView(i, null, lista).findViewById(id)).getText().toString();
    }

    @Test
    public void elTutorDibujaYGuardaSuFirma() throws Exception {
        // Row 0 is the first document in the tutor's list; the test only needs some detail screen
        // to reach the signature button from.
        frmDocumentosDetalles detalle = documento(menu("tutor@escuela.mx", "tutor123"), 0);
        pulsar(detalle, R.id.cmdConfigurar);
        // The text the helper returns must be the success message shown after a drawn signature is
        // saved.
        assertEquals("La firma se configuró correctamente.", configurarFirma(detalle));
        File local = new File(Configuration.getUsuarioFirmaNombre(detalle));
        assertEquals("firmafiltro_1.jpg", local.getName());
        // The local copy and the server's firma_1.jpg must hold the same bytes, so the upload sent
        // the stored file unchanged.
        assertArrayEquals(Files.readAllBytes(local.toPath()), ws.datos().archivo("firma_1.jpg"));
        // opened again, the stored signature is the canvas's background
        frmFirmaDigital otra = abrirCon(detalle, R.id.cmdConfigurar);
        // The first child of parentView must have a background, which is how a saved signature is
        // shown again when the screen reopens.
        assertNotNull(((ViewGroup) otra.findViewById(R.id.parentView)).getChildAt(0).getBackground());
    }

    @Test
    public void sinTrazoOTrasLimpiarNoHayFirmaQueGuardar() {
        menu("tutor@escuela.mx", "tutor123");
        // Opened with no extras, the screen is in its normal, non-temporary mode.
        frmFirmaDigital firma = abrir(new Intent(contexto(), frmFirmaDigital.class));
        pulsar(firma, R.id.cmdGuardar);
        assertEquals("Capture su firma", alerta());
        trazar(firma);
        // Clearing after a stroke must return the canvas to the empty state, so the second save
        // gets the same prompt as the first.
        pulsar(firma, R.id.cmdLimpiar);
        pulsar(firma, R.id.cmdGuardar);
        assertEquals("Capture su firma", alerta());
        pulsar(firma, R.id.cmdCerrar);
        assertTrue(firma.isFinishing());
        // Neither attempt reached the server: the tutor's record still has no firma field.
        assertFalse(ws.datos().usuario("tutor@escuela.mx").has("firma"));
    }

    @Test
    public void laFirmaTemporalQuedaSoloEnElDispositivo() {
        menu("tutor@escuela.mx", "tutor123");
        // as the classroom form opens it
        frmFirmaDigital firma = abrir(new Intent(contexto(), frmFirmaDigital.class).putExtra("isTemporal", "1"));
        assertEquals("Aceptar", ((Button) firma.findViewById(R.id.cmdGuardar)).getText().toString());
        trazar(firma);
        pulsar(firma, R.id.cmdGuardar);
        assertTrue(alerta().contains("será borrada del dispositivo al enviar el formato"));
        aceptar();
        assertTrue(firma.isFinishing());
        // A temporary signature is only flagged on the device: the user's stored signature name
        // stays empty and the server record gets no firma.
        assertTrue(Configuration.getFirmaTemporalExiste());
        assertEquals("", Configuration.getUsuarioFirmaNombre(firma));
        assertFalse(ws.datos().usuario("tutor@escuela.mx").has("firma"));
    }

    @Test
    public void elTutorFirmaUnDocumentoQueDespuesApareceFirmado() {
        Activity principal = menu("tutor@escuela.mx", "tutor123");
        // Row 1 is the museum authorization, a document that is not signed yet.
        frmDocumentosDetalles detalle = documento(principal, 1);
        assertEquals("Autorización de salida al museo", texto(detalle, R.id.txtTitulo));
        assertTrue(texto(detalle, R.id.txtContenido).startsWith("Autorizo a mi hijo(a)"));
        pulsar(detalle, R.id.cmdEnviar);
        // Sending before any signature exists is refused with this alert, and accepting it leaves
        // the detail open so the signature can be configured.
        assertEquals("Por favor configura la firma para poder continuar.", alerta());
        aceptar();
        pulsar(detalle, R.id.cmdConfigurar);
        configurarFirma(detalle);
        pulsar(detalle, R.id.cmdEnviar);
        // The first accept confirms the send; the next alert reports the signed document, and
        // accepting it closes the detail.
        aceptar();
        assertEquals("El documento Autorización de salida al museo quedó firmado.", alerta());
        aceptar();
        assertTrue(detalle.isFinishing());

        frmDocumentos documentos = abrirCon(principal, R.id.cmd_documento);
        ListView lista = documentos.findViewById(R.id.cboListado);
        // Reopening the list fetches it again: there are still three documents, with row 1 now
        // marked Si and row 0 still No.
        assertEquals(3, lista.getAdapter().getCount());
        assertEquals("Autorización de salida al museo", fila(lista, 1, R.id.listview_titulo));
        assertEquals("Si", fila(lista, 1, R.id.listview_firmado));
        assertEquals("No", fila(lista, 0, R.id.listview_firmado));
        lista.performItemClick(lista.getAdapter().getView(1, null, lista), 1, 1);
        frmDocumentosDetalles firmado = abrir(siguiente(documentos));
        // A signed document's detail hides both the send and the configure buttons.
        assertEquals(View.GONE, firmado.findViewById(R.id.cmdEnviar).getVisibility());
        assertEquals(View.GONE, firmado.findViewById(R.id.cmdConfigurar).getVisibility());
    }

    @Test
    public void unAlumnoSinDocumentosCierraLaLista() {
        // Removing the documentos key from the server data makes the tutor's list come back empty.
        ws.datos().raiz().remove("documentos");
        frmDocumentos documentos = abrirCon(menu("tutor@escuela.mx", "tutor123"), R.id.cmd_documento);
        assertEquals("No hay documentos disponibles", alerta());
        aceptar();
        assertTrue(documentos.isFinishing());
    }
}
