/*
 * Lets the user draw a signature on a CanvasView and either save it as their configured signature
 * or accept it as a temporary one. With an "isTemporal" extra, fileName becomes "firmatemporal"
 * and the accepted drawing simply replaces that local file. Without it, the drawing is uploaded as
 * Base64, and setProcessResult moves it into the user's signature file only after the server
 * answers "ok". Both paths first save a snapshot of parentView as "firmafiltro_tmp" through
 * Multimedia, then rename it into place. Saving is blocked until the canvas reports a touch
 * through upTouch.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.syvovan.apprender.graficos.CanvasTouchListener;
import com.syvovan.apprender.graficos.CanvasView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class frmFirmaDigital extends AppCompatActivity implements CanvasTouchListener {
    //Variables privadas
    private final Context contexto = this;
    /**
     * Empty means the user's own signature is being configured; "firmatemporal" means a temporary
     * signature.
     */
    private String fileName = "";
    /**
     * Becomes true on a canvas touch and false again on clear; the save button requires it.
     */
    private boolean capturada = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmfirmadigital);
        //verifica si se pidió una firma temporal
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Only the presence of a string extra matters; any value, even an empty one, selects
            // temporary mode.
            boolean isTemporal = extras.getString("isTemporal") != null;
            if (isTemporal) {
                fileName = "firmatemporal";
            }
        }
        Configuration.backToolBar(this);
        // Without storage permission nothing below is set up, so the screen has no canvas and no
        // working buttons.
        if (!Configuration.checkPermissionStorage(contexto)) {
            Configuration.showAlertPermiso(contexto, "Se necesita acceso de archivos para poder configurar la Firma.", true);
        } else {
            //muestra la firma digital previamente configurada
            final RelativeLayout parentView = findViewById(R.id.parentView);
            CanvasView canvasView = new CanvasView(contexto, this::upTouch);
            // The drawing cache lets getDrawingCache later capture the whole parent, including the
            // canvas strokes and its background image.
            parentView.setDrawingCacheEnabled(true);
            parentView.addView(canvasView);
            //según el archivo pedido, se muestra la firma del usuario o la temporal
            if (fileName.isEmpty()) {
                final String sFileFirma = Configuration.getUsuarioFirmaNombre(contexto);
                if (!sFileFirma.isEmpty()) {
                    canvasView.setBackground(new BitmapDrawable(BitmapFactory.decodeFile(sFileFirma)));
                }
            } else {
                final String sFileTemporal = Configuration.getFileName(fileName);
                if (!sFileTemporal.isEmpty()) {
                    File archivoTemporal = new File(sFileTemporal);
                    if (archivoTemporal.exists()) {
                        canvasView.setBackground(new BitmapDrawable(BitmapFactory.decodeFile(sFileTemporal)));
                    }
                }
            }
            Button cmdCerrar = findViewById(R.id.cmdCerrar);
            cmdCerrar.setOnClickListener(v -> finish());
            Button cmdLimpiar = findViewById(R.id.cmdLimpiar);
            // Clearing removes both the strokes and the preloaded background and resets capturada,
            // so an empty pad cannot be saved.
            cmdLimpiar.setOnClickListener(v -> {
                canvasView.clearCanvas();
                canvasView.setBackground(null);
                capturada = false;
            });
            //botón para guardar la firma
            final String sAccion = (fileName.isEmpty()) ? "Guardar" : "Aceptar";
            final String sMensaje = (fileName.isEmpty()) ? "¿Guardar la firma actual?" : "¿Aceptar la firma actual? \n\nEstá firma se usará de forma temporal y será borrada del dispositivo al enviar el formato";
            Button cmdGuardar = findViewById(R.id.cmdGuardar);
            cmdGuardar.setText(sAccion);
            cmdGuardar.setOnClickListener(v -> {
                if (!capturada) {
                    Configuration.showAlert(contexto, "Capture su firma");
                } else {
                    //guarda el bitmap de la firma
                    final Multimedia mm = new Multimedia(contexto, frmFirmaDigital.this);
                    // The snapshot is written to "firmafiltro_tmp" before asking for confirmation.
                    // Answering "No" leaves that file on disk, and a later save overwrites it.
                    if (mm.saveBitmap("firmafiltro_tmp", parentView.getDrawingCache())) {
                        new AlertDialog.Builder(contexto)
                                .setTitle(R.string.title)
                                .setMessage(sMensaje)
                                .setNegativeButton("No", (dialog, which) -> dialog.cancel())
                                .setPositiveButton(sAccion, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Temporary mode never contacts the server: the old
                                        // temporary file is removed, the snapshot takes its name,
                                        // and the screen closes.
                                        if (!fileName.isEmpty()) {
                                            //el archivo fue generado como temporal
                                            File archivoTemporal = new File(Configuration.getFileName("firmafiltro_tmp"));
                                            File archivoOriginal = new File(Configuration.getFileName(fileName));
                                            if (archivoOriginal.exists()) {
                                                archivoOriginal.delete();
                                            }
                                            //renombra el archivo a imagen
                                            archivoTemporal.renameTo(archivoOriginal);
                                            finish();
                                        } else {
                                            try {
                                                //envía la imagen de la firma al servidor
                                                JsonObject jsonObject = new JsonObject();
                                                jsonObject.addProperty("accion", "getFirmaConfigurar");
                                                jsonObject.addProperty("g_from", Configuration.getG_from());
                                                jsonObject.addProperty("token", Configuration.getToken());
                                                jsonObject.addProperty("nivel", Configuration.getNivel());
                                                jsonObject.addProperty("usuarioApp", Configuration.getUsuario());
                                                //se lee el archivo
                                                File archivoFirma = new File(Configuration.getFileName("firmafiltro_tmp"));
                                                // The buffer is sized from the file length and
                                                // filled by a single read.
                                                byte[] bytes = new byte[(int) archivoFirma.length()];
                                                try (FileInputStream fis = new FileInputStream(archivoFirma)) {
                                                    fis.read(bytes);
                                                }
                                                // NO_WRAP keeps the Base64 text on one line so it
                                                // fits in one JSON string property.
                                                jsonObject.addProperty("imagen", Base64.encodeToString(bytes, Base64.NO_CLOSE | Base64.NO_WRAP));
                                                //parámetros
                                                JsonObject jsonParametros = new JsonObject();
                                                jsonParametros.addProperty("opciones", jsonObject.toString());
                                                new WebServices() {
                                                    AlertDialog pd;

                                                    @Override
                                                    protected String doInBackground(Object... parametros) {
                                                        return super.doInBackground(parametros);
                                                    }

                                                    @Override
                                                    protected void onPreExecute() {
                                                        super.onPreExecute();
                                                        pd = Configuration.getDialogo(contexto);
                                                        pd.show();
                                                    }

                                                    @Override
                                                    protected void onPostExecute(String sJson) {
                                                        pd.dismiss();
                                                        setProcessResult(sJson);
                                                    }
                                                }.execute("getServicio", jsonParametros);
                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                })
                                .setIcon(R.mipmap.ic_launcher)
                                .show();
                    } else {
                        Configuration.showAlert(contexto, "No se pudo configurar la firma. Reintente.");
                    }
                }
            });
        }
    }

    /**
     * Handles the upload reply. Only an "ok" reply replaces the stored signature file with the
     * temporary snapshot and shows the server's text through showAlertClose. On an error, the old
     * signature stays in place.
     */
    private void setProcessResult(String response) {
        JsonObject jobject = Configuration.getParseElement(response).getAsJsonObject();
        if (jobject.has("error")) {//si se recibió un error
            Configuration.showAlert(contexto, Configuration.getError(jobject.get("error").getAsString()));
        } else {
            if (jobject.has("ok")) {
                //si ya existe una firma guardada, se borra
                final String sFileFirma = Configuration.getUsuarioFirmaNombre(contexto, false);
                File archivoTemporal = new File(Configuration.getFileName("firmafiltro_tmp"));
                File archivoFirma = new File(sFileFirma);
                if (archivoFirma.exists()) {
                    archivoFirma.delete();
                }
                //renombra el archivo a imagen
                archivoTemporal.renameTo(archivoFirma);
                // The server's "ok" text is what the user sees after the replacement.
                Configuration.showAlertClose(contexto, jobject.get("ok").getAsString());
            } else {
                Configuration.showAlert(contexto, "FilEsc- Información recibida no válida");
            }
        }
    }

    @Override
    public void upTouch() {
        capturada = true;
    }

}
