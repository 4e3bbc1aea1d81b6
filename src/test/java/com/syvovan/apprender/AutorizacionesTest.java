/*
 * Tests pick-up authorizations. A tutor fills a form with a student checkbox, a name, a
 * relationship, a ten-digit phone and two photos. Submitting with the normal button stores a
 * "pendiente" record. Submitting with the express button stores an "express" record whose code is
 * drawn as a QR and shared as a PNG. Missing fields are reported one at a time, in a fixed order.
 * The tutor lists active and pending authorizations and cancels one. On the guard side, a surname
 * search or an express scan opens the browser screen with Configuration.idSel and
 * Configuration.auxiliar set.
 */
package com.syvovan.apprender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Pick-up authorizations: tutors add, express-share, list and cancel them; guards find a student or scan an express code. */
public class AutorizacionesTest extends PruebaPadres {

    private frmAutorizaciones autorizaciones(frmPrincipal principal) {
        return abrirCon(principal, R.id.cmd_autorizaciones);
    }

    /**
     * Fills a complete form under the tutor account and submits it through the given button. View
     * id 1 is the checkbox whose student, A001, the stored record later shows.
     */
    private frmAutorizacionesAgregar llenar(int boton) throws Exception {
        frmAutorizacionesAgregar f = abrirCon(autorizaciones(menu("tutor@escuela.mx", "tutor123")), boton);
        ((CheckBox) f.findViewById(1)).setChecked(true);
        escribir(f, R.id.txtNombre, "Carmen Soto Vidal");
        escribir(f, R.id.txtParentesco, "Madrina");
        escribir(f, R.id.txtTelefono, "5523456789");
        // The person's photo and the ID image are attached through separate buttons, both with the
        // same FOTO bytes.
        adjuntar(f, R.id.cmdCapturarFoto, 0, null, FOTO);
        adjuntar(f, R.id.cmdCapturarINE, 0, null, FOTO);
        pulsar(f, R.id.cmdSolicitar);
        // Only the confirmation is accepted; the result alert stays for the test to read.
        aceptar();
        return f;
    }

    @Test
    public void elTutorSolicitaUnaPersonaAutorizada() throws Exception {
        frmAutorizacionesAgregar f = llenar(R.id.cmdAgregar);
        assertTrue(alerta(), alerta().contains("Se registró la solicitud para que Carmen Soto Vidal pueda recoger a Ana López Ruiz."));
        JsonObject x = ws.datos().buscar("autorizaciones", "nombre", "Carmen Soto Vidal");
        assertEquals("pendiente", x.get("estado").getAsString());
        assertEquals("A001", x.get("alumno").getAsString());
        assertEquals("5523456789", x.get("telefono").getAsString());
        // Both files are named after the new record's number. Two authorizations already exist, as
        // the validation test counts, so the new one is number 3.
        assertTrue(ws.datos().archivo("autorizacion3_foto.jpg").length > 0);
        assertTrue(ws.datos().archivo("autorizacion3_ine.jpg").length > 0);
        // The ID preview is filled after the attachment.
        assertNotNull(((ImageView) f.findViewById(R.id.imgCapturarINE)).getDrawable());
    }

