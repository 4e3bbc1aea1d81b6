/*
 * Tests attendance through the screens a user would tap. A guard account scans student codes to
 * open a detail screen, and staff codes to record entry and exit. A tutor account announces that a
 * student will be picked up. Each test walks from the menu to the attendance or pick-up screen,
 * then checks the alert texts and the newest records that ws holds under "asistencias",
 * "asistenciasPersonal", "mensajes" and "recogidas". The expected names, counts and visible
 * options all come from the stored test data for each account.
 */
package com.syvovan.apprender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.google.gson.JsonObject;

import org.junit.Test;

import standin.Datos;

/** Attendance from scanned codes (students and staff) and the tutor's pick-up notice. */
public class AsistenciasTest extends PruebaApp {
    /**
     * Each call builds a new menu for the given credentials and presses its attendance button, so
     * tests can reopen the screen under another account.
     */
    private frmAsistencias asistencias(String correo, String contrasena) {
        return abrirCon(menu(correo, contrasena), R.id.cmd_asistencia);
    }

    /**
     * Presses the student button before feeding the scan, so the code is read as a student code.
     * It then opens the details screen from the intent the attendance screen started.
     */
    private static frmAsistenciasDetalles alumno(frmAsistencias asistencias, String codigo) {
        pulsar(asistencias, R.id.cmdAlumnoQR);
        escanear(asistencias, codigo);
        return abrir(siguiente(asistencias));
    }

    @Test
    public void registraElRetardoDeUnAlumnoEscaneadoYAvisaASusTutoresDelFiltroHogar() {
        frmAsistencias asistencias = asistencias("vigilancia@escuela.mx", "vigilancia123");
        // Student codes use the "APPrender=" prefix before the student id, and staff codes use
        // "USAPPrender=" before the user's address.
        frmAsistenciasDetalles detalles = alumno(asistencias, "APPrender=A001");
        assertEquals("Ana López Ruiz", texto(detalles, R.id.txtAlumno));
        assertEquals("3 A", texto(detalles, R.id.txtGradoGrupo));
        assertEquals("Falta", texto(detalles, R.id.txtAsistencia));
        // The "no filter" label is visible only because this guard account has the home-filter
        // option. The control account in a later test gets no filter layout at all.
        assertTrue(detalles.findViewById(R.id.txtFiltroNO).isShown());

        pulsar(detalles, R.id.cmdFiltroNotificar);
        // The notification asks for confirmation first, and aceptar answers it before the result
        // alert is read.
        aceptar();
        assertEquals("Se notificó a 1 tutor(es) de Ana López Ruiz.", alerta());
        JsonObject aviso = ultimo("mensajes");
        assertEquals("tutor@escuela.mx", Datos.texto(aviso, "destinatario"));
        assertEquals("Filtro Hogar", Datos.texto(aviso, "titulo"));

        // The spaces around the note are deliberate: the rescan expects the text without them, so
        // the note is stored trimmed.
        escribir(detalles, R.id.txtObservaciones, " Llegó en transporte escolar ");
        pulsar(detalles, R.id.cmdRetardo);
        aceptar();
        assertEquals("Se registró el Retardo de Ana López Ruiz.", alerta());
        JsonObject registro = ultimo("asistencias");
        assertEquals("A001", Datos.texto(registro, "alumno"));
        // A late arrival is stored with the one-letter type "R", while the screen shows the full
        // word.
        assertEquals("R", Datos.texto(registro, "tipo"));

        // scanned again the same day, the student shows today's record
        frmAsistenciasDetalles otra = alumno(asistencias, "APPrender=A001");
        // A second scan on the same day shows the stored record instead of the default "Falta".
        assertEquals("Retardo", texto(otra, R.id.txtAsistencia));
        assertEquals("Llegó en transporte escolar", texto(otra, R.id.txtObservaciones));
    }

