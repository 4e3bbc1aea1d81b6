/*
 * Robolectric tests for tasks. A teacher creates a task from frmTareas (opened from
 * frmTareasMenu), and tutors list tasks in frmTareas, open frmTareasDetalles and send either
 * evidence or a comment. Results are checked against the service's "tareas" list; the task a test
 * creates sits at index 2, after two existing ones. Due dates are chosen with the shared
 * date-picker helpers, and habil computes weekdays so the chosen days stay selectable whatever day
 * the tests run.
 */
package com.syvovan.apprender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Tasks: the teacher gives them from "Tareas"; tutors and students list them, read one and answer it. */
public class TareasTest extends PruebaAvisosTareas {

    /**
     * The service's list keeps its order, so index 2 is the task created during the test.
     */
    private JsonObject tarea(int i) {
        return ws.datos().lista("tareas").get(i).getAsJsonObject();
    }

    /**
     * The URL of the first attachment.
     */
    private static String adjunto(JsonObject o) {
        return o.getAsJsonArray("adjuntos").get(0).getAsJsonObject().get("adjunto").getAsString();
    }

    /** The n-th weekday after today. */
    private static Calendar habil(int n) {
        // Starts at today and moves forward one day at a time, counting only Monday to Friday; n =
        // 0 returns today. For example, from a Friday: Saturday and Sunday are skipped and Monday
        // brings n from 1 to 0, so habil(1) is Monday.
        Calendar c = Calendar.getInstance();
        while (n > 0) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            if (c.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) n--;
        }
        return c;
    }

    private static boolean fuera(DatePickerDialog dpd, Calendar c) {
        // Passes the Calendar fields as they are, including the 0-based month that isOutOfRange
        // expects.
        return dpd.isOutOfRange(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    private static ListView lista(frmTareas t) {
        ListView lista = t.findViewById(R.id.lstTareas);
        // The ListView shadow builds the row views, so getChildAt returns rows. It runs on every
        // call so the rows follow the current adapter.
        shadowOf(lista).populateItems();
        return lista;
    }

    private static String descripcion(frmTareas t, int fila) {
        return texto(lista(t).getChildAt(fila), R.id.listview_item_descripcion);
    }

    private static frmTareasDetalles detalle(frmTareas t, int fila) {
        // Each row has its own details button; the details screen comes from the intent that
        // button starts.
        lista(t).getChildAt(fila).findViewById(R.id.cmdVerDetalles).performClick();
        return abrir(siguiente(t));
    }

    /**
     * A teacher gives a task to the whole group, with a photo and evidence required. The tutor
     * sees it first in the list, opens its attachment, is recorded under "vistas" on reading it,
     * and uploads evidence saved for student A001.
     */
    @Test
    public void elProfesorDejaTareaConFotoYElTutorLaVeYEntregaEvidencia() throws Exception {
        frmTareasMenu menuTareas = abrirCon(menu("profesor@escuela.mx", "profesor123"), R.id.cmd_tareas);
        pulsar(menuTareas, R.id.cmdTareasConsulta);
        assertEquals(frmNavegador.class.getName(), siguiente(menuTareas).getComponent().getClassName());
        assertEquals("profesor_tareas", Configuration.auxiliar);
        frmTareas form = abrirCon(menuTareas, R.id.cmdTareasNuevo);
        escribir(form, R.id.txtContenido, "Traer una foto de su mascota.");
        // habil(1) is used because today and weekends are outside the picker's range, as the
        // form-rules test shows.
        fecha(form, R.id.txtFecha, habil(1));
        ((CheckBox) form.findViewById(R.id.chkEvidencias)).setChecked(true);
        adjuntar(form, R.id.cmdCapturarFoto, 0, null, FOTO);
        pulsar(form, R.id.cmdEnviar);
        assertEquals("¿Enviar la tarea al grupo Primaria - 3 A - Matutino?", alerta());
        aceptar();
        assertEquals("La tarea se envió al grupo 3 A.", alerta());
        assertEquals("1", tarea(2).get("requiere_evidencias").getAsString());

        frmTareas tareas = abrirCon(abrirCon(menu("tutor@escuela.mx", "tutor123"), R.id.cmd_tareas), R.id.cmdTareas);
        assertEquals("Traer una foto de su mascota.", descripcion(tareas, 0));
        lista(tareas).getChildAt(0).findViewById(R.id.cmdVerAdjunto).performClick();
        // The attachment button starts an intent whose data is the stored attachment URL.
        assertEquals(adjunto(tarea(2)), siguiente(tareas).getDataString());
        frmTareasDetalles detalle = detalle(tareas, 0);
        assertEquals("[\"A001\"]", tarea(2).get("vistas").toString());
        adjuntar(detalle, R.id.cmdCapturar, 1, "mascota.jpg", FOTO);
        pulsar(detalle, R.id.cmdEnviar);
        assertEquals("¿Enviar la evidencia de la tarea de Ana López Ruiz?", alerta());
        aceptar();
        assertEquals("La evidencia se envió al profesor.", alerta());
        JsonObject evidencia = tarea(2).getAsJsonArray("evidencias").get(0).getAsJsonObject();
        assertEquals("A001", evidencia.get("alumno").getAsString());
        assertTrue(evidencia.get("adjunto").getAsString().endsWith("/files/tarea3_A001_tareaalumno.jpg"));
    }

    @Test
    public void sinEvidenciaSePideComentarioYConEvidenciaLaFoto() {
        frmTareasMenuTutor menuTareas = abrirCon(menu("tutor@escuela.mx", "tutor123"), R.id.cmd_tareas);
        frmTareasDetalles detalle = detalle(abrirCon(menuTareas, R.id.cmdTareas), 1);
        assertEquals(View.GONE, detalle.findViewById(R.id.cmdCapturar).getVisibility());
        pulsar(detalle, R.id.cmdEnviar);
        assertEquals("Introduzca un comentario para la tarea de Ana López Ruiz", alerta());
        escribir(detalle, R.id.item_comentario, "Ya lo terminamos.");
        pulsar(detalle, R.id.cmdEnviar);
        aceptar();
        assertEquals("El comentario se envió al profesor.", alerta());

        detalle = detalle(abrirCon(menuTareas, R.id.cmdTareas), 1);
        assertEquals("Comentarios: -Ya comentaste-", texto(detalle, R.id.lblComentarios));
        detalle = detalle(abrirCon(menuTareas, R.id.cmdTareas), 0);
        pulsar(detalle, R.id.cmdEnviar);
        assertEquals("Seleccione/Capture la evidencia de la tarea de Ana López Ruiz", alerta());
    }

    @Test
    public void elTutorBuscaPorFechaDeEntregaODeGeneracionYLuegoVeTodas() {
        frmTareasMenuTutor menuTareas = abrirCon(menu("tutor@escuela.mx", "tutor123"), R.id.cmd_tareas);
        pulsar(menuTareas, R.id.cmdTareasFechas);
        assertEquals("Selecciona la fecha inicial", alerta());
        // dia takes a 1-based month and subtracts 1, so 9 becomes Calendar month 8, September.
        fecha(menuTareas, R.id.txtInicio, dia(2024, 9, 1));
        fecha(menuTareas, R.id.txtFinal, dia(2024, 9, 10));
        frmTareas tareas = abrirCon(menuTareas, R.id.cmdTareasFechas);
        assertEquals(1, lista(tareas).getCount());
        assertEquals("Resumen del cuento leído en clase.", descripcion(tareas, 0));

        elegir(menuTareas, R.id.cboTipoFecha, 1);
        fecha(menuTareas, R.id.txtInicio, dia(2024, 9, 10));
        fecha(menuTareas, R.id.txtFinal, dia(2024, 9, 15));
        tareas = abrirCon(menuTareas, R.id.cmdTareasFechas);
        assertEquals(1, lista(tareas).getCount());
        assertEquals("Maqueta del sistema solar.", descripcion(tareas, 0));

        assertEquals(2, lista(abrirCon(menuTareas, R.id.cmdTareas)).getCount());
    }

    @Test
    public void tareaProgramadaConArchivoParaUnAlumnoYLasReglasDelFormulario() throws Exception {
        frmTareas form = abrirCon(abrirCon(menu("profesor@escuela.mx", "profesor123"), R.id.cmd_tareas), R.id.cmdTareasNuevo);
        pulsar(form, R.id.cmdEnviar);
        assertEquals("Introduzca el contenido de la tarea", alerta());
        escribir(form, R.id.txtContenido, "Leer el capítulo 3.");
        pulsar(form, R.id.cmdEnviar);
        assertEquals("Seleccione la fecha de entrega de la tarea", alerta());
        DatePickerDialog dpd = selector(form, R.id.txtFecha);
        // Finds the next Saturday, which is today itself when today is a Saturday.
        Calendar sabado = Calendar.getInstance();
        while (sabado.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) sabado.add(Calendar.DAY_OF_MONTH, 1);
        // The picker excludes today and Saturdays, allows the 30th weekday ahead and excludes the
        // 31st. One combined assertion does not say which part failed.
        assertTrue(fuera(dpd, Calendar.getInstance()) && fuera(dpd, sabado) && !fuera(dpd, habil(30)) && fuera(dpd, habil(31)));
        elegirDia(dpd, habil(3));
        fecha(form, R.id.txtFechaProgramada, habil(5));
        pulsar(form, R.id.cmdEnviar);
        // The date rule is checked only after the confirmation is accepted: habil(5) is later than
        // the due date habil(3), so it is rejected; habil(2) is then accepted.
        aceptar();
        assertEquals("La fecha programada debe ir de hoy a la fecha de entrega.", alerta());

        fecha(form, R.id.txtFechaProgramada, habil(2));
        // Position 2 in cboAlumnos is Diego Hernández Soto, stored as A004. The unchecked evidence
        // box adds the "no evidence" line to the confirmation.
        elegir(form, R.id.cboAlumnos, 2);
        byte[] pdf = "%PDF-1.4 guía de lectura".getBytes(StandardCharsets.UTF_8);
        adjuntar(form, R.id.cmdCapturarFoto, 2, "guia.pdf", pdf);
        pulsar(form, R.id.cmdEnviar);
        assertEquals("¿Enviar la tarea al alumno Diego Hernández Soto del grupo Primaria - 3 A - Matutino?\n\nNo se va requerir evidencias para la tarea", alerta());
        aceptar();
        // Formats with the default time zone in the same yyyy-MM-dd form that the reply and
        // "fecha_programada" use.
        String programada = new SimpleDateFormat("yyyy-MM-dd").format(habil(2).getTime());
        assertEquals("La tarea se envió a Diego Hernández Soto; la verá desde el " + programada + ".", alerta());
        assertEquals("A004 " + programada, tarea(2).get("alumnoCode").getAsString() + " " + tarea(2).get("fecha_programada").getAsString());
        assertTrue(adjunto(tarea(2)).endsWith("/files/tarea3_adjuntotarea.pdf"));
        // The uploaded PDF bytes are served back unchanged.
        try (InputStream in = new URL(adjunto(tarea(2))).openStream()) {
            assertArrayEquals(pdf, in.readAllBytes());
        }
    }

    @Test
    public void elProfesorQueConsultoAvisosAbreElFormularioDeTareas() {
        // Opening the notices consultation first still leaves the task form's group spinner with
        // its 2 entries.
        frmPrincipal principal = menu("profesor@escuela.mx", "profesor123");
        abrirCon(abrirCon(principal, R.id.cmd_avisos), R.id.cmdAvisosConsulta);
        frmTareas form = abrirCon(abrirCon(principal, R.id.cmd_tareas), R.id.cmdTareasNuevo);
        assertEquals(2, ((Spinner) form.findViewById(R.id.cboGrupo)).getCount());
    }
}
