/*
 * Shows one document chosen in the list, taken from the JSON in Configuration.seleccionId, and
 * lets the user sign it. An unsigned document gets two buttons. One opens frmFirmaDigital to set
 * up a signature; the other checks that a signature exists, asks for confirmation and posts a
 * signing request through WebServices. On success it sets Configuration.isReturning, so the
 * document list closes instead of reloading when it is shown again.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

public class frmDocumentosDetalles extends AppCompatActivity {
    Context contexto = this;
    String documentoId = "";
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmdocumentosdetalles);
        Configuration.backToolBar(this);

        JsonObject jso = Configuration.getParseElement(Configuration.seleccionId).getAsJsonObject();
        // The id is kept in a field so the request built later in the dialog can use it; the JSON
        // must also hold titulo, contenido and firmado.
        documentoId = jso.get("id").getAsString();
        TextView txtTitulo = findViewById(R.id.txtTitulo);
        txtTitulo.setText(jso.get("titulo").getAsString());
        TextView txtAlumno = findViewById(R.id.txtAlumno);
        txtAlumno.setText(Configuration.alumno_nombre);
        TextView txtContenido = findViewById(R.id.txtContenido);
        txtContenido.setText(jso.get("contenido").getAsString());

        Button cmdEnviar = findViewById(R.id.cmdEnviar);
        Button cmdConfigurar  = findViewById(R.id.cmdConfigurar);
        // The comparison ignores case, so "SI", "Si" and "si" all count as signed and hide both
        // buttons; any other value leaves signing open.
        if(jso.get("firmado").getAsString().equalsIgnoreCase("Si")){
            cmdEnviar.setVisibility(View.GONE);
            cmdConfigurar.setVisibility(View.GONE);
        }else{
            cmdConfigurar.setOnClickListener(view -> startActivity(new Intent(contexto, frmFirmaDigital.class)));

            cmdEnviar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The signature is checked on each press rather than at start, so one set up
                    // in frmFirmaDigital counts as soon as the user comes back.
                    String firma = Configuration.getUsuarioFirmaNombre(contexto);
                    if (firma.isEmpty()) {
                        Configuration.showAlert(contexto, "Por favor configura la firma para poder continuar.");
                    } else {
                        new AlertDialog.Builder(contexto)
                                .setTitle(R.string.title)
                                .setMessage("¿Firmar el documento?")
                                .setNegativeButton("No", (dialog, which) -> dialog.cancel())
                                .setPositiveButton("Firmar", (dialog, which) -> {
                                    JsonObject js = new JsonObject();
                                    js.addProperty("accion", "getDocumentosFirmar");
                                    js.addProperty("g_from", Configuration.getG_from());
                                    js.addProperty("token", Configuration.getToken());
                                    js.addProperty("alumnoCode", Configuration.alumno_codigo);
                                    js.addProperty("nivel", Configuration.getNivel());
                                    js.addProperty("usuarioApp", Configuration.getUsuario());
                                    // The request names the document by id together with the
                                    // student code; no signature data is added to it here.
                                    js.addProperty("id", documentoId);
                                    JsonObject jso = new JsonObject();
                                    jso.addProperty("opciones", js.toString());
                                    new WebServices() {
                                        AlertDialog pd;

                                        protected String doInBackground(Object... argsJS) {
                                            return super.doInBackground(argsJS);
                                        }

                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            // Shown before the call and dismissed in onPostExecute
                                            // before the reply is handled.
                                            pd = Configuration.getDialogo(contexto);
                                            pd.show();
                                        }

                                        protected void onPostExecute(String result) {
                                            pd.dismiss();
                                            setProcessResult(result);
                                        }
                                    }.execute("getServicio", jso);
                                })
                                .setIcon(R.mipmap.ic_launcher)
                                .show();
                    }
                }
            });
        }
    }
    private void setProcessResult(String result){
        JsonObject jso = Configuration.getParseElement(result).getAsJsonObject();
        if(jso.has("error")){
            Configuration.showAlert(contexto, Configuration.getError(jso.get("error").getAsString()));
        }else if(jso.has("ok")){
            // Set before the alert, so the list screen already sees it when it next starts.
            Configuration.isReturning = true;
            Configuration.showAlertClose(contexto, jso.get("ok").getAsString());
        }else{
            // A reply with neither error nor ok gets this generic message.
            Configuration.showAlert(contexto, "DOCApp- Información recibida no válida");
        }
    }
}
