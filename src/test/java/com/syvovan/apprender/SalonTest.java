/*
 * Robolectric tests that drive the classroom screens as a logged-in user and check what they show
 * and what the test web service stored. Each test starts with salon(), which logs in, takes the
 * classic menu, clears whatever that menu started, and opens the classroom options. A registration
 * goes from the options to the group grid (desdeCuadricula) or a QR scan, then to the detail form
 * and "Enviar Formato". registro and respuesta then search the service's "salonRegistros" list by
 * student code, process and question id. The grid steps and the photo checks need sincronizar to
 * run first.
 */
package com.syvovan.apprender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.gridlayout.widget.GridLayout;

import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/** The classroom: options by role, photo sync, the steps by grid and by QR, notices, the tutor's consult, gallery, virtual classroom and kids mode. */
public class SalonTest extends SeccionesPrueba {
    @Before
    public void opcionesReales() {
        // a chosen option reaches the listener with its row, as on a device (the forms read the row's hidden fields)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * System properties are global to the JVM, so the property set before each test is cleared
     * here; otherwise real spinner selection would carry over into later test classes in the same
     * run.
     */
    @After
    public void opcionesNormales() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Logs in, takes the classic menu and presses the classroom tile; returns the screen it opens. */
    private <T extends Activity> T salon(String correo, String contrasena) {
        // A static flag, reset on every call, because some tests call salon twice (staff, then
        // tutor) and the second login must start from the same state as the first.
        Configuration.login = false;
        Activity a = menu(correo, contrasena);
        // getNextStartedActivity removes one queued intent per call, so the empty loop drains
        // every intent the menu started. Without it, the next started-screen check would see the
        // inbox instead of the classroom.
        while (shadowOf(a).getNextStartedActivity() != null) {
            // the inbox that unread messages open
        }
        // The generic return type lets callers assign the result to frmSalonOpciones without a
        // cast; a screen of the wrong type fails with a ClassCastException at the assignment.
        return abrirCon(a, R.id.cmd_salon);
    }

    /**
     * Sync is confirmed before the reply is read. The reception test shows that the grid options
     * refuse to open until it has run.
     */
    private static void sincronizar(frmSalonOpciones op) {
        pulsar(op, R.id.cmdSincronizar);
        aceptar();
        assertEquals("Sincronización realizada", alerta());
    }

    /** From an option button: picks the group in the grid and taps the student there. */
    private static frmSalonDetalle desdeCuadricula(frmSalonOpciones op, int boton, int grupo, int alumno) {
        // grupo is a position in the group spinner and alumno is a child index in the grid. For
        // example, (1, 0) gives Ana López Ruiz in the reception test and (1, 1) gives Diego in the
        // signature test.
        frmSalon salon = abrirCon(op, boton);
        elegir(salon.findViewById(R.id.cboGrupo), grupo);
        GridLayout grid = salon.findViewById(R.id.gridSalon);
        ((ViewGroup) grid.getChildAt(alumno)).getChildAt(0).performClick();
        // Lets the queued click handling run, so that siguiente finds the detail screen's intent.
        idle();
        return abrir(siguiente(salon));
    }

    /** The format's controls: question label, then a spinner with its hidden detail field, or a text field. */
    private static View control(Activity a, int i) {
        // Children are in layout order. In the reception form, 1 is the first question's spinner,
        // 4 is the "¿Quién lo entrega?" spinner, 5 is the detail field it reveals and 7 is a
        // free-text answer.
        return ((ViewGroup) a.findViewById(R.id.layoutControles)).getChildAt(i);
    }

    /** The format's button with that text. */
    private static Button boton(Activity a, String texto) {
        // Matches the whole text exactly and returns the first such button among the direct
        // children of layoutControles.
        ViewGroup controles = a.findViewById(R.id.layoutControles);
        for (int i = 0; i < controles.getChildCount(); i++) {
            View v = controles.getChildAt(i);
            if (v instanceof Button && ((Button) v).getText().toString().equals(texto)) return (Button) v;
        }
        // An AssertionError, so a missing button fails the test the same way a failed assertion
        // does.
        throw new AssertionError("no button " + texto);
    }

    /** Presses "Enviar Formato" and confirms. */
    private static void enviarFormato(frmSalonDetalle detalle) {
        // idle() lets the click show its confirmation dialog before aceptar() answers it.
        boton(detalle, "Enviar Formato").performClick();
        idle();
        aceptar();
    }

    /**
     * Returns the View constant (VISIBLE, GONE) so it can be compared directly with assertEquals.
     */
    private static int visible(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Returns the first record whose student code and process both match, or null when there is
     * none.
     */
    private JsonObject registro(String alumno, String proceso) {
        for (com.google.gson.JsonElement e : ws.datos().lista("salonRegistros")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("alumno").getAsString().equals(alumno) && r.get("proceso").getAsString().equals(proceso)) return r;
        }
        return null;
    }

    /**
     * Expects the record to exist, since it reads registro's result directly. Returns null when no
     * answer carries that question id, for example 101 for the first reception question.
     */
    private String respuesta(String alumno, String proceso, int pregunta) {
        for (com.google.gson.JsonElement e : registro(alumno, proceso).getAsJsonArray("respuestas"))
            if (e.getAsJsonObject().get("pregunta").getAsInt() == pregunta) return e.getAsJsonObject().get("respuesta").getAsString();
        return null;
    }

    /**
     * Each grid cell is a ViewGroup whose first child carries the photo as its background. The
     * cast requires that background to be a BitmapDrawable.
     */
    private static android.graphics.Bitmap foto(GridLayout grid, int i) {
        return ((BitmapDrawable) ((ViewGroup) grid.getChildAt(i)).getChildAt(0).getBackground()).getBitmap();
    }

    /**
     * Names follow the sync test: "Salon_<code>" is the downloaded photo and "RSalon_<code>" is
     * its reduced copy.
     */
    private static File archivo(String nombre) {
        return new File(Configuration.getFileName(nombre));
    }

    /**
     * Before syncing, the reception button only shows an alert. After syncing, the form answers
     * are stored under question ids 101 to 103, with the sender's email in "usuario".
     */
    @Test
    public void personalRegistraLaRecepcionDesdeLaCuadriculaDeFotos() {
        frmSalonOpciones op = salon("profesor@escuela.mx", "profesor123");
        pulsar(op, R.id.cmdRecepcion);
        assertEquals("Sincroniza las fotos de los grupos para poder continuar", alerta());
        sincronizar(op);
        frmSalonDetalle detalle = desdeCuadricula(op, R.id.cmdRecepcion, 1, 0);
        assertEquals("Recepción del alumno", texto(detalle, R.id.txtTitulo));
        assertEquals("Ana López Ruiz", texto(detalle, R.id.txtNombre));
        assertNotNull("the synced photo", ((android.widget.ImageView) detalle.findViewById(R.id.imgAlumno)).getDrawable());
        // Spinner items are maps, and "spinner_pregunta" holds the option label that is shown.
        assertEquals("the default answer is preselected", "Bien", ((java.util.Map<?, ?>) ((Spinner) control(detalle, 1)).getSelectedItem()).get("spinner_pregunta"));
        elegir((Spinner) control(detalle, 4), 3);   // ¿Quién lo entrega? Otro (asks for detail)
        assertEquals(View.VISIBLE, control(detalle, 5).getVisibility());
        ((EditText) control(detalle, 5)).setText("Abuela Carmen");
        ((EditText) control(detalle, 7)).setText("Trae suéter");
        enviarFormato(detalle);
        assertEquals("Recepción del alumno de Ana López Ruiz registrada.", alerta());
        // Question 101 was never touched and still stores its preselected "Bien". For question
        // 102, the text typed after choosing "Otro" is stored instead of the option label.
        assertEquals("Bien", respuesta("A001", "recepcion", 101));
        assertEquals("Abuela Carmen", respuesta("A001", "recepcion", 102));
        assertEquals("Trae suéter", respuesta("A001", "recepcion", 103));
        assertEquals("profesor@escuela.mx", registro("A001", "recepcion").get("usuario").getAsString());
    }

    /**
     * Staff register an exit by QR, then the tutor, logged in within the same test, reads the
     * day's records.
     */
    @Test
    public void personalRegistraLaSalidaConQrYElTutorVeElRegistroDelDia() {
        frmSalonOpciones op = salon("director@escuela.mx", "director123");
        sincronizar(op);
        pulsar(op, R.id.cmdSalidaQR);
        // Content that is not of the form "APPrender=<code>" is rejected with an alert and no
        // screen opens, so the scan button must be pressed again before the valid scan.
        escanear(op, "https://otra.app/A001");
        assertEquals("Código QR no válido", alerta());
        pulsar(op, R.id.cmdSalidaQR);
        escanear(op, "APPrender=A001");
        frmSalonDetalle detalle = abrir(siguiente(op));
        assertEquals("Salida del alumno", texto(detalle, R.id.txtTitulo));
        elegir((Spinner) control(detalle, 1), 2);   // Papá
        enviarFormato(detalle);
        assertEquals("Salida del alumno de Ana López Ruiz registrada.", alerta());

        frmSalonOpciones tutor = salon("tutor@escuela.mx", "tutor123");
        pulsar(tutor, R.id.txtFecha);
        // The picker is taken by its fragment tag. Pressing OK without picking a day keeps the
        // preselected date, which must equal the service's hoy().
        DatePickerDialog picker = (DatePickerDialog) tutor.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle();
        String hoy = ws.datos().hoy();
        assertEquals(hoy, texto(tutor, R.id.txtFecha));
        pulsar(tutor, R.id.cmdEstancia);
        assertEquals("No hay registro de Estancia del alumno del " + hoy + ".", alerta());
        // For a tutor, the saved exit opens read-only. Control 0 is the numbered question and
        // control 1 is a TextView holding the stored answer instead of a spinner.
        frmSalonDetalle consulta = abrirCon(tutor, R.id.cmdSalida);
        assertEquals("1. ¿Quién recoge al alumno?", ((TextView) control(consulta, 0)).getText().toString());
        assertEquals("Papá", ((TextView) control(consulta, 1)).getText().toString());
        assertEquals("tutors see no photo", View.GONE, visible(consulta, R.id.imgAlumno));
        // Opening the record as a tutor writes the reader's email into "lector".
        assertEquals("the read is told", "tutor@escuela.mx", registro("A001", "salida").get("lector").getAsString());
    }

    /**
     * Removing A006's photo from the service before syncing leaves one student without a photo, so
     * both the downloaded and the missing cases are checked.
     */
    @Test
    public void laSincronizacionGuardaLaFotoDeCadaAlumnoYSuCopiaReducida() throws Exception {
        ws.datos().seccion("fotosAlumnos").remove("A006");
        frmSalonOpciones op = salon("coordinador@escuela.mx", "coordinador123");
        sincronizar(op);
        // The saved file must match the served photo byte for byte.
        try (InputStream in = new URL(ws.url() + "/files/foto_A001.png").openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(archivo("Salon_A001").toPath()));
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the size is decoded. Taking the larger side accepts either orientation as long as
        // it is 300 pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(archivo("RSalon_A001").getPath(), o);
        assertEquals(300, Math.max(o.outWidth, o.outHeight));
        assertFalse("a student without a photo gets none", archivo("Salon_A006").exists());
        frmSalon salon = abrirCon(op, R.id.cmdEstancia);
        elegir(salon.findViewById(R.id.cboGrupo), 3);   // G3: A003 with a photo, A006 without
        GridLayout grid = salon.findViewById(R.id.gridSalon);
        // The grid shows the reduced copy (300 wide) and, for the student without a photo, a
        // 48-wide placeholder.
        assertEquals("the scaled photo", 300, foto(grid, 0).getWidth());
        assertEquals("the placeholder", 48, foto(grid, 1).getWidth());
    }

    /**
     * Notices have no question controls. Sending without a type is refused, and a chosen notice is
     * confirmed, stored with the student's group and sent as a message to each of the student's
     * tutors.
     */
    @Test
    public void personalRegistraUnAvisoQueLlegaALosTutores() {
        frmSalonOpciones op = salon("profesor@escuela.mx", "profesor123");
        sincronizar(op);
        frmSalonDetalle detalle = desdeCuadricula(op, R.id.cmdAviso, 2, 0);   // G2: Luis
        assertEquals("Reportar Aviso", texto(detalle, R.id.txtTitulo));
        assertEquals(View.GONE, visible(detalle, R.id.layoutControles));
        pulsar(detalle, R.id.cmdEnviar);
        assertEquals("Selecciona el tipo de aviso a registrar", alerta());
        Spinner avisos = detalle.findViewById(R.id.cboAviso);
        assertEquals("the notices of the student's group", 4, avisos.getAdapter().getCount());
        elegir(avisos, 2);
        assertEquals("Se avisará a tutores", texto(detalle, R.id.txtTipo));
        pulsar(detalle, R.id.cmdEnviar);
        assertEquals("¿Registrar el aviso \"Se sintió mal\" del alumno Luis López Ruiz?", alerta());
        aceptar();
        // "1 tutor(es)" matches the single message checked next through ultimo.
        assertEquals("Aviso registrado, se avisó a 1 tutor(es).", alerta());
        JsonObject m = ultimo("mensajes");
        assertEquals("tutor@escuela.mx", m.get("destinatario").getAsString());
        assertEquals("Luis López Ruiz: Se sintió mal.", m.get("contenido").getAsString());
        assertEquals("G2", ws.datos().lista("salonAvisosRegistrados").get(0).getAsJsonObject().get("grupo").getAsString());
    }

    @Test
    public void conFirmaElFormatoPideLaFirmaDelUsuarioYEnviaLaDelTutor() throws Exception {
        // Set before salon logs in, so the director's options read the module with "conFirma".
        modulo("director", "appSalonEstancia", "conFirma");
        frmSalonOpciones op = salon("director@escuela.mx", "director123");
        assertEquals(View.VISIBLE, visible(op, R.id.cmdFirmaConfigurar));
        sincronizar(op);
        frmSalonDetalle detalle = desdeCuadricula(op, R.id.cmdEstancia, 1, 1);   // G1: Diego
        // Without a saved user signature, the form shows this alert and closes after it is
        // accepted.
        assertEquals("Configura tu firma que se usará para el proceso.", alerta());
        aceptar();
        assertTrue(detalle.isFinishing());
        // the previous step, frmFirmaDigital: the user's own signature, then the tutor's temporary one
        byte[] firma = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFB, (byte) 0xFF, (byte) 0xD9};
        // Writing bytes to the user-signature path lets the second opening of the form find a
        // signature.
        try (FileOutputStream out = new FileOutputStream(Configuration.getUsuarioFirmaNombre(detalle, false))) {
            out.write(firma);
        }
        detalle = desdeCuadricula(op, R.id.cmdEstancia, 1, 1);
        boton(detalle, "Firma Tutor").performClick();
        Intent pantalla = siguiente(detalle);
        assertEquals(frmFirmaDigital.class.getName(), pantalla.getComponent().getClassName());
        // "Firma Tutor" opens frmFirmaDigital with isTemporal "1". The test then writes
        // "firmatemporal" itself, since no canvas is drawn here.
        assertEquals("1", pantalla.getStringExtra("isTemporal"));
        Files.write(archivo("firmatemporal").toPath(), firma);
        enviarFormato(detalle);
        assertEquals("Estancia del alumno de Diego Hernández Soto registrada.", alerta());
        // The uploaded tutor signature is served back unchanged from the record's "firma" URL, and
        // the temporary file is deleted after the send.
        try (InputStream in = new URL(registro("A004", "estancia").get("firma").getAsString()).openStream()) {
            assertArrayEquals(firma, in.readAllBytes());
        }
        assertFalse("the temporary signature is used once", archivo("firmatemporal").exists());
    }

