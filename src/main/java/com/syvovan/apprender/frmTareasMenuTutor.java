package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.syvovan.apprender.tags.GrupoTAG;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * Lets the tutor pick a date type and range, fetches the student's tasks and opens frmTareas with
 * them through Configuration.jsonArray.
 */
public class frmTareasMenuTutor extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    private DatePickerDialog dpd;
    EditText txtInicio, txtFinal;
    Context contexto = this;
    DatePickerDialog.OnDateSetListener contextoDate = this;
    /**
     * True sends the picked date to txtInicio, false to txtFinal. Each field's click sets it
     * before the dialog is shown.
     */
    boolean esFecha = false;
    /**
     * The default matches the first spinner item. The value sent is the GrupoTAG id, "entrega" or
     * "generada".
     */
    String tipo_fecha = "entrega";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmtareasmenututor);

        // Clears the previous search result so it does not remain in the shared field when this
        // menu opens; cmdTareas clears it again each time it opens frmTareas.
        Configuration.jsonArray = null;

        Configuration.backToolBar(this);

        //datos del alumno
        TextView txtAlumno = findViewById(R.id.txtAlumno);
        txtAlumno.setText(Configuration.alumno_nombre);

        final Button cmdTareas = findViewById(R.id.cmdTareas);
        cmdTareas.setOnClickListener(v -> {
            Configuration.jsonArray = null; // fetch all tasks, not the last date search
            startActivity(new Intent(contexto, frmTareas.class));
        });

        //combo para fecha de entrega / generacion
        List<GrupoTAG> tiposFecha = new ArrayList<>();
        tiposFecha.add(new GrupoTAG("entrega", "Fecha Entrega"));
        tiposFecha.add(new GrupoTAG("generada", "Fecha Generación"));
        ArrayAdapter<GrupoTAG> dataAdapter = new ArrayAdapter<>(contexto, R.layout.spinner_layout, tiposFecha);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner cboTipoFecha = findViewById(R.id.cboTipoFecha);
        cboTipoFecha.setAdapter(dataAdapter);
        cboTipoFecha.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                GrupoTAG tipo = (GrupoTAG) parent.getItemAtPosition(pos);
                tipo_fecha = tipo.id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        //combo de fecha inicial / fecha final
        txtInicio = findViewById(R.id.txtInicio);
        txtFinal = findViewById(R.id.txtFinal);
        txtInicio.setOnClickListener(v -> {
            esFecha = true;
            //Obtenemos la fecha actual para mostrar el calendario
            Calendar now = Calendar.getInstance();
            // Existing text in yyyy-MM-dd preselects that date. Text that cannot be parsed is
            // ignored, and today is used.
            if (txtInicio.getText().length() != 0) {
                try {
                    now.setTime(Objects.requireNonNull(new SimpleDateFormat("yyyy-MM-dd").parse(txtInicio.getText().toString())));
                } catch (Exception e) {
                    //ignora el error
                }
            }
            //generamos el calendario
            if (dpd == null) {
                dpd = DatePickerDialog.newInstance(contextoDate, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            } else {
                dpd.initialize(contextoDate, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            }
            //mostramos el calendario en la aplicacion
            dpd.show(getSupportFragmentManager(), "Datepickerdialog");
        });
        txtFinal.setOnClickListener(v -> {
            esFecha = false;
            //Obtenemos la fecha actual para mostrar el calendario
            Calendar now = Calendar.getInstance();
            if (txtFinal.getText().length() != 0) {
                try {
                    now.setTime(Objects.requireNonNull(new SimpleDateFormat("yyyy-MM-dd").parse(txtFinal.getText().toString())));
                } catch (Exception e) {
                    //ignora el error
                }
            }
            //generamos el calendario
            if (dpd == null) {
                dpd = DatePickerDialog.newInstance(contextoDate, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            } else {
                dpd.initialize(contextoDate, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            }
            //mostramos el calendario en la aplicacion
            dpd.show(getSupportFragmentManager(), "Datepickerdialog");
        });

        Button cmdTareasFechas = findViewById(R.id.cmdTareasFechas);
        cmdTareasFechas.setOnClickListener(v -> {
            final String lnFechaInicial = txtInicio.getText().toString().trim();
            final String lnFechaFinal = txtFinal.getText().toString().trim();

            // Only emptiness is checked. The two dates go to the server in the order entered.
            if (lnFechaInicial.isEmpty()) {
                Configuration.showAlert(contexto, "Selecciona la fecha inicial");
            } else if (lnFechaFinal.isEmpty()) {
                Configuration.showAlert(contexto, "Selecciona la fecha final");
            } else {
                JsonObject opciones = new JsonObject();
                opciones.addProperty("accion", "getTareasAlumno");
                opciones.addProperty("g_from", Configuration.getG_from());
                opciones.addProperty("token", Configuration.getToken());
                opciones.addProperty("alumnoCode", Configuration.alumno_codigo);
                opciones.addProperty("nivel", Configuration.getNivel());
                opciones.addProperty("tipo_fecha", tipo_fecha);
                opciones.addProperty("fecha_inicial", lnFechaInicial);
                opciones.addProperty("fecha_final", lnFechaFinal);
                opciones.addProperty("usuarioApp", Configuration.getUsuario());

                JsonObject postParam = new JsonObject();
                postParam.addProperty("opciones", opciones.toString());

                new WebServices() {
                    @Override
                    protected String doInBackground(Object... params) {
                        return super.doInBackground(params);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        setProcessResult(result);
                    }
                    //llama al servicio web
                }.execute("getServicio", postParam);
            }
        });
    }

    /**
     * Procesa la información recibida del WebService
     *
     * @param respuesta - Información procesada
     */
    private void setProcessResult(String respuesta) {
        //manda el jsonEntrada como objeto
        JsonObject jobject = Configuration.getParseElement(respuesta).getAsJsonObject();

        if (jobject.has("error")) {
            Configuration.showAlert(contexto, Configuration.getError(jobject.get("error").getAsString()));
        } else if (jobject.has("tareas")) {
            // "tareas" must be a JSON array. It is stored in the shared field before frmTareas
            // starts so it can be read there.
            Configuration.jsonArray = jobject.get("tareas").getAsJsonArray();
            startActivity(new Intent(contexto, frmTareas.class));
        } else {
            // An unrecognized response uses showAlertClose, while a server error uses showAlert.
            Configuration.showAlertClose(contexto, "TarApp- Información recibida no válida");
        }
    }


    /**
     * Toma los datos del DatePicker para ser establecido en la fecha inicial o final
     *
     * @param view        - Objeto del calendario
     * @param year        - Año seleccionado
     * @param monthOfYear - Mes seleccionado
     * @param dayOfMonth  - Dia del mes seleccionado
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        //obtenemos la fecha seleccionada y la ponemos en el cuadro de texto
        String date = year + "-" + Configuration.setTwoDigits(monthOfYear + 1) + "-" + Configuration.setTwoDigits(dayOfMonth);

        if (esFecha) {
            txtInicio.setText(date);
        } else {
            txtFinal.setText(date);
        }
        // Forces the next click to build a fresh dialog.
        dpd = null;
    }
}
