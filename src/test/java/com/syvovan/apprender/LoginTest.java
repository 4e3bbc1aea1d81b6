/*
 * Exercises the login screen against the test web service for several accounts and roles. It
 * covers entering credentials, both menu styles, remembered accounts, password recovery and
 * change, and logout. Tests read the intents each screen started, the static Configuration flags
 * and settings, and the server's data. Configuration.login is global, so loops and tests set it
 * back to false before the next login. alertaDeIngreso relies on ultimaPantalla to show that a
 * failed login started no screen.
 */
package com.syvovan.apprender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;

/** Login, both main menus, password recovery and change, logout, and the login's error paths. */
public class LoginTest extends PruebaApp {
    private frmPrincipal menuClasico(String correo, String contrasena) {
        // With no saved menu choice, these credentials land on the menu-style chooser, which the
        // cast requires; choosing classic opens frmPrincipal.
        frmSelectMenu seleccion = (frmSelectMenu) entrar(correo, contrasena);
        pulsar(seleccion, R.id.cmdClasico);
        return abrir(siguiente(seleccion));
    }

    @Test
    public void tutorEntraAlMenuClasicoConSusAlumnosYSusModulos() {
        // Removing appPago from the tutor's enabled modules on the server makes that tile absent
        // from the menu.
        ws.datos().seccion("modulos").getAsJsonObject("tutor").remove("appPago");
        frmPrincipal menu = menuClasico("tutor@escuela.mx", "tutor123");
        assertTrue(Configuration.login);
        Spinner alumnos = menu.findViewById(R.id.cbo_alumnos);
        // The tutor has two children; the first is selected and its code becomes the global
        // alumno_codigo.
        assertEquals(2, alumnos.getAdapter().getCount());
        assertEquals("Ana López Ruiz", alumnos.getSelectedItem().toString());
        assertEquals("A001", Configuration.alumno_codigo);
        assertNull("a module that is not enabled loses its tile", menu.findViewById(R.id.appPago));
        assertNotNull(menu.findViewById(R.id.appCalendario));
        pulsar(menu, R.id.cmd_contrasena);
        assertEquals(frmContrasena.class.getName(), ultimaPantalla(menu));
    }

