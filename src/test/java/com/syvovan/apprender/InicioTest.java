/*
 * Starts the app the way the home screen would, using the package manager's launch intent, and
 * follows the splash screen to the login screen.
 */
package com.syvovan.apprender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** The start: the manifest's launcher, frmSplash, reaches the login screen after its timer. */
public class InicioTest extends PruebaApp {
    @Test
    public void elLanzadorLlegaAlLoginConSusCampos() {
        Intent lanzador = contexto().getPackageManager().getLaunchIntentForPackage(contexto().getPackageName());
        frmSplash splash = abrir(lanzador);
        // The splash screen starts the login only after a timer, so the test waits until a started
        // activity is recorded instead of checking at once.
        esperar(() -> shadowOf(splash).peekNextStartedActivity() != null);
        frmLogin login = abrir(siguiente(splash));
        assertTrue(splash.isFinishing());
        assertTrue(login.findViewById(R.id.txtCorreo).isShown());
        assertTrue(login.findViewById(R.id.txtContrasena).isShown());
        assertTrue(login.findViewById(R.id.cmdIngresar).isShown());
        // The flags are compared for equality, so the login intent must carry exactly these two
        // flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME, login.getIntent().getFlags());
    }
}
