/*
 * Tests the school calendar: the month grid shown to a tutor, the events listed for a tapped day,
 * and the staff screen that adds and deletes entries per level, grade and group. ponerFecha drives
 * the date picker's listener, and agregar writes the description and confirms. Each entry lands in
 * "calendario" and marks its day on the grid with a drawable chosen by type. Grid helpers find a
 * day's cell by comparing yyyy-MM-dd strings of the adapter items. Several tests depend on the
 * current date: the tenth of this month, today, or paging back from now.
 */
package com.syvovan.apprender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The school calendar: a student's or tutor's month, a day's events, and staff management. */
public class CalendarioTest extends PruebaApp {
    @Test
    public void unaEntradaDelPersonalParaUnGrupoSeMarcaEnElCalendarioDeSuAlumnoYSeVaAlBorrarla() {
        // The tenth of the current month is in the month the calendar opens on, so no paging is
        // needed.
        Calendar dia = Calendar.getInstance();
        dia.set(Calendar.DAY_OF_MONTH, 10);
        frmCalendarioAdministrar admin = administrar("control@escuela.mx", "control123");
        elegir(admin, R.id.cboNivel, "Primaria");
        elegir(admin, R.id.cboGrado, "3");
        elegir(admin, R.id.cboGrupo, "A");
        agregar(admin, dia, "Festival de otoño del 3° A");
        String fecha = new SimpleDateFormat("yyyy-MM-dd").format(dia.getTime());
        // A staff list line reads as date, then level, grade and group, then type and description.
        assertTrue(textos(admin.findViewById(R.id.layoutControles)).contains(fecha + " · Primaria 3 A · Aviso: Festival de otoño del 3° A"));

        frmCalendarioEscolar cal = calendario("tutor@escuela.mx", "tutor123");
        // The tutor's student is in that group, so the day carries the notice marker.
        assertEquals(R.drawable.ic_eventocalendarioaviso, marca(cal, dia.getTime()));
        tocarDia(cal, dia.getTime());
        assertEquals(fecha, texto(cal, R.id.txtEventos));
        ListView lst = cal.findViewById(R.id.lstEventos);
        // Event lines are prefixed with "*", and the detail screen shows the same text.
        assertEquals("*Festival de otoño del 3° A", lst.getAdapter().getItem(0));
        lst.performItemClick(null, 0, 0);
        Activity detalle = abrir(siguiente(cal));
        assertEquals("*Festival de otoño del 3° A", texto(detalle, R.id.txtCalendarioDetalle));

        admin = administrar("control@escuela.mx", "control123");
        List<View> hijos = hijos(admin.findViewById(R.id.layoutControles));
        // The newest entry's delete button is the last child; textos skips Buttons for the same
        // reason.
        hijos.get(hijos.size() - 1).performClick();
        aceptar();
        assertEquals("Registro eliminado correctamente", alerta());
        assertFalse(textos(admin.findViewById(R.id.layoutControles)).toString().contains("Festival"));
        // After deletion the cell has no background, so marca returns 0.
        assertEquals(0, marca(calendario("tutor@escuela.mx", "tutor123"), dia.getTime()));
    }

    @Test
    public void elMesMarcaCadaEventoPorTipoYSeRecorreConLasFlechas() {
        frmCalendarioEscolar cal = calendario("tutor@escuela.mx", "tutor123");
        SimpleDateFormat mes = new SimpleDateFormat("MMMM yyyy");
        TextView cabecera = cal.findViewById(R.id.calendar_date_display);
        assertEquals(mes.format(new Date()), cabecera.getText().toString());
        while (!cabecera.getText().toString().equals(mes.format(fecha(2024, 9, 1)))) pulsar(cal, R.id.calendar_prev_button);
        GridView grid = cal.findViewById(R.id.calendar_grid);
        ViewGroup semana = (ViewGroup) ((ViewGroup) cal.findViewById(R.id.calendar_view)).getChildAt(1);
        // The first weekday label matches the first grid cell's weekday, so the labels start on
        // the same day as the grid.
        assertEquals(new SimpleDateFormat("EEE").format(grid.getAdapter().getItem(0)), ((TextView) semana.getChildAt(0)).getText().toString());
        // A payment and a notice on consecutive days get different markers, and a day without
        // events gets none.
        assertEquals(R.drawable.ic_eventocalendariopago, marca(cal, fecha(2024, 9, 15)));
        assertEquals(R.drawable.ic_eventocalendarioaviso, marca(cal, fecha(2024, 9, 16)));
        assertEquals(0, marca(cal, fecha(2024, 9, 14)));
        pulsar(cal, R.id.calendar_next_button);
        assertEquals(mes.format(fecha(2024, 10, 1)), cabecera.getText().toString());
        // The next arrow moves one month forward, and that month has no marker on the same day
        // number.
        assertEquals(0, marca(cal, fecha(2024, 10, 16)));
    }

