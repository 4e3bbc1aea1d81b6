/*
 * Lets a tutor book a slot with one of four non-teacher areas for the current student. onCreate
 * shows a loading layout, maps the label in Configuration.auxiliarOrigen to an area code and
 * requests getAtencionAreas. setProcessResult then swaps in the booking layout, with a spinner of
 * free slots and a comments box. The spinner's listener stores the chosen slot id in the shared
 * Configuration.idSel. The Agendar button checks that id and the comment length, asks for
 * confirmation and posts getAtencionAreasAgendar, whose reply is handled by
 * setProcessResultAgendar.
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

import java.util.ArrayList;
import java.util.List;

public class frmAtencionPadresOtros extends AppCompatActivity {
    Context contexto=this;
    //Mínimo de caracteres para la explicación de la solicitud para ser recibida por el Coordinador, Dirección, Psicopedagogía o Área Administrativa
    int MINIMO=Configuration.MINIMO;
    /**
     * The area code sent in both requests. It is set in onCreate from auxiliarOrigen and stays
     * empty if the label matches none of the four cases, since the switch has no default.
     */
    String origen="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading layout stays up until the reply arrives, and the booking layout is only set
        // in setProcessResult, so cmdEstudiante here belongs to the loading layout.
        setContentView(R.layout.activity_frmcargando);
        Button cmdEstudiante=findViewById(R.id.cmdEstudiante);
        cmdEstudiante.setText(Configuration.alumno_nombre);
        // The labels must match exactly what frmAtencionPadres writes into auxiliarOrigen, accents
        // included; for example "Dirección" becomes direccion.
        switch (Configuration.auxiliarOrigen){
            case "Coordinación":
                origen="coordinacion";
                break;
            case "Dirección":
                origen="direccion";
                break;
            case "Àrea Administrativa":
                origen="administrativo";
                break;
            case "Psicopedagogía":
                origen="psicopedagogia";
        }
        JsonObject jsonObject =new JsonObject();
        jsonObject.addProperty("accion","getAtencionAreas");
        jsonObject.addProperty("g_from",Configuration.getG_from());
        jsonObject.addProperty("token",Configuration.getToken());
        jsonObject.addProperty("nivel",Configuration.getNivel());
        jsonObject.addProperty("alumnoCode",Configuration.alumno_codigo);
        jsonObject.addProperty("area",origen);
        jsonObject.addProperty("usuarioApp",Configuration.getUsuario());

        JsonObject req = new JsonObject();
        req.addProperty("opciones", jsonObject.toString());
        // No progress dialog is created for this request; the loading layout stays visible
        // instead.
        new WebServices() {
            @Override
            protected String doInBackground(Object... objects) {
                return super.doInBackground(objects);
            }
            @Override
            protected void onPostExecute(String s) {
                setProcessResult(s);
            }
        }.execute("getServicio", req);
    }
    /**
     * An error reply shows the mapped message, and a reply with disponibles builds the booking
     * form. Any other reply ends the activity with finish and shows nothing.
     */
    private void setProcessResult(String fromServer){
        String error;
        JsonObject jo=Configuration.getParseElement(fromServer).getAsJsonObject();
        if (jo.has("error")) {
            error=jo.get("error").getAsString();
            error= Configuration.getError(error);
            Configuration.showAlertClose(contexto, error);
        }
        else if (jo.has("disponibles")) {
            List<AtencionTAG> listado=new ArrayList<AtencionTAG>();
            // A placeholder with id -1 is put at position 0, and the Agendar check treats -1 as no
            // slot chosen. With an empty disponibles array the spinner holds only this entry, so
            // booking can't go ahead.
            listado.add(new AtencionTAG("-1","Seleccione horario...",""));
            JsonArray ja=jo.get("disponibles").getAsJsonArray();
            for (int i = 0; i < ja.size(); i++){
                JsonObject jobj=ja.get(i).getAsJsonObject();
                // Each slot shows its fecha and keeps its server id; the third AtencionTAG
                // argument is passed empty.
                listado.add(new AtencionTAG(jobj.get("id").getAsString(),
                        jobj.get("fecha").getAsString(), ""));
            }
            // The layout is replaced only now, so every view looked up below belongs to the
            // booking form.
            setContentView(R.layout.activity_frmatencionpadresotros);
            Configuration.backToolBar(this);
            TextView lblAtencionLeyenda=findViewById(R.id.txtAtencionLeyenda);
            lblAtencionLeyenda.setText(Configuration.alumno_nombre);
            TextView lblArea=findViewById(R.id.txtArea);
            lblArea.setText(Configuration.auxiliarOrigen);
            ArrayAdapter<AtencionTAG> dataAdapter = new ArrayAdapter<AtencionTAG>(contexto, R.layout.spinner_layout, listado);
            // Drop down layout style - list view with radio button
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // attaching data adapter to spinner
            Spinner cbo_atencionhorarios=findViewById(R.id.cbo_atencionhorarios);
            cbo_atencionhorarios.setAdapter(dataAdapter);
            EditText txtComentarios=findViewById(R.id.txtComentarios);
            // The comment is capped at 2500 characters while typing; the lower bound, MINIMO, is
            // only checked when Agendar is pressed.
            txtComentarios.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2500)});
            Button cmdAgendar=findViewById(R.id.cmdAgendar);
            cmdAgendar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // idSel is written by the spinner listener below, and -1 means the placeholder
                    // is selected.
                    if (Configuration.idSel.equalsIgnoreCase("-1")){
                        Configuration.showAlert(contexto, "Seleccione un horario.");
                    }
                    else  if (txtComentarios.getText().toString().trim().length()<MINIMO){
                        Configuration.showAlert(contexto, "Detalla más el motivo de la cita para agendar la solicitud. (mínimo " + MINIMO + " caracteres)");
                    }
                    else {
                        new AlertDialog.Builder(contexto)
                                .setTitle(R.string.title)
                                .setMessage("¿Confirma agendar la cita en la fecha seleccionada para " + Configuration.alumno_nombre + "?")
                                .setNegativeButton("No", (dialog, which) -> dialog.cancel())
                                .setPositiveButton("Agendar", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        JsonObject jsonObject =new JsonObject();
                                        jsonObject.addProperty("accion","getAtencionAreasAgendar");
                                        jsonObject.addProperty("g_from",Configuration.getG_from());
                                        jsonObject.addProperty("token",Configuration.getToken());
                                        jsonObject.addProperty("nivel",Configuration.getNivel());
                                        // The slot sent is whatever idSel holds when the dialog's
                                        // button is pressed, and the comment is sent trimmed, the
                                        // same text that passed the length check.
                                        jsonObject.addProperty("atencionCode",Configuration.idSel);
                                        jsonObject.addProperty("alumnoCode",Configuration.alumno_codigo);
                                        jsonObject.addProperty("comentario",txtComentarios.getText().toString().trim());
                                        jsonObject.addProperty("area",origen);
                                        jsonObject.addProperty("usuarioApp",Configuration.getUsuario());

                                        JsonObject req = new JsonObject();
                                        req.addProperty("opciones", jsonObject.toString());
                                        new WebServices() {
                                            AlertDialog pd;
                                            @Override
                                            protected String doInBackground(Object... objects) {
                                                return super.doInBackground(objects);
                                            }

                                            @Override
                                            protected void onPreExecute() {
                                                super.onPreExecute();
                                                pd = Configuration.getDialogo(contexto);
                                                pd.show();
                                            }
                                            @Override
                                            protected void onPostExecute(String s) {
                                                pd.dismiss();
                                                setProcessResultAgendar(s);
                                            }

                                        }.execute("getServicio", req);
                                    }
                                })
                                .setIcon(R.mipmap.ic_launcher)
                                .show();
                    }
                }
            });
            cbo_atencionhorarios.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
                    // Every selection, the placeholder included, overwrites Configuration.idSel
                    // with that entry's id, which is what Agendar later checks and sends.
                    Configuration.idSel=((AtencionTAG)parent.getItemAtPosition(position)).id;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        else {
            // A reply with neither error nor disponibles closes the screen without a message.
            finish();
        }
    }
    /**
     * Unlike the two handlers in frmAtencionPadres, an error here is shown with showAlert rather
     * than showAlertClose, while an ok reply shows its text through showAlertClose. A reply with
     * neither key gets a fixed message through showAlert.
     */
    private void setProcessResultAgendar(String fromServer) {
        String error;
        JsonObject jo=Configuration.getParseElement(fromServer).getAsJsonObject();
        if (jo.has("error")) {
            error=jo.get("error").getAsString();
            error= Configuration.getError(error);
            Configuration.showAlert(contexto, error);
        }
        else {
            if (jo.has("ok")){
                Configuration.showAlertClose(contexto, jo.get("ok").getAsString());
            }
            else {
                Configuration.showAlert(contexto, "ATApp- Información recibida no válida");
            }
        }
    }
}
