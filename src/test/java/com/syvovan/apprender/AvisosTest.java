/*
 * Tests notices: writing one from the menu's notice options, listing them by date range, and
 * authorizing or cancelling pending ones. A teacher's notice is stored in "avisos" with estatus 2
 * and waits for authorization. The director's notice is sent at once or automatically, depending
 * on the recipient group. Authorizing sets estatus 1 and writes one "A" message per tutor;
 * cancelling sets estatus 99. The list helper fills the ListView's rows so they can be read by
 * position.
 */
package com.syvovan.apprender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** Notices: staff write them from the menu's "Avisos", consult them by date, and authorize or cancel pending ones. */
public class AvisosTest extends PruebaAvisosTareas {

    /**
     * Reads "avisos" in stored order. Index 2 is the notice a test creates, after the two stored
     * ones.
     */
    private JsonObject aviso(int i) {
        return ws.datos().lista("avisos").get(i).getAsJsonObject();
    }

    private static ListView lista(frmAvisosConsulta c) {
        ListView lista = c.findViewById(R.id.lstAvisos);
        // The list's rows are not created without layout. populateItems builds them so that
        // getChildAt returns real rows.
        shadowOf(lista).populateItems();
        return lista;
    }

    /**
     * The first entry of a spinner is its prompt or default, which changes with the chosen
     * recipient group.
     */
    private static String primero(frmAvisos a, int spinner) {
        return ((Spinner) a.findViewById(spinner)).getItemAtPosition(0).toString();
    }

    @Test
    public void elProfesorEnviaUnAvisoConFotoLoConsultaYLoCancela() throws Exception {
        frmAvisosOpciones opciones = abrirCon(menu("profesor@escuela.mx", "profesor123"), R.id.cmd_avisos);
        frmAvisos nuevo = abrirCon(opciones, R.id.cmdAvisosNuevo);
        escribir(nuevo, R.id.txtTitulo, "Festival");
        escribir(nuevo, R.id.txtContenido, "Ensayo general el viernes.");
        adjuntar(nuevo, R.id.cmdCapturarFoto, 0, null, FOTO);
        pulsar(nuevo, R.id.cmdEnviar);
        assertEquals("¿Enviar el aviso al grupo Primaria - 3 A - Matutino?", alerta());
        aceptar();
        assertEquals("El aviso quedó pendiente de autorización.", alerta());
        // One comparison covers group, the "all" student code and estatus 2. The raw JsonElement
        // prints the number without quotes, so this reads "G1/all/2".
        assertEquals("G1/all/2", aviso(2).get("grupo").getAsString() + "/" + aviso(2).get("alumnoCode").getAsString() + "/" + aviso(2).get("estatus"));
        String url = aviso(2).getAsJsonArray("adjuntos").get(0).getAsJsonObject().get("adjunto").getAsString();

        frmAvisosConsulta consulta = abrirCon(opciones, R.id.cmdAvisosConsulta);
        View fila = lista(consulta).getChildAt(0);
        assertEquals("Festival", texto(fila, R.id.listview_item_titulo));
        assertEquals("PRIMARIA", texto(fila, R.id.listview_item_nivel));
        fila.findViewById(R.id.cmdVerAdjunto).performClick();
        // The attachment button starts an intent whose data is the stored attachment URL.
        assertEquals(url, siguiente(consulta).getDataString());
        try (InputStream in = new URL(url).openStream()) {
            // The bytes served at that URL equal the photo file the form wrote.
            assertArrayEquals(Files.readAllBytes(new File(nuevo.fotoNueva).toPath()), in.readAllBytes());
        }
        fila.findViewById(R.id.cmdCancelar).performClick();
        assertEquals("¿Cancelar el aviso seleccionado?", alerta());
        aceptar();
        assertEquals("El aviso fue cancelado.", alerta());
        // Cancelling sets estatus 99 on the same record.
        assertEquals(99, aviso(2).get("estatus").getAsInt());
    }

