package com.syvovan.apprender;

import android.app.Activity;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/** Steps shared by the parent-meeting, authorization and "Mi QR" tests: a spinner's options. */
public abstract class PruebaPadres extends PruebaApp {
    protected static List<String> opciones(Activity a, int spinner) {
        Spinner s = a.findViewById(spinner);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < s.getCount(); i++) r.add(s.getItemAtPosition(i).toString());
        return r;
    }
}
