/*
 * Checks the survey list and the survey screen for a tutor: each list row shows applications made
 * out of the maximum, the survey screen builds its questions as child views of layoutControles,
 * and sending needs every answer. After one application the row moves from 0 de 2 to 1 de 2, and a
 * survey already at its limit shows a notice and builds no controls.
 */
package com.syvovan.apprender;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;

/** Surveys: the student's surveys, every answer required, and the limit of applications. */
public class EncuestasTest extends ComunidadPrueba {
    @Test
    public void elTutorRespondeLaEncuestaDelAlumnoYLaOtraYaEstaAlMaximo() {
        Activity menu = menu("tutor@escuela.mx", "tutor123");
        frmEncuestas lista = abrirCon(menu, R.id.cmd_encuestas);
        assertEquals("0 de 2", texto(fila(lista, R.id.cboEncuestas, 0), R.id.listview_aplicacionesmaximas));
        frmEncuestasDetalles encuesta = abrirFila(lista, R.id.cboEncuestas, 0);
        LinearLayout controles = encuesta.findViewById(R.id.layoutControles);
        ((Spinner) controles.getChildAt(1)).setSelection(4, false);
        idle();
        EditText especifique = encuesta.findViewById(101);
        assertEquals(View.VISIBLE, especifique.getVisibility());
        ((EditText) controles.getChildAt(4)).setText("Más talleres por la tarde");
        Button enviar = (Button) controles.getChildAt(5);
        enviar.performClick();
        // The revealed field is still empty, so the first send is refused.
        assertEquals("Responda todas las preguntas", alerta());
        especifique.setText("Muy buena");
        enviar.performClick();
        aceptar();
        assertEquals("Gracias por responder la encuesta Satisfacción escolar.", alerta());
        JsonObject aplicada = ultimo("encuestasAplicaciones");
        assertEquals("A001", aplicada.get("alumno").getAsString());
        // Answers are stored as pairs of question id and text, and for question 101 the text typed
        // in the revealed field is what is kept.
        assertEquals("[{\"pregunta\":101,\"respuesta\":\"Muy buena\"},{\"pregunta\":102,\"respuesta\":\"Más talleres por la tarde\"}]",
                aplicada.get("respuestas").toString());

        lista = abrirCon(menu, R.id.cmd_encuestas);
        assertEquals("1 de 2", texto(fila(lista, R.id.cboEncuestas, 0), R.id.listview_aplicacionesmaximas));
        encuesta = abrirFila(lista, R.id.cboEncuestas, 1);
        // The second survey already reached 1 of 1 applications, so only the notice is shown and
        // no controls are built.
        assertEquals("Ya aplicaste el máximo de encuesta disponible. 1/1", texto(encuesta.findViewById(android.R.id.content), R.id.txtInfo));
        assertEquals(0, ((LinearLayout) encuesta.findViewById(R.id.layoutControles)).getChildCount());
    }
}
