package com.syvovan.apprender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;

import java.io.IOException;

import standin.Datos;

/** Access control by the guard: a parent's visit from their QR, an external visitor with an ID photo, visitors inside and their exit. */
public class VisitasTest extends PruebaApp {
    private frmVisitas visitas() {
        return abrirCon(menu("vigilancia@escuela.mx", "vigilancia123"), R.id.cmd_visitas);
    }

    /** Ticks the area boxes at these positions (the school's areas: Dirección, Control Escolar, Coordinación, Enfermería, Administración). */
    private static void marcar(Activity activity, int... posiciones) {
        // Positions are child indexes of layoutArea, so the boxes must sit there in the listed
        // order. The loop only ticks boxes and never unticks them; for example, marcar(padres, 0,
        // 2) ticks Dirección and Coordinación.
        LinearLayout areas = activity.findViewById(R.id.layoutArea);
        for (int p : posiciones) ((CheckBox) areas.getChildAt(p)).setChecked(true);
    }

    @Test
    public void elVigilanteRegistraLaVisitaDeUnPadreDesdeSuCodigoQR() {
        frmVisitas visitas = visitas();
        pulsar(visitas, R.id.cmdVisitasPadres);
        escanear(visitas, "APPrender:tutor@escuela.mx");
        frmVisitasPadres padres = abrir(siguiente(visitas));
        assertEquals("María López Ruiz", texto(padres, R.id.txtNombre));
        LinearLayout alumnos = padres.findViewById(R.id.layoutAlumnos);
        // The row indexes asserted below (3 and 5) fix the exact layout of this list, so any
        // change to how rows are added breaks these checks.
        assertEquals(6, alumnos.getChildCount());
        assertEquals("Primaria 5° B", ((TextView) alumnos.getChildAt(3)).getText().toString());
        assertEquals("Luis López Ruiz", ((TextView) alumnos.getChildAt(5)).getText().toString());

        marcar(padres, 0, 2);
        escribir(padres, R.id.txtComentarios, "Junta con la maestra");
        pulsar(padres, R.id.cmdIngresar);
        // The entry is confirmed in a dialog first; the success alert checked next only appears
        // after that.
        aceptar();
        assertEquals("Se registró la entrada de María López Ruiz a Dirección, Coordinación.", alerta());
        JsonObject v = ultimo("visitas");
        assertEquals("tutor@escuela.mx", Datos.texto(v, "email"));
        // Areas are stored as a JSON array in checkbox order, matching the joined list in the
        // alert.
        assertEquals("[\"Dirección\",\"Coordinación\"]", v.get("areas").toString());
        assertEquals("Junta con la maestra", Datos.texto(v, "comentario"));
        // The guard is stored by name, taken from the account logged in by visitas(), not by the
        // email typed there.
        assertEquals("Pedro Gómez Ríos", Datos.texto(v, "vigilante"));
        // An empty exit is what makes this visit appear in the list of visits still inside.
        assertEquals("", Datos.texto(v, "salida"));
    }

    @Test
    public void soloUnCodigoDePadreAbreSuVisita() {
        frmVisitas visitas = visitas();
        pulsar(visitas, R.id.cmdVisitasPadres);
        // A code in another format is rejected with one message. A well-formed code for an account
        // that is not a parent gets a different message.
        escanear(visitas, "USAPPrender=profesor@escuela.mx");
        assertEquals("Código QR no válido para ingreso", alerta());

        pulsar(visitas, R.id.cmdVisitasPadres);
        escanear(visitas, "APPrender:alumno@escuela.mx");
        assertEquals("El código QR no corresponde a un padre de familia registrado.", alerta());
        // The next started activity is still the scanner, so neither rejected code opened
        // frmVisitasPadres.
        assertEquals("no visit screen after the scanner", CaptureActivity.class.getName(), siguiente(visitas).getComponent().getClassName());
    }

