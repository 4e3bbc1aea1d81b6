/*
 * Attendance screen that opens a student list or scans QR codes to record a student's attendance
 * or a user's entry or exit, then acts on the server's answer. A button tap stores the scan kind
 * in tipoEscaneado and calls escaneaAsistencia. The scanner result returns through qrLauncher to
 * analizaQREscaneado, which sends a "getServicio" request, and the reply goes to
 * setProcessResultQR. tipoEscaneado is read again when the reply arrives and when a user
 * registration is confirmed, so it sets both the request origin and the wording shown. A student
 * match reaches frmAsistenciasDetalles through Configuration.jsonObject.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

public class frmAsistencias extends AppCompatActivity {
    private final Context contexto = this;
    private ActivityResultLauncher<ScanOptions> qrLauncher;
    private ScanOptions scanOptionsQR = null;

    /**
     * Scan kind: "A" for a student QR, "PE" for a user's entry, "PS" for a user's exit.
     */
    String tipoEscaneado = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmasistencias);

        Configuration.backToolBar(this);

        Button cmdAlumno = findViewById(R.id.cmdAlumno);
        cmdAlumno.setOnClickListener(view -> {
            // Clears the auxiliary URL and marks the browser screen with "asistencia" before
            // frmNavegador opens.
            Configuration.urlAuxiliar = "";
            Configuration.auxiliar = "asistencia";
            startActivity(new Intent().setClass(contexto, frmNavegador.class));
        });

        // The launcher must be registered in onCreate, before the activity starts; a cancelled
        // scan returns null contents and is ignored.
        qrLauncher = registerForActivityResult(new ScanContract(), result -> {
            if (result.getContents() != null) {
                analizaQREscaneado(result.getContents());
            }
        });

        Button cmdAlumnoQR = findViewById(R.id.cmdAlumnoQR);
        cmdAlumnoQR.setOnClickListener(view -> {
            tipoEscaneado = "A";
            escaneaAsistencia();
        });


        // The user entry and exit buttons get listeners only when the attendance module is enabled
        // and its config is "1"; in both other cases the whole user section is hidden.
        if (Configuration.appModuloEnable(contexto, Configuration.appModulos.configAsistencia)) {
            if (Configuration.appModuloConfig(contexto, Configuration.appModulos.configAsistencia).equalsIgnoreCase("1")) {
                Button cmdPersonalEntrada = findViewById(R.id.cmdPersonalEntrada);
                cmdPersonalEntrada.setOnClickListener(view -> {
                    tipoEscaneado = "PE";
                    escaneaAsistencia();
                });
                Button cmdPersonalSalida = findViewById(R.id.cmdPersonalSalida);
                cmdPersonalSalida.setOnClickListener(view -> {
                    tipoEscaneado = "PS";
                    escaneaAsistencia();
                });
                // The QR variants set the same scan kinds as the plain entry and exit buttons, so
                // both pairs start the same scanner.
                Button cmdPersonalEntradaQR = findViewById(R.id.cmdPersonalEntradaQR);
                cmdPersonalEntradaQR.setOnClickListener(view -> {
                    tipoEscaneado = "PE";
                    escaneaAsistencia();
                });
                Button cmdPersonalSalidaQR = findViewById(R.id.cmdPersonalSalidaQR);
                cmdPersonalSalidaQR.setOnClickListener(view -> {
                    tipoEscaneado = "PS";
                    escaneaAsistencia();
                });
            } else {
                LinearLayout layoutPersonal = findViewById(R.id.layoutPersonal);
                layoutPersonal.setVisibility(View.GONE);
            }
        } else {
            LinearLayout layoutPersonal = findViewById(R.id.layoutPersonal);
            layoutPersonal.setVisibility(View.GONE);
        }

    }

    /**
     * Stops with a permission alert when the camera is not allowed; the scan options are built on
     * the first scan and reused afterwards.
     */
    private void escaneaAsistencia() {
        //Revisar permisos
        if (!Configuration.checkPermissionCamera(contexto)) {
            Configuration.showAlertPermiso(contexto, "Habilita el permiso de Cámara para poder escanear el Código QR", false);
            return;
        }

        if (scanOptionsQR == null){
            scanOptionsQR = Configuration.getScanOptionsQR();
        }

        qrLauncher.launch(scanOptionsQR);
    }

    private void analizaQREscaneado(String qr) {

        // Only the two known prefixes are accepted; any other code gets an invalid-code alert and
        // no request is sent.
        if ((qr.startsWith("APPrender=")) || (qr.startsWith("USAPPrender="))) {
            JsonObject opcionesRestAPI = new JsonObject();
            if (tipoEscaneado.equalsIgnoreCase("A")) {
                opcionesRestAPI.addProperty("accion", "getQRAlumno");
                opcionesRestAPI.addProperty("g_from", Configuration.getG_from());
                opcionesRestAPI.addProperty("token", Configuration.getToken());
                // The prefix is stripped and whitespace trimmed, so "APPrender= 42 " sends
                // alumnoCode "42".
                opcionesRestAPI.addProperty("alumnoCode", qr.replace("APPrender=", "").trim());
                opcionesRestAPI.addProperty("origen", "asistencia");
                opcionesRestAPI.addProperty("nivel", Configuration.getNivel());
                opcionesRestAPI.addProperty("usuarioApp", Configuration.getUsuario());
            } else {
                opcionesRestAPI.addProperty("accion", "getQRUsuario");
                opcionesRestAPI.addProperty("g_from", Configuration.getG_from());
                opcionesRestAPI.addProperty("token", Configuration.getToken());
                opcionesRestAPI.addProperty("usuarioId", qr.replace("USAPPrender=", "").trim());
                // Dropping the P gives "asistenciaE" for an entry scan and "asistenciaS" for an
                // exit scan.
                opcionesRestAPI.addProperty("origen", "asistencia" + tipoEscaneado.replace("P", ""));
                opcionesRestAPI.addProperty("nivel", Configuration.getNivel());
                opcionesRestAPI.addProperty("usuarioApp", Configuration.getUsuario());
            }

            // The whole request is serialized into one "opciones" string, which WebServices sends
            // as a single SOAP property of the getServicio call.
            JsonObject opcionesRestDumy = new JsonObject();
            opcionesRestDumy.addProperty("opciones", opcionesRestAPI.toString());

            WebServices asyncTask = new WebServices() {
                @Override
                protected String doInBackground(Object... opciones) {
                    return super.doInBackground(opciones);
                }

                @Override
                protected void onPostExecute(String resultado) {
                    setProcessResultQR(resultado);
                }
            };
            asyncTask.execute("getServicio", opcionesRestDumy);
        } else {
            Configuration.showAlert(contexto, "Código QR no válido");
        }
    }

    /**
     * Handles both the lookup reply and the registration reply, testing keys in a fixed order:
     * "error" wins over every other key, and a reply with none of the expected keys gets a generic
     * invalid-data alert.
     */
    private void setProcessResultQR(String resultado) {
        JsonObject objJson = Configuration.getParseElement(resultado).getAsJsonObject();
        if (objJson.has("error")) {
            Configuration.showAlert(contexto, Configuration.getError(objJson.get("error").getAsString()));
        } else if (objJson.has("QRAlumno")) {
            // The student record is stored globally because frmAsistenciasDetalles reads it in its
            // onCreate.
            Configuration.jsonObject = objJson.get("QRAlumno").getAsJsonObject();
            startActivity(new Intent(contexto, frmAsistenciasDetalles.class));
        } else if (objJson.has("asistenciaUsuario")) {
            Configuration.showAlert(contexto, Configuration.getError(objJson.get("asistenciaUsuario").getAsString()));
        } else if (objJson.has("registradoUsuario")) {
            // The wording uses tipoEscaneado as it stands when the reply arrives; any kind other
            // than "PE" reads as an exit.
            String registro = (tipoEscaneado.equalsIgnoreCase("PE")) ? "ENTRADA" : "SALIDA";
            String usuario = objJson.get("nombre").getAsString();
            // A value of 1 means this entry or exit is already recorded, so only a notice is
            // shown; any other value asks for confirmation.
            if (objJson.get("registradoUsuario").getAsInt() == 1) {
                Configuration.showAlert(contexto, "El usuario " + usuario + " ya tiene registrada la " + registro);
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(contexto);
                alertDialog.setTitle(R.string.title);
                alertDialog.setMessage("¿Registrar la " + registro + " del usuario " + usuario + "?");
                alertDialog.setNegativeButton("No", (dialog, which) -> dialog.cancel());
                alertDialog.setPositiveButton("Registrar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The user id comes from the lookup reply held in objJson, not from the
                        // scanned text.
                        String usuarioId = objJson.get("usuarioId").getAsString();
                        JsonObject opcionesRestAPI = new JsonObject();
                        opcionesRestAPI.addProperty("accion", "getAsistenciaRegistrarUsuario");
                        opcionesRestAPI.addProperty("g_from", Configuration.getG_from());
                        opcionesRestAPI.addProperty("token", Configuration.getToken());
                        opcionesRestAPI.addProperty("usuarioApp", Configuration.getUsuario());
                        opcionesRestAPI.addProperty("nivel", Configuration.getNivel());
                        opcionesRestAPI.addProperty("origen", "asistencia" + tipoEscaneado.replace("P", ""));
                        opcionesRestAPI.addProperty("usuarioId", usuarioId);

                        JsonObject opcionesRestDumy = new JsonObject();
                        opcionesRestDumy.addProperty("opciones", opcionesRestAPI.toString());

                        WebServices asyncTask = new WebServices() {
                            AlertDialog progressDialog;

                            @Override
                            protected String doInBackground(Object... opciones) {
                                return super.doInBackground(opciones);
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                // The progress dialog opens on the UI thread before the background
                                // call and is closed before the reply is handled.
                                progressDialog = Configuration.getDialogo(contexto);
                                progressDialog.show();
                            }

                            @Override
                            protected void onPostExecute(String resultado) {
                                progressDialog.dismiss();
                                // The registration reply goes back through this same method, so
                                // its "error" or other keys are handled the same way as a lookup
                                // reply.
                                setProcessResultQR(resultado);
                            }
                        };
                        asyncTask.execute("getServicio", opcionesRestDumy);
                    }
                });
                alertDialog.setIcon(R.mipmap.ic_launcher).show();
            }
        } else
            Configuration.showAlert(contexto, "QRAsis- Información recibida no válida");
    }
}
