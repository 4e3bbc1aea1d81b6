/*
 * Covers the student's profile photo screen for the tutor. In the default mode the tutor captures
 * a photo, confirms, sends it and later removes it; the server's perfilesAlumnos record and the
 * local copy at fotoActual must follow each step. In download mode capture and remove are hidden,
 * and confirming downloads the school's photo, or warns when there is none.
 */
package com.syvovan.apprender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The student's profile photo: the tutor captures, sends and removes it, or downloads the school's one. */
public class PerfilAlumnoTest extends SeccionesPrueba {
    /**
     * Looks up the server's profile record whose "alumno" field matches the code.
     */
    private JsonObject perfil(String alumno) {
        return ws.datos().buscar("perfilesAlumnos", "alumno", alumno);
    }

    @Test
    public void elTutorActualizaYLuegoRemueveLaFotoDelAlumno() throws Exception {
        Activity menu = menu("tutor@escuela.mx", "tutor123");
        frmPerfilAlumno p = abrirCon(menu, R.id.cmd_perfil);
        assertEquals("Ana López Ruiz", ((TextView) p.findViewById(R.id.txtNombre)).getText().toString());
        // With no current photo, the remove button is hidden.
        assertEquals(View.GONE, p.findViewById(R.id.cmdRemover).getVisibility());
        pulsar(p, R.id.cmdActualizar);
        assertEquals("Capture una nueva foto de Perfil para Ana López Ruiz", alerta());
        // Option 1 is the gallery; the chosen image must show at once.
        adjuntar(p, R.id.cmdCapturarFoto, 1, "perfil.png", FOTO);
        assertNotNull(((ImageView) p.findViewById(R.id.imgAlumno)).getDrawable());
        byte[] enviada = Files.readAllBytes(new File(p.fotoNueva).toPath());
        pulsar(p, R.id.cmdActualizar);
        assertEquals("¿Actualizar la foto de Perfil para Ana López Ruiz?", alerta());
        aceptar();
        assertEquals("Se actualizó la foto de perfil de Ana López Ruiz.", alerta());
        // The sent bytes become both the server's file and the local current photo.
        assertArrayEquals(enviada, ws.datos().archivo("perfil_A001.jpg"));
        assertArrayEquals(enviada, Files.readAllBytes(new File(p.fotoActual).toPath()));
        aceptar();
        assertTrue(p.isFinishing());

        // Reopening shows the saved photo, so removal can be tried.
        p = abrirCon(menu, R.id.cmd_perfil);
        assertNotNull(((ImageView) p.findViewById(R.id.imgAlumno)).getDrawable());
        pulsar(p, R.id.cmdRemover);
        assertEquals("¿Remover la foto de perfil para Ana López Ruiz?", alerta());
        aceptar();
        assertEquals("Se removió la foto de perfil de Ana López Ruiz.", alerta());
        assertFalse(new File(p.fotoActual).exists());
        // Removal drops the "foto" field from the server's record.
        assertFalse(perfil("A001").has("foto"));
    }

    @Test
    public void enModoDescargaElTutorBajaLaFotoInstitucional() throws Exception {
        // The isDownload mode changes the title and hides capture and remove.
        modulo("tutor", "appPerfilAlumno", "isDownload");
        frmPerfilAlumno p = abrirCon(menu("tutor@escuela.mx", "tutor123"), R.id.cmd_perfil);
        assertEquals("Descarga la foto institucional del alumno", ((TextView) p.findViewById(R.id.txtTitulo)).getText().toString());
        assertEquals(View.GONE, p.findViewById(R.id.cmdCapturarFoto).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.cmdRemover).getVisibility());
        // In download mode the update button asks first; accepting starts the download.
        pulsar(p, R.id.cmdActualizar);
        aceptar();
        assertEquals("Se ha descargado correctamente la foto. Vuelva ingresar al módulo para que se vean reflejados los cambios.", alerta());
        byte[] institucional = ws.datos().archivo("institucional_A001.jpg");
        assertArrayEquals(institucional, Files.readAllBytes(new File(p.fotoActual).toPath()));
    }

    @Test
    public void sinFotoInstitucionalLaDescargaAvisaYNoGuardaNada() {
        modulo("tutor", "appPerfilAlumno", "isDownload");
        Activity menu = menu("tutor@escuela.mx", "tutor123");
        ((Spinner) menu.findViewById(R.id.cbo_alumnos)).setSelection(1);
        idle();
        frmPerfilAlumno p = abrirCon(menu, R.id.cmd_perfil);
        pulsar(p, R.id.cmdActualizar);
        aceptar();
        // A student with no school photo gets a warning; the screen stays open and no local file
        // is written.
        assertEquals("La escuela aún no tiene la foto institucional de Luis López Ruiz.", alerta());
        assertFalse(p.isFinishing());
        assertFalse(new File(p.fotoActual).exists());
    }
}
