/*
 * Entry screen for visits: one button scans a QR code for a parent visit, and two others open the
 * external-visit and inside-visit screens. A scanned code must start with APPrender:, and the rest
 * is sent to the web service as a user name. A reply holding a listado is stored, as the raw
 * response string, in Configuration.idSel before frmVisitasPadres is opened.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

public class frmVisitas extends AppCompatActivity {
    Context contexto = this;
    /**
     * Built from Configuration.getScanOptionsQR on the first scan and reused for later scans.
     */
    private ScanOptions scanOptionsQR = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmvisitas);
        Configuration.backToolBar(this);

        //lanzamos el callback y esperamos si viene un resultado
        ActivityResultLauncher<ScanOptions> scanQrCode = registerForActivityResult(new ScanContract(), result -> {
            // A cancelled scan gives null contents and is ignored.
            if (result.getContents() != null) {
                //recibe una cadena, que no sea nula
                //procesar el codigo QR
                analizaQREscaneado(result.getContents());
            }
        });

        //escanea el código QR para la visita de padres
        Button cmdVisitasPadres = findViewById(R.id.cmdVisitasPadres);
        cmdVisitasPadres.setOnClickListener(v -> {
            // Without camera permission the scanner is not launched; the user only gets the
            // permission alert.
            if (!Configuration.checkPermissionCamera(contexto)) {
                Configuration.showAlertPermiso(contexto, "Habilita el permiso de Cámara para poder escanear el Código QR", false);
            } else {
                // Set before every scan, overwriting any value left by other screens.
                Configuration.auxiliar = "vigilante_autorizacion";

                //opciones del scanner de QR
                if (scanOptionsQR == null) {
                    scanOptionsQR = Configuration.getScanOptionsQR();
                }

                //lanzamos el QRCode
                scanQrCode.launch(scanOptionsQR);
            }
        });

        Button cmdVisitasExternas = findViewById(R.id.cmdVisitasExternas);
        cmdVisitasExternas.setOnClickListener(v -> startActivity(new Intent(contexto, frmVisitasExternas.class)));

        Button cmdVisitasDentro = findViewById(R.id.cmdVisitasDentro);
        cmdVisitasDentro.setOnClickListener(v -> startActivity(new Intent(contexto, frmVisitasDentro.class)));
    }

    /**
     * Analiza el código QR leido para validar el código recibido
     *
     * @param scanResult Resultado del escaneo del QR
     */
    private void analizaQREscaneado(String scanResult) {
        if (scanResult.startsWith("APPrender:")) {
            // For example "APPrender:abc123" becomes "abc123"; any code without the prefix is
            // rejected with an alert.
            String usuario = scanResult.replace("APPrender:", "");
            buscarUsuarioAlumnos(usuario);
        } else {
            Configuration.showAlert(contexto, "Código QR no válido para ingreso");
        }
    }

    /**
     * Busca información del usuario a través del webservice
     *
     * @param usuario - Nombre de usuario
     */
    private void buscarUsuarioAlumnos(String usuario) {
        // The request carries the scanned user name along with the session fields sent with each
        // call.
        JsonObject opciones = new JsonObject();
        opciones.addProperty("accion", "getVisitaAlumnosListado");
        opciones.addProperty("g_from", Configuration.getG_from());
        opciones.addProperty("token", Configuration.getToken());
        opciones.addProperty("nivel", Configuration.getNivel());
        opciones.addProperty("usuario", usuario);
        opciones.addProperty("usuarioApp", Configuration.getUsuario());

        JsonObject postParam = new JsonObject();
        postParam.addProperty("opciones", opciones.toString());

        new WebServices() {
            AlertDialog pd;

            @Override
            protected String doInBackground(Object... params) {
                return super.doInBackground(params);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The progress dialog covers the request and is dismissed in onPostExecute before
                // the reply is handled.
                pd = Configuration.getDialogo(contexto);
                pd.show();
            }

            @Override
            protected void onPostExecute(String result) {
                pd.dismiss();
                setProcessResult(result);
            }
        //llama al servicio web
        }.execute("getServicio", postParam);
    }

    /**
     * Procesa la información recibida del WebService
     *
     * @param resultado - Información procesada
     */
    private void setProcessResult(String resultado) {
        //manda el jsonEntrada como objeto
        JsonObject jobject = Configuration.getParseElement(resultado).getAsJsonObject();

        if (jobject.has("error")) {
            // An error reply goes through showAlertClose, while a reply without listado only gets
            // showAlert.
            Configuration.showAlertClose(contexto,Configuration.getError(jobject.get("error").getAsString()));
        } else if (!jobject.has("listado")) {
            Configuration.showAlert(contexto, "ConAcc- Información recibida no válida. VisPad-App");
        } else {
            // The whole raw reply, not just the listado array, is placed in the shared idSel
            // field, so the next screen is given the full JSON text.
            Configuration.idSel = resultado;
            startActivity(new Intent (contexto, frmVisitasPadres.class));
        }
    }
}
