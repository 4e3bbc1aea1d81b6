package com.syvovan.apprender;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

/** Steps shared by the comments, surveys and events tests: list rows. */
abstract class ComunidadPrueba extends PruebaApp {
    protected static View fila(Activity a, int lista, int posicion) {
        ListView lv = a.findViewById(lista);
        return lv.getAdapter().getView(posicion, null, lv);
    }

    /** Taps a list row and starts the screen it opens. */
    protected static <T extends Activity> T abrirFila(Activity a, int lista, int posicion) {
        ListView lv = a.findViewById(lista);
        lv.performItemClick(fila(a, lista, posicion), posicion, posicion);
        idle();
        return abrir(siguiente(a));
    }
}