    @Test
    public void unaRespuestaObligatoriaVaciaNoSeRegistra() {
        frmSalonOpciones op = salon("profesor@escuela.mx", "profesor123");
        sincronizar(op);
        // Leaving a required spinner unanswered blocks the send: the form stays open and nothing
        // is stored.
        frmSalonDetalle detalle = desdeCuadricula(op, R.id.cmdRecepcion, 2, 1);   // G2: Valeria, nobody picked for "¿Quién lo entrega?"
        enviarFormato(detalle);
        assertEquals("Responde la pregunta \"¿Quién lo entrega?\".", alerta());
        assertFalse(detalle.isFinishing());
        assertEquals(0, ws.datos().lista("salonRegistros").size());
    }

    /**
     * Visibility of the options for each role: tutor, teacher, then security and nursing staff.
     */
    @Test
    public void cadaRolVeSusOpciones() {
        frmSalonOpciones tutor = salon("tutor@escuela.mx", "tutor123");
        assertEquals("Ana López Ruiz", texto(tutor, R.id.txtAlumno));
        for (int id : new int[]{R.id.layoutAviso, R.id.cmdSincronizar, R.id.cmdFirmaConfigurar, R.id.cmdRecepcionQR, R.id.cmdEstanciaQR, R.id.cmdSalidaQR})
            assertEquals(View.GONE, visible(tutor, id));
        for (int id : new int[]{R.id.txtFecha, R.id.cmdRecepcion, R.id.cmdEstancia, R.id.cmdSalida, R.id.cmdVirtual, R.id.cmdGaleria})
            assertEquals(View.VISIBLE, visible(tutor, id));

        frmSalonOpciones profesor = salon("profesor@escuela.mx", "profesor123");
        for (int id : new int[]{R.id.txtAlumno, R.id.txtFecha, R.id.cmdFirmaConfigurar})
            assertEquals(View.GONE, visible(profesor, id));
        for (int id : new int[]{R.id.cmdAvisoQR, R.id.cmdRecepcionQR, R.id.cmdEstanciaQR, R.id.cmdSalidaQR, R.id.cmdSincronizar, R.id.cmdVirtual, R.id.cmdGaleria})
            assertEquals(View.VISIBLE, visible(profesor, id));

        // Both staff roles only get reception, by grid or by QR, and sync.
        for (String rol : new String[]{"vigilancia", "enfermeria"}) {
            frmSalonOpciones guardia = salon(rol + "@escuela.mx", rol + "123");
            for (int id : new int[]{R.id.layoutAviso, R.id.layoutEstancia, R.id.layoutSalida, R.id.cmdVirtual, R.id.cmdGaleria})
                assertEquals(rol, View.GONE, visible(guardia, id));
            for (int id : new int[]{R.id.cmdRecepcion, R.id.cmdRecepcionQR, R.id.cmdSincronizar})
                assertEquals(rol, View.VISIBLE, visible(guardia, id));
        }
    }