    @Test
    public void direccionConsultaPorFechasYAutorizaElAvisoPendiente() {
        frmAvisosOpciones opciones = abrirCon(menu("director@escuela.mx", "director123"), R.id.cmd_avisos);
        fecha(opciones, R.id.txtInicio, dia(2024, 9, 1));
        fecha(opciones, R.id.txtFinal, dia(2024, 9, 3));
        frmAvisosConsulta consulta = abrirCon(opciones, R.id.cmdAvisosConsulta);
        ListView lista = lista(consulta);
        // The first three days of the month hold only one notice.
        assertEquals(1, lista.getCount());
        View fila = lista.getChildAt(0);
        assertEquals("Visita al museo", texto(fila, R.id.listview_item_titulo));
        assertEquals(View.GONE, fila.findViewById(R.id.layoutAdjunto).getVisibility());
        fila.findViewById(R.id.cmdAutorizar).performClick();
        aceptar();
        assertEquals("El aviso fue autorizado y enviado.", alerta());
        // The success alert is accepted, and the consultation screen finishes.
        aceptar();
        assertTrue(consulta.isFinishing());
        assertEquals(1, aviso(0).get("estatus").getAsInt());
        String mensajes = ws.datos().lista("mensajes").toString();
        // There is one message per tutor of the group, checked as raw JSON text, so field order
        // matters.
        assertTrue(mensajes.contains("\"destinatario\":\"tutor@escuela.mx\",\"tipo\":\"A\",\"titulo\":\"Visita al museo\""));
        assertTrue(mensajes.contains("\"destinatario\":\"tutor2@escuela.mx\",\"tipo\":\"A\",\"titulo\":\"Visita al museo\""));
    }

    @Test
    public void losDestinatariosSiguenElTurnoYUnAvisoAlPersonalSeEnviaConFoto() throws Exception {
        frmAvisos nuevo = abrirCon(abrirCon(menu("director@escuela.mx", "director123"), R.id.cmd_avisos), R.id.cmdAvisosNuevo);
        TextView lblAutomatico = nuevo.findViewById(R.id.lblAutomatico);
        assertEquals("Todos los alumnos", primero(nuevo, R.id.cboAlumnos));
        assertEquals("El aviso se enviará de inmediato.", lblAutomatico.getText().toString());
        pulsar(nuevo, R.id.cmdEnviar);
        assertEquals("Introduzca un título", alerta());
        escribir(nuevo, R.id.txtTitulo, "Simulacro");
        pulsar(nuevo, R.id.cmdEnviar);
        assertEquals("Introduzca el contenido del aviso", alerta());
        escribir(nuevo, R.id.txtContenido, "Simulacro de sismo a las 11:00.");

        // Position 4 of the group spinner needs a level; position 3 addresses staff and changes
        // the sending note.
        elegir(nuevo, R.id.cboGrupo, 4);
        assertEquals("Seleccionar nivel", primero(nuevo, R.id.cboAlumnos));
        pulsar(nuevo, R.id.cmdEnviar);
        assertEquals("Seleccione un nivel educativo", alerta());
        elegir(nuevo, R.id.cboGrupo, 3);
        assertEquals("Seleccionar personal", primero(nuevo, R.id.cboAlumnos));
        assertEquals("El aviso se enviará automáticamente.", lblAutomatico.getText().toString());
        pulsar(nuevo, R.id.cmdEnviar);
        assertEquals("Seleccione el personal", alerta());

        elegir(nuevo, R.id.cboAlumnos, 3);
        // The chosen name ends in .png, yet the stored attachment is named after record 3 with a
        // .jpg ending.
        adjuntar(nuevo, R.id.cmdCapturarFoto, 1, "simulacro.png", FOTO);
        pulsar(nuevo, R.id.cmdEnviar);
        assertEquals("¿Enviar el aviso al personal Laura Torres Mena (enfermeria)?", alerta());
        aceptar();
        assertEquals("El aviso se envió a Laura Torres Mena (enfermeria).", alerta());
        aceptar();
        assertTrue(nuevo.isFinishing());
        JsonObject m = ws.datos().buscar("mensajes", "destinatario", "enfermeria@escuela.mx");
        assertEquals("Simulacro", m.get("titulo").getAsString());
        assertTrue(m.toString().contains("/files/aviso3_adjuntoaviso.jpg"));
    }

    @Test
    public void laConsultaPideAmbasFechasEnOrdenYElProfesorSoloVeLosSuyos() {
        frmAvisosOpciones opciones = abrirCon(menu("profesor@escuela.mx", "profesor123"), R.id.cmd_avisos);
        // Only the start date is set, so the first check fails.
        fecha(opciones, R.id.txtInicio, dia(2024, 9, 30));
        pulsar(opciones, R.id.cmdAvisosConsulta);
        assertEquals("Selecciona ambas fechas para continuar la consulta", alerta());
        // An end date before the start date is refused.
        fecha(opciones, R.id.txtFinal, dia(2024, 9, 1));
        pulsar(opciones, R.id.cmdAvisosConsulta);
        assertEquals("La fecha inicial es posterior a la final.", alerta());
        fecha(opciones, R.id.txtInicio, dia(2024, 8, 1));
        fecha(opciones, R.id.txtFinal, dia(2024, 9, 30));
        ListView lista = lista(abrirCon(opciones, R.id.cmdAvisosConsulta));
        // The teacher sees only their own notice within a range that would hold more.
        assertEquals(1, lista.getCount());
        assertEquals("Visita al museo", texto(lista.getChildAt(0), R.id.listview_item_titulo));
    }
}
