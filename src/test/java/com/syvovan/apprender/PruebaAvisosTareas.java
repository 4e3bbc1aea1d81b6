package com.syvovan.apprender;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Calendar;

/** Steps shared by the notices and tasks tests: the date picker, and the camera/gallery/file (the host's part). */
public abstract class PruebaAvisosTareas extends PruebaApp {
    /** A small PNG, as a gallery or camera would hand back. */
    static final byte[] FOTO = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mM4oaGBFTEMLQkAgl1GARdiiXUAAAAASUVORK5CYII=");

    @Before
    public void anfitrion() {
        // the system hosts the app's FileProvider, through which the camera writes the photo
        ProviderInfo info = contexto().getPackageManager().resolveContentProvider(Multimedia.AUTHORITY, PackageManager.GET_META_DATA);
        Robolectric.buildContentProvider(FileProvider.class).create(info);
        shadowOf((Application) contexto()).grantPermissions(Manifest.permission.CAMERA);
    }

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

    /**
     * Presses the attach button, picks option 0 camera, 1 gallery or 2 file in the app's choice,
     * and plays the other app: the camera writes the photo where it is told; the gallery or file
     * app answers with a document of that name.
     */
    protected static void adjuntar(Activity a, int boton, int opcion, String nombre, byte[] contenido) throws Exception {
        pulsar(a, boton);
        AlertDialog opciones = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lista = opciones.getListView();
        lista.performItemClick(lista.getChildAt(opcion), opcion, opcion);
        idle();
        ShadowActivity.IntentForResult pedido;
        do { // the queue also holds earlier screens and permission requests
            pedido = shadowOf(a).getNextStartedActivityForResult();
        } while (pedido != null && (pedido.requestCode < 1 || pedido.requestCode > 3));
        assertNotNull("nothing started", pedido);
        Intent respuesta = null;
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(pedido.intent.getAction())) {
            try (OutputStream os = contexto().getContentResolver().openOutputStream(pedido.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                os.write(contenido);
            }
        } else {
            File doc = new File(Environment.getExternalStorageDirectory(), "Download/" + nombre);
            doc.getParentFile().mkdirs();
            Files.write(doc.toPath(), contenido);
            respuesta = new Intent().setData(Uri.fromFile(doc));
        }
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, respuesta);
        idle();
    }
}
