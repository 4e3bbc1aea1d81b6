/*
 * Exercises events from both sides: a tutor reserves seats and gets an invitation QR, and staff
 * scan invitations to record who enters. The first test chains its steps, so the QR decoded from
 * the tutor's detail screen is what the guard's scan delivers, and the entry count stored for the
 * student follows from the seats reserved. Robolectric's content resolver shadow receives the
 * shared image, so saving it can be made to succeed or throw. Other tests cover a full event,
 * used-up and unknown invitations, and the button that opens the event list in frmNavegador.
 */
package com.syvovan.apprender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

/** Events: a tutor reserves seats and gets the invitation QR; staff scan it and record who enters. */
public class EventosTest extends ComunidadPrueba {
    @Test
    public void elTutorApartaCuposVeSuQrYVigilanciaRegistraElIngreso() throws Exception {
        Activity menu = menu("tutor@escuela.mx", "tutor123");
        frmEventos lista = abrirCon(menu, R.id.cmd_actividades);
        assertEquals("2024-10-25 17:00", texto(fila(lista, R.id.cboEventos, 0), R.id.listview_fecha));
        // "Si" in the seats column means the event still has seats.
        assertEquals("Si", texto(fila(lista, R.id.cboEventos, 0), R.id.listview_cupos));
        frmEventosDetalles evento = abrirFila(lista, R.id.cboEventos, 0);
        Spinner cupos = evento.findViewById(R.id.cbo_cupos);
        // Three seat choices are offered; position 1 stands for 2 seats, as the confirmation text
        // shows.
        assertEquals(3, cupos.getCount());
        cupos.setSelection(1, false);
        pulsar(evento, R.id.cmdRegistrar);
        assertEquals("¿Confirmar la participación con 2 cupo(s)?", alerta());
        aceptar();
        assertEquals("Participación confirmada en Festival de otoño con 2 cupo(s).", alerta());

        lista = abrirCon(menu, R.id.cmd_actividades);
        // Once registered, the row adds the registered note, and the reopened detail shows the
        // confirmed status with the seat count instead of the reservation form.
        assertEquals("Si (Estás registrado)", texto(fila(lista, R.id.cboEventos, 0), R.id.listview_cupos));
        evento = abrirFila(lista, R.id.cboEventos, 0);
        View pantalla = evento.findViewById(android.R.id.content);
        assertEquals("PARTICIPACION CONFIRMADA\nCON 2 CUPO(S)", texto(pantalla, R.id.txtEstatus));
        // The QR drawn on screen is decoded here and later replayed as the guard's scan.
        String qr = leerQR(evento.findViewById(R.id.imgQR));
        ByteArrayOutputStream galeria = new ByteArrayOutputStream();
        Uri foto = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        // These two calls make the media store insert answer with the uri foto and send the
        // written image into galeria, so its size shows bytes were written.
        shadowOf(evento.getContentResolver()).setNextDatabaseIdForInserts(0);
        shadowOf(evento.getContentResolver()).registerOutputStream(foto, galeria);
        pulsar(evento, R.id.cmdCompartir);
        // Sharing starts a chooser; the actual share intent is its EXTRA_INTENT, carrying a PNG
        // and the saved image's uri.
        Intent compartir = siguiente(evento).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", compartir.getType());
        assertEquals(foto, compartir.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(galeria.size() > 0);
        // the media store can't take the next picture
        shadowOf(evento.getContentResolver()).registerOutputStreamSupplier(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2"), () -> {
            throw new IllegalStateException("sin espacio");
        });
        // The second share writes to the next uri, whose stream throws, so the screen reports the
        // failure and keeps the share button visible.
        pulsar(evento, R.id.cmdCompartir);
        assertEquals("No se pudo guardar la imagen para compartir.", alerta());
        assertEquals(View.VISIBLE, evento.findViewById(R.id.cmdCompartir).getVisibility());

        frmEventosMenu eventos = abrirCon(menu("vigilancia@escuela.mx", "vigilancia123"), R.id.cmd_actividades);
        invitacion(eventos, qr);
        frmEventosConfirmaciones entrada = abrir(siguiente(eventos));
        pantalla = entrada.findViewById(android.R.id.content);
        assertEquals("Festival de otoño (2024-10-25 17:00)", texto(pantalla, R.id.txtActividad));
        assertEquals("Ana López Ruiz", texto(pantalla, R.id.txtNombre));
        // The entry screen preselects the 2 seats reserved, so accepting records 2 of 2.
        assertEquals(2, ((Spinner) entrada.findViewById(R.id.cbo_cupos)).getSelectedItem());
        pulsar(entrada, R.id.cmdIngresar);
        aceptar();
        assertEquals("Ingreso registrado: 2 persona(s). Ingresados 2 de 2.", alerta());
        // The student's stored registration now counts 2 entered.
        assertEquals(2, ws.datos().buscar("eventosRegistros", "alumno", "A001").get("ingresados").getAsInt());
    }

    @Test
    public void unEventoLlenoLoDiceYNoOfreceApartarCupos() {
        frmEventos lista = abrirCon(menu("tutor@escuela.mx", "tutor123"), R.id.cmd_actividades);
        // Row 1 is an event with no seats left.
        assertEquals("No", texto(fila(lista, R.id.cboEventos, 1), R.id.listview_cupos));
        frmEventosDetalles lleno = abrirFila(lista, R.id.cboEventos, 1);
        assertEquals("YA NO HAY CUPOS DISPONIBLES", texto(lleno.findViewById(android.R.id.content), R.id.txtEstatus));
        assertEquals(View.GONE, lleno.findViewById(R.id.cmdRegistrar).getVisibility());
    }

    @Test
    public void elPersonalEscaneaInvitacionesAgotadasODesconocidasYAbreLaLista() {
        frmEventosMenu eventos = abrirCon(menu("director@escuela.mx", "director123"), R.id.cmd_actividades);
        // The code is built with Configuration.getMD5 for a registration whose seats have all
        // entered, so the entry screen still opens but warns and shows 2 entered.
        invitacion(eventos, Configuration.getMD5("EV2-A005-4"));
        frmEventosConfirmaciones entrada = abrir(siguiente(eventos));
        assertTrue(alerta().startsWith("Ya han ingresado todos los cupos apartados del participante."));
        assertEquals("2", texto(entrada.findViewById(android.R.id.content), R.id.txtIngresados));

        // A code matching no invitation only shows an alert.
        invitacion(eventos, "codigo-ajeno");
        assertEquals("El código no corresponde a ninguna invitación.", alerta());

        // The list button starts frmNavegador and leaves "eventos" in Configuration.auxiliar.
        pulsar(eventos, R.id.cmdEventosLista);
        assertEquals(frmNavegador.class.getName(), siguiente(eventos).getComponent().getClassName());
        assertEquals("eventos", Configuration.auxiliar);
    }

    /** Presses "scan" and delivers what the scanner read. */
    private static void invitacion(Activity a, String texto) {
        // Scanning takes two steps: the button launches the scanner, then escanear hands its read
        // text to the activity.
        pulsar(a, R.id.cmdEventoInvitacion);
        escanear(a, texto);
    }
}
