/*
 * Shows one comment item read from the JSON in Configuration.auxiliar and lets the user send a
 * typed reply, with an optional photo. onCreate fills the read-only fields and wires three
 * buttons. The photo button goes through Multimedia, whose result comes back in onActivityResult
 * and is kept in fotoNueva and hasAdjunto. Those two fields are read only when the reply is
 * confirmed, so a photo must be picked before pressing send to be included. The reply is posted
 * through WebServices, and the server answer goes to setProcessResultRespuesta.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;

public class frmComentariosDetalles extends AppCompatActivity {
    Context contexto = this;
    /**
     * Path returned by Multimedia.processImage for the last accepted photo; empty until one is
     * accepted, and a later pick replaces it.
     */
    String fotoNueva = "";
    /**
     * Set only when a non-empty photo path is stored; it decides whether the reply carries image
     * bytes.
     */
    boolean hasAdjunto = false;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmcomentariosdetalles);
        Configuration.backToolBar(this);
        JsonObject jso = Configuration.getParseElement(Configuration.auxiliar).getAsJsonObject();
        // The id is read as a number and turned back into text, so 42 is sent as "42"; the item
        // must also carry area, fecha, tutor, tutornombre, comentario and adjunto.
        String item_id = Integer.toString(jso.get("id").getAsInt());

        TextView txtArea = findViewById(R.id.item_area);
        TextView txtFecha = findViewById(R.id.item_fecha);
        TextView txtTutor= findViewById(R.id.item_tutor);
        TextView txtTutorNombre = findViewById(R.id.item_tutor_nombre);
        TextView txtComentario = findViewById(R.id.item_comentario);
        txtArea.setText(jso.get("area").getAsString().toUpperCase());
        txtFecha.setText(jso.get("fecha").getAsString());
        txtTutor.setText(jso.get("tutor").getAsString());
        txtTutorNombre.setText(jso.get("tutornombre").getAsString());
        txtComentario.setText(jso.get("comentario").getAsString());

        String adjunto = jso.get("adjunto").getAsString();
        // With no attachment the whole attachment row is removed from the layout, so no button is
        // shown for it.
        if(adjunto.isEmpty()){
            LinearLayout linearLayout = findViewById(R.id.item_layout_adjunto);
            linearLayout.setVisibility(View.GONE);
        }else{
            Button botonAdjunto = findViewById(R.id.cmd_adjunto);
            botonAdjunto.setOnClickListener(view -> startActivity(Configuration.getIntentBrowser(adjunto)));
        }
        EditText item_respuesta_captura = findViewById(R.id.item_respuesta_captura);
        Button btnCapturarFoto = findViewById(R.id.cmdCapturarFoto);
        btnCapturarFoto.setOnClickListener(view -> selectImage());

        Button btnGuardar = findViewById(R.id.cmdEnviar);
        btnGuardar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trimmed, so a reply of only spaces counts as empty and is rejected below.
                String respuesta = item_respuesta_captura.getText().toString().trim();
                if (respuesta.isEmpty()) {
                    Configuration.showAlert(contexto, "Introduzca la respuesta");
                } else {
                    // Nothing is built or sent until the user picks Enviar in this dialog.
                    new AlertDialog.Builder(contexto)
                            .setTitle(R.string.title)
                            .setMessage("¿Enviar la respuesta?")
                            .setNegativeButton("No", (dialog, which) -> dialog.cancel())
                            .setPositiveButton("Enviar", (dialog, which) -> {
                                JsonObject js = new JsonObject();
                                js.addProperty("accion", "getComentariosRespuesta");
                                js.addProperty("g_from", Configuration.getG_from());
                                js.addProperty("token", Configuration.getToken());
                                js.addProperty("nivel", Configuration.getNivel());
                                js.addProperty("id", item_id);
                                js.addProperty("respuesta", respuesta);
                                js.addProperty("usuarioApp", Configuration.getUsuario());
                                // Stays empty when no photo is attached, so the imagen property is
                                // always in the request, either with data or as an empty string.
                                String base64Image="";
                                if(hasAdjunto) {
                                    try {
                                        File imgFile = new File(fotoNueva);
                                        // The buffer is sized from the file length, and the file
                                        // is read into it with a single call.
                                        byte[] imageData = new byte[(int) imgFile.length()];
                                        try (FileInputStream fileInputStream = new FileInputStream(imgFile)) {
                                            fileInputStream.read(imageData);
                                        }
                                        // URL_SAFE swaps + and / for - and _, and NO_WRAP keeps
                                        // the result on one line; padding is kept, so a 10-byte
                                        // photo becomes 16 characters.
                                        base64Image = Base64.encodeToString(imageData, Base64.URL_SAFE | Base64.NO_WRAP);
                                        // Only the file name, not its path, is sent, and only when
                                        // a photo was read.
                                        js.addProperty("imagenName", imgFile.getName());
                                    } catch (Exception ex) {
                                        // Not sent without the photo the user attached.
                                        Configuration.showAlert(contexto, "No se pudo leer la imagen adjunta.");
                                        // Returning from the lambda skips the request, so a reply
                                        // whose photo cannot be read is never posted without it.
                                        return;
                                    }
                                }
                                js.addProperty("imagen", base64Image);

                                JsonObject jso = new JsonObject();
                                // The whole request is serialized to a string and nested under
                                // opciones, so it travels as one text field.
                                jso.addProperty("opciones", js.toString());
                                new WebServices(){
                                    AlertDialog pd;
                                    protected String doInBackground(Object... argsJS) {
                                        return super.doInBackground(argsJS);
                                    }
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        // The progress dialog is shown before the call starts and
                                        // dismissed in onPostExecute before the reply is handled.
                                        pd = Configuration.getDialogo(contexto);
                                        pd.show();
                                    }
                                    protected void onPostExecute(String result) {
                                        pd.dismiss();
                                        setProcessResultRespuesta(result);
                                    }
                                }.execute("getServicio", jso);
                            })
                            .setIcon(R.mipmap.ic_launcher)
                            .show();
                }
            }
        });
    }

    private void setProcessResultRespuesta(String result){
        // The error key is checked before ok, so a reply carrying both shows the error; a reply
        // with neither key gets the generic message.
        JsonObject jso = Configuration.getParseElement(result).getAsJsonObject();
        if(jso.has("error")){
            Configuration.showAlert(contexto, Configuration.getError(jso.get("error").getAsString()));
        }else if(jso.has("ok")){
            // On success the server's own message is shown through showAlertClose rather than
            // showAlert.
            Configuration.showAlertClose(contexto, jso.get("ok").getAsString());
        }else{
            Configuration.showAlert(contexto, "Información recibida no válida. DudSug-App");
        }
    }

    private void selectImage(){
        // Multimedia gets both the context and this activity; the message passed explains the
        // camera or file access the pick needs.
        Multimedia multimedia = new Multimedia(contexto, this);
        multimedia.selectImage("Se necesita acceso de la cámara / archivos para poder capturar el adjunto del comentario");
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A canceled or failed pick does nothing here, so a photo attached earlier stays in place.
        if (resultCode == RESULT_OK) {
            if (requestCode == Configuration.REQUEST_IMAGE_CAPTURE || requestCode == Configuration.REQUEST_IMAGE_SELECT) {
                Multimedia multimedia = new Multimedia(contexto, this);
                // Camera and gallery results both go through the same processImage call under the
                // "adjuntocomentario" name; an empty string means no usable image.
                String foto = multimedia.processImage("adjuntocomentario", requestCode, data);
                if(!foto.isEmpty()){
                    fotoNueva = foto;
                    ImageView imgCapturarFoto = findViewById(R.id.imgCapturarFoto);
                    hasAdjunto = true;
                    // Swapping the camera icon for the ok icon is the only visible sign that a
                    // photo is attached.
                    imgCapturarFoto.setImageDrawable(ContextCompat.getDrawable(contexto, R.drawable.ic_cameraok));
                }
            }else{
                // Other request codes that return an OK result get the default handling.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
