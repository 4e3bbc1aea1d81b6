/*
 * Lists a student's active authorizations and pending requests for people, and lets the user
 * cancel either one. onCreate shows a loading layout and posts a listing request. Its reply goes
 * through setProcessResult, and showUI then swaps in the real layout and builds one label and one
 * cancel button per person. A cancel button opens a confirmation in doCancelar, which posts a
 * cancel request and hands the reply to setProcessResultCancelar. Every request reads the session
 * values and the selected student from Configuration.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class frmAutorizacionesVer extends AppCompatActivity {
    //CONTEXTO DE LA ACTIVIDAD
    Context contexto = this;

    @Override
    protected void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        // The loading layout stays on screen until showUI replaces it, so cmdEstudiante below must
        // exist in activity_frmcargando.
        setContentView(R.layout.activity_frmcargando);

        Button cmdEstudiante = findViewById(R.id.cmdEstudiante);
        cmdEstudiante.setText(Configuration.alumno_nombre);

        // The request fields are serialized into a single string under "opciones", rather than
        // nested as an object.
        JsonObject data = new JsonObject();
        data.addProperty("accion", "getAutorizacionListado");
        data.addProperty("g_from", Configuration.getG_from());
        data.addProperty("token", Configuration.getToken());
        data.addProperty("nivel", Configuration.getNivel());
        data.addProperty("alumnoCode", Configuration.alumno_codigo);
        data.addProperty("usuarioApp", Configuration.getUsuario());

        JsonObject json = new JsonObject();
        json.addProperty("opciones", data.toString());

        // The anonymous subclass only routes the reply string to setProcessResult, so the layout
        // swap happens there.
        WebServices servicioWeb = new WebServices(){
            @Override
            protected String doInBackground(Object... params) {
                return super.doInBackground(params);
            }
            @Override
            protected void onPostExecute(String result){
                setProcessResult(result);
            }
        };
        servicioWeb.execute("getServicio", json);
    }

    /**
     * An "error" key takes priority over any data. Both the error case and the no-records case go
     * through showAlertClose, while setProcessResultCancelar uses showAlert for errors.
     */
    private void setProcessResult(String result) {
        // The reply must parse as a JSON object. "activos" and "inactivos" are each optional, and
        // either one alone is enough to build the screen.
        JsonObject jsonObject = Configuration.getParseElement(result).getAsJsonObject();
        if (jsonObject.has("error")){
            Configuration.showAlertClose(contexto, Configuration.getError(jsonObject.get("error").getAsString()));
        }else{
            if (jsonObject.has("activos") || jsonObject.has("inactivos")){
                //INDICAMOS LA UI
                showUI(jsonObject);
            }else{
                Configuration.showAlertClose(contexto, "No hay registros de solicitudes / autorizaciones de personas para " + Configuration.alumno_nombre);
            }
        }
    }

    private void showUI(JsonObject jsonObject) {
        // The content view is replaced here. Every findViewById from this point looks in
        // activity_frmautorizacionesver, not in the loading layout.
        setContentView(R.layout.activity_frmautorizacionesver);
        //PANEL DE HERRAMIENTAS
        Configuration.backToolBar(this);

        TextView txtNombre = findViewById(R.id.txtNombre);
        txtNombre.setText(Configuration.alumno_nombre);

        //LISTA DE ACTIVOS
        if (!jsonObject.has("activos")){
            // With no "activos" key, the whole active section is hidden. An empty "activos" array
            // keeps the section visible but adds no rows.
            LinearLayout layoutActivos = findViewById(R.id.layoutActivos);
            layoutActivos.setVisibility(View.GONE);
        }else{
            // Rows go into the inner container layoutControles, while the hide case above targets
            // the outer layoutActivos.
            LinearLayout layoutActivos = findViewById(R.id.layoutControles);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(20, 30, 20, 10);

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // setMargins works in pixels: 20 on the left and right, 10 on top and 30 below. The
            // same params2 object is shared by every label and button in this section.
            params2.setMargins(20, 10, 20, 30);

            JsonArray datos = jsonObject.get("activos").getAsJsonArray();

            for (int i = 0; i < datos.size(); i++){
                // persona is final so each click listener captures its own row's entry rather than
                // the last one in the loop.
                final JsonObject persona = datos.get(i).getAsJsonObject();
                // A relationship such as "Tía" becomes "Tía - ", so with the name "ana" the label
                // reads "Tía - ANA". An empty relationship leaves only the name.
                String parentesco = persona.get("parentesco").getAsString();
                if (!parentesco.isEmpty()) {
                    parentesco += " - ";
                }

                TextView label = new TextView(contexto);
                label.setLayoutParams(params2);
                // Active names are upper-cased here, but the inactive list below shows names as
                // received.
                label.setText(parentesco + persona.get("nombre").getAsString().toUpperCase());
                label.setTextColor(ContextCompat.getColor(contexto, R.color.colorLabelMain));
                label.setTextSize(18);
                layoutActivos.addView(label);

                //AGREGAMOS EL BOTON
                Button btnCancelar = new Button(contexto);
                btnCancelar.setLayoutParams(params2);
                // In this section the button cancels an existing authorization, so doCancelar
                // receives "Autorización" and shows its longer warning.
                btnCancelar.setText("Cancelar autorización");
                btnCancelar.setBackground(ContextCompat.getDrawable(contexto, R.drawable.round_button));
                btnCancelar.setTextColor(ContextCompat.getColor(contexto, R.color.colorButton));
                btnCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //PROCESAMOS LA PREGUNTA
                        doCancelar(persona.get("codigo").getAsString(), persona.get("nombre").getAsString(), "Autorización");
                    }
                });
                layoutActivos.addView(btnCancelar);
            }
        }

        //LISTA DE INACTIVOS
        if (!jsonObject.has("inactivos")){
            LinearLayout layoutInactivos = findViewById(R.id.layoutInactivos);
            layoutInactivos.setVisibility(View.GONE);
        }else{
            // Mirrors the active section, but fills layoutControles2 and hides layoutInactivos
            // when the key is absent.
            LinearLayout layoutInactivos = findViewById(R.id.layoutControles2);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(20, 30, 20, 10);

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params2.setMargins(20, 10, 20, 30);

            JsonArray datos = jsonObject.get("inactivos").getAsJsonArray();

            for (int i = 0; i < datos.size(); i++){
                // Each row's cancel button needs "codigo" and "nombre", and "parentesco" is needed
                // for the label.
                final JsonObject persona = datos.get(i).getAsJsonObject();
                String parentesco = persona.get("parentesco").getAsString();
                if (!parentesco.isEmpty()) {
                    parentesco += " - ";
                }


                TextView label = new TextView(contexto);
                label.setLayoutParams(params2);
                label.setText(parentesco + persona.get("nombre").getAsString());
                label.setTextColor(ContextCompat.getColor(contexto, R.color.colorLabelMain));
                label.setTextSize(18);
                layoutInactivos.addView(label);

                //AGREGAMOS EL BOTON
                Button btnCancelar = new Button(contexto);
                btnCancelar.setLayoutParams(params2);
                // Entries in this list are requests, so doCancelar receives "Solicitud".
                btnCancelar.setText("Cancelar solicitud");
                btnCancelar.setBackground(ContextCompat.getDrawable(contexto, R.drawable.round_button));
                btnCancelar.setTextColor(ContextCompat.getColor(contexto, R.color.colorButton));
                btnCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //PROCESAMOS LA SOLICITUD
                        doCancelar(persona.get("codigo").getAsString(), persona.get("nombre").getAsString(), "Solicitud");
                    }
                });
                layoutInactivos.addView(btnCancelar);
            }
        }
    }

    /**
     * externoCode is the person's code from the row. The confirmation only names the person, and
     * nothing is sent until "Proceder" is chosen.
     */
    private void doCancelar(final String externoCode, String nombre, final String TipoAccion) {
        String extra;
        // The comparison ignores case, and any other value falls through to the authorization
        // message. For example, "Autorización" adds the warning that the named person can no
        // longer pick up the student.
        if (TipoAccion.equalsIgnoreCase("Solicitud")){
            extra = "Al cancelar la solicitud, podrá enviar una nueva siempre y cuando no se exceda el máximo permitido.";
        }else{
            extra = "Necesitará volver a mandar la solicitud y acudir a Control Escolar para la autorización final de la nueva persona. " + nombre + " no podrá recoger a " + Configuration.alumno_nombre;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(contexto)
                .setTitle(R.string.title)
                .setMessage("¿Cancelar la " + TipoAccion + " de " + nombre + "?\n\n" + extra)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Choosing "No" only closes the dialog, with no request and no change to
                        // the screen.
                        dialog.cancel();
                    }
                }).setPositiveButton("Proceder", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // This uses the same fields as the listing request plus externoCode, which
                        // tells the server which person to cancel.
                        JsonObject data = new JsonObject();
                        data.addProperty("accion", "getAutorizacionListadoCancelar");
                        data.addProperty("g_from", Configuration.getG_from());
                        data.addProperty("token", Configuration.getToken());
                        data.addProperty("nivel", Configuration.getNivel());
                        data.addProperty("alumnoCode", Configuration.alumno_codigo);
                        data.addProperty("externoCode", externoCode);
                        data.addProperty("usuarioApp", Configuration.getUsuario());

                        JsonObject json = new JsonObject();
                        json.addProperty("opciones", data.toString());

                        WebServices servicioWeb = new WebServices() {
                            // pd holds the wait dialog between onPreExecute and onPostExecute. It
                            // is created per request, so overlapping cancels each keep their own.
                            private AlertDialog pd;
                            @Override
                            protected String doInBackground(Object... params) {
                                return super.doInBackground(params);
                            }
                            @Override
                            protected void onPreExecute(){
                                super.onPreExecute();
                                pd = Configuration.getDialogo(contexto);
                                pd.show();
                            }
                            @Override
                            protected void onPostExecute(String result){
                                // The wait dialog is dismissed before the reply is handled, so the
                                // result alert is not left under it.
                                pd.dismiss();
                                setProcessResultCancelar(result);
                            }
                        };
                        servicioWeb.execute("getServicio", json);
                    }
                }).setIcon(R.mipmap.ic_launcher);

        builder.show();
    }

    private void setProcessResultCancelar(String result) {
        // An error or an unrecognized reply goes to showAlert, while a reply with "ok" uses
        // showAlertClose with the server's own message as the text.
        JsonObject jsonObject = Configuration.getParseElement(result).getAsJsonObject();
        if (jsonObject.has("error")){
            Configuration.showAlert(contexto, Configuration.getError(jsonObject.get("error").getAsString()));
        }else{
            if (jsonObject.has("ok")){
                //MOSTRAMOS EL MENSAJE CORRESPONDIENTE
                Configuration.showAlertClose(contexto, jsonObject.get("ok").getAsString());
            }else {
                Configuration.showAlert(contexto, "AUTVApp- Información recibida no válida");
            }
        }
    }
}
