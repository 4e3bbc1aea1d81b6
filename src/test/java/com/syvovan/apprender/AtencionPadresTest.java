/*
 * Tests parent meetings across the meeting menu, the per-area slot screen, the teacher screen and
 * the staff list. A tutor picks a slot from the spinner, whose position 0 is a prompt, and writes
 * a reason. Booking turns that slot's record in "atencion" from "disponible" into "agendada" and
 * stores the student and reason. When the chosen student has no teacher slots, the teacher screen
 * offers a teacher picker and a request instead, and the request then appears in that teacher's
 * list. Staff lists show free and booked slots, and only free slots get a delete button that
 * removes the record.
 */
package com.syvovan.apprender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Arrays;

/** Parent meetings: tutors book area and teacher slots or ask a teacher for a meeting; staff see and delete theirs. */
public class AtencionPadresTest extends PruebaPadres {
    /**
     * The reason is longer than the fifty-character minimum the booking screens check, so it
     * passes.
     */
    static final String MOTIVO = "Queremos revisar juntos el avance de lectura y acordar actividades para casa.";

    private frmAtencionPadres atencion(String correo, String contrasena) {
        return abrirCon(menu(correo, contrasena), R.id.cmd_atencion_a_padres);
    }

    /**
     * Shared booking step: it picks spinner position 1, the first real slot after the prompt,
     * writes the reason, presses the given button and accepts the confirmation. The result alert
     * is left for the caller to read.
     */
    private void agendar(android.app.Activity a, int boton) {
        elegir(a, R.id.cbo_atencionhorarios, 1);
        escribir(a, R.id.txtComentarios, MOTIVO);
        pulsar(a, boton);
        aceptar();
    }

    @Test
    public void elTutorAgendaUnaHoraDeCoordinacion() {
        frmAtencionPadres menu = atencion("tutor@escuela.mx", "tutor123");
        // The meeting menu shows the tutor's currently selected student, the first one by default.
        assertEquals("Ana López Ruiz", texto(menu, R.id.txtAlumno));
        frmAtencionPadresOtros otros = abrirCon(menu, R.id.cmdAtencionCoordinacion);
        assertEquals("Coordinación", texto(otros, R.id.txtArea));
        assertEquals(Arrays.asList("Seleccione horario...", "2024-09-24 09:00", "2024-09-26 11:30"), opciones(otros, R.id.cbo_atencionhorarios));

        agendar(otros, R.id.cmdAgendar);
        // The alert text is passed as the assertion message, so a mismatch prints what was
        // actually shown.
        assertTrue(alerta(), alerta().contains("Se agendó la cita de Ana López Ruiz con Elena Ruiz Soto el 2024-09-24 09:00"));
        aceptar();
        // Accepting the result alert closes the area screen.
        assertTrue(otros.isFinishing());
        // Record id "3" is the first Coordination slot, the one that spinner position 1 selected.
        JsonObject slot = ws.datos().buscar("atencion", "id", "3");
        assertEquals("agendada", slot.get("estado").getAsString());
        assertEquals("A001", slot.get("alumno").getAsString());
        assertEquals(MOTIVO, slot.get("motivo").getAsString());
    }

    @Test
    public void cadaBotonDeAreaPideLasHorasDeSuArea() {
        frmAtencionPadres menu = atencion("tutor@escuela.mx", "tutor123");
        // Each area button lists only its own slots, one per area in the stored data.
        assertEquals(Arrays.asList("Seleccione horario...", "2024-09-27 10:00"),
                opciones(abrirCon(menu, R.id.cmdAtencionDireccion), R.id.cbo_atencionhorarios));
        assertEquals(Arrays.asList("Seleccione horario...", "2024-09-24 13:00"),
                opciones(abrirCon(menu, R.id.cmdAtencionAdministrativo), R.id.cbo_atencionhorarios));
        assertEquals(Arrays.asList("Seleccione horario...", "2024-09-30 09:30"),
                opciones(abrirCon(menu, R.id.cmdAtencionPsicopedagogia), R.id.cbo_atencionhorarios));
    }

    @Test
    public void sinHorarioOConMotivoCortoNoSeAgenda() {
        frmAtencionPadresOtros otros = abrirCon(atencion("tutor@escuela.mx", "tutor123"), R.id.cmdAtencionCoordinacion);
        escribir(otros, R.id.txtComentarios, MOTIVO);
        pulsar(otros, R.id.cmdAgendar);
        assertEquals("Seleccione un horario.", alerta());
        // A slot is now chosen, so the next press gets past the slot check and reaches the
        // reason-length check.
        elegir(otros, R.id.cbo_atencionhorarios, 1);
        escribir(otros, R.id.txtComentarios, "  Quiero una cita.  ");
        pulsar(otros, R.id.cmdAgendar);
        // The short text stays below fifty characters even with its padding, so it is refused.
        assertEquals("Detalla más el motivo de la cita para agendar la solicitud. (mínimo 50 caracteres)", alerta());
        // Neither refused attempt changed the slot.
        assertEquals("disponible", ws.datos().buscar("atencion", "id", "3").get("estado").getAsString());
    }

