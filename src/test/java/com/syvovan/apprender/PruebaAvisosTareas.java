package com.syvovan.apprender;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import androidx.appcompat.app.AppCompatActivity;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

/** Steps shared by the notices and tasks tests: the date picker. */
public abstract class PruebaAvisosTareas extends PruebaApp {
    /** Taps the date field; returns the date picker it shows. */
    protected static DatePickerDialog selector(AppCompatActivity a, int campo) {
        pulsar(a, campo);
        DatePickerDialog dpd = (DatePickerDialog) a.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        assertNotNull("no date picker", dpd);
        return dpd;
    }

    /** Picks that day in the date picker and presses OK, as a person would. */
    protected static void elegirDia(DatePickerDialog dpd, Calendar dia) {
        assertFalse("day not selectable", dpd.isOutOfRange(dia.get(Calendar.YEAR), dia.get(Calendar.MONTH), dia.get(Calendar.DAY_OF_MONTH)));
        dpd.onDayOfMonthSelected(dia.get(Calendar.YEAR), dia.get(Calendar.MONTH), dia.get(Calendar.DAY_OF_MONTH));
        dpd.requireView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle();
    }

    protected static void fecha(AppCompatActivity a, int campo, Calendar dia) {
        elegirDia(selector(a, campo), dia);
    }

    protected static Calendar dia(int anio, int mes, int dia) {
        Calendar c = Calendar.getInstance();
        c.set(anio, mes - 1, dia);
        return c;
    }
}
