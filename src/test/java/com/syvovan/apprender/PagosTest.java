/*
 * Checks the payments screens as the tutor uses them. The receipt flow validates the photo and
 * concept in that order, then confirms, sends and checks the record and file the server keeps.
 * With the payment module online, the menu opens an options screen instead, whose buttons post the
 * school's pages.
 */
package com.syvovan.apprender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** Payments: the receipt photo with its concept, and the online options that open the school's pages. */
public class PagosTest extends SeccionesPrueba {
    @Test
    public void elTutorEnviaElComprobanteConSuConceptoYLaEscuelaLoGuarda() throws Exception {
        frmPagos p = abrirCon(menu("tutor@escuela.mx", "tutor123"), R.id.cmd_pagos);
        // Sending with no photo is refused first, naming the selected student.
        pulsar(p, R.id.cmdEnviar);
        assertEquals("Capture el comprobante del pago para Ana López Ruiz", alerta());
        adjuntar(p, R.id.cmdCapturarFoto, 1, "comprobante.png", FOTO);
        // A concept of only spaces counts as empty.
        escribir(p, R.id.txtConcepto, "   ");
        pulsar(p, R.id.cmdEnviar);
        assertEquals("Introduzca el concepto del pago", alerta());
        // The padding is dropped; the server stores the trimmed concept.
        escribir(p, R.id.txtConcepto, " Colegiatura de septiembre ");
        // The bytes are read before sending because the local photo is deleted afterwards.
        byte[] comprobante = Files.readAllBytes(new File(p.fotoNueva).toPath());
        pulsar(p, R.id.cmdEnviar);
        assertEquals("¿Enviar el comprobante de pago para Ana López Ruiz?", alerta());
        aceptar();
        // The folio is the number of the server's first payment record.
        assertEquals("Se recibió el comprobante de Colegiatura de septiembre de Ana López Ruiz. Folio 1.", alerta());
        JsonArray pagos = ws.datos().lista("pagos");
        assertEquals(1, pagos.size());
        JsonObject pago = pagos.get(0).getAsJsonObject();
        assertEquals("A001", pago.get("alumno").getAsString());
        assertEquals("tutor@escuela.mx", pago.get("usuario").getAsString());
        assertEquals("Colegiatura de septiembre", pago.get("concepto").getAsString());
        // The stored name joins folio 1 and student code A001.
        assertArrayEquals(comprobante, ws.datos().archivo("pago_1_A001.jpg"));
        assertFalse(new File(p.fotoNueva).exists());
        aceptar();
        assertTrue(p.isFinishing());
    }

    @Test
    public void enLineaLasOpcionesLlevanAlEnvioAlPagoYAlHistorial() {
        // Online mode makes cmd_pagos open frmPagosOpciones rather than frmPagos.
        modulo("tutor", "appPago", "onLine");
        Activity menu = menu("tutor@escuela.mx", "tutor123");
        frmPagosOpciones o = abrirCon(menu, R.id.cmd_pagos);
        frmPagos envio = abrirCon(o, R.id.cmdEnviarComprobante);
        assertEquals(View.VISIBLE, envio.findViewById(R.id.cmdHistorialPagos).getVisibility());
        assertEquals(esperado("/informacion", "u17=A001", "tutor@escuela.mx"), post(abrirCon(envio, R.id.cmdHistorialPagos)));
        // Paying online posts to "/pagos"; history posts to "/informacion" with u17.
        assertEquals(esperado("/pagos", "u1=A001", "tutor@escuela.mx"), post(abrirCon(o, R.id.cmdPagoLinea)));
        assertEquals(esperado("/informacion", "u17=A001", "tutor@escuela.mx"), post(abrirCon(o, R.id.cmdHistorialPagos)));
    }
}