    @Test
    public void registraLaEntradaUnaSolaVezYLaSalidaDeUnEmpleadoConSuCodigo() {
        frmAsistencias asistencias = asistencias("vigilancia@escuela.mx", "vigilancia123");
        pulsar(asistencias, R.id.cmdPersonalEntradaQR);
        escanear(asistencias, "USAPPrender=profesor@escuela.mx");
        assertEquals("¿Registrar la ENTRADA del usuario Carlos Pérez Vega?", alerta());
        aceptar();
        // Only the prefix is compared, because the alert ends with the current time.
        assertTrue(alerta().startsWith("Se registró la ENTRADA de Carlos Pérez Vega a las "));
        JsonObject registro = ultimo("asistenciasPersonal");
        assertEquals("profesor@escuela.mx", Datos.texto(registro, "usuario"));
        assertFalse(Datos.texto(registro, "entrada").isEmpty());

        // This uses the non-QR entry button with the same code. The existing entry is detected and
        // no confirmation is asked.
        pulsar(asistencias, R.id.cmdPersonalEntrada);
        escanear(asistencias, "USAPPrender=profesor@escuela.mx");
        assertEquals("El usuario Carlos Pérez Vega ya tiene registrada la ENTRADA", alerta());

        pulsar(asistencias, R.id.cmdPersonalSalidaQR);
        escanear(asistencias, "USAPPrender=profesor@escuela.mx");
        assertEquals("¿Registrar la SALIDA del usuario Carlos Pérez Vega?", alerta());
        aceptar();
        // The exit is written onto the staff record, which is still the newest one, so its
        // "salida" field is now filled.
        assertFalse(Datos.texto(ultimo("asistenciasPersonal"), "salida").isEmpty());
    }

    @Test
    public void unCodigoQueNoEsDeAlumnoNiDeEmpleadoNoSeConsulta() {
        frmAsistencias asistencias = asistencias("vigilancia@escuela.mx", "vigilancia123");
        pulsar(asistencias, R.id.cmdAlumnoQR);
        escanear(asistencias, "APPrender:tutor@escuela.mx");
        // A colon in place of "=" makes the code match neither prefix, so no student lookup
        // happens.
        assertEquals("Código QR no válido", alerta());
    }

    @Test
    public void sinSuConfiguracionNoSeOfrecenElPersonalNiElFiltroHogar() {
        // The control account lacks the staff and home-filter configuration, so both options are
        // hidden while student scans still work.
        frmAsistencias asistencias = asistencias("control@escuela.mx", "control123");
        assertFalse(asistencias.findViewById(R.id.layoutPersonal).isShown());
        frmAsistenciasDetalles detalles = alumno(asistencias, "APPrender=A002");
        assertEquals("Luis López Ruiz", texto(detalles, R.id.txtAlumno));
        assertFalse(detalles.findViewById(R.id.layoutFiltro).isShown());
    }

    @Test
    public void elTutorAvisaQuePasaPorUnoDeSusAlumnos() {
        frmRecogerAlumnos recoger = abrirCon(menu("tutor@escuela.mx", "tutor123"), R.id.cmd_recoger_alumnos);
        LinearLayout alumnos = recoger.findViewById(R.id.layoutControles);
        // This tutor has two students, one checkbox each. Both are cleared first so that the
        // empty-selection check is reached.
        assertEquals(2, alumnos.getChildCount());
        ((CheckBox) alumnos.getChildAt(0)).setChecked(false);
        ((CheckBox) alumnos.getChildAt(1)).setChecked(false);
        pulsar(recoger, R.id.cmdAvisar);
        assertEquals("Selecciona el alumno a recoger", alerta());
        ((CheckBox) alumnos.getChildAt(0)).setChecked(true);
        pulsar(recoger, R.id.cmdAvisar);
        // A checked student is not enough: a location in the school must also be chosen.
        assertEquals("Selecciona tu ubicación en la escuela", alerta());

        // The location choices sit in a RadioGroup that is the first child of the layout. Option
        // index 1 is the one the confirmation names as the meeting place.
        RadioGroup ubicaciones = (RadioGroup) ((LinearLayout) recoger.findViewById(R.id.layoutUbicacion)).getChildAt(0);
        ubicaciones.getChildAt(1).performClick();
        pulsar(recoger, R.id.cmdAvisar);
        aceptar();
        assertEquals("La escuela recibió tu aviso para recoger a Ana López Ruiz. Te esperan en: Estacionamiento.", alerta());
        JsonObject aviso = ultimo("recogidas");
        assertEquals("A001", Datos.texto(aviso, "alumno"));
        assertEquals("Estacionamiento", Datos.texto(aviso, "ubicacion"));
        // Exactly one record is written, because only the first student was checked.
        assertEquals(1, ws.datos().lista("recogidas").size());

        // the student already announced today is no longer offered
        frmRecogerAlumnos otra = abrir(new Intent(recoger, frmRecogerAlumnos.class));
        LinearLayout quedan = otra.findViewById(R.id.layoutControles);
        // The reopened screen offers only the second student, identified by its tag holding the
        // student id.
        assertEquals(1, quedan.getChildCount());
        assertEquals("A002", quedan.getChildAt(0).getTag());
    }
}