    @Test
    public void conHorasOfrecidasElTutorAgendaConElProfesor() {
        frmAtencionPadresProfesores p = abrirCon(atencion("tutor@escuela.mx", "tutor123"), R.id.cmdAtencionProfesores);
        assertEquals(Arrays.asList("Seleccione horario...", "2024-09-23 08:00 con Carlos Pérez Vega", "2024-09-25 12:30 con Carlos Pérez Vega"),
                opciones(p, R.id.cbo_atencionhorarios));
        agendar(p, R.id.cmdAgendar);
        assertTrue(alerta(), alerta().contains("Se agendó la cita de Ana López Ruiz con Carlos Pérez Vega el 2024-09-23 08:00"));
        // Position 1 on the teacher screen is record id "1", the earliest teacher slot.
        assertEquals("agendada", ws.datos().buscar("atencion", "id", "1").get("estado").getAsString());
    }

    @Test
    public void sinHorasOfrecidasElTutorPideCitaYElProfesorLaVe() {
        frmPrincipal principal = menu("tutor@escuela.mx", "tutor123");
        // Spinner position 1 selects the second student, who has no teacher slots offered.
        elegir(principal, R.id.cbo_alumnos, 1);
        frmAtencionPadresProfesores p = abrirCon(abrirCon(principal, R.id.cmd_atencion_a_padres), R.id.cmdAtencionProfesores);
        assertEquals("Luis López Ruiz", texto(p, R.id.txtAtencionLeyenda1));
        // Without slots, a teacher picker with its own prompt replaces the slot list.
        assertEquals(Arrays.asList("Seleccione profesor...", "Carlos Pérez Vega"), opciones(p, R.id.cboProfesor));
        elegir(p, R.id.cboProfesor, 1);
        escribir(p, R.id.txtComentarios, MOTIVO);
        pulsar(p, R.id.cmdSolicitarCita);
        aceptar();
        assertTrue(alerta(), alerta().contains("Se envió tu solicitud de cita a Carlos Pérez Vega"));

        ListView lista = atencion("profesor@escuela.mx", "profesor123").findViewById(R.id.lstAtencion);
        // Row 2 of the teacher's list is the new request, after the teacher's existing rows.
        View fila = lista.getAdapter().getView(2, null, lista);
        assertEquals("Solicitud de cita", texto(fila, R.id.listview_item_comentario));
        // A request has no date yet, so it shows "Por acordar" and no delete button.
        assertEquals("Por acordar", texto(fila, R.id.listview_item_fecha));
        assertEquals("Luis López Ruiz", texto(fila, R.id.listview_item_alumno));
        assertEquals(MOTIVO, texto(fila, R.id.listview_item_informacion));
        assertEquals(View.GONE, fila.findViewById(R.id.cmdEliminar).getVisibility());
    }

    @Test
    public void elPersonalVeSusCitasYEliminaUnaHoraLibre() {
        ListView lista = atencion("director@escuela.mx", "director123").findViewById(R.id.lstAtencion);
        // This director account sees two rows: one free slot and one booking.
        assertEquals(2, lista.getAdapter().getCount());
        View libre = lista.getAdapter().getView(0, null, lista);
        assertEquals("Hora Disponible", texto(libre, R.id.listview_item_comentario));
        // A free slot has no tutor, so the tutor field is hidden.
        assertEquals(View.GONE, libre.findViewById(R.id.listview_item_tutor).getVisibility());
        // offered the free slot's row for reuse, as a scrolling list does, the booking still shows its tutor
        View agendada = lista.getAdapter().getView(1, libre, lista);
        assertEquals("DIRECCIÓN", texto(agendada, R.id.listview_item_area));
        // The adapter must set the tutor field back to visible, because the reused row arrives
        // with it hidden.
        assertEquals(View.VISIBLE, agendada.findViewById(R.id.listview_item_tutor).getVisibility());
        assertEquals("María López Ruiz", texto(agendada, R.id.listview_item_tutor));

        libre.findViewById(R.id.cmdEliminar).performClick();
        // idle lets the click's confirmation dialog appear before it is read.
        idle();
        assertEquals("¿Eliminar la hora disponible de Atención a Padres del 2024-09-27 10:00?", alerta());
        aceptar();
        // After deletion the list holds only the booking, and record id "5" is gone from ws.
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals("Cita agendada", texto(lista.getAdapter().getView(0, null, lista), R.id.listview_item_comentario));
        assertNull(ws.datos().buscar("atencion", "id", "5"));
    }
}