    @Test
    public void registraAUnVisitanteExternoConLaFotoDeSuIdentificacion() throws IOException {
        frmVisitas visitas = visitas();
        frmVisitasExternas externa = abrirCon(visitas, R.id.cmdVisitasExternas);
        // The surrounding spaces are typed on purpose; the alert below shows the name trimmed.
        escribir(externa, R.id.txtNombre, "  Carmen Salas Vidal ");
        marcar(externa, 4);
        escribir(externa, R.id.txtComentarios, "Proveedora de uniformes");

        pulsar(externa, R.id.cmdCapturarINE);
        // The capture button launches ACTION_IMAGE_CAPTURE itself, and that request is answered
        // with FOTO.
        assertEquals("straight to the camera", MediaStore.ACTION_IMAGE_CAPTURE, responder(externa, null, FOTO).getAction());
        ImageView imagen = externa.findViewById(R.id.imgCapturarINE);
        // The button's icon switches to ic_cameraok once a photo has been received.
        assertEquals(R.drawable.ic_cameraok, shadowOf(imagen.getDrawable()).getCreatedFromResId());

        pulsar(externa, R.id.cmdIngresar);
        aceptar();
        assertEquals("Se registró la entrada de Carmen Salas Vidal a Administración.", alerta());
        JsonObject v = ultimo("visitas");
        assertEquals("externo", Datos.texto(v, "tipo"));
        assertEquals("Proveedora de uniformes", Datos.texto(v, "comentario"));
        // The file name carries the new visit's id. The seeded list holds three visits (see the
        // other test), so this one gets id 4.
        assertEquals(ws.url() + "/files/visita_4_ine.jpg", Datos.texto(v, "ine"));
        assertTrue(ws.datos().archivo("visita_4_ine.jpg").length > 0);
    }

    @Test
    public void laVisitaExternaPideNombreAreaYFotoEnEseOrden() {
        frmVisitas visitas = visitas();
        frmVisitasExternas externa = abrirCon(visitas, R.id.cmdVisitasExternas);
        // A name made only of spaces counts as missing.
        escribir(externa, R.id.txtNombre, "   ");
        marcar(externa, 1);
        pulsar(externa, R.id.cmdIngresar);
        assertEquals("Introduzca el nombre de la persona", alerta());
        escribir(externa, R.id.txtNombre, "Carmen Salas Vidal");
        ((CheckBox) ((LinearLayout) externa.findViewById(R.id.layoutArea)).getChildAt(1)).setChecked(false);
        pulsar(externa, R.id.cmdIngresar);
        assertEquals("Selecciona un área de visita", alerta());
        marcar(externa, 1);
        pulsar(externa, R.id.cmdIngresar);
        assertEquals("Capture la foto de la Identificación", alerta());
        // Three rejected attempts leave the seeded count of three unchanged, so no check stores a
        // partial visit.
        assertEquals(3, ws.datos().lista("visitas").size());
    }

    @Test
    public void listaLasVisitasDentroYRegistraLaSalidaDeUna() {
        frmVisitas visitas = visitas();
        frmVisitasDentro dentro = abrirCon(visitas, R.id.cmdVisitasDentro);
        LinearLayout tarjetas = dentro.findViewById(R.id.layoutControles);
        assertEquals("the two seeded visits without exit", 2, tarjetas.getChildCount());
        LinearLayout externa = (LinearLayout) tarjetas.getChildAt(0);
        // Child indexes 5, 9 and 11 pin each card's row layout.
        assertEquals("Raúl Medina Paz", ((TextView) externa.getChildAt(5)).getText().toString());
        assertEquals("No", ((TextView) externa.getChildAt(9)).getText().toString());
        assertEquals("Entrega de material de papelería", ((TextView) externa.getChildAt(11)).getText().toString());
        LinearLayout tutor = (LinearLayout) tarjetas.getChildAt(1);
        assertEquals("Sí", ((TextView) tutor.getChildAt(9)).getText().toString());
        // The external card has a row at index 11 (its comment), while this card stops at 11
        // children, so the comment rows are left out, not shown blank.
        assertEquals("a card without comment has no comment rows", 11, tutor.getChildCount());

        // The last child of a card is its exit button.
        externa.getChildAt(externa.getChildCount() - 1).performClick();
        idle();
        assertEquals("¿Confirma registrar la salida de Raúl Medina Paz?", alerta());
        aceptar();
        assertEquals("Se registró la salida de Raúl Medina Paz.", alerta());
        // The external card shown first is the seeded visit with id "1".
        assertTrue(!Datos.texto(ws.datos().buscar("visitas", "id", "1"), "salida").isEmpty());

        // The list is reopened from the menu screen so the count reflects the stored exit.
        pulsar(visitas, R.id.cmdVisitasDentro);
        LinearLayout quedan = ((frmVisitasDentro) abrir(siguiente(visitas))).findViewById(R.id.layoutControles);
        assertEquals(1, quedan.getChildCount());
        assertEquals("Jorge Hernández Soto", ((TextView) ((LinearLayout) quedan.getChildAt(0)).getChildAt(5)).getText().toString());
    }
}
