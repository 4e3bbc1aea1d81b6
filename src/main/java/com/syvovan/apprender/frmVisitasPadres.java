/*
 * Shows one parent visitor, chosen by Configuration.idSel, with the students listed under it, and
 * lets the user register that visitor's entry into one or more areas. onCreate fills name, email
 * and student rows from that record, then builds one checkbox per area from the stored "areas"
 * setting. The Ingresar button collects checked areas, asks for confirmation and sends a
 * getVisitaPadres request through WebServices; setProcessResult turns the reply into an alert.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class frmVisitasPadres extends AppCompatActivity {
    /**
     * Kept as a field because inside the anonymous listener and WebServices subclass below, this
     * refers to those objects rather than the activity.
     */
    Context contexto = this;
    /**
     * Set in onCreate and read later by the Ingresar confirmation, which sends it in the request.
     */
    String email = "";
    /**
     * A field so the click handler loops over the same count of areas used to create the
     * checkboxes, and so looks up exactly ids 1 to n.
     */
    JsonArray jsaAreas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmvisitaspadres);
        Configuration.backToolBar(this);
        // The selected record must be a JSON object with nombre, email and listado; Gson returns
        // null for a missing member, so a missing key fails with a NullPointerException here or
        // below.
        JsonObject jso = Configuration.getParseElement(Configuration.idSel).getAsJsonObject();
        TextView txtNombre = findViewById(R.id.txtNombre);
        txtNombre.setText(jso.get("nombre").getAsString());
        email = jso.get("email").getAsString();
        TextView txtCorreo = findViewById(R.id.txtCorreo);
        txtCorreo.setText(email);
        LinearLayout layoutAlumnos = findViewById(R.id.layoutAlumnos);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 0, 20, 10);
        JsonArray jsaAlumnos = jso.get("listado").getAsJsonArray();
        // Each student adds three rows in order: level, enrollment number and name, so two
        // students give six TextViews, all sharing params.
        for (int i=0; i<jsaAlumnos.size(); i++){
            JsonObject jsAlumno = jsaAlumnos.get(i).getAsJsonObject();
            TextView txtNivel = new TextView(contexto);
            txtNivel.setLayoutParams(params);
            txtNivel.setText(jsAlumno.get("nivel").getAsString());
            txtNivel.setTextColor(ContextCompat.getColor(contexto, R.color.colorLabelMain));
            txtNivel.setTextSize(15.0F);
            layoutAlumnos.addView(txtNivel);
            TextView txtMatricula = new TextView(contexto);
            txtMatricula.setLayoutParams(params);
            txtMatricula.setText(jsAlumno.get("matricula").getAsString());
            txtMatricula.setTextColor(ContextCompat.getColor(contexto, R.color.colorLabelMain));
            txtMatricula.setTextSize(15.0F);
            layoutAlumnos.addView(txtMatricula);
            TextView txtAlumno = new TextView(contexto);
            txtAlumno.setLayoutParams(params);
            txtAlumno.setText(jsAlumno.get("nombre").getAsString());
            txtAlumno.setTextColor(ContextCompat.getColor(contexto, R.color.colorLabelMain));
            txtAlumno.setTextSize(15.0F);
            layoutAlumnos.addView(txtAlumno);
        }
        LinearLayout layoutAreas = findViewById(R.id.layoutArea);
        LinearLayout.LayoutParams paramsArea = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsArea.setMargins(20, 10, 20, 0);
        // The areas setting is stored as JSON text and must parse to an array of objects that each
        // carry an area string.
        jsaAreas = Configuration.getParseElement(Configuration.getConfiguracion(contexto, "areas").getValor()).getAsJsonArray();
        for (int i=0; i<jsaAreas.size(); i++){
            JsonObject jsArea = jsaAreas.get(i).getAsJsonObject();
            CheckBox chkArea = new CheckBox(contexto);
            // Ids start at 1 so the checkboxes can be looked up again on submit
            chkArea.setId(i+1);
            chkArea.setLayoutParams(paramsArea);
            chkArea.setText(jsArea.get("area").getAsString());
            chkArea.setTextColor(ContextCompat.getColor(contexto, R.color.colorLabelMain));
            // The tag keeps the area name that the submit handler appends to the request,
            // independent of the displayed text.
            chkArea.setTag(jsArea.get("area").getAsString());
            chkArea.setTextSize(20.0F);
            layoutAreas.addView(chkArea);
        }
        EditText txtComentarios = findViewById(R.id.txtComentarios);
        Button cmdIngresar = findViewById(R.id.cmdIngresar);
        cmdIngresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StringBuilder areas = new StringBuilder();
                for (int i=0; i<jsaAreas.size(); i++){
                    CheckBox chkArea = findViewById(i+1);
                    if (chkArea.isChecked()){
                        // Each checked area is prefixed with ###, so checking A and B gives
                        // "###A###B"; an empty builder means nothing was checked.
                        areas.append("###");
                        areas.append(chkArea.getTag().toString());
                    }
                }
                if (areas.toString().isEmpty()){
                    Configuration.showAlert(contexto, "Selecciona un área de visita");
                }else{
                    new AlertDialog.Builder(contexto)
                            .setTitle(R.string.title)
                            .setMessage("¿Registrar la entrada a " + areas + "?")
                            .setNegativeButton("No", (dialog, which) -> dialog.cancel())
                            .setPositiveButton("Ingresar", (dialog, which) -> {
                                JsonObject jsoDatos = new JsonObject();
                                jsoDatos.addProperty("accion","getVisitaPadres");
                                jsoDatos.addProperty("g_from", Configuration.getG_from());
                                jsoDatos.addProperty("token", Configuration.getToken());
                                jsoDatos.addProperty("nivel", Configuration.getNivel());
                                jsoDatos.addProperty("email", email);
                                // substring(3) drops the leading separator, turning "###A###B"
                                // into "A###B"; it cannot fail because this branch only runs with
                                // a non-empty builder.
                                jsoDatos.addProperty("area", areas.toString().substring(3));
                                // The comment text is read when Ingresar is tapped in the dialog,
                                // not when the first button was pressed.
                                jsoDatos.addProperty("comentarios", txtComentarios.getText().toString());
                                jsoDatos.addProperty("usuarioApp", Configuration.getUsuario());
                                JsonObject jso = new JsonObject();
                                // The payload travels as a JSON string inside the opciones
                                // property, not as a nested object.
                                jso.addProperty("opciones", jsoDatos.toString());
                                new WebServices(){
                                    AlertDialog pd;
                                    @Override
                                    protected String doInBackground(Object... params) {
                                        return super.doInBackground(params);
                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        // The progress dialog is created before the request runs
                                        // and kept in pd so onPostExecute can dismiss it before
                                        // handling the reply.
                                        pd = Configuration.getDialogo(contexto);
                                        pd.show();
                                    }

                                    @Override
                                    protected void onPostExecute(String res) {
                                        pd.dismiss();
                                        setProcessResult(res);
                                    }
                                }.execute("getServicio", jso);
                            })
                            .setIcon(R.mipmap.ic_launcher)
                            .show();
                }
            }
        });
    }
    private void setProcessResult(String resultado){
        JsonObject jso = Configuration.getParseElement(resultado).getAsJsonObject();
        // An error member wins even if ok is also present; a reply with neither is reported as
        // invalid, and the ok text goes to showAlertClose.
        if (jso.has("error")) {
            Configuration.showAlert(contexto, Configuration.getError(jso.get("error").getAsString()));
        } else if (!jso.has("ok")){
            Configuration.showAlert(contexto, "Información recibida no válida. VisPad-App");
        }else {
            Configuration.showAlertClose(contexto, jso.get("ok").getAsString());
        }
    }
}
