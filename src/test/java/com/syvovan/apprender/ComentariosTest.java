/*
 * Drives the comments screens end to end against the test web service: a tutor and a student each
 * send a comment to an area, and staff of that area list it, follow its attachment link and answer
 * it. Each test signs in through menu(), opens the screen from the menu button, types and taps,
 * then checks the dialogs shown and the records the service kept, read back through ultimo() and
 * ws.datos(). The first test reopens the list from the same menu to see the answered state, so its
 * steps must run in that order.
 */
package com.syvovan.apprender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** Comments: a tutor or student writes to an area; staff of that area list and answer them. */
public class ComentariosTest extends ComunidadPrueba {
    @Test
    public void elComentarioConFotoDelTutorLlegaADireccionQueLoResponde() throws Exception {
        frmComentarios c = abrirCon(menu("tutor@escuela.mx", "tutor123"), R.id.cmd_comentarios);
        // The tutor is offered four areas while the student below gets two, so the count shows the
        // areas depend on who is signed in.
        assertEquals(4, ((Spinner) c.findViewById(R.id.cbo_area)).getCount());
        escribir(c, R.id.txtComentarios, "El transporte llegó tarde hoy.");
        adjuntar(c, R.id.cmdCapturarFoto, 1, "comentario.png", FOTO);
        pulsar(c, R.id.cmdEnviar);
        // The confirmation names the student the tutor writes about, not the tutor; nothing is
        // reported as sent until it is accepted.
        assertEquals("¿Enviar el comentario de Ana López Ruiz?", alerta());
        aceptar();
        assertEquals("Tu comentario se envió a Dirección.", alerta());
        JsonObject guardado = ultimo("comentarios");
        assertEquals("DIR", guardado.get("area").getAsString());
        assertEquals("A001", guardado.get("alumno").getAsString());
        // The stored attachment is a link; the text after its last slash is the file name the
        // service keeps, and those bytes must equal the photo the screen captured into fotoNueva.
        String adjunto = guardado.get("adjunto").getAsString();
        assertArrayEquals(Files.readAllBytes(new File(c.fotoNueva).toPath()),
                ws.datos().archivo(adjunto.substring(adjunto.lastIndexOf('/') + 1)));

        Activity menu = menu("director@escuela.mx", "director123");
        frmComentariosConsulta lista = abrirCon(menu, R.id.cmd_comentarios);
        // The comment just sent is expected in the first row of the list.
        View fila = fila(lista, R.id.lstDudasSugerencias, 0);
        assertEquals("DIRECCIÓN", texto(fila, R.id.item_area));
        // A tutor's row shows the tutor's name with the student's name in parentheses.
        assertEquals("María López Ruiz (Ana López Ruiz)", texto(fila, R.id.item_tutor_nombre));
        fila.findViewById(R.id.cmd_adjunto).performClick();
        // Tapping the attachment starts a view intent whose data is the same link stored with the
        // comment.
        Intent navegador = siguiente(lista);
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        assertEquals(adjunto, navegador.getDataString());
        fila.findViewById(R.id.cmdResponder).performClick();
        frmComentariosDetalles detalle = abrir(siguiente(lista));
        // Answering opens the detail screen and finishes the list, which is why the list is opened
        // again from the menu before the answer is checked.
        assertTrue(lista.isFinishing());
        assertEquals("El transporte llegó tarde hoy.", texto(detalle.findViewById(android.R.id.content), R.id.item_comentario));
        pulsar(detalle, R.id.cmdEnviar);
        assertEquals("Introduzca la respuesta", alerta());
        escribir(detalle, R.id.item_respuesta_captura, "Ya lo revisamos con la empresa de transporte.");
        adjuntar(detalle, R.id.cmdCapturarFoto, 1, "respuesta.png", FOTO);
        pulsar(detalle, R.id.cmdEnviar);
        aceptar();
        assertEquals("La respuesta se envió.", alerta());

        // Opened afresh, the answered row hides the reply button and shows the block for the
        // reply's attachment.
        fila = fila(abrirCon(menu, R.id.cmd_comentarios), R.id.lstDudasSugerencias, 0);
        assertEquals("Ya lo revisamos con la empresa de transporte.", texto(fila, R.id.item_respuesta));
        assertEquals(View.GONE, fila.findViewById(R.id.cmdResponder).getVisibility());
        assertEquals(View.VISIBLE, fila.findViewById(R.id.item_layout_adjuntorespuesta).getVisibility());
    }

    @Test
    public void elAlumnoComentaSinFotoYCoordinacionLoVeComoDeAlumnoSinContestar() {
        frmComentarios c = abrirCon(menu("alumno@escuela.mx", "alumno123"), R.id.cmd_comentarios);
        Spinner areas = c.findViewById(R.id.cbo_area);
        // A student can only choose between two areas.
        assertEquals(2, areas.getCount());
        pulsar(c, R.id.cmdEnviar);
        assertEquals("Introduzca un comentario", alerta());
        // setSelection with false followed by idle lets the spinner report the choice as a touch
        // would before the text is typed.
        areas.setSelection(1, false);
        idle();
        escribir(c, R.id.txtComentarios, "¿Puedo cambiar de taller?");
        pulsar(c, R.id.cmdEnviar);
        // With no photo the confirmation warns that the comment goes without attachment, and the
        // stored adjunto is then an empty string.
        assertTrue(alerta().endsWith("Se enviará el comentario sin adjunto"));
        aceptar();
        assertEquals("Tu comentario se envió a Coordinación.", alerta());
        assertEquals("", ultimo("comentarios").get("adjunto").getAsString());

        frmComentariosConsulta lista = abrirCon(menu("coordinador@escuela.mx", "coordinador123"), R.id.cmd_comentarios);
        View nuevo = fila(lista, R.id.lstDudasSugerencias, 0);
        // A student's comment shows the enrolment label and number where a tutor's shows the
        // tutor.
        assertEquals("Matrícula:", texto(nuevo, R.id.lbl_tutor));
        assertEquals("M24003", texto(nuevo, R.id.item_tutor));
        assertEquals(View.GONE, nuevo.findViewById(R.id.item_layout_adjunto).getVisibility());
        assertEquals(View.VISIBLE, nuevo.findViewById(R.id.cmdResponder).getVisibility());
        // offered the student's row for reuse, as a scrolling list does, a tutor's comment keeps the tutor labels
        ListView lv = lista.findViewById(R.id.lstDudasSugerencias);
        View tutor = lv.getAdapter().getView(1, nuevo, lv);
        assertEquals("Tutor:", texto(tutor, R.id.lbl_tutor));
        assertEquals("Nombre:", texto(tutor, R.id.lbl_nombre));
        // Row 2 is a comment that already has an answer, so the answer is shown and the reply
        // button hidden.
        View contestado = fila(lista, R.id.lstDudasSugerencias, 2);
        assertEquals("Sí, inicia en octubre los martes a las 14:00.", texto(contestado, R.id.item_respuesta));
        assertEquals(View.GONE, contestado.findViewById(R.id.cmdResponder).getVisibility());
    }

    @Test
    public void enfermeriaNoEntraALaConsulta() {
        // Nursing staff reach the button, but the list screen finishes as soon as it opens.
        frmComentariosConsulta lista = abrirCon(menu("enfermeria@escuela.mx", "enfermeria123"), R.id.cmd_comentarios);
        assertTrue(lista.isFinishing());
    }
}
