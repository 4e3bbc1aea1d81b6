/*
 * Lets the user attach a photo of a payment receipt for the student held in Configuration and send
 * it to the web service together with a concept text. The photo arrives through onActivityResult,
 * which stores its path in fotoNueva and sets listo. The send button refuses to go on until listo
 * is true and the concept is non-empty. After confirmation the file is read in full,
 * Base64-encoded into a JSON request, and posted by a WebServices task whose onPostExecute hands
 * the reply to setProcessResult. Tutors also get a button that opens the payment history in
 * frmNavegador.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class frmPagos extends AppCompatActivity {

    /**
     * Activity reference used inside the listeners and anonymous tasks below, where this would
     * refer to the inner object instead.
     */
    Context contexto = this;

    /**
     * Path returned by Multimedia.processImage for the captured receipt; empty until a capture
     * succeeds, and the file at this path is deleted once the server answers ok.
     */
    String fotoNueva = "";

    /**
     * Set only after a capture yields a non-empty path; the send handler checks it before reading
     * fotoNueva, so an empty path is never opened.
     */
    boolean listo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmpagos);

        Configuration.backToolBar(this);

        Button cmdHistorialPagos = findViewById(R.id.cmdHistorialPagos);

        // Only tutors keep the history button; for everyone else it is set to GONE, so it takes no
        // space in the layout.
        if (Configuration.isTutor()) {

            cmdHistorialPagos.setOnClickListener(
                    (v) -> {
                        // Set before starting frmNavegador; frmPagosOpciones starts the same
                        // activity with auxiliar set to pago_linea instead.
                        Configuration.auxiliar = "historialpagos";
                        startActivity(new Intent(contexto, frmNavegador.class));
                    }
            );
        }
        else cmdHistorialPagos.setVisibility(View.GONE);

        TextView txtNombre = findViewById(R.id.txtNombre);
        // The same shared student name is reused in the alert and confirmation texts below.
        txtNombre.setText(Configuration.alumno_nombre);

        Button cmdCapturarFoto = findViewById(R.id.cmdCapturarFoto);
        cmdCapturarFoto.setOnClickListener(
                (v) -> {
                        selectImage();
                }
        );

        EditText txtConcepto = findViewById(R.id.txtConcepto);

        Button cmdEnviar = findViewById(R.id.cmdEnviar);
        cmdEnviar.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Read at click time and trimmed, so a concept made only of spaces counts
                        // as empty.
                        String concepto = txtConcepto.getText().toString().trim();

                        // Checks run in order: a missing capture is reported first, then an empty
                        // concept, and the confirmation dialog opens only when both pass.
                        if (!listo) Configuration.showAlert(contexto, "Capture el comprobante del pago para " + Configuration.alumno_nombre);
                        else
                            if (concepto.isEmpty())
                                Configuration.showAlert(contexto, "Introduzca el concepto del pago");
                            else {

                                new AlertDialog.Builder(contexto)
                                        .setTitle(R.string.title)
                                        .setMessage("¿Enviar el comprobante de pago para " + Configuration.alumno_nombre + "?")

                                        .setNegativeButton("No", (dialog, which) -> dialog.cancel())
                                        .setPositiveButton("Enviar", new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                            try {

                                                                JsonObject jsonParam = new JsonObject();

                                                                // Inner request: the action name, the session values
                                                                // from Configuration, the student code and the
                                                                // trimmed concept.
                                                                jsonParam.addProperty("accion", "getPagoRecibir");
                                                                jsonParam.addProperty("g_from", Configuration.getG_from());
                                                                jsonParam.addProperty("token", Configuration.getToken());
                                                                jsonParam.addProperty("nivel", Configuration.getNivel());
                                                                jsonParam.addProperty("alumnoCode", Configuration.alumno_codigo);
                                                                jsonParam.addProperty("concepto", concepto);

                                                                jsonParam.addProperty("usuarioApp", Configuration.getUsuario());

                                                                File archivoFoto = new File(fotoNueva);
                                                                // The buffer is sized to the file length in bytes,
                                                                // so a 250000-byte photo gives a 250000-byte array;
                                                                // the try-with-resources closes the stream even when
                                                                // read throws.
                                                                int len = (int)archivoFoto.length();

                                                                byte[] bytesImagen = new byte[len];
                                                                try (FileInputStream fis = new FileInputStream(archivoFoto)) {
                                                                    fis.read(bytesImagen);
                                                                }

                                                                // URL_SAFE uses - and _ in place of + and /, and
                                                                // NO_WRAP leaves out line breaks, so the image fits
                                                                // in one JSON string; each 3 bytes become 4
                                                                // characters, so 300000 bytes become 400000.
                                                                jsonParam.addProperty("imagen", Base64.encodeToString(bytesImagen, Base64.URL_SAFE | Base64.NO_WRAP));

                                                                JsonObject jsonParamGen = new JsonObject();

                                                                // The whole inner object is serialized to text and
                                                                // stored as the single opciones property, giving
                                                                // {"opciones":"{\"accion\":\"getPagoRecibir\",...}"}.
                                                                jsonParamGen.addProperty("opciones", jsonParam.toString());

                                                                WebServices servicioWebRemoto = new WebServices() {

                                                                    // Kept on the task so onPostExecute dismisses the
                                                                    // same dialog that onPreExecute showed.
                                                                    AlertDialog pd;

                                                                    @Override
                                                                    protected String doInBackground(Object... parametros) {

                                                                        return super.doInBackground(parametros);
                                                                    }

                                                                    @Override
                                                                    protected void onPreExecute(){

                                                                        super.onPreExecute();

                                                                        // The wait dialog is shown before the request goes
                                                                        // out; onPostExecute dismisses it before handling
                                                                        // the reply.
                                                                        pd = Configuration.getDialogo(contexto);
                                                                        pd.show();
                                                                    }

                                                                    @Override
                                                                    protected void onPostExecute(String resultadoServicioWeb) {

                                                                        pd.dismiss();

                                                                        // Dismissing first keeps any alert raised by
                                                                        // setProcessResult from sitting behind the wait
                                                                        // dialog.
                                                                        setProcessResult(resultadoServicioWeb);

                                                                    }
                                                                };

                                                                // Passes the label getServicio and the wrapped
                                                                // payload to the task; the reply string comes back
                                                                // in onPostExecute.
                                                                servicioWebRemoto.execute("getServicio", jsonParamGen);

                                                            } catch (FileNotFoundException e) {
                                                                // If the file cannot be opened or read, no request
                                                                // is sent and no wait dialog is shown; the user is told.
                                                                e.printStackTrace();
                                                                Configuration.showAlert(contexto, "No se pudo leer la imagen adjunta.");
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                                // Catches failures from read or close with the same
                                                                // message; FileNotFoundException is a subclass of
                                                                // IOException, so its catch has to stay first to
                                                                // compile.
                                                                Configuration.showAlert(contexto, "No se pudo leer la imagen adjunta.");
                                                            }

                                                    }
                                                })
                                        .setIcon(R.mipmap.ic_launcher)
                                        .show();

                            }

                    }
                }
        );

    }

    private void setProcessResult(String resultadoServicioWeb){

        // Keys are checked in order: error wins over ok, and a reply with neither gets the generic
        // PAGApp message.
        JsonObject jsonResultado = Configuration.getParseElement(resultadoServicioWeb).getAsJsonObject();

        if (jsonResultado.has("error")) Configuration.showAlert(contexto, Configuration.getError(jsonResultado.get("error").getAsString()));
        else
            if (jsonResultado.has("ok")) {

                File archivoTemporal = new File(fotoNueva);

                // The receipt file is removed only on ok; on error the file, fotoNueva and listo
                // are all left as they were, so the same photo can be sent again.
                archivoTemporal.delete();

                Configuration.showAlertClose(contexto, jsonResultado.get("ok").getAsString());

            }
            else Configuration.showAlert(contexto, "PAGApp- Información recibida no válida");

    }

    private void selectImage() {

        // Multimedia starts the capture and gets a text explaining why camera and file access are
        // needed; the result comes back through onActivityResult.
        new Multimedia(contexto, this).selectImage("Se necesita acceso de la cámara / archivos para poder capturar el comprobante del pago");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results are ignored, leaving any earlier capture in place.
        if (resultCode == RESULT_OK) {

            // Request codes 1 and 2 come from the image capture started by Multimedia
            if ((requestCode == Configuration.REQUEST_IMAGE_CAPTURE) || requestCode == Configuration.REQUEST_IMAGE_SELECT) {

                Multimedia multi = new Multimedia(contexto, this);

                // The label pagoalumno is passed along with the request code and intent; an empty
                // return means no usable image and leaves the screen state unchanged.
                String foto = multi.processImage("pagoalumno", requestCode, data);

                if (!foto.isEmpty()) {
                    // A new capture replaces the previous path, and the path is stored before
                    // listo marks the screen ready.
                    fotoNueva = foto;

                    ImageView imgCapturarFoto = findViewById(R.id.imgCapturarFoto);

                    listo = true;

                    // The camera icon changes to a confirmation icon; no preview of the receipt
                    // itself is shown.
                    imgCapturarFoto.setImageDrawable(ContextCompat.getDrawable(contexto, R.drawable.ic_cameraok));

                }

            }
            else super.onActivityResult(requestCode, resultCode, data);

        }
    }

}
