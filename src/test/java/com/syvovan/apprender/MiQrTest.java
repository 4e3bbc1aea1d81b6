package com.syvovan.apprender;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

/** "Mi QR": staff get a QR of their user; a tutor gets the access code the guard's visit scan accepts. */
public class MiQrTest extends PruebaPadres {

    @Test
    public void elPersonalVeElQRDeSuUsuario() throws Exception {
        frmMiqr qr = abrirCon(menu("profesor@escuela.mx", "profesor123"), R.id.cmd_miqr);
        assertEquals("USAPPrender=profesor@escuela.mx", leerQR(qr.findViewById(R.id.imgQR)));
        assertEquals("profesor@escuela.mx", texto(qr, R.id.txtCorreo));
        assertEquals(View.GONE, qr.findViewById(R.id.cmdCompartir).getVisibility());
    }

    @Test
    public void elTutorVeSuCodigoDeAcceso() throws Exception {
        frmMiqr qr = abrirCon(menu("tutor@escuela.mx", "tutor123"), R.id.cmd_miqr);
        assertEquals("APPrender:tutor@escuela.mx", leerQR(qr.findViewById(R.id.imgQR)));
        assertEquals("tutor@escuela.mx", texto(qr, R.id.txtCorreo));
    }
}