    @Test
    public void personalEntraAlMenuLateralYUnaOpcionAbreSuModulo() {
        frmSelectMenu seleccion = (frmSelectMenu) entrar("director@escuela.mx", "director123");
        pulsar(seleccion, R.id.cmdLateral);
        // Choosing the side menu saves menuNuevo as the string "true", which later logins read.
        assertEquals("true", Configuration.getConfiguracion(seleccion, "menuNuevo").getValor());
        Intent elegido = siguiente(seleccion);
        assertTrue("the chosen menu starts a new task", (elegido.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        frmPrincipalNuevo menu = abrir(elegido);
        ListView lista = menu.result.getListView();
        // The drawer gives a module's position among its items, so the ListView's header count is
        // added to reach the row to click; without it the click lands on a different row.
        int pos = menu.result.getPositionFromIdentifier(Configuration.appModulos.appContrasena.id) + lista.getHeaderViewsCount();
        lista.performItemClick(null, pos, lista.getItemIdAtPosition(pos));
        // idle runs the work the click posted before the started screen is read.
        idle();
        assertEquals(frmContrasena.class.getName(), ultimaPantalla(menu));

        // the choice is remembered: the next login goes straight to the side menu
        frmLogin login = ingresar("director@escuela.mx", "director123");
        // With menuNuevo saved, the login skips the chooser and starts frmPrincipalNuevo directly.
        assertEquals(frmPrincipalNuevo.class.getName(), siguiente(login).getComponent().getClassName());
    }

    @Test
    public void cadaRolVeSuPropioMenuEnAmbosEstilos() {
        String[][] roles = {{"alumno", "Alumno"}, {"profesor", "Profesor"}, {"vigilancia", "Vigilante"},
                {"enfermeria", "Enfermeria"}, {"control", "Control Escolar"}, {"coordinador", "Coordinador"}};
        for (String[] rol : roles) {
            // Clearing menuNuevo before each login keeps the chooser appearing, so the cast in
            // menuClasico holds for every role.
            Configuration.getUpdateConfiguracion(contexto(), "menuNuevo", "");
            frmPrincipal clasico = menuClasico(rol[0] + "@escuela.mx", rol[0] + "123");
            assertNotNull(rol[0], clasico.findViewById(R.id.layoutMenu));
            assertNotNull(rol[0], clasico.findViewById(R.id.cmd_salir));
            // The side menu is built right after the classic login, so it shows the role that just
            // logged in.
            frmPrincipalNuevo lateral = org.robolectric.Robolectric.buildActivity(frmPrincipalNuevo.class).setup().get();
            assertEquals(rol[1], ((android.widget.TextView) lateral.findViewById(R.id.txtNivelTitulo)).getText().toString());
            assertTrue(rol[0], lateral.result.getPositionFromIdentifier(Configuration.appModulos.appSalir.id) >= 0);
            // Resetting the global flag lets the next role log in as a new session.
            Configuration.login = false;
        }
    }

    @Test
    public void recordarGuardaLaCuentaYConDosSePuedeCambiarDeCuenta() {
        // Both accounts log in with Recordar checked, the tutor first and then the teacher.
        for (String[] cuenta : new String[][]{{"tutor@escuela.mx", "tutor123"}, {"profesor@escuela.mx", "profesor123"}}) {
            frmLogin login = org.robolectric.Robolectric.buildActivity(frmLogin.class).setup().get();
            escribir(login, R.id.txtCorreo, cuenta[0]);
            escribir(login, R.id.txtContrasena, cuenta[1]);
            ((CheckBox) login.findViewById(R.id.chkRecordar)).setChecked(true);
            pulsar(login, R.id.cmdIngresar);
            assertTrue(Configuration.login);
            Configuration.login = false;
        }
        // A new login screen fills in the account that was remembered last.
        frmLogin login = org.robolectric.Robolectric.buildActivity(frmLogin.class).setup().get();
        assertEquals("profesor@escuela.mx", texto(login, R.id.txtCorreo));
        assertEquals("profesor123", texto(login, R.id.txtContrasena));
        // stored encrypted: only the device's key gives it back
        assertNotEquals("profesor123", Configuration.getConfiguracion(login, "profesor@escuela.mx").getValor());
        assertNotEquals("profesor123", Configuration.getConfiguracion(login, "guardarprofesor@escuela.mx").getValor());
        assertEquals(View.VISIBLE, login.findViewById(R.id.layoutCambiar).getVisibility());
        Spinner cuentas = login.findViewById(R.id.cboUsuarios);
        // The spinner has three items, including both accounts; the tutor's index is taken from
        // whichever of items 1 and 2 holds it, so the test does not depend on their order.
        assertEquals(3, cuentas.getAdapter().getCount());
        int tutor = cuentas.getAdapter().getItem(1).toString().equals("tutor@escuela.mx") ? 1 : 2;
        cuentas.setSelection(tutor);
        // idle delivers the selection change so the fields are refilled with the tutor's account.
        idle();
        assertEquals("tutor@escuela.mx", texto(login, R.id.txtCorreo));
        assertEquals("tutor123", texto(login, R.id.txtContrasena));
    }

    @Test
    public void recuperarContrasenaEnviaUnaTemporalQueDespuesIngresa() {
        frmLogin login = org.robolectric.Robolectric.buildActivity(frmLogin.class).setup().get();
        escribir(login, R.id.txtCorreo, "alumno@escuela.mx");
        // Recovery uses the typed email; the first accept confirms the request, and the following
        // alert names the address.
        pulsar(login, R.id.txtRecuperar);
        aceptar();
        assertTrue(alerta(), alerta().contains("alumno@escuela.mx"));
        // The server's first recorded mail holds the temporary password, which is then used to log
        // in.
        JsonObject correo = ws.datos().lista("correos").get(0).getAsJsonObject();
        frmLogin otra = ingresar("alumno@escuela.mx", correo.get("contrasena").getAsString());
        assertEquals("the temporary password must be changed", frmContrasena.class.getName(),
                siguiente(otra).getComponent().getClassName());
    }

    @Test
    public void cambioObligatorioYDesdeElMenuDejanEntrarConLaNueva() {
        // This account must change its password, so the login opens frmContrasena with the current
        // password already filled in.
        frmLogin login = ingresar("tutor2@escuela.mx", "cambiar123");
        frmContrasena cambio = abrir(siguiente(login));
        assertEquals("cambiar123", texto(cambio, R.id.txtContrasenaActual));
        escribir(cambio, R.id.txtContrasenaNueva, "nueva456");
        escribir(cambio, R.id.txtContrasenaConfirmar, "nueva456");
        pulsar(cambio, R.id.cmdCambiar);
        aceptar();
        assertTrue(cambio.isFinishing());
        assertEquals(frmPrincipal.class.getName(), siguiente(cambio).getComponent().getClassName());

        // from the menu: the confirmation must match, then the change is sent
        frmContrasena menu = org.robolectric.Robolectric.buildActivity(frmContrasena.class).setup().get();
        escribir(menu, R.id.txtContrasenaActual, "nueva456");
        escribir(menu, R.id.txtContrasenaNueva, "otra789");
        // A confirmation that does not match keeps the screen open.
        escribir(menu, R.id.txtContrasenaConfirmar, "otra780");
        pulsar(menu, R.id.cmdCambiar);
        assertFalse(menu.isFinishing());
        escribir(menu, R.id.txtContrasenaConfirmar, "otra789");
        pulsar(menu, R.id.cmdCambiar);
        aceptar();
        assertTrue(menu.isFinishing());

        Configuration.login = false;
        // The old password now gets some alert and starts no screen, and the flag stays false.
        assertTrue(alertaDeIngreso("tutor2@escuela.mx", "nueva456").length() > 0);
        assertFalse(Configuration.login);
        ingresar("tutor2@escuela.mx", "otra789");
        assertTrue(Configuration.login);
    }

    @Test
    public void salirVuelveAlLogin() {
        frmPrincipal menu = menuClasico("profesor@escuela.mx", "profesor123");
        pulsar(menu, R.id.cmd_salir);
        aceptar();
        assertFalse(Configuration.login);
        assertEquals(frmLogin.class.getName(), ultimaPantalla(menu));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void erroresDelIngreso() {
        assertEquals("the server's own error", "La contraseña es incorrecta.",
                alertaDeIngreso("tutor@escuela.mx", "equivocada"));
        ws.detener();
        // With the service stopped, the same valid login ends in a connection error instead of the
        // menu.
        assertTrue(alertaDeIngreso("tutor@escuela.mx", "tutor123").startsWith("No se logró conectar al servidor"));
        assertFalse(Configuration.login);
        // An opciones object with nothing in it makes doInBackground fail before any reply, and
        // the failure is returned as a JSON error string instead of being thrown.
        JsonObject noTexto = new JsonObject();
        noTexto.add("opciones", new JsonObject());
        assertTrue("a failure before any reply is an error text",
                new WebServices().doInBackground("getServicio", noTexto).startsWith("{\"error\":\"WSApp- "));
    }

    private String alertaDeIngreso(String correo, String contrasena) {
        frmLogin login = ingresar(correo, contrasena);
        // A failed login must not start any screen that has a component.
        assertNull(ultimaPantalla(login));
        return alerta();
    }

    /** The screen the activity started last (the inbox that unread messages open comes earlier). */
    private static String ultimaPantalla(android.app.Activity activity) {
        // Each call to getNextStartedActivity removes one recorded start; intents with no
        // component are skipped but still consumed, and null is returned when none has a
        // component.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) return i.getComponent().getClassName();
        }
        return null;
    }
}
