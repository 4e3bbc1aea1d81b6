/*
 * Runs the school filter menu. A personal-filter button asks the server for the personal format
 * and opens the questionnaire with it. Two QR buttons share one scanner whose result is routed by
 * prefix to a student or staff lookup. A student button opens the student filter form directly,
 * and two date fields plus a query button fetch incidents for a range. Every request wraps an
 * inner JSON (action, session fields, action data) as a string under "opciones" for a WebServices
 * task, whose onPostExecute hands the reply to one of three handlers. Those handlers pass data
 * onward through static Configuration fields, which they set before startActivity.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class frmFiltroEscolarMenu extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    EditText txtFechaInicial, txtFechaFinal;
    Context contexto = this;
    /**
     * Holds the activity as the date-set listener so lambdas can hand it to the picker without
     * qualifying "this".
     */
    DatePickerDialog.OnDateSetListener contextoDate = this;
    /**
     * One picker shared by both date fields; onDateSet sets it back to null after a pick.
     */
    private DatePickerDialog dpd;
    /**
     * Tells onDateSet which field to fill: true for the initial date, false for the final date.
     */
    boolean esFecha = false;
    /**
     * Built on the first QR press and then reused by both QR buttons.
     */
    private ScanOptions scanOptionsQR = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmfiltroescolarmenu);
        // Clears any incident list left from an earlier query; only
        // setProcessResultIncidenciasConsulta sets it again, right before opening the results
        // screen.
        Configuration.jsonArray = null;
        Configuration.backToolBar(this);
        //Listeners
        Button cmdFiltroPersonal = findViewById(R.id.cmdFiltroPersonal);
        cmdFiltroPersonal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops any scanned-student reply that setProcessResultQR may have stored earlier.
                Configuration.auxiliar = "";
                //obtiene la lista de formatos de validación
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("accion", "getFiltroEscolarPersonal");
                jsonObject.addProperty("g_from", Configuration.getG_from());
                jsonObject.addProperty("token", Configuration.getToken());
                jsonObject.addProperty("alumnoCode", "");
                jsonObject.addProperty("nivel", Configuration.getNivel());
                jsonObject.addProperty("usuarioApp", Configuration.getUsuario());
                //parámetros
                JsonObject jsonParametros = new JsonObject();
                // The server gets the whole request as one JSON string under "opciones", not as a
                // nested object.
                jsonParametros.addProperty("opciones", jsonObject.toString());
                new WebServices() {
                    @Override
                    protected String doInBackground(Object... parametros) {
                        return super.doInBackground(parametros);
                    }

                    @Override
                    protected void onPostExecute(String sJson) {
                        // Unlike the incident query, this call shows no progress dialog.
                        setProcessResult(sJson);
                    }
                }.execute("getServicio", jsonParametros);
            }
        });
        //lanzador del escáner de códigos QR
        ActivityResultLauncher<ScanOptions> barCodeLauncherQR = registerForActivityResult(new ScanContract(), result -> {
            if (result.getContents() != null) {
                analizaQREscaneado(result.getContents());
            }
        });
        Button cmdFiltroPersonalQR = findViewById(R.id.cmdFiltroPersonalQR);
        cmdFiltroPersonalQR.setOnClickListener(view -> {
            // Without camera permission the scanner is never launched; the user only sees the
            // permission alert.
            if (!Configuration.checkPermissionCamera(contexto)) {
                Configuration.showAlertPermiso(contexto, "Habilita el permiso de Cámara para poder escanear el Código QR", false);
            } else {
                if (scanOptionsQR == null) {
                    scanOptionsQR = Configuration.getScanOptionsQR();
                }
                barCodeLauncherQR.launch(scanOptionsQR);
            }
        });
        Button cmdFiltroAlumno = findViewById(R.id.cmdFiltroAlumno);
        cmdFiltroAlumno.setOnClickListener(v -> {
            Configuration.auxiliar = "";
            startActivity(new Intent(contexto, frmFiltroEscolar.class));
        });
        Button cmdFiltroAlumnoQR = findViewById(R.id.cmdFiltroAlumnoQR);
        // Behaves exactly like the personal QR button: analizaQREscaneado picks the lookup from
        // the code's prefix, so either button accepts either kind of code.
        cmdFiltroAlumnoQR.setOnClickListener(v -> {
            if (!Configuration.checkPermissionCamera(contexto)) {
                Configuration.showAlertPermiso(contexto, "Habilita el permiso de Cámara para poder escanear el Código QR", false);
            } else {
                if (scanOptionsQR == null) {
                    scanOptionsQR = Configuration.getScanOptionsQR();
                }
                barCodeLauncherQR.launch(scanOptionsQR);
            }
        });
        txtFechaInicial = findViewById(R.id.txtFechaInicial);
        txtFechaFinal = findViewById(R.id.txtFechaFinal);
        // Today's date in yyyy-MM-dd, the same shape that onDateSet writes, so both fields start
        // with a valid one-day range.
        String sFecha = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        //asigna la fecha de hoy en ambas fechas
        txtFechaInicial.setText(sFecha);
        txtFechaFinal.setText(sFecha);
        txtFechaInicial.setOnClickListener(v -> {
            // Must be set before the picker opens, because onDateSet reads it to choose the target
            // field.
            esFecha = true;
            // The picker always opens on today, not on the date already in the field.
            Calendar calendar = Calendar.getInstance();
            // A new instance is created when onDateSet has cleared dpd. If the previous dialog was
            // dismissed without a pick, dpd still exists and initialize re-arms it instead.
            if (dpd == null) {
                dpd = DatePickerDialog.newInstance(contextoDate, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            } else {
                dpd.initialize(contextoDate, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            }
            dpd.show(getSupportFragmentManager(), "Datepickerdialog");
        });
        txtFechaFinal.setOnClickListener(v -> {
            esFecha = false;
            Calendar calendar = Calendar.getInstance();
            if (dpd == null) {
                dpd = DatePickerDialog.newInstance(contextoDate, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            } else {
                dpd.initialize(contextoDate, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            }
            dpd.show(getSupportFragmentManager(), "Datepickerdialog");
        });
        Button cmdConsultarIncidencias = findViewById(R.id.cmdConsultarIncidencia);
        cmdConsultarIncidencias.setOnClickListener(v -> {
            final String sFechaInicial = txtFechaInicial.getText().toString().trim();
            final String sFechaFinal = txtFechaFinal.getText().toString().trim();
            // The initial date is checked first, so with both fields empty only the initial-date
            // message appears.
            if (sFechaInicial.isEmpty()) {
                Configuration.showAlert(contexto, "Seleccione la fecha inicial de la consulta");
            } else {
                if (sFechaFinal.isEmpty()) {
                    Configuration.showAlert(contexto, "Seleccione la fecha final de la consulta");
                } else {
                    //prepara el json
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("accion", "getFiltroIncidenciasConsulta");
                    jsonObject.addProperty("g_from", Configuration.getG_from());
                    jsonObject.addProperty("token", Configuration.getToken());
                    jsonObject.addProperty("nivel", Configuration.getNivel());
                    jsonObject.addProperty("usuarioApp", Configuration.getUsuario());
                    // Dates are sent exactly as shown in the fields, after trimming.
                    jsonObject.addProperty("fechaInicial", sFechaInicial);
                    jsonObject.addProperty("fechaFinal", sFechaFinal);
                    //parámetros
                    JsonObject jsonParametros = new JsonObject();
                    jsonParametros.addProperty("opciones", jsonObject.toString());
                    new WebServices() {
                        // Blocking progress dialog, shown in onPreExecute and dismissed when the
                        // reply arrives.
                        AlertDialog pd;

                        @Override
                        protected String doInBackground(Object... parametros) {
                            return super.doInBackground(parametros);
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            pd = Configuration.getDialogo(contexto);
                            pd.show();
                        }

                        @Override
                        protected void onPostExecute(String sJson) {
                            pd.dismiss();
                            setProcessResultIncidenciasConsulta(sJson);
                        }
                    }.execute("getServicio", jsonParametros);
                }
            }
        });
    }

    /**
     * Handles the personal-filter reply. An "error" key takes priority over the other keys. A
     * non-empty "formatos" array has only its first element used, and the questionnaire is then
     * opened with that format.
     */
    private void setProcessResult(String sJson) {
        JsonObject jobject = Configuration.getParseElement(sJson).getAsJsonObject();
        if (jobject.has("error")) {//si se recibió un error
            Configuration.showAlert(contexto, Configuration.getError(jobject.get("error").getAsString()));
        } else if (jobject.has("formatos")) {//si se recibieron los formatos
            //se toma el arreglo
            JsonArray jsonArray = jobject.get("formatos").getAsJsonArray();
            // An empty array counts as "no formats" and keeps the user on this menu.
            if (jsonArray.size() == 0) {
                Configuration.showAlert(contexto, "FilApp- No se encuentran formatos disponibles");
            } else {
                // Both Configuration fields are set before startActivity so the questionnaire
                // screen can read them when it starts.
                Configuration.ubicacion_filtro = "corresponsabilidad2";
                Configuration.jsonObject = jsonArray.get(0).getAsJsonObject();
                startActivity(new Intent(contexto, frmFiltroEscolarCuestionario.class));
            }
        } else {
            Configuration.showAlert(contexto, "FilEsc- Información recibida no válida");
        }
    }

    /**
     * Handles the incident-query reply. A non-empty "incidencias" array is stored in
     * Configuration.jsonArray and the results screen is opened; an empty one only raises an alert.
     */
    private void setProcessResultIncidenciasConsulta(String response) {
        JsonObject jobject = Configuration.getParseElement(response).getAsJsonObject();
        if (jobject.has("error")) {//si se recibió un error
            Configuration.showAlert(contexto, Configuration.getError(jobject.get("error").getAsString()));
        } else {
            if (jobject.has("incidencias")) {
                JsonArray jsonIncidencias = jobject.get("incidencias").getAsJsonArray();
                // An empty array does not set Configuration.jsonArray, so it stays null from
                // onCreate.
                if (jsonIncidencias.isEmpty()) {
                    Configuration.showAlert(contexto, "FilInc- No se encuentran incidencias disponibles");
                } else {
                    Configuration.jsonArray = jsonIncidencias;
                    startActivity(new Intent(contexto, frmIncidenciasConsultas.class));
                }
            } else {
                Configuration.showAlert(contexto, "FilInc- Información recibida no válida");
            }
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, so 1 is added before padding; for example, month index 8 with
        // day 3 gives "-09-03" after the year.
        String sFecha = year + "-" + Configuration.setTwoDigits(monthOfYear + 1) + "-" + Configuration.setTwoDigits(dayOfMonth);
        //coloca el nuevo valor
        if (esFecha) {
            txtFechaInicial.setText(sFecha);
        } else {
            txtFechaFinal.setText(sFecha);
        }
        // Nulling the picker makes the next field click build a fresh instance.
        dpd = null;
    }

    /**
     * Dispatches a scanned code by prefix. "APPrender=" codes fetch a student and "USAPPrender="
     * codes fetch a staff member; anything else is rejected. The two prefixes differ in their
     * first characters, so the order of the checks does not matter.
     */
    private void analizaQREscaneado(String qr) {
        if (qr.startsWith("APPrender=")) {//si es de un alumno
            //obtienen los datos del alumno
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("accion", "getQRAlumno");
            jsonObject.addProperty("g_from", Configuration.getG_from());
            jsonObject.addProperty("token", Configuration.getToken());
            // replace strips every occurrence of the prefix before trimming; for example,
            // "APPrender= 123" becomes "123".
            jsonObject.addProperty("alumnoCode", qr.replace("APPrender=", "").trim());
            // Only the student lookup sends "origen", marking the request as coming from the
            // filter.
            jsonObject.addProperty("origen", "filtro");
            jsonObject.addProperty("nivel", Configuration.getNivel());
            jsonObject.addProperty("usuarioApp", Configuration.getUsuario());
            //parámetros
            JsonObject jsonParametros = new JsonObject();
            jsonParametros.addProperty("opciones", jsonObject.toString());
            new WebServices() {
                @Override
                protected String doInBackground(Object... parametros) {
                    return super.doInBackground(parametros);
                }

                @Override
                protected void onPostExecute(String sJson) {
                    setProcessResultQR(sJson);
                }
            }.execute("getServicio", jsonParametros);
        } else if (qr.startsWith("USAPPrender=")) {//si es de un usuario
            //se muestran los datos del personal
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("accion", "getQRPersonal");
            jsonObject.addProperty("g_from", Configuration.getG_from());
            jsonObject.addProperty("token", Configuration.getToken());
            jsonObject.addProperty("usuarioCode", qr.replace("USAPPrender=", "").trim());
            jsonObject.addProperty("nivel", Configuration.getNivel());
            jsonObject.addProperty("usuarioApp", Configuration.getUsuario());
            //parámetros
            JsonObject jsonParametros = new JsonObject();
            jsonParametros.addProperty("opciones", jsonObject.toString());
            new WebServices() {
                @Override
                protected String doInBackground(Object... parametros) {
                    return super.doInBackground(parametros);
                }

                @Override
                protected void onPostExecute(String sJson) {
                    setProcessResultQR(sJson);
                }
            }.execute("getServicio", jsonParametros);
        } else {
            Configuration.showAlert(contexto, "Código QR no válido");
        }
    }

    /**
     * Handles replies to both QR lookups. A student reply is kept whole as a raw string in
     * Configuration.auxiliar and opens the student filter form. A staff reply only shows the
     * "QRPersonal" text.
     */
    private void setProcessResultQR(String response) {
        JsonObject jobject = Configuration.getParseElement(response).getAsJsonObject();
        if (jobject.has("error")) {//si se recibió un error
            Configuration.showAlert(contexto, Configuration.getError(jobject.get("error").getAsString()));
        } else if (jobject.has("QRAlumno")) {
            Configuration.auxiliar = response;
            startActivity(new Intent(contexto, frmFiltroEscolar.class));
        } else if (jobject.has("QRPersonal")) {
            Configuration.showAlert(contexto, jobject.get("QRPersonal").getAsString());
        } else {
            Configuration.showAlert(contexto, "QRFil- Información recibida no válida");
        }
    }
}
