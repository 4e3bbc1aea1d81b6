/*
 * Screen for choosing an optional date range for notices, querying the web service for the
 * matching list, and opening frmAvisosConsulta with the result. Both date fields share one picker
 * dialog and the esFecha flag, which tells onDateSet which field receives the chosen date.
 * Pressing the query button builds a JSON request, runs it through a WebServices task with a
 * progress dialog, and hands the response to setProcessResult. That method stores the returned
 * array in the shared Configuration.jsonArray field before starting the listing screen.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;

public class frmAvisosOpciones extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    Context contexto = this;
    EditText txtInicio, txtFinal;
    /**
     * True when the picker was opened from txtInicio and false when opened from txtFinal;
     * onDateSet reads it to pick the target field.
     */
    boolean esFecha = false;
    DatePickerDialog.OnDateSetListener contextoDate = this;
    /**
     * One picker shared by both fields; it is rebuilt with initialize while it exists and cleared
     * in onDateSet after a date is chosen.
     */
    private DatePickerDialog dpd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmavisosopciones);
        Configuration.backToolBar(this);

        Button cmdAvisosNuevo = findViewById(R.id.cmdAvisosNuevo);
        cmdAvisosNuevo.setOnClickListener(view -> {
            startActivity(new Intent(contexto, frmAvisos.class));
        });

        // desde / hasta
        txtInicio = findViewById(R.id.txtInicio);
        txtFinal = findViewById(R.id.txtFinal);

        txtInicio.setOnClickListener(view -> { //  DIALOGO PARA FECHA ----------------------------------------
            esFecha = true;
            Calendar c = Calendar.getInstance();
            // If the field already holds a date in the yyyy-MM-dd form that onDateSet writes, the
            // picker opens on that date; a parse failure is ignored and the picker opens on today.
            if (txtInicio.getText().length() != 0) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    c.setTime(Objects.requireNonNull(sdf.parse(txtInicio.getText().toString())));
                } catch (Exception ignored) {
                }
            }
            // Creates the dialog on first use, otherwise re-initializes the existing one with this
            // field's date and the same listener.
            if (dpd == null) {
                dpd = DatePickerDialog.newInstance(contextoDate, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
            } else {
                dpd.initialize(contextoDate, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
            }
            dpd.show(getSupportFragmentManager(), "Datepickerdialog");
        });

        txtFinal.setOnClickListener(view -> { //  DIALOGO PARA FECHA ----------------------------------------
            esFecha = false;
            Calendar c = Calendar.getInstance();
            if (txtFinal.getText().length() != 0) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    c.setTime(Objects.requireNonNull(sdf.parse(txtFinal.getText().toString())));
                } catch (Exception ignored) {
                }
            }
            if (dpd == null) {
                dpd = DatePickerDialog.newInstance(contextoDate, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
            } else {
                dpd.initialize(contextoDate, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
            }
            dpd.show(getSupportFragmentManager(), "Datepickerdialog");
        });

        Button cmdAvisosConsulta = findViewById(R.id.cmdAvisosConsulta);
        cmdAvisosConsulta.setOnClickListener(view -> {
            String desde = txtInicio.getText().toString();
            String hasta = txtFinal.getText().toString();

            // Alerts only when exactly one field is filled; both empty or both filled go on, so an
            // empty range sends empty strings for fechaInicio and fechaFinal.
            if (!(desde.isEmpty() && hasta.isEmpty()) && !(!desde.isEmpty() && !hasta.isEmpty())) {
                Configuration.showAlert(contexto, "Selecciona ambas fechas para continuar la consulta");
            } else {
                // JSON A ENVIAR ---------------------------------------------------------------------------------------------
                JsonObject jsObjOpciones = new JsonObject();
                jsObjOpciones.addProperty("accion", "getAvisosListado");
                jsObjOpciones.addProperty("g_from", Configuration.getG_from());
                jsObjOpciones.addProperty("token", Configuration.getToken());
                jsObjOpciones.addProperty("nivel", Configuration.getNivel());
                jsObjOpciones.addProperty("usuarioApp", Configuration.getUsuario());
                jsObjOpciones.addProperty("desdeConsulta", "1");
                jsObjOpciones.addProperty("fechaInicio", desde);
                jsObjOpciones.addProperty("fechaFinal", hasta);

                // FINAL ---------------------------------------------------------------------------------------------
                JsonObject jsObject = new JsonObject();
                // The options object is sent as a serialized string under "opciones", not as a
                // nested JSON object.
                jsObject.addProperty("opciones", jsObjOpciones.toString());

                WebServices webServices = new WebServices() {

                    AlertDialog pd;

                    @Override
                    protected String doInBackground(Object... params) {
                        return super.doInBackground(params);
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // The progress dialog is shown before the request runs and dismissed in
                        // onPostExecute before the response is processed.
                        pd = Configuration.getDialogo(frmAvisosOpciones.this.contexto);
                        pd.show();
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        pd.dismiss();
                        frmAvisosOpciones.this.setProcessResult(s);
                    }

                };
                webServices.execute("getServicio", jsObject);
            }
        });
    }

    private void setProcessResult(String data) {
        // The response must parse to a JSON object; an "error" key is checked before "avisos", and
        // a response with neither shows a closing alert.
        JsonObject jsResult = Configuration.getParseElement(data).getAsJsonObject();

        if (jsResult.has("error")) {
            Configuration.showAlert(contexto, Configuration.getError(jsResult.get("error").getAsString()));
        } else if (jsResult.has("avisos")) {
            // The listing is kept in the shared static field before the consultation screen is
            // started.
            Configuration.jsonArray = jsResult.get("avisos").getAsJsonArray();
            startActivity(new Intent(contexto, frmAvisosConsulta.class));
        } else {
            Configuration.showAlertClose(contexto, "AvsApp- Información recibida no válida");
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, so January arrives as 0 and is written as 1; the result
        // follows the yyyy-MM-dd pattern used when the picker is reopened.
        String date = year + "-" + Configuration.setTwoDigits((monthOfYear + 1)) + "-" + Configuration.setTwoDigits(dayOfMonth);
        if (esFecha) {
            txtInicio.setText(date);
        } else {
            txtFinal.setText(date);
        }
        // Clearing the dialog makes the next field click create a fresh one with newInstance.
        dpd = null;
    }
}