    @Test
    public void laAutorizacionExpressSeMuestraComoQRYSeComparte() throws Exception {
        frmAutorizacionesAgregar f = llenar(R.id.cmdExpress);
        // The express path starts the QR screen next.
        frmMiqr qr = abrir(siguiente(f));
        JsonObject x = ws.datos().buscar("autorizaciones", "nombre", "Carmen Soto Vidal");
        assertEquals("express", x.get("estado").getAsString());
        // Decoding the drawn QR gives back exactly the stored express code.
        assertEquals(x.get("codigoExpress").getAsString(), leerQR(qr.findViewById(R.id.imgQR)));
        assertEquals("Código de Autorización Express", texto(qr, R.id.txtTitulo));
        // The validity sentence uses today's date in dd/MM/yyyy form, so the expected text is
        // built at run time.
        String hoy = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertTrue(texto(qr, R.id.txtCorreo).contains("vigencia del día de hoy " + hoy + "."));

        pulsar(qr, R.id.cmdCompartir);
        // Sharing goes through a chooser that wraps a PNG intent carrying the image as a stream.
        Intent chooser = shadowOf(qr).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void faltaAlgunDatoYNoSeEnvia() {
        frmAutorizacionesAgregar f = abrirCon(autorizaciones(menu("tutor@escuela.mx", "tutor123")), R.id.cmdAgregar);
        pulsar(f, R.id.cmdSolicitar);
        // Checks run in order: student, name, ten-digit phone, then photo. An earlier failure
        // hides the later ones.
        assertEquals("Seleccione al menos un alumno para permitir", alerta());
        ((CheckBox) f.findViewById(2)).setChecked(true);
        pulsar(f, R.id.cmdSolicitar);
        assertEquals("Introduzca un nombre", alerta());
        escribir(f, R.id.txtNombre, "Carmen Soto Vidal");
        escribir(f, R.id.txtParentesco, "Madrina");
        // Nine digits, one short of the required ten.
        escribir(f, R.id.txtTelefono, "552345678");
        pulsar(f, R.id.cmdSolicitar);
        assertEquals("Introduzca un teléfono a 10 dígitos", alerta());
        escribir(f, R.id.txtTelefono, "5523456789");
        pulsar(f, R.id.cmdSolicitar);
        assertEquals("Capture la foto de la persona", alerta());
        // Still two records: none of the refused attempts stored anything.
        assertEquals(2, ws.datos().lista("autorizaciones").size());
    }

    @Test
    public void elTutorVeSusAutorizacionesYCancelaUnaSolicitud() {
        frmAutorizacionesVer ver = abrirCon(autorizaciones(menu("tutor@escuela.mx", "tutor123")), R.id.cmdVer);
        LinearLayout activos = ver.findViewById(R.id.layoutControles);
        LinearLayout pendientes = ver.findViewById(R.id.layoutControles2);
        // Each entry takes two children, a label and then its button, so child 1 is the first
        // entry's button.
        assertEquals("Abuela - ROSA RUIZ PEÑA", ((TextView) activos.getChildAt(0)).getText().toString());
        assertEquals("Cancelar autorización", ((Button) activos.getChildAt(1)).getText().toString());
        assertEquals("Tío - Jorge Ruiz Peña", ((TextView) pendientes.getChildAt(0)).getText().toString());

        pendientes.getChildAt(1).performClick();
        idle();
        // Only the start of the alert is compared, since the question may continue.
        assertTrue(alerta().startsWith("¿Cancelar la Solicitud de Jorge Ruiz Peña?"));
        aceptar();
        assertEquals("Se canceló la solicitud de Jorge Ruiz Peña.", alerta());
        // AUT2 is the pending request that was cancelled.
        assertEquals("cancelada", ws.datos().buscar("autorizaciones", "codigo", "AUT2").get("estado").getAsString());
    }

    @Test
    public void unAlumnoSinAutorizacionesLoAvisaYCierra() {
        frmPrincipal principal = menu("tutor@escuela.mx", "tutor123");
        // The second student has no authorizations, so the screen says so and closes once the
        // alert is accepted.
        elegir(principal, R.id.cbo_alumnos, 1);
        frmAutorizacionesVer ver = abrirCon(autorizaciones(principal), R.id.cmdVer);
        assertEquals("No hay registros de solicitudes / autorizaciones de personas para Luis López Ruiz", alerta());
        aceptar();
        assertTrue(ver.isFinishing());
    }

    @Test
    public void elVigilanteBuscaAlAlumnoPorSusApellidos() {
        frmAutorizacionesVigilante v = abrirCon(menu("vigilancia@escuela.mx", "vigilancia123"), R.id.cmd_autorizaciones);
        escribir(v, R.id.txtNombre, "Luis");
        pulsar(v, R.id.cmdConsultar);
        // A first name alone is refused; the search needs at least one surname.
        assertEquals("Introduzca al menos un apellido del alumno", alerta());
        escribir(v, R.id.txtNombre, "");
        // A lowercase surname without its accent still finds both students with that surname.
        escribir(v, R.id.txtPaterno, "lopez");
        pulsar(v, R.id.cmdConsultar);
        // The result screen is built through a controller rather than abrir, so it can be
        // recreated later.
        ActivityController<frmAutorizacionesVigilanteResultados> pantalla =
                Robolectric.buildActivity(frmAutorizacionesVigilanteResultados.class, siguiente(v)).setup();
        frmAutorizacionesVigilanteResultados r = pantalla.get();
        ListView lista = r.findViewById(R.id.cboAlumnos);
        assertEquals(2, lista.getAdapter().getCount());
        View fila = lista.getAdapter().getView(1, null, lista);
        assertEquals("Luis López Ruiz", texto(fila, R.id.listview_nombre));
        // Clicking row 1 selects the second student, whose id ends up in Configuration.idSel.
        lista.performItemClick(fila, 1, 1);
        assertEquals(frmNavegador.class.getName(), siguiente(r).getComponent().getClassName());
        assertEquals("A002", Configuration.idSel);
        assertEquals("vigilante_autorizacion", Configuration.auxiliar);
        pantalla.recreate(); // rotated while the authorization is open: the list is still there
        assertEquals(2, ((ListView) pantalla.get().findViewById(R.id.cboAlumnos)).getAdapter().getCount());
    }

    @Test
    public void elVigilanteEscaneaUnCodigoExpress() {
        frmAutorizacionesVigilante v = abrirCon(menu("vigilancia@escuela.mx", "vigilancia123"), R.id.cmd_autorizaciones);
        pulsar(v, R.id.cmdEscanear);
        escanear(v, "EXP-7KQ2M9TB");
        assertEquals(frmNavegador.class.getName(), siguiente(v).getComponent().getClassName());
        assertEquals("EXP-7KQ2M9TB", Configuration.idSel);
        // A scanned express code goes straight to the browser as the selected id, with no student
        // search.
        assertEquals("autorizacion_express", Configuration.auxiliar);
    }
}
