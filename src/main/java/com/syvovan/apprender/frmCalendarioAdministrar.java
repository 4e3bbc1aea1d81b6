/*
 * Lets a user add and delete calendar entries through a remote service. onCreate requests the
 * catalog of levels, grades and groups plus the existing entries, and setProcessResult stores both
 * arrays before building the form with showUI and the entry list with showUICalendario. Three
 * chained spinners narrow level, then grade, then group, each selection rebuilding the next
 * spinner from jsaNiveles, while the date comes from a picker through onDateSet. The four
 * selection fields are shared between the spinner listeners and the submit handler. A successful
 * add or any delete reply reaches setProcessResultActualizar, which replaces jsaCalendario and
 * redraws the list.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvovan.apprender.tags.CalendarioTAG;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * Implements OnDateSetListener so the picker opened from txtFecha reports the chosen day back to
 * onDateSet.
 */
public class frmCalendarioAdministrar extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    Context contexto = this;

    private String nivel_seleccionado = "";
    private String grado_seleccionado = "";
    private String grupo_id_seleccionado = "";
    /**
     * One-letter code of the picked entry type ("A", "I" or "P"), sent as cal_tipo.
     */
    private String tipo_id_seleccionado = "";

    EditText txtFecha;
    /**
     * Flat catalog rows, each read for nivel, grado, grupo and id; all three cascading spinners
     * are derived from it on every selection.
     */
    private JsonArray jsaNiveles = new JsonArray();
    /**
     * Existing entries, each read for descripcion and id; replaced wholesale after each add or
     * delete reply and then redrawn.
     */
    private JsonArray jsaCalendario = new JsonArray();

    /**
     * Callback handed to the date picker on creation and on reinitialisation.
     */
    DatePickerDialog.OnDateSetListener contextoDate = this;
    /**
     * Reused while it exists; onDateSet nulls it so the next click builds a fresh picker.
     */
    private DatePickerDialog dpd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_frmcalendarioadministrar);

        Configuration.backToolBar(this);

        // The service receives the action name plus session values from Configuration, wrapped as
        // a JSON string under "opciones" in the outer object.
        JsonObject objOpciones = new JsonObject();
        objOpciones.addProperty("accion", "getCalendarioNiveles");
        objOpciones.addProperty("g_from", Configuration.getG_from());
        objOpciones.addProperty("token", Configuration.getToken());
        objOpciones.addProperty("nivel", Configuration.getNivel());
        objOpciones.addProperty("usuarioApp", Configuration.getUsuario());

        JsonObject datos = new JsonObject();
        datos.addProperty("opciones", objOpciones.toString());

        // The progress dialog is shown before the request and dismissed before the reply is
        // parsed, so an alert raised by the reply handler is not hidden behind it.
        new com.syvovan.apprender.WebServices() {
            AlertDialog pd;

            @Override
            protected String doInBackground(Object... datosFinales) {
                // Passes the service name and payload unchanged to the base implementation.
                return super.doInBackground(datosFinales);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pd = Configuration.getDialogo(contexto);
                pd.show();
            }

            @Override
            protected void onPostExecute(String respuesta) {
                pd.dismiss();

                setProcessResult(respuesta);
            }
        }.execute("getServicio", datos);
    }

    /**
     * Branches on the reply keys: "error" wins, then "niveles", and anything else is treated as
     * invalid; a "niveles" reply is read for "calendario" as well.
     */
    private void setProcessResult(String respuesta) {
        JsonObject jsonRespuesta = Configuration.getParseElement(respuesta).getAsJsonObject();

        if (jsonRespuesta.has("error")) {
            Configuration.showAlertClose(contexto, Configuration.getError(jsonRespuesta.get("error").getAsString()));
        } else if (jsonRespuesta.has("niveles")) {
            jsaNiveles = jsonRespuesta.get("niveles").getAsJsonArray();
            jsaCalendario = jsonRespuesta.get("calendario").getAsJsonArray();

            // showUI runs first so the form exists before the list of entries is drawn below it.
            showUI();
            showUICalendario();
        } else {
            Configuration.showAlertClose(contexto, "CalApp- Información recibida no válida");
        }
    }

    /**
     * Builds the form: cascading level, grade and group spinners, the date field, the fixed type
     * spinner and the submit button.
     */
    private void showUI() {
        List<String> lstNiveles = new ArrayList<>();
        // Collects distinct levels in order of first appearance; rows Primaria, Primaria,
        // Secundaria give the two entries Primaria and Secundaria.
        for (int x = 0; x < jsaNiveles.size(); x++) {
            JsonObject item = jsaNiveles.get(x).getAsJsonObject();

            if (!lstNiveles.contains(item.get("nivel").getAsString()))
                lstNiveles.add(item.get("nivel").getAsString());
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(contexto, R.layout.spinner_layout, lstNiveles);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = findViewById(R.id.cboNivel);
        spinner.setAdapter(spinnerAdapter);

        // Every level selection builds a new grade adapter and listener, so any earlier grade and
        // group choices are replaced.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                nivel_seleccionado = (String) parent.getItemAtPosition(position);

                List<String> lstGrados = new ArrayList<>();
                if (nivel_seleccionado.contains("Todos los"))
                    lstGrados = Arrays.asList("Todos los grados");
                else {
                    lstGrados.add("Todos los grados");
                    for (int x = 0; x < jsaNiveles.size(); x++) {
                        JsonObject item = jsaNiveles.get(x).getAsJsonObject();

                        if (item.get("nivel").getAsString().equalsIgnoreCase(nivel_seleccionado)) {
                            if (!lstGrados.contains(item.get("grado").getAsString()))
                                lstGrados.add(item.get("grado").getAsString());
                        }
                    }
                }

                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(contexto, R.layout.spinner_layout, lstGrados);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner spinner = findViewById(R.id.cboGrado);
                spinner.setAdapter(spinnerAdapter);

                // Every grade selection rebuilds the group spinner in the same way, matching rows
                // on both level and grade.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        grado_seleccionado = (String) parent.getItemAtPosition(position);

                        List<CalendarioTAG> lstGrupos = new ArrayList<>();
                        // Tracks group ids already added, so a group repeated across rows appears
                        // once; uniqueness is by id, not by displayed name.
                        List<String> lstCatalogo = new ArrayList<>();
                        if (grado_seleccionado.contains("Todos los"))
                            lstGrupos.add(new CalendarioTAG("", "Todos los grupos"));
                        else {
                            // The all-groups entry carries an empty id, which is what
                            // grupo_id_seleccionado receives when it is picked.
                            lstGrupos.add(new CalendarioTAG("", "Todos los grupos"));
                            for (int x = 0; x < jsaNiveles.size(); x++) {
                                JsonObject item = jsaNiveles.get(x).getAsJsonObject();

                                if ((item.get("nivel").getAsString().equalsIgnoreCase(nivel_seleccionado)) &&
                                        item.get("grado").getAsString().equalsIgnoreCase(grado_seleccionado)) {
                                    if (!lstCatalogo.contains(item.get("id").getAsString())) {
                                        lstGrupos.add(new CalendarioTAG(item.get("id").getAsString(), item.get("grupo").getAsString()));
                                        lstCatalogo.add(item.get("id").getAsString());
                                    }
                                }
                            }
                        }

                        // The overrides write the grupo label into the view rather than relying on
                        // the item's toString; the closed view needs spinnerTarget in
                        // spinner_layout and the dropdown uses text1 of the platform dropdown
                        // layout.
                        ArrayAdapter<CalendarioTAG> spinnerAdapter = new ArrayAdapter<CalendarioTAG>(contexto, R.layout.spinner_layout, lstGrupos) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                TextView txtView = view.findViewById(R.id.spinnerTarget);
                                txtView.setText(lstGrupos.get(position).grupo);
                                return view;
                            }

                            @Override
                            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                                View view = super.getDropDownView(position, convertView, parent);
                                TextView txtView = view.findViewById(android.R.id.text1);
                                txtView.setText(lstGrupos.get(position).grupo);
                                return view;
                            }
                        };
                        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        Spinner spinner = findViewById(R.id.cboGrupo);
                        spinner.setAdapter(spinnerAdapter);

                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Stores only the id; the displayed label is not kept.
                                CalendarioTAG item = (CalendarioTAG) parent.getItemAtPosition(position);
                                grupo_id_seleccionado = item.id;
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        txtFecha = findViewById(R.id.txtFecha);
        // Opening the picker starts from the current field value when it has one, otherwise from
        // today.
        txtFecha.setOnClickListener(v -> {
            final Calendar c = Calendar.getInstance();

            // When the field already has text, it is parsed as yyyy-MM-dd, the same format
            // onDateSet writes; a parse failure is swallowed and the picker opens on today
            // instead.
            if ((txtFecha.getText().length() != 0))//Que no le meta tiempo si ya tiene asignado un valor
            {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    c.setTime(Objects.requireNonNull(sdf.parse(txtFecha.getText().toString())));
                } catch (Exception ignored) {}
            }

            // A first click creates the picker; if one is still held, it is reinitialised with the
            // new start date instead.
            if (dpd == null)
                dpd = DatePickerDialog.newInstance(contextoDate, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            else
                dpd.initialize(contextoDate, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            dpd.show(getSupportFragmentManager(), "Datepickerdialog");
        });

        // Fixed type choices; the first argument is the code sent to the server and the second is
        // the label, held in the grupo field of CalendarioTAG.
        List<CalendarioTAG> lstTipo = new ArrayList<>();
        lstTipo.add(new CalendarioTAG("A", "Aviso"));
        lstTipo.add(new CalendarioTAG("I", "Aviso Interno"));
        lstTipo.add(new CalendarioTAG("P", "Pago"));

        ArrayAdapter<CalendarioTAG> spinnerAdapterTipo = new ArrayAdapter<CalendarioTAG>(contexto, R.layout.spinner_layout, lstTipo) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView txtView = view.findViewById(R.id.spinnerTarget);
                txtView.setText(lstTipo.get(position).grupo);
                return view;
            }

            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView txtView = view.findViewById(android.R.id.text1);
                txtView.setText(lstTipo.get(position).grupo);
                return view;
            }
        };
        spinnerAdapterTipo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner cboTipo = findViewById(R.id.cboTipo);
        cboTipo.setAdapter(spinnerAdapterTipo);

        // Records the code of the chosen type for the submit request.
        cboTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CalendarioTAG item = (CalendarioTAG) parent.getItemAtPosition(position);
                tipo_id_seleccionado = item.id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        EditText txtDescripcion = findViewById(R.id.txtDescripcion);

        Button cmdEnviar = findViewById(R.id.cmdEnviar);
        cmdEnviar.setOnClickListener(view -> {
            if (nivel_seleccionado.contains("Todos los"))
                nivel_seleccionado = "";
            if (grado_seleccionado.contains("Todos los"))
                grado_seleccionado = "";

            String fecha = txtFecha.getText().toString().trim();
            String descripcion = txtDescripcion.getText().toString().trim();
            // Checks the date before the description; group and type are not checked here.
            if (fecha.isEmpty()) {
                Configuration.showAlert(contexto, "Seleccione la fecha");
            } else if (descripcion.isEmpty()) {
                Configuration.showAlert(contexto, "Introduzca la descripción del Calendario");
            } else { //Pedir confirmación
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(contexto);
                alertDialog.setCancelable(true);
                alertDialog.setTitle(R.string.title);
                alertDialog.setMessage("¿Agregar al Calendario la información actual?");
                alertDialog.setPositiveButton("Agregar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the add action with the level, grade and group filters plus the
                        // entry's date, type code and description.
                        JsonObject objOpciones = new JsonObject();
                        objOpciones.addProperty("accion", "getCalendarioAgregar");
                        objOpciones.addProperty("g_from", Configuration.getG_from());
                        objOpciones.addProperty("token", Configuration.getToken());
                        objOpciones.addProperty("usuarioApp", Configuration.getUsuario());
                        objOpciones.addProperty("nivel", Configuration.getNivel());
                        objOpciones.addProperty("cal_nivel", nivel_seleccionado);
                        objOpciones.addProperty("cal_grado", grado_seleccionado);
                        objOpciones.addProperty("cal_grupo", grupo_id_seleccionado);
                        // fecha and descripcion were captured when Enviar was pressed, so edits
                        // made while the dialog is open are not sent.
                        objOpciones.addProperty("cal_fecha", fecha);
                        objOpciones.addProperty("cal_tipo", tipo_id_seleccionado);
                        objOpciones.addProperty("cal_descripcion", descripcion);

                        JsonObject datos = new JsonObject();
                        datos.addProperty("opciones", objOpciones.toString());

                        new com.syvovan.apprender.WebServices() {
                            AlertDialog pd;

                            @Override
                            protected String doInBackground(Object... datosFinales) {
                                return super.doInBackground(datosFinales);
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                pd = Configuration.getDialogo(contexto);
                                pd.show();
                            }

                            @Override
                            protected void onPostExecute(String respuesta) {
                                pd.dismiss();

                                setProcessResultAgregar(respuesta);
                            }
                        }.execute("getServicio", datos);
                    }
                });
                // Declining does nothing; the form keeps its values.
                alertDialog.setNegativeButton("No", (dialog, which) -> { });

                AlertDialog alert = alertDialog.create();
                // Overrides the builder's cancelable setting, so back and outside taps do not
                // close the dialog and the user must pick a button.
                alert.setCancelable(false);
                alert.show();
            }
        });
    }

    /**
     * Handles the add reply; on success it shows the server's message, clears the date but not the
     * description, and hands the same reply to setProcessResultActualizar so the list is refreshed
     * from its "calendario" array.
     */
    private void setProcessResultAgregar(String respuesta) {
        JsonObject jsonRespuesta = Configuration.getParseElement(respuesta).getAsJsonObject();

        if (jsonRespuesta.has("error")) {
            Configuration.showAlert(contexto, Configuration.getError(jsonRespuesta.get("error").getAsString()));
        } else if (jsonRespuesta.has("ok")) {
            Configuration.showAlert(contexto, jsonRespuesta.get("ok").getAsString());
            txtFecha.setText("");
            // Passing true suppresses the deletion message, since the add message was already
            // shown.
            setProcessResultActualizar(respuesta, true);
        } else {
            Configuration.showAlertClose(contexto, "CalApp- Información recibida no válida");
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, hence the plus one; setTwoDigits is applied to the month and
        // the day, and the resulting yyyy-MM-dd string is what the click handler parses back.
        String date = year + "-" + Configuration.setTwoDigits(monthOfYear + 1) + "-" +
                Configuration.setTwoDigits(dayOfMonth);

        txtFecha.setText(date);
        // Dropping the picker makes the next click create a new one.
        dpd = null;
    }

    /**
     * Rebuilds the entry list from jsaCalendario, clearing the container first so repeated calls
     * after add or delete do not duplicate rows; each entry becomes a bold label followed by a
     * delete button.
     */
    private void showUICalendario() {
        LinearLayout main = findViewById(R.id.layoutControles);
        main.removeAllViewsInLayout();

        // One params object is shared by every label and one by every button, so changing either
        // affects all rows.
        LinearLayout.LayoutParams layoutParameter = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParameter.setMargins(0, 15, 0, 30);

        LinearLayout.LayoutParams layoutParameterButton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParameterButton.setMargins(0, 15, 0, 15);
        layoutParameterButton.gravity = Gravity.CENTER;

        for (int x = 0; x < jsaCalendario.size(); x++) {
            final JsonObject item = jsaCalendario.get(x).getAsJsonObject();

            TextView tv = new TextView(contexto);
            tv.setTextSize(18);
            tv.setLayoutParams(layoutParameter);
            tv.setTextColor(ContextCompat.getColor(contexto, R.color.colorLabelSecundary));
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            tv.setText(item.get("descripcion").getAsString());
            // getColorLista receives the row index, so the label's background colour can vary from
            // row to row.
            tv.setBackgroundColor(Configuration.getColorLista(contexto, x));
            main.addView(tv);

            Button btn = new Button(contexto);
            btn.setLayoutParams(layoutParameterButton);

            btn.setText("ELIMINAR");
            // The width setting takes effect together with the MATCH_PARENT width in the shared
            // button params.
            btn.setWidth(250);
            btn.setBackground(ContextCompat.getDrawable(contexto, R.drawable.round_button));
            btn.setTextColor(ContextCompat.getColor(contexto, R.color.colorButton));
            btn.setFocusable(true);
            main.addView(btn);

            // Each button's lambda captures its own item, so confirming deletes that entry by its
            // id.
            btn.setOnClickListener(view -> new AlertDialog.Builder(contexto)
                    .setTitle(R.string.title).setMessage("¿Eliminar el registro del Calendario?")
                    .setNegativeButton("No", (dialog, which) -> dialog.cancel()).setPositiveButton("Eliminar", (dialog, which) -> {
                        JsonObject objOpciones = new JsonObject();
                        objOpciones.addProperty("accion", "getCalendarioEliminar");
                        objOpciones.addProperty("g_from", Configuration.getG_from());
                        objOpciones.addProperty("token", Configuration.getToken());
                        objOpciones.addProperty("nivel", Configuration.getNivel());
                        objOpciones.addProperty("id", item.get("id").getAsString());
                        objOpciones.addProperty("usuarioApp", Configuration.getUsuario());

                        JsonObject datos = new JsonObject();
                        datos.addProperty("opciones", objOpciones.toString());

                        new com.syvovan.apprender.WebServices() {
                            AlertDialog pd;

                            @Override
                            protected String doInBackground(Object... datosFinales) {
                                return super.doInBackground(datosFinales);
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                pd = Configuration.getDialogo(contexto);
                                pd.show();
                            }

                            @Override
                            protected void onPostExecute(String respuesta) {
                                pd.dismiss();

                                // false makes the shared handler show the deletion message after
                                // redrawing.
                                setProcessResultActualizar(respuesta, false);
                            }
                        }.execute("getServicio", datos);
                    }).setIcon(R.mipmap.ic_launcher).show());
        }
    }

    /**
     * Shared by add and delete replies: an "ok" reply must also carry "calendario", which replaces
     * the list before it is redrawn, and recargar decides whether the deletion message is shown.
     */
    private void setProcessResultActualizar(String respuesta, boolean recargar) {
        JsonObject jsonRespuesta = Configuration.getParseElement(respuesta).getAsJsonObject();

        if (jsonRespuesta.has("error")) {
            Configuration.showAlert(contexto, Configuration.getError(jsonRespuesta.get("error").getAsString()));
        } else if (jsonRespuesta.has("ok")) {
            jsaCalendario = jsonRespuesta.get("calendario").getAsJsonArray();
            showUICalendario();

            if (!recargar)
                Configuration.showAlert(contexto, "Registro eliminado correctamente");
        } else {
            Configuration.showAlert(contexto, "AUTApp- Información recibida no válida");
        }
    }
}
