/*
 * Sends a comment about the current student to a chosen area, optionally with a photo. onCreate
 * requests the area list, and setProcessResultInit turns the "#"-separated reply into spinner
 * entries and wires the attach and send buttons. The spinner selection sets interno, and
 * onActivityResult records an attached photo in fotoNueva and hasAdjunto. The send button reads
 * all three after checking the area and the text. Sending goes through a confirmation dialog and
 * then a getDudasSugerencias request, whose reply setProcessResult reports.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.syvovan.apprender.tags.AreaTAG;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class frmComentarios extends AppCompatActivity {
    Context contexto = this;
    /**
     * Code of the selected area, sent as "area". It stays empty until the spinner reports a
     * selection, and the send button refuses to go on while it is empty.
     */
    private String interno = "";
    /**
     * Path returned by Multimedia for the attached photo; it is only read when hasAdjunto is true.
     */
    String fotoNueva="";
    /**
     * Set once a photo is processed; it changes the confirmation text and makes the send step read
     * and encode the file.
     */
    boolean hasAdjunto=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmcomentarios);
        Configuration.backToolBar(this);

        TextView txtAlumno = findViewById(R.id.txtAlumno);
        txtAlumno.setText(Configuration.alumno_nombre);

        JsonObject parametros = new JsonObject();
        parametros.addProperty("accion", "getChatList");
        parametros.addProperty("g_from", Configuration.getG_from());
        parametros.addProperty("token", Configuration.getToken());
        parametros.addProperty("alumnoCode", Configuration.alumno_codigo);
        parametros.addProperty("nivel", Configuration.getNivel());
        parametros.addProperty("usuarioApp", Configuration.getUsuario());
        JsonObject parametro = new JsonObject();
        parametro.addProperty("opciones", parametros.toString());

        WebServices ws = new WebServices() {
            AlertDialog pd;

            @Override
            protected String doInBackground(Object... params) {
                return super.doInBackground(params);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The waiting dialog is created in onPreExecute and dismissed in onPostExecute, so
                // it covers the whole request.
                pd = Configuration.getDialogo(contexto);
                pd.show();
            }

            @Override
            protected void onPostExecute(String respuesta) {
                pd.dismiss();
                setProcessResultInit(respuesta);
            }
        };
        ws.execute("getServicio", parametro);
    }

    private void setProcessResultInit(String respuesta) {
        JsonObject jso = Configuration.getParseElement(respuesta).getAsJsonObject();

        if (jso.has("error")) {
            Configuration.showAlertClose(contexto, Configuration.getError(jso.get("error").getAsString()));
        } else if (jso.has("chatlist")) {
            // The area list arrives as one string joined with "#", and each piece becomes one
            // spinner entry; for example, "a#b" yields two entries.
            String[] listado = jso.get("chatlist").getAsString().split("#");

            ArrayList<AreaTAG> areas = new ArrayList<>();
            for (String area : listado) {
                areas.add(new AreaTAG(area, true));
            }

            ArrayAdapter<AreaTAG> adapter = new ArrayAdapter<>(contexto, R.layout.spinner_layout, areas);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner spinner = findViewById(R.id.cbo_area);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    AreaTAG areaSeleccionada = (AreaTAG) parent.getItemAtPosition(position);
                    // Only the selected entry's interno value is kept, and the send request
                    // carries it as "area".
                    interno = areaSeleccionada.interno;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            EditText txtComentarios = findViewById(R.id.txtComentarios);
            Button cmdAdjunto = findViewById(R.id.cmdCapturarFoto);
            cmdAdjunto.setOnClickListener(view -> {
                selectImage();
            });

            Button cmdEnviar = findViewById(R.id.cmdEnviar);
            cmdEnviar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is trimmed, so a comment made only of spaces counts as empty and is
                    // rejected.
                    String comentarios=txtComentarios.getText().toString().trim();
                    if(interno.isEmpty()) {
                        Configuration.showAlert(contexto,"Seleccione el área para el comentario");
                    }
                    else if(comentarios.isEmpty()) {
                        Configuration.showAlert(contexto,"Introduzca un comentario");
                    }
                    else {
                        // Without a photo, the dialog adds a notice that the comment goes out with
                        // no attachment, so the user can cancel and attach one.
                        String message="¿Enviar el comentario de " + Configuration.alumno_nombre + "?" +
                                (!hasAdjunto?"\n\nSe enviará el comentario sin adjunto":"");
                        new AlertDialog.Builder(contexto)
                                .setTitle(R.string.title)
                                .setMessage(message)
                                .setNegativeButton("No", (dialog, which) -> {
                                    dialog.cancel();
                                })
                                .setPositiveButton("Enviar", (dialog, which) -> {
                                    JsonObject parametros = new JsonObject();
                                    parametros.addProperty("accion", "getDudasSugerencias");
                                    parametros.addProperty("g_from", Configuration.getG_from());
                                    parametros.addProperty("token", Configuration.getToken());
                                    parametros.addProperty("nivel", Configuration.getNivel());
                                    parametros.addProperty("area", interno);
                                    parametros.addProperty("alumnoCode", Configuration.alumno_codigo);
                                    parametros.addProperty("comentarios", comentarios);
                                    parametros.addProperty("usuarioApp", Configuration.getUsuario());

                                    // "imagen" is always sent, as an empty string when nothing is
                                    // attached, while "imagenName" is added only with a photo.
                                    String imagen="";
                                    if(hasAdjunto) {
                                        try {
                                            File file = new File(fotoNueva);
                                            // The whole file is read into one array sized from its
                                            // length. It is then encoded with the URL-safe
                                            // alphabet, which uses - and _ instead of + and /, and
                                            // without line breaks.
                                            byte[] bytes = new byte[(int) file.length()];
                                            try (FileInputStream imageInFile = new FileInputStream(file)) {
                                                imageInFile.read(bytes);
                                            }
                                            imagen =
                                                    Base64.encodeToString(
                                                            bytes,
                                                            Base64.URL_SAFE |
                                                                    Base64.NO_WRAP);
                                            parametros.addProperty("imagenName",  file.getName());
                                        } catch (Exception e) {
                                            // Not sent without the photo the user attached.
                                            Configuration.showAlert(contexto, "No se pudo leer la imagen adjunta.");
                                            // Returning here leaves the dialog without a request,
                                            // so the form stays as it was and the user can try
                                            // again.
                                            return;
                                        }
                                    }
                                    parametros.addProperty("imagen", imagen);

                                    // As with the area list request, the fields are wrapped as one
                                    // JSON string under "opciones".
                                    JsonObject parametro = new JsonObject();
                                    parametro.addProperty("opciones", parametros.toString());

                                    WebServices ws = new WebServices() {
                                        AlertDialog pd;

                                        @Override
                                        protected String doInBackground(Object... params) {
                                            return super.doInBackground(params);
                                        }

                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();

                                            pd = Configuration.getDialogo(contexto);
                                            pd.show();
                                        }

                                        @Override
                                        protected void onPostExecute(String respuesta) {
                                            pd.dismiss();
                                            setProcessResult(respuesta);
                                        }
                                    };
                                    ws.execute("getServicio", parametro);
                                }).setIcon(R.mipmap.ic_launcher).show();
                    }
                }
            });
        } else {
            Configuration.showAlertClose(contexto, "Información recibida no válida. DudSug-App");
        }
    }

    //    ---------------------  OPCION IMAGEN ----------------
    private void selectImage() {
        // A new Multimedia helper is made for each pick; onActivityResult makes another one to
        // process what comes back.
        Multimedia multimedia=new Multimedia(contexto, this);
        multimedia.selectImage("Se necesita acceso de la cámara / archivos para poder capturar el adjunto del comentario");
    }

    /**
     * An error here only shows an alert, so the form stays open for another try; a reply with "ok"
     * shows its message through showAlertClose instead.
     */
    private void setProcessResult(String respuesta) {
        JsonObject jso = Configuration.getParseElement(respuesta).getAsJsonObject();

        if (jso.has("error")) {
            Configuration.showAlert(contexto, Configuration.getError(jso.get("error").getAsString()));
        } else if (jso.has("ok")) {
            Configuration.showAlertClose(contexto, jso.get("ok").getAsString());
        }else {
            Configuration.showAlert(contexto, "Información recibida no válida. DudSug-App");
        }
    }

    //    ----------------- PROCESAMIENTO DE IMAGEN
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored entirely, so a cancelled pick leaves any
        // earlier attachment in place.
        if (resultCode == RESULT_OK) {
            // 1 = camera, 2 = album
            if (requestCode == Configuration.REQUEST_IMAGE_CAPTURE || requestCode == Configuration.REQUEST_IMAGE_SELECT) {
                Multimedia multimedia=new Multimedia(contexto, this);
                String foto = multimedia.processImage("adjuntocomentario", requestCode, data);
                // An empty path from processImage leaves the previous attachment state unchanged.
                if(!foto.isEmpty()) {
                    fotoNueva = foto;
                    ImageView imgFoto=findViewById(R.id.imgCapturarFoto);
                    hasAdjunto=true;
                    // The button icon changes to show that an attachment is ready; the photo
                    // itself is not previewed.
                    imgFoto.setImageDrawable(ContextCompat.getDrawable(contexto, R.drawable.ic_cameraok));
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
