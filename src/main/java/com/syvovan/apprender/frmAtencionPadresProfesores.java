/*
 * Shows a loading layout and sends a "getAtencion" request for the current student. The reply
 * decides which screen is built: a teacher picker for requesting an appointment, or a picker of
 * available time slots for booking one. Each screen checks that a real item is chosen and that the
 * comment is long enough, asks for confirmation, then sends a second request. That reply goes to
 * setProcessResultSolicitar or setProcessResultAgendar. The chosen spinner id travels through the
 * static Configuration.idSel: the spinner listener writes it and the button handler reads it.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvovan.apprender.tags.AtencionTAG;
import com.syvovan.apprender.tags.ProfesorTAG;

import java.util.ArrayList;
import java.util.List;

public class frmAtencionPadresProfesores extends AppCompatActivity{
    /**
     * The activity itself, kept as a field so the anonymous listeners below can pass it as a
     * Context; inside them plain `this` would be the listener.
     */
    Context contexto = this;
    /**
     * Minimum length of the trimmed comment, copied from Configuration when the activity is
     * constructed.
     */
    int MINIMO = Configuration.MINIMO;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Temporary layout shown while the first request runs; setProcessResult replaces it with
        // one of two real layouts.
        setContentView(R.layout.activity_frmcargando);

        Button cmdEstudiante = findViewById(R.id.cmdEstudiante);
        cmdEstudiante.setText(Configuration.alumno_nombre);

        // The request is a flat JSON object that is serialized to a string and wrapped under the
        // single key "opciones" before being sent.
        JsonObject oJSON = new JsonObject();
        oJSON.addProperty("accion","getAtencion");
        oJSON.addProperty("g_from", Configuration.getG_from());
        oJSON.addProperty("token", Configuration.getToken());
        oJSON.addProperty("nivel", Configuration.getNivel());
        oJSON.addProperty("alumnoCode", Configuration.alumno_codigo);
        oJSON.addProperty("usuarioApp",Configuration.getUsuario());

        JsonObject oJSONURL = new JsonObject();
        oJSONURL.addProperty("opciones",oJSON.toString());

        // The subclass only forwards doInBackground; its point is the onPostExecute override,
        // which hands the raw reply text to setProcessResult.
        new WebServices() {
            @Override
            protected String doInBackground(Object... params) {
                return super.doInBackground(params);
            }
            @Override
            protected void onPostExecute(String result) {
                setProcessResult(result);
            }
        }.execute("getServicio", oJSONURL);

    }

    /**
     * Parses the first reply and checks the keys in a fixed order: "error" wins over "profesores",
     * which wins over "disponibles". A reply with none of them changes nothing, so the loading
     * layout stays on screen.
     */
    private void setProcessResult(String strProcess) {
        JsonObject jsonObject = Configuration.getParseElement(strProcess).getAsJsonObject();
        if(jsonObject.has("error")){
            String msg = jsonObject.get("error").getAsString();
            // Unlike the two later handlers, an error on this first load uses showAlertClose
            // rather than showAlert.
            Configuration.showAlertClose(contexto, Configuration.getError(msg));
        }
        else if (jsonObject.has("profesores")){
            List<ProfesorTAG> catalogoControl = new ArrayList<>();
            // Placeholder at index 0 with id "-1", so the spinner starts on a non-choice; the
            // button handler rejects "-1".
            catalogoControl.add(new ProfesorTAG("-1", "Seleccione profesor..."));

            JsonArray jsonArray = jsonObject.get("profesores").getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                // Reuses jsonObject for each array element; the reply object is no longer needed
                // once the array is taken. Each element must carry "id" and "nombre", because
                // Gson's get returns null for a missing key.
                jsonObject = jsonArray.get(i).getAsJsonObject();
                catalogoControl.add(new ProfesorTAG(jsonObject.get("id").getAsString(),jsonObject.get("nombre").getAsString()));
            }

            // The layout is switched only after the list is built, and every findViewById below
            // searches this new layout.
            setContentView(R.layout.activity_frmatencionpadressinhorarios);
            Configuration.backToolBar(this);

            TextView txtAtencionLeyenda1 = findViewById(R.id.txtAtencionLeyenda1);
            txtAtencionLeyenda1.setText(Configuration.alumno_nombre);

            // ArrayAdapter shows each item's toString() text in the spinner.
            ArrayAdapter<ProfesorTAG> adapterControl = new ArrayAdapter<>(contexto, R.layout.spinner_layout, catalogoControl);
            adapterControl.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner catalogoSpinner = findViewById(R.id.cboProfesor);
            catalogoSpinner.setAdapter(adapterControl);

            final EditText txtComentarios =findViewById(R.id.txtComentarios);
            // Caps input at 2500 characters. Together with the MINIMO check, the trimmed comment
            // that is sent is at least MINIMO characters long.
            txtComentarios.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2500)});

            Button cmdSolicitarCita = findViewById(R.id.cmdSolicitarCita);
            cmdSolicitarCita.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // idSel is written by the spinner listener registered further down; "-1" means
                    // the placeholder is still selected.
                    if (Configuration.idSel.equalsIgnoreCase("-1")){
                        Configuration.showAlert( contexto, "Seleccione el profesor.");
                    }
                    else if (txtComentarios.getText().toString().trim().length()<MINIMO){
                        Configuration.showAlert( contexto, "Detalla más el motivo de la cita para realizar la solicitud. (mínimo " + MINIMO + " caracteres)");
                    }
                    else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(contexto);
                        alertDialog.setTitle(R.string.title);
                        alertDialog.setMessage("¿Confirma solicitar la cita con el profesor?");

                        // "No" only cancels the dialog; nothing is sent.
                        alertDialog.setNegativeButton("No", (dialog, id) -> dialog.cancel());
                        alertDialog.setPositiveButton("Solicitar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        JsonObject oJSON = new JsonObject();
                                        oJSON.addProperty("accion","getAtencionSolicitar");
                                        oJSON.addProperty("g_from", Configuration.getG_from());
                                        oJSON.addProperty("token", Configuration.getToken());
                                        oJSON.addProperty("nivel", Configuration.getNivel());
                                        // Sends the chosen teacher's id taken from idSel at
                                        // confirm time, not at click time.
                                        oJSON.addProperty("profesor", Configuration.idSel);
                                        oJSON.addProperty("alumnoCode", Configuration.alumno_codigo);
                                        oJSON.addProperty("comentario", txtComentarios.getText().toString().trim());
                                        oJSON.addProperty("usuarioApp",Configuration.getUsuario());

                                        JsonObject oJSONURL = new JsonObject();
                                        oJSONURL.addProperty("opciones",oJSON.toString());

                                        new WebServices() {
                                            // Progress dialog created in onPreExecute and
                                            // dismissed in onPostExecute before the reply is
                                            // handled.
                                            AlertDialog pd;
                                            @Override
                                            protected String doInBackground(Object... params) {
                                                return super.doInBackground(params);
                                            }
                                            @Override
                                            protected void onPreExecute() {
                                                super.onPreExecute();

                                                pd = Configuration.getDialogo(contexto);
                                                pd.show();
                                            }
                                            @Override
                                            protected void onPostExecute(String result) {
                                                pd.dismiss();
                                                setProcessResultSolicitar(result);
                                            }
                                        }.execute("getServicio", oJSONURL);
                                    }
                                })
                                .setIcon(R.mipmap.ic_launcher)
                                .show();
                    }
                }
            });

            // Every selection, including the placeholder, overwrites the shared idSel with that
            // item's id.
            catalogoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                    ProfesorTAG selectedItem = (ProfesorTAG) parent.getItemAtPosition(position);
                    Configuration.idSel = selectedItem.id;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent){
                }
            });
        }
        else if (jsonObject.has("disponibles")){
            List<AtencionTAG> catalogoControl = new ArrayList<>();
            // Same placeholder scheme as the teacher list: id "-1" at index 0 blocks booking until
            // a real slot is picked.
            catalogoControl.add(new AtencionTAG("-1", "Seleccione horario...",""));

            JsonArray jsonArray = jsonObject.get("disponibles").getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                jsonObject = jsonArray.get(i).getAsJsonObject();
                // Every slot must carry "id", "fecha" and "profesor"; a missing key makes get
                // return null.
                catalogoControl.add(new AtencionTAG(jsonObject.get("id").getAsString(),jsonObject.get("fecha").getAsString(),jsonObject.get("profesor").getAsString()));
            }

            setContentView(R.layout.activity_frmatencionpadresdisponible);
            Configuration.backToolBar(this);

            TextView txtAtencionLeyenda = findViewById(R.id.txtAtencionLeyenda);
            txtAtencionLeyenda.setText(Configuration.alumno_nombre);

            ArrayAdapter<AtencionTAG> adapterControl = new ArrayAdapter<>(contexto, R.layout.spinner_layout, catalogoControl);
            adapterControl.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner catalogoSpinner = findViewById(R.id.cbo_atencionhorarios);
            catalogoSpinner.setAdapter(adapterControl);

            final EditText txtComentarios =findViewById(R.id.txtComentarios);
            txtComentarios.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2500)});

            Button cmdAgendar = findViewById(R.id.cmdAgendar);
            cmdAgendar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Configuration.idSel.equalsIgnoreCase("-1")){
                        Configuration.showAlert( contexto, "Seleccione un horario.");
                    }
                    else if (txtComentarios.getText().toString().trim().length()<MINIMO){
                        Configuration.showAlert( contexto, "Detalla más el motivo de la cita para agendar la solicitud. (mínimo " + MINIMO + " caracteres)");
                    }
                    else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(contexto);
                        alertDialog.setTitle(R.string.title);
                        alertDialog.setMessage("¿Confirma agendar la cita en la fecha seleccionada?");

                        alertDialog.setNegativeButton("No", (dialog, id) -> dialog.cancel());
                        alertDialog.setPositiveButton("Agendar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        JsonObject oJSON = new JsonObject();
                                        oJSON.addProperty("accion","getAtencionAgendar");
                                        oJSON.addProperty("g_from", Configuration.getG_from());
                                        oJSON.addProperty("token", Configuration.getToken());
                                        oJSON.addProperty("nivel", Configuration.getNivel());
                                        // The booking request sends the slot id as "atencionCode".
                                        // The teacher branch sends idSel as "profesor" instead.
                                        oJSON.addProperty("atencionCode", Configuration.idSel);
                                        oJSON.addProperty("alumnoCode", Configuration.alumno_codigo);
                                        oJSON.addProperty("comentario", txtComentarios.getText().toString().trim());
                                        oJSON.addProperty("usuarioApp",Configuration.getUsuario());

                                        JsonObject oJSONURL = new JsonObject();
                                        oJSONURL.addProperty("opciones",oJSON.toString());

                                        new WebServices() {
                                            // Holds the progress dialog between onPreExecute and
                                            // onPostExecute of this booking request.
                                            AlertDialog pd;
                                            @Override
                                            protected String doInBackground(Object... params) {
                                                return super.doInBackground(params);
                                            }
                                            @Override
                                            protected void onPreExecute() {
                                                super.onPreExecute();

                                                pd = Configuration.getDialogo(contexto);
                                                pd.show();
                                            }
                                            @Override
                                            protected void onPostExecute(String result) {
                                                pd.dismiss();
                                                setProcessResultAgendar(result);
                                            }
                                        }.execute("getServicio", oJSONURL);
                                    }
                                })
                                .setIcon(R.mipmap.ic_launcher)
                                .show();
                    }
                }
            });

            // Writes the chosen slot's id into the same shared idSel used by the teacher branch;
            // only one branch's layout is ever active.
            catalogoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                    AtencionTAG selectedItem = (AtencionTAG) parent.getItemAtPosition(position);
                    Configuration.idSel = selectedItem.id;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent){
                }
            });
        }
    }

    /**
     * Handles the booking reply. "error" shows the translated message with showAlert, "ok" shows
     * the server text with showAlertClose, and anything else shows a fixed message.
     */
    private void setProcessResultAgendar(String strProcess) {
        JsonObject jsonObject = Configuration.getParseElement(strProcess).getAsJsonObject();
        if (jsonObject.has("error")) {
            String msg = jsonObject.get("error").getAsString();
            Configuration.showAlert(contexto, Configuration.getError(msg));
        } else if (jsonObject.has("ok")) {
            Configuration.showAlertClose(contexto, jsonObject.get("ok").getAsString());
        } else {
            Configuration.showAlert(contexto, "ATApp- Información recibida no válida");
        }
    }

    /**
     * Same three-way handling as setProcessResultAgendar, applied to the reply of the appointment
     * request sent to a teacher.
     */
    private void setProcessResultSolicitar(String strProcess) {
        JsonObject jsonObject = Configuration.getParseElement(strProcess).getAsJsonObject();
        if (jsonObject.has("error")) {
            String msg = jsonObject.get("error").getAsString();
            Configuration.showAlert(contexto, Configuration.getError(msg));
        } else if (jsonObject.has("ok")) {
            Configuration.showAlertClose(contexto, jsonObject.get("ok").getAsString());
        } else {
            Configuration.showAlert(contexto, "ATApp- Información recibida no válida");
        }
    }
}
