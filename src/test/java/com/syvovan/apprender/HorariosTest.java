/*
 * Checks the timetable screen for three roles by opening it from each role's menu and flattening
 * its rows into text. The fila helper reads five fields of a freshly built row view and writes a
 * dash for any field that is not visible. An empty but visible field becomes an empty part between
 * bars, so a row whose day is not shown starts with a bar. The day label appears only on the first
 * row of each day.
 */
package com.syvovan.apprender;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Timetables: the student's group or the teacher's classes, the day shown once per group of rows. */
public class HorariosTest extends SeccionesPrueba {
    /** A row as "día|materia|inicio|fin|profesor", with "-" for each part hidden. */
    private static String fila(Activity a, int i) {
        ListView lv = a.findViewById(R.id.lstHorarios);
        View v = lv.getAdapter().getView(i, null, lv);
        List<String> s = new ArrayList<>();
        // Fields are read in a fixed order: day, subject, start, end, teacher.
        for (int id : new int[]{R.id.listview_item_dia, R.id.listview_item_materia, R.id.listview_item_inicio, R.id.listview_item_fin, R.id.listview_item_profesor}) {
            TextView t = v.findViewById(id);
            // GONE and INVISIBLE both count as hidden; a visible day label with no text gives an
            // empty part, not a dash.
            s.add(t.getVisibility() == View.VISIBLE ? t.getText().toString() : "-");
        }
        return String.join("|", s);
    }

    @Test
    public void elTutorVeElHorarioDelGrupoDeSuHijo() {
        frmHorarios h = abrirCon(menu("tutor@escuela.mx", "tutor123"), R.id.cmd_horarios);
        assertEquals("Ana López Ruiz", ((TextView) h.findViewById(R.id.txtAlumno)).getText().toString());
        // The child's group has three classes: two on Lunes and one on Martes.
        assertEquals(3, ((ListView) h.findViewById(R.id.lstHorarios)).getCount());
        assertEquals("Lunes|Matemáticas|08:00|08:50|Carlos Pérez Vega", fila(h, 0));
        assertEquals("|Español|08:50|09:40|Lucía Ramos Ortega", fila(h, 1));
        assertEquals("Martes|Ciencias Naturales|08:00|08:50|Carlos Pérez Vega", fila(h, 2));
    }

    @Test
    public void elProfesorVeSusClasesDeTodosSusGrupos() {
        frmHorarios h = abrirCon(menu("profesor@escuela.mx", "profesor123"), R.id.cmd_horarios);
        // A teacher has no student name, and each subject carries its group in parentheses, so
        // classes from both groups are merged under each day.
        assertEquals(View.GONE, h.findViewById(R.id.txtAlumno).getVisibility());
        assertEquals("Lunes|Matemáticas (3° A Primaria)|08:00|08:50|Carlos Pérez Vega", fila(h, 0));
        assertEquals("|Geografía (5° B Primaria)|11:00|11:50|Carlos Pérez Vega", fila(h, 1));
        assertEquals("Martes|Ciencias Naturales (3° A Primaria)|08:00|08:50|Carlos Pérez Vega", fila(h, 2));
        assertEquals("|Historia (5° B Primaria)|10:00|10:50|Carlos Pérez Vega", fila(h, 3));
    }

    @Test
    public void enSecundariaElAlumnoVeElResumenSinHorasNiProfesor() {
        frmHorarios h = abrirCon(menu("alumno@escuela.mx", "alumno123"), R.id.cmd_horarios);
        // For this student only the day and subject are visible; start, end and teacher are hidden
        // and read as dashes.
        assertEquals("Lunes|Física|-|-|-", fila(h, 0));
        assertEquals("Martes|Inglés|-|-|-", fila(h, 1));
    }
}