    @Test
    public void unDiaSinEventosLoDiceYNoAbreNada() {
        frmCalendarioEscolar cal = calendario("tutor@escuela.mx", "tutor123");
        tocarDia(cal, new Date());
        ListView lst = cal.findViewById(R.id.lstEventos);
        // An empty day shows one placeholder item and hides the description.
        assertEquals("*Sin eventos registrados", lst.getAdapter().getItem(0));
        assertEquals(View.GONE, cal.findViewById(R.id.txtDescripcion).getVisibility());
        while (shadowOf(cal).getNextStartedActivity() != null) ; // what the menu started before
        lst.performItemClick(null, 0, 0);
        // Clicking the placeholder starts nothing.
        assertNull(shadowOf(cal).getNextStartedActivity());
    }

    @Test
    public void laCascadaOfreceTodosEnCadaNivelYLosEnviaVacios() {
        frmCalendarioAdministrar admin = administrar("director@escuela.mx", "director123");
        // Grade and group spinners hold only their "all" entry until a parent is chosen, then list
        // that parent's values.
        assertEquals("[Todos los niveles, Primaria, Secundaria]", opciones(admin, R.id.cboNivel).toString());
        assertEquals("[Todos los grados]", opciones(admin, R.id.cboGrado).toString());
        elegir(admin, R.id.cboNivel, "Primaria");
        assertEquals("[Todos los grados, 3, 5]", opciones(admin, R.id.cboGrado).toString());
        assertEquals("[Todos los grupos]", opciones(admin, R.id.cboGrupo).toString());
        elegir(admin, R.id.cboGrado, "5");
        assertEquals("[Todos los grupos, B]", opciones(admin, R.id.cboGrupo).toString());
        elegir(admin, R.id.cboGrado, "Todos los grados");
        elegir(admin, R.id.cboTipo, "Pago");
        agregar(admin, Calendar.getInstance(), "Pago de inscripción");
        // With "all" grades the grade and group are stored empty, and the "Pago" type is stored as
        // "P".
        assertEquals("Primaria|||P", ultima());

        elegir(admin, R.id.cboNivel, "Todos los niveles");
        agregar(admin, Calendar.getInstance(), "Día del maestro");
        // Choosing all levels empties the level too, while the type stays as chosen.
        assertEquals("|||P", ultima());
    }

    @Test
    public void fechaYDescripcionSonObligatorias() {
        frmCalendarioAdministrar admin = administrar("control@escuela.mx", "control123");
        escribir(admin, R.id.txtDescripcion, "Sin fecha");
        pulsar(admin, R.id.cmdEnviar);
        assertEquals("Seleccione la fecha", alerta());
        escribir(admin, R.id.txtDescripcion, " ");
        ponerFecha(admin, Calendar.getInstance());
        pulsar(admin, R.id.cmdEnviar);
        assertEquals("Introduzca la descripción del Calendario", alerta());
        // Neither refused attempt added an entry, so seven stored entries remain.
        assertEquals(7, ws.datos().lista("calendario").size());
    }

    @Test
    public void elPersonalNoHeredaElAlumnoDeLaSesionAnterior() {
        pulsar(menu("alumno@escuela.mx", "alumno123"), R.id.cmd_salir);
        aceptar();
        // The coordinator logs in after a student session; an empty "today" text shows no student
        // carried over.
        assertEquals("", texto(calendario("coordinador@escuela.mx", "coordinador123"), R.id.txtHoy));
    }

    @Test
    public void conUnaDireccionElCalendarioSeAbreEnLaVistaWeb() {
        // "{url}" in the module setting is replaced with the ws base URL, and the menu then opens
        // the browser.
        ws.datos().seccion("modulos").getAsJsonObject("tutor").addProperty("appCalendario", "{url}/files/calendario.html");
        Activity menu = menu("tutor@escuela.mx", "tutor123");
        pulsar(menu, R.id.cmd_calendario_escolar);
        assertEquals(frmNavegador.class.getName(), siguiente(menu).getComponent().getClassName());
        assertEquals(ws.url() + "/files/calendario.html", Configuration.urlAuxiliar);
    }

