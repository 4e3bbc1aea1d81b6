/*
 * Entry menu for activities: one button opens the activity list in frmNavegador, and two buttons
 * scan a participant's QR code. A scanned code is sent as "alumnoCode" with "origen" set to
 * "eventos" through WebServices. A reply carrying "pendiente" is stored in
 * Configuration.jsonObject before frmEventosConfirmaciones starts, because that screen reads its
 * data from there. Both scan buttons check the camera permission first and share one launcher and
 * one lazily built ScanOptions.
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

public class frmEventosMenu extends AppCompatActivity {
	Context contexto = this;
	/**
	 * Null until the first scan request, then reused by both scan buttons.
	 */
	private ScanOptions scanOptionsQR = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frmeventosmenu);
		Configuration.backToolBar(this);
		
		Button cmdEventosLista = findViewById(R.id.cmdEventosLista);
		Button cmdEventoInvitacion = findViewById(R.id.cmdEventoInvitacion);
		Button cmdEventoInvitacionQR = findViewById(R.id.cmdEventoInvitacionQR);
		
		cmdEventosLista.setOnClickListener(v -> {
            // Clears the auxiliary URL and sets the "eventos" tag before the browser screen opens.
            Configuration.urlAuxiliar = "";
            Configuration.auxiliar = "eventos";
            startActivity(new Intent().setClass(contexto, frmNavegador.class));
		});

        // Registered inside onCreate because activity result launchers must be registered before
        // the activity is started. A cancelled scan returns null contents and is ignored.
        ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(), result -> {
            if(result.getContents() != null) {
                analizaQREscaneado(result.getContents());
            }
        });

		cmdEventoInvitacion.setOnClickListener(v -> {
			// Without camera permission, only an alert is shown and no scan starts.
			if (!Configuration.checkPermissionCamera(contexto)){
				Configuration.showAlertPermiso(contexto,
					"Habilita el permiso de Cámara para poder escanear el Código QR",
					false);
			} else {
				if (scanOptionsQR == null) {
					scanOptionsQR = Configuration.getScanOptionsQR();
				}
                barcodeLauncher.launch(scanOptionsQR);
			}
        });

		cmdEventoInvitacionQR.setOnClickListener(v -> {
			if (!Configuration.checkPermissionCamera(contexto)){
                Configuration.showAlertPermiso(contexto,
					"Habilita el permiso de Cámara para poder escanear el Código QR",
					false);
			}else{
                if (scanOptionsQR == null) {
				    scanOptionsQR = Configuration.getScanOptionsQR();
                }
                barcodeLauncher.launch(scanOptionsQR);
			}
		});
	}

    private void analizaQREscaneado(String contenidoQR) {
        JsonObject parametros = new JsonObject();
        parametros.addProperty("accion", "getQRAlumno");
        parametros.addProperty("g_from", Configuration.getG_from());
        parametros.addProperty("token", Configuration.getToken());
        // The scanned text is trimmed so surrounding whitespace is not sent as part of the code.
        parametros.addProperty("alumnoCode", contenidoQR.trim());
        parametros.addProperty("origen", "eventos");
        parametros.addProperty("nivel", Configuration.getNivel());
        parametros.addProperty("usuarioApp", Configuration.getUsuario());

        JsonObject opciones = new JsonObject();
        opciones.addProperty("opciones", parametros.toString());

        WebServices wsr = new WebServices() {
            AlertDialog pd;

            protected void onPreExecute() {
                super.onPreExecute();
                pd = Configuration.getDialogo(contexto);
                pd.show();
            }

            protected String doInBackground(Object... params) {
                return super.doInBackground(params);
            }

            protected void onPostExecute(String result) {
                pd.dismiss();
                setProcessResultQR(result);
            }
        };
        wsr.execute("getServicio", opciones);
    }
	
	/**
	 * Error replies are mapped through getError. Only a reply with a "pendiente" key is passed on,
	 * since the confirmation screen reads that key. Anything else shows an invalid-reply alert
	 * tagged "QRFil-".
	 */
	private void setProcessResultQR(String result) {
		JsonObject element = Configuration.getParseElement(result).getAsJsonObject();
		if (element.has("error")){
			Configuration.showAlert(contexto, Configuration.getError(element.get("error").getAsString()));
		} else {
            if (element.has("pendiente")) {
				Configuration.jsonObject = element;
				startActivity(new Intent(contexto, frmEventosConfirmaciones.class));
            } else {
                Configuration.showAlert(contexto, "QRFil- Información recibida no válida");
            }
        }
	}
}
