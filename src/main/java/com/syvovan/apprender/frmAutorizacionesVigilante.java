/*
 * Lets a guard find a student's pickup authorizations by typing a name, or by scanning a QR code.
 * A typed search posts a query and, on a "listado" reply, passes the list as a string in
 * Configuration.idSel to frmAutorizacionesVigilanteResultados. A scan puts the scanned text in
 * Configuration.idSel, tags Configuration.auxiliar, and opens frmNavegador. Both scan buttons
 * share one lazily built ScanOptions.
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

import com.google.gson.JsonObject;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

public class frmAutorizacionesVigilante extends AppCompatActivity {
    Context contexto = this;
    /**
     * Built on the first scan tap and reused by both scan buttons afterwards.
     */
    private ScanOptions scanOptionsQR = null;

    @Override
    protected void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_frmautorizacionesvigilante);

        //PANEL DE HERRAMIENTAS
        Configuration.backToolBar(this);
        // Configuration.urlAuxiliar is cleared each time this screen is created.
        Configuration.urlAuxiliar = "";

        //LOS EDITTEXTS
        final EditText txtNombre = findViewById(R.id.txtNombre);
        final EditText txtPaterno = findViewById(R.id.txtPaterno);
        final EditText txtMaterno = findViewById(R.id.txtMaterno);

        //COMPONENTES
        final Button cmdConsultar = findViewById(R.id.cmdConsultar);
        cmdConsultar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cNombre = txtNombre.getText().toString();
                String cPaterno = txtPaterno.getText().toString();
                String cMaterno = txtMaterno.getText().toString();

                // The first name may be blank, but at least one surname is required. For example,
                // only "materno" filled in is enough to send the query.
                if (cPaterno.isEmpty() && cMaterno.isEmpty()){
                    Configuration.showAlert(contexto, "Introduzca al menos un apellido del alumno");
                }else{
                    // The name fields are sent as typed, without trimming, so a surname of only
                    // spaces passes the check above.
                    JsonObject data = new JsonObject();
                    data.addProperty("accion", "getAutorizacionConsultar");
                    data.addProperty("g_from", Configuration.getG_from());
                    data.addProperty("token", Configuration.getToken());
                    data.addProperty("nivel", Configuration.getNivel());
                    data.addProperty("nombre", cNombre);
                    data.addProperty("paterno", cPaterno);
                    data.addProperty("materno", cMaterno);
                    data.addProperty("usuarioApp", Configuration.getUsuario());

                    JsonObject json = new JsonObject();
                    json.addProperty("opciones", data.toString());

                    WebServices servicioWeb = new WebServices(){
                        private AlertDialog pd;
                        @Override
                        protected String doInBackground(Object... params) {
                            return super.doInBackground(params);
                        }
                        @Override
                        protected void onPreExecute(){
                            super.onPreExecute();
                            // The wait dialog shows from before the request until its reply
                            // arrives.
                            pd = Configuration.getDialogo(contexto);
                            pd.show();
                        }
                        @Override
                        protected void onPostExecute(String result){
                            pd.dismiss();
                            setProcessResult(result);
                        }
                    };
                    servicioWeb.execute("getServicio", json);
                }
            }
        });


        //SCANNER DE QR AUTOMATICO
        final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
                result -> {
                    // Null contents mean the scanner returned nothing, for example when the user
                    // backs out, and then the screen stays as it is.
                    if(result.getContents() != null) {
                        //MANDAMOS LA INFORMACION AL NAVEGADOR
                        Configuration.auxiliar = "autorizacion_express";
                        // The static Configuration fields are set before startActivity, so they
                        // already hold the scan when frmNavegador is created.
                        Configuration.idSel = result.getContents();
                        startActivity(new Intent().setClass(contexto, frmNavegador.class));
                    }
                });

        final Button cmdEscanear = findViewById(R.id.cmdEscanear);
        cmdEscanear.setOnClickListener(view -> {
            //ESCANEAMOS EL CODIGO QR
            if (Configuration.checkPermissionCamera(contexto)) {
                // Creating the options only once means later scans reuse the same object instead
                // of calling getScanOptionsQR again.
                if (scanOptionsQR == null){
                    scanOptionsQR = Configuration.getScanOptionsQR();
                }
                barcodeLauncher.launch(scanOptionsQR);
            } else {
                // Without camera permission no scan starts, and the user only gets the permission
                // prompt.
                Configuration.showAlertPermiso(contexto, "Habilita el permiso para la Cámara", false);
            }

        });
        //OTRO BOTON PARA ESCANEAR
        final Button cmdEscanearQR = findViewById(R.id.cmdEscanearQR);
        // Same behaviour as cmdEscanear, so both buttons launch the same scanner with the same
        // options.
        cmdEscanearQR.setOnClickListener(view -> {
            //ESCANEAMOS EL CODIGO QR
            if (Configuration.checkPermissionCamera(contexto)) {
                if (scanOptionsQR == null){
                    scanOptionsQR = Configuration.getScanOptionsQR();
                }
                barcodeLauncher.launch(scanOptionsQR);
            } else {
                Configuration.showAlertPermiso(contexto, "Habilita el permiso para la Cámara", false);
            }

        });

    }

    private void setProcessResult(String result) {
        JsonObject jsonObject = Configuration.getParseElement(result).getAsJsonObject();
        if (jsonObject.has("error")){
            Configuration.showAlert(contexto, Configuration.getError(jsonObject.get("error").getAsString()));
        }else{
            if (jsonObject.has("listado")){
                //MOSTRAMOS EL LISTADO
                Configuration.idSel = jsonObject.get("listado").getAsJsonArray().toString();
                startActivity(new Intent(frmAutorizacionesVigilante.this, frmAutorizacionesVigilanteResultados.class));
            }else {
                // A reply with neither "error" nor "listado" leaves the user on this screen with a
                // generic message.
                Configuration.showAlert(contexto, "Información recibida no válida. AutVig-App");
            }
        }
    }

}