    @Test
    public void laGaleriaSeAbreEnElNavegador() {
        frmSalonOpciones tutor = salon("tutor@escuela.mx", "tutor123");
        pulsar(tutor, R.id.cmdGaleria);
        assertEquals(frmNavegador.class.getName(), siguiente(tutor).getComponent().getClassName());
        // The gallery sets the static Configuration.auxiliar to "salongaleria" and urlAuxiliar to
        // empty before opening frmNavegador.
        assertEquals("salongaleria", Configuration.auxiliar);
        assertEquals("", Configuration.urlAuxiliar);
    }

    @Test
    public void conSoloGaleriaSeAbreLaGaleriaYSeCierraElSalon() {
        // With the student role's virtual classroom removed and the gallery added, the gallery is
        // the only option, so the options screen finishes and forwards to the browser.
        JsonObject modulos = ws.datos().seccion("modulos").getAsJsonObject("alumno");
        modulos.remove("appSalonVirtual");
        modulos.addProperty("appSalonGaleria", "");
        frmSalonOpciones op = salon("alumno@escuela.mx", "alumno123");
        assertTrue(op.isFinishing());
        assertEquals(frmNavegador.class.getName(), siguiente(op).getComponent().getClassName());
        assertEquals("salongaleria", Configuration.auxiliar);
    }

