package com.syvovan.apprender;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/** Steps shared by the signature, documents and school filter tests. */
abstract class PruebaFirmaFiltro extends PruebaApp {
    /** The classic menu; what the menu opened by itself (the inbox) is set aside. */
    @Override
    protected frmPrincipal menu(String correo, String contrasena) {
        frmPrincipal a = super.menu(correo, contrasena);
        shadowOf(a).clearNextStartedActivities();
        return a;
    }

    /** One stroke of the finger across the signature canvas. */
    protected static void trazar(frmFirmaDigital firma) {
        View canvas = ((ViewGroup) firma.findViewById(R.id.parentView)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 30, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 90, 70, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 160, 40, 0));
    }

    /** From the screen that opened frmFirmaDigital: draw, "Guardar", confirm, and accept the reply. Returns the reply shown. */
    protected static String configurarFirma(Activity desde) {
        frmFirmaDigital firma = abrir(siguiente(desde));
        trazar(firma);
        pulsar(firma, R.id.cmdGuardar);
        aceptar();
        String respuesta = alerta();
        aceptar();
        return respuesta;
    }
}
