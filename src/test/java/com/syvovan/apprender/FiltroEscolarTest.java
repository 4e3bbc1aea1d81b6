/*
 * Covers the school filter for tutors and staff: the annual signed letter, questionnaires built at
 * run time into layoutControles, incidents recorded for a student picked by QR or by group and
 * location, and the incident search between two dates. Private helpers find the built views by
 * type, answer every question, deliver scanner reads and pick dates on the date picker dialog, so
 * each test works through the taps a user would make. Several tests open a screen twice to check
 * that a sent questionnaire comes back answered and read-only, and a signature must be configured
 * before a letter or questionnaire is accepted.
 */
package com.syvovan.apprender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** School filter: tutor (frmFiltroEscolar) and staff (frmFiltroEscolarMenu, frmFiltroEscolarCuestionario, frmIncidenciasConsultas). */
public class FiltroEscolarTest extends PruebaFirmaFiltro {
    /** The views of a kind that the screen built into layoutControles. */
    private static <T extends View> List<T> controles(Activity a, Class<T> tipo) {
        // Views are collected in layout order, so callers can address answers and labels by index.
        List<T> lista = new ArrayList<>();
        ViewGroup layout = a.findViewById(R.id.layoutControles);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            // EditText and Button are TextView subclasses, so a request for TextView leaves them
            // out and returns only plain labels.
            if (tipo.isInstance(v) && !(tipo == TextView.class && (v instanceof EditText || v instanceof Button))) lista.add(tipo.cast(v));
        }
        return lista;
    }

    private static Button boton(Activity a, String texto) {
        // Buttons are matched by exact caption, and a missing one fails the test naming that
        // caption.
        for (Button b : controles(a, Button.class)) if (b.getText().toString().equals(texto)) return b;
        throw new AssertionError("sin botón " + texto);
    }

    /**
     * Picks the first option of every question and writes the text into every free-text one. Spinners are
     * moved with setSelection(i, false): the framework then reports the choice with its row view once laid
     * out, as a touch does (Robolectric's one-argument setSelection reports it at once without the view).
     */
    private static void responder(Activity a, String texto) {
        // Position 1 is chosen in every spinner; idle then lets the choices be reported, which can
        // reveal extra text fields, so edit texts are filled only afterwards and only when
        // visible.
        for (Spinner s : controles(a, Spinner.class)) s.setSelection(1, false);
        idle();
        for (EditText e : controles(a, EditText.class)) if (e.getVisibility() == View.VISIBLE) e.setText(texto);
    }

    /** The scanner (a device) reads that text after the button launched it. */
    private static void escanear(Activity a, int boton, String leido) {
        pulsar(a, boton);
        escanear(a, leido);
    }

    /** Picks the date on the picker the field opens. */
    private static void fecha(frmFiltroEscolarMenu menu, int campo, int anio, int mes, int dia) {
        pulsar(menu, campo);
        // The picker is found by its fragment tag; selecting the day and pressing its OK button
        // lets the screen write the date into the field.
        DatePickerDialog dpd = (DatePickerDialog) menu.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        // Months are zero based here: 2025, 8, 1 shows in the field as 2025-09-01.
        dpd.onDayOfMonthSelected(anio, mes, dia);
        dpd.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle();
    }

    private static void seleccionar(Activity a, int spinner, int posicion) {
        ((Spinner) a.findViewById(spinner)).setSelection(posicion, false);
        idle();
    }

    private frmFiltroEscolarMenu menuFiltro(String correo, String contrasena) {
        return abrirCon(menu(correo, contrasena), R.id.cmd_filtroescolar);
    }

    @Test
    public void elTutorEnviaLaCartaAnualFirmada() {
        frmFiltroEscolar filtro = abrirCon(menu("tutor@escuela.mx", "tutor123"), R.id.cmd_filtroescolar);
        // Today's date is formatted the same way the letter prints it, so the check holds on any
        // day.
        String hoy = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertTrue(texto(filtro, R.id.txtContenido).startsWith("Yo, María López Ruiz, tutor(a) de Ana López Ruiz,"));
        assertTrue(texto(filtro, R.id.txtContenido).endsWith("Fecha: " + hoy));
        // The annual letter builds no questionnaire controls.
        assertEquals(View.GONE, filtro.findViewById(R.id.layoutControles).getVisibility());
        pulsar(filtro, R.id.cmdEnviarTutor);
        // Sending before a signature exists is refused and only this alert is shown.
        assertEquals("Por favor configura la firma para poder continuar.", alerta());
        aceptar();
        pulsar(filtro, R.id.cmdConfigurar);
        configurarFirma(filtro);
        pulsar(filtro, R.id.cmdEnviarTutor);
        aceptar();
        assertEquals("Se recibió la Carta compromiso de corresponsabilidad de Ana López Ruiz.", alerta());
        aceptar();
        assertTrue(filtro.isFinishing());
        JsonObject carta = ws.datos().buscar("filtroCartas", "alumno", "A001");
        assertEquals("tutor@escuela.mx", carta.get("usuario").getAsString());
        // The letter keeps the same signature saved on the tutor's user record.
        assertEquals(ws.datos().usuario("tutor@escuela.mx").get("firma"), carta.get("firma"));
    }

    @Test
    public void elTutorContestaElCuestionarioDeCasa() {
        Activity principal = menu("tutor@escuela.mx", "tutor123");
        // With the second student picked in the main screen, the filter opens the home health
        // questionnaire instead of the letter.
        seleccionar(principal, R.id.cbo_alumnos, 1);
        frmFiltroEscolar filtro = abrirCon(principal, R.id.cmd_filtroescolar);
        assertEquals("Filtro de salud en casa", texto(filtro, R.id.txtTitulo));
        assertEquals(View.GONE, filtro.findViewById(R.id.filtroTutorAnual).getVisibility());
        boton(filtro, "ENVIAR").performClick();
        assertEquals("Responda todas las preguntas", alerta());
        aceptar();
        responder(filtro, "Sin observaciones");
        // Here the signature button is one of the built controls, found by caption, not a fixed
        // view.
        boton(filtro, "CONFIGURAR FIRMA").performClick();
        idle();
        configurarFirma(filtro);
        boton(filtro, "ENVIAR").performClick();
        idle();
        aceptar();
        assertEquals("El cuestionario Filtro de salud en casa se registró correctamente.", alerta());
        aceptar();
        assertTrue(filtro.isFinishing());
        // applied: shown with its answers, read-only
        frmFiltroEscolar otra = abrirCon(principal, R.id.cmd_filtroescolar);
        List<TextView> textos = controles(otra, TextView.class);
        // Reopened, the answers appear as plain labels: index 1 holds the option chosen and index
        // 5 the typed text, and no buttons are built.
        assertEquals("No", textos.get(1).getText().toString());
        assertEquals("Sin observaciones", textos.get(5).getText().toString());
        assertTrue(controles(otra, Button.class).isEmpty());
    }

    @Test
    public void elTutorAbreSuCuestionarioPersonal() {
        frmFiltroEscolar filtro = abrirCon(menu("tutor@escuela.mx", "tutor123"), R.id.cmd_filtroescolar);
        frmFiltroEscolarCuestionario personal = abrirCon(filtro, R.id.cmdFiltroTutor);
        assertEquals("María López Ruiz", texto(personal, R.id.txtAlumno));
        assertEquals(2, controles(personal, Spinner.class).size());
        // Opening the tutor's own questionnaire leaves corresponsabilidad2 in
        // Configuration.ubicacion_filtro.
        assertEquals("corresponsabilidad2", Configuration.ubicacion_filtro);
    }

    @Test
    public void elPersonalRegistraLaIncidenciaDeUnAlumnoEscaneadoYLaEncuentraEnLasDeHoy() {
        frmFiltroEscolarMenu menu = menuFiltro("vigilancia@escuela.mx", "vigilancia123");
        escanear(menu, R.id.cmdFiltroAlumnoQR, "APPrender=A005");
        // The intent produced by the scan is started through a controller kept by the test, so the
        // same screen can be recreated at the end.
        ActivityController<frmFiltroEscolar> pantalla = Robolectric.buildActivity(frmFiltroEscolar.class, siguiente(menu)).setup();
        idle();
        frmFiltroEscolar filtro = pantalla.get();
        assertEquals("Valeria Castro Díaz", texto(filtro, R.id.labelAlumno));
        assertEquals("Primaria 5-B - Matutino", texto(filtro, R.id.labelGrupo));
        // A scanned student is shown by name and group with the status label hidden.
        assertEquals(View.GONE, filtro.findViewById(R.id.labelEstatus1).getVisibility());
        // Location 1 is the entry filter, as the confirmation text shows.
        seleccionar(filtro, R.id.cboUbicacion, 1);
        escribir(filtro, R.id.txtComentarios, "Temperatura de 37.8 °C en la entrada");
        pulsar(filtro, R.id.cmdEnviar);
        assertTrue(alerta().contains("Valeria Castro Díaz del grupo B con Filtro Escolar Entrada"));
        aceptar();
        assertEquals("Se registró la incidencia de Valeria Castro Díaz.", alerta());
        // After recording, the comment box is cleared for the next student.
        assertEquals("", texto(filtro, R.id.txtComentarios));

        frmIncidenciasConsultas incidencias = abrirCon(menu, R.id.cmdConsultarIncidencia);
        ListView lista = incidencias.findViewById(R.id.listIncidencias);
        // Today's search from the staff menu lists just the incident recorded above, with its
        // origin, the student's enrolment and who recorded it.
        assertEquals(1, lista.getAdapter().getCount());
        View fila = lista.getAdapter().getView(0, null, lista);
        assertEquals("Temperatura de 37.8 °C en la entrada", texto(fila, R.id.listview_item_comentarios));
        assertEquals("Entrada", texto(fila, R.id.listview_item_origen));
        assertEquals("M24005", texto(fila, R.id.listview_item_matricula));
        assertEquals("Pedro Gómez Ríos", texto(fila, R.id.listview_item_registro));

        pulsar(filtro, R.id.cmdConsultar);
        assertEquals(frmNavegador.class.getName(), siguiente(filtro).getComponent().getClassName());
        // Opening the consult screen leaves the filter in place; recreating it mimics coming back
        // after a rotation, and the scanned student must still be shown.
        pantalla.recreate(); // rotated on coming back: still the scanned student
        idle();
        assertEquals("Valeria Castro Díaz", texto(pantalla.get(), R.id.labelAlumno));
    }

    @Test
    public void elPersonalContestaElCuestionarioDeLaUbicacionParaUnAlumno() {
        frmFiltroEscolarMenu menu = menuFiltro("vigilancia@escuela.mx", "vigilancia123");
        frmFiltroEscolar filtro = abrirCon(menu, R.id.cmdFiltroAlumno);
        pulsar(filtro, R.id.cmdCuestionario);
        // The questionnaire needs a location first, and for location 2, Salon, it also needs a
        // student chosen.
        assertEquals("Seleccione la Ubicación del Filtro Escolar", alerta());
        seleccionar(filtro, R.id.cboUbicacion, 2);
        pulsar(filtro, R.id.cmdCuestionario);
        assertEquals("Seleccione al alumno para el Filtro Escolar de Salon", alerta());
        seleccionar(filtro, R.id.cboGrupo, 1);
        seleccionar(filtro, R.id.cboAlumnos, 2);
        pulsar(filtro, R.id.cmdEnviar);
        // An incident is refused without a comment.
        assertEquals("Introduzca un comentario para la Incidencia", alerta());
        frmFiltroEscolarCuestionario cuestionario = abrirCon(filtro, R.id.cmdCuestionario);
        assertEquals("Valeria Castro Díaz", texto(cuestionario, R.id.txtAlumno));
        responder(cuestionario, "Tranquila en clase");
        boton(cuestionario, "ENVIAR").performClick();
        aceptar();
        assertEquals("El cuestionario Filtro en el salón se registró correctamente.", alerta());
        // The answers are stored under the student's id with the origin Salon.
        JsonObject guardado = ws.datos().buscar("filtroRespuestas", "sujeto", "A005");
        assertEquals("Salon", guardado.get("origen").getAsString());
        // asked again, it comes back answered
        frmFiltroEscolarCuestionario otra = abrirCon(filtro, R.id.cmdCuestionario);
        // Asked again for the same student, the first spinner returns to the saved choice.
        assertEquals(1, controles(otra, Spinner.class).get(0).getSelectedItemPosition());
    }

    @Test
    public void elCuestionarioPersonalPideTodasLasRespuestasYUnaVezEnviadoQuedaBloqueado() {
        frmFiltroEscolarMenu menu = menuFiltro("vigilancia@escuela.mx", "vigilancia123");
        frmFiltroEscolarCuestionario personal = abrirCon(menu, R.id.cmdFiltroPersonal);
        assertEquals("Pedro Gómez Ríos", texto(personal, R.id.txtAlumno));
        boton(personal, "ENVIAR").performClick();
        assertEquals("Responda todas las preguntas", alerta());
        aceptar();
        // Empty text is written, yet the send below succeeds once every spinner has a choice.
        responder(personal, "");
        boton(personal, "ENVIAR").performClick();
        aceptar();
        assertEquals("El cuestionario Cuestionario personal se registró correctamente.", alerta());
        frmFiltroEscolarCuestionario bloqueado = abrirCon(menu, R.id.cmdFiltroPersonal);
        // Once sent, the personal questionnaire builds no buttons or spinners, only labels holding
        // the answers.
        assertTrue(controles(bloqueado, Button.class).isEmpty());
        assertTrue(controles(bloqueado, Spinner.class).isEmpty());
        assertEquals("No", controles(bloqueado, TextView.class).get(1).getText().toString());
    }

    @Test
    public void lasIncidenciasSeConsultanEntreDosFechas() {
        frmFiltroEscolarMenu menu = menuFiltro("vigilancia@escuela.mx", "vigilancia123");
        fecha(menu, R.id.txtFechaInicial, 2025, 8, 1);
        fecha(menu, R.id.txtFechaFinal, 2025, 8, 30);
        assertEquals("2025-09-01", texto(menu, R.id.txtFechaInicial));
        frmIncidenciasConsultas incidencias = abrirCon(menu, R.id.cmdConsultarIncidencia);
        ListView lista = incidencias.findViewById(R.id.listIncidencias);
        // Between 2025-09-01 and 2025-09-30 a single incident is found.
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals("Llegó sin cubrebocas.", ((TextView) lista.getAdapter().getView(0, null, lista).findViewById(R.id.listview_item_comentarios)).getText().toString());
        fecha(menu, R.id.txtFechaInicial, 2025, 9, 1);
        fecha(menu, R.id.txtFechaFinal, 2025, 9, 31);
        pulsar(menu, R.id.cmdConsultarIncidencia);
        // With no incident in the October range, the menu shows an alert and starts no screen.
        assertEquals("FilInc- No se encuentran incidencias disponibles", alerta());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void elCodigoEscaneadoDecideLaConsulta() {
        frmFiltroEscolarMenu menu = menuFiltro("vigilancia@escuela.mx", "vigilancia123");
        // A USAPPrender= code names a user by e-mail and reports their personal questionnaire for
        // today, while APPrender= with an unknown id and any other text each give their own alert.
        escanear(menu, R.id.cmdFiltroPersonalQR, "USAPPrender=enfermeria@escuela.mx");
        assertEquals("Laura Torres Mena (enfermeria): cuestionario personal de hoy pendiente.", alerta());
        escanear(menu, R.id.cmdFiltroAlumnoQR, "APPrender=A999");
        assertEquals("El código QR no corresponde a ningún alumno.", alerta());
        escanear(menu, R.id.cmdFiltroAlumnoQR, "https://otro.example/A005");
        assertEquals("Código QR no válido", alerta());
    }
}