    @Test
    public void conSoloSalonVirtualElAlumnoEntraAlSalonVirtual() {
        frmSalonOpciones op = salon("alumno@escuela.mx", "alumno123");
        // With the virtual classroom as the student's only option, the page is posted at once. u1
        // is the role, u2 the student code and u3 "0" with kids mode off.
        assertEquals(esperado("/salon?", "u1=alumno&u2=A003&u3=0", "alumno@escuela.mx"), post(op));
        assertEquals("Entrar Modo Niños", texto(op, R.id.cmdKidsMode));
        // An alert from the page is shown as an app alert, and the page's JsResult is confirmed
        // exactly once.
        List<Boolean> pagina = alertaDeLaPagina(op, "Tarea enviada");
        assertEquals("Tarea enviada", alerta());
        assertEquals("the page's script goes on", List.of(true), pagina);
    }

    /**
     * Kids mode stores the student code under "kids_mode" and sends u3=1. On the next start, login
     * hands straight over to the options screen. Leaving kids mode restarts the app at the splash
     * with a cleared task.
     */
    @Test
    public void elModoNinosCambiaDondeEmpiezaLaApp() {
        frmSalonOpciones op = salon("tutor@escuela.mx", "tutor123");
        pulsar(op, R.id.cmdVirtual);
        pulsar(op, R.id.cmdKidsMode);
        aceptar();
        assertEquals("A001", Configuration.getConfiguracion(op, "kids_mode").getValor());
        assertEquals(esperado("/salon?", "u1=tutor&u2=A001&u3=1", "tutor@escuela.mx"), post(op));

        // the app starts again: straight into the classroom, without login
        Configuration.login = false;
        // setup() runs the activity through creation and resume, which is where login decides at
        // once to forward to the classroom.
        frmLogin login = Robolectric.buildActivity(frmLogin.class).setup().get();
        assertTrue(login.isFinishing());
        frmSalonOpciones ninos = abrir(siguiente(login));
        assertEquals("Salir Modo Niños", texto(ninos, R.id.cmdKidsMode));
        // The bitwise AND is 0 only when DISPLAY_HOME_AS_UP is off, so kids mode shows no up
        // button.
        assertEquals(0, ninos.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(esperado("/salon?", "u1=tutor&u2=A001&u3=1", "tutor@escuela.mx"), post(ninos));

        pulsar(ninos, R.id.cmdKidsMode);
        aceptar();
        Intent inicio = siguiente(ninos);
        assertEquals(frmSplash.class.getName(), inicio.getComponent().getClassName());
        // The comparison is exact, so any extra flag on the restart intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, inicio.getFlags());
        assertTrue(ninos.isFinishing());
        login = Robolectric.buildActivity(frmLogin.class).setup().get();
        assertFalse(login.isFinishing());
        assertNotNull("the login form again", login.findViewById(R.id.txtCorreo));
    }
}