    // --- steps

    private frmCalendarioEscolar calendario(String correo, String contrasena) {
        return abrirCon(menu(correo, contrasena), R.id.cmd_calendario_escolar);
    }

    private frmCalendarioAdministrar administrar(String correo, String contrasena) {
        frmCalendarioOpciones opciones = abrirCon(menu(correo, contrasena), R.id.cmd_calendario_escolar);
        return abrirCon(opciones, R.id.cmdCalendarioAdministrar);
    }

    private static void elegir(Activity a, int id, String opcion) {
        Spinner s = a.findViewById(id);
        // Selects by the visible text, which opciones reads in spinner order.
        s.setSelection(opciones(a, id).indexOf(opcion));
        idle();
    }

    private static List<String> opciones(Activity a, int id) {
        Spinner s = a.findViewById(id);
        List<String> r = new ArrayList<>();
        // A Spinner shows only its selection, so every item's text is read by asking the adapter
        // for each view.
        for (int i = 0; i < s.getCount(); i++) r.add(((TextView) s.getAdapter().getView(i, null, s)).getText().toString());
        return r;
    }

    /** Picks the date in the date picker, as a person would. */
    private static void ponerFecha(frmCalendarioAdministrar a, Calendar c) {
        pulsar(a, R.id.txtFecha);
        // The picker is found through the fragment tag it was shown under.
        DatePickerDialog dpd = (DatePickerDialog) a.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        // Calls the listener with Calendar's zero-based month, as the picker itself would pass it.
        dpd.getOnDateSetListener().onDateSet(dpd, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dpd.dismiss();
        idle();
    }

    private static void agregar(frmCalendarioAdministrar a, Calendar dia, String texto) {
        ponerFecha(a, dia);
        escribir(a, R.id.txtDescripcion, texto);
        pulsar(a, R.id.cmdEnviar);
        aceptar();
        assertEquals("Información agregada al Calendario.", alerta());
    }

    /** Level|grade|group|type of the entry stored last. */
    private String ultima() {
        JsonObject e = ultimo("calendario");
        return e.get("nivel").getAsString() + "|" + e.get("grado").getAsString() + "|" + e.get("grupo").getAsString() + "|" + e.get("tipo").getAsString();
    }

    private static Date fecha(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // m is one-based, so it is shifted for Calendar. clear() zeroes the time fields before
        // set.
        c.set(y, m - 1, d);
        return c.getTime();
    }

    private static int posicion(GridView grid, Date dia) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        android.widget.Adapter ad = grid.getAdapter();
        // Days are compared as yyyy-MM-dd strings, so times of day do not matter.
        for (int i = 0; i < ad.getCount(); i++) if (f.format((Date) ad.getItem(i)).equals(f.format(dia))) return i;
        throw new AssertionError("day not shown: " + dia);
    }

    /** The resource of the marker drawn on that day's cell, 0 when none. */
    private static int marca(Activity a, Date dia) {
        GridView grid = a.findViewById(R.id.calendar_grid);
        View celda = grid.getAdapter().getView(posicion(grid, dia), null, grid);
        // Robolectric's shadow keeps the resource a drawable was created from, which identifies
        // the marker type.
        return celda.getBackground() == null ? 0 : shadowOf(celda.getBackground()).getCreatedFromResId();
    }

    private static void tocarDia(Activity a, Date dia) {
        GridView grid = a.findViewById(R.id.calendar_grid);
        int p = posicion(grid, dia);
        // getChildAt counts from the first visible cell, so the adapter position is shifted by
        // getFirstVisiblePosition.
        grid.performItemClick(grid.getChildAt(p - grid.getFirstVisiblePosition()), p, p);
        idle();
    }

    private static List<View> hijos(ViewGroup g) {
        List<View> r = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) r.add(g.getChildAt(i));
        return r;
    }

    private static List<String> textos(ViewGroup g) {
        List<String> r = new ArrayList<>();
        for (View v : hijos(g)) if (!(v instanceof android.widget.Button)) r.add(((TextView) v).getText().toString());
        return r;
    }
}
