/*
 * Shows one task for the current student, taken from the launching Intent's extras, and lets the
 * user send either a photo as evidence or a text comment for it. When the task needs evidence,
 * Multimedia picks or captures an image, and onActivityResult stores its path in fotoActual and
 * sets listo. The send button checks these before asking for confirmation. The confirmed send
 * builds an opciones JSON, adds the image as Base64 when needed, and posts it through WebServices,
 * whose reply setProcessResult turns into an alert. Opening the screen for a task not yet seen
 * also posts a separate read mark whose reply is not handled.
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

public class frmTareasDetalles extends AppCompatActivity {
    /**
     * Kept so that listeners and the anonymous WebServices subclasses can use the activity as
     * their Context.
     */
    Context contexto = this;
    /**
     * Path of the image returned by Multimedia.processImage; it is read when sending and deleted
     * after an ok reply.
     */
    String fotoActual = "";
    /**
     * Becomes true only once an image has been stored; until then the send button refuses to send
     * evidence.
     */
    boolean listo = false;
    /**
     * Task id from the extras, sent both with the evidence or comment and with the read mark.
     */
    private String item_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmtareasdetalles);
        Configuration.getToken();
        Configuration.backToolBar(this);

        //datos del alumno
        TextView txtAlumno = findViewById(R.id.txtAlumno);
        txtAlumno.setText(Configuration.alumno_nombre);

        // Obtén el Intent que lanzó esta actividad
        Intent intent = getIntent();
        // The three flag extras below must all be present, since equalsIgnoreCase is called
        // directly on each of them.
        item_id = intent.getStringExtra("listview_item_id");
        String listview_item_fecha = intent.getStringExtra("listview_item_fecha");
        String listview_item_profesor = intent.getStringExtra("listview_item_profesor");
        String listview_item_descripcion = intent.getStringExtra("listview_item_descripcion");
        String listview_item_fecha_generada = intent.getStringExtra("listview_item_fecha_generada");
        // Evidence is required only when this extra is "1" in any letter case. The two flags after
        // it are true for any value except "0", so "2" counts as already sent and already seen.
        boolean requiere_evidencias = intent.getStringExtra("listview_item_requiere_evidencias").equalsIgnoreCase("1");
        boolean evidencias = !intent.getStringExtra("listview_item_evidencias").equalsIgnoreCase("0");
        boolean vista = !intent.getStringExtra("listview_item_vista").equalsIgnoreCase("0");

        TextView listview_item_fecha_v = findViewById(R.id.listview_item_fecha);
        TextView listview_item_fecha_g = findViewById(R.id.listview_item_fecha_generada);
        TextView listview_item_profesor_v = findViewById(R.id.listview_item_profesor);
        TextView listview_item_descripcion_v = findViewById(R.id.listview_item_descripcion);

        //asignación de los datos
        listview_item_fecha_g.setText(listview_item_fecha_generada);
        listview_item_fecha_v.setText(listview_item_fecha);
        listview_item_profesor_v.setText(listview_item_profesor);
        listview_item_descripcion_v.setText(listview_item_descripcion);

        //ocultar la captura de imagen cuando la tarea no requiere evidencias
        final EditText item_comentario = findViewById(R.id.item_comentario);
        Button cmdCapturarFoto = findViewById(R.id.cmdCapturar);
        final TextView lblComentarios = findViewById(R.id.lblComentarios);
        // Without required evidence, the camera icon and button are hidden and only a comment can
        // be sent; the label tells the user if something was already sent.
        if (!requiere_evidencias) {
            ImageView imgCapturarFoto = findViewById(R.id.imgCapturarFoto);

            imgCapturarFoto.setVisibility(View.GONE);
            cmdCapturarFoto.setVisibility(View.GONE);

            if (evidencias) {
                lblComentarios.setText("Comentarios: -Ya comentaste-");
            } else {
                lblComentarios.setText("Comentarios:");
            }
        } else {
            if (evidencias) {
                lblComentarios.setText("Comentarios: -Ya enviaste evidencias-");
            }

            // Each click builds a new Multimedia; its result comes back in onActivityResult with
            // one of the image request codes.
            cmdCapturarFoto.setOnClickListener(v -> new Multimedia(contexto, frmTareasDetalles.this, true).selectImage("Se necesita el permiso de Almacenamiento y Cámara para seleccionar o capturar la imagen"));
        }

        Button cmdEnviar = findViewById(R.id.cmdEnviar);
        cmdEnviar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text is read when Enviar on the screen is clicked, not when the dialog is
                // confirmed; this final copy is what gets sent.
                final String comentario = item_comentario.getText().toString().trim();
                //valida si existe la imagen seleccionada
                if (requiere_evidencias && !listo) {
                    Configuration.showAlert(contexto, "Seleccione/Capture la evidencia de la tarea de " + Configuration.alumno_nombre);
                } else if (!requiere_evidencias && comentario.isEmpty()) {
                    Configuration.showAlert(contexto, "Introduzca un comentario para la tarea de " + Configuration.alumno_nombre);
                } else {
                    // Nothing is sent until the user presses Enviar in this dialog; No only
                    // cancels it.
                    new AlertDialog.Builder(contexto).setTitle(R.string.title).setMessage("¿Enviar " + (requiere_evidencias ? "la evidencia" : "el comentario") + " de la tarea de " + Configuration.alumno_nombre + "?").setNegativeButton("No", (dialog, which) -> dialog.cancel()).setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                JsonObject opciones = new JsonObject();
                                opciones.addProperty("accion", "getTareaEvidencia");
                                opciones.addProperty("g_from", Configuration.getG_from());
                                opciones.addProperty("id", item_id);
                                opciones.addProperty("token", Configuration.getToken());
                                opciones.addProperty("nivel", Configuration.getNivel());
                                opciones.addProperty("alumnoCode", Configuration.alumno_codigo);
                                opciones.addProperty("usuarioApp", Configuration.getUsuario());
                                opciones.addProperty("comentario", comentario);

                                if (requiere_evidencias) {
                                    // onActivityResult sets fotoActual before it sets listo, so
                                    // here it holds the chosen image path.
                                    File imgFile = new File(fotoActual);

                                    // The buffer is sized to the file length and filled by a
                                    // single read.
                                    byte[] bytes = new byte[(int) imgFile.length()];

                                    // Read file into bytes[]
                                    try (FileInputStream fis = new FileInputStream(imgFile)) {
                                        fis.read(bytes);
                                    }

                                    // NO_WRAP keeps the text on one line, and URL_SAFE uses '-'
                                    // and '_' in place of '+' and '/', so the receiver must decode
                                    // with that same alphabet.
                                    String base64img = Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
                                    opciones.addProperty("imagenName", imgFile.getName());
                                    opciones.addProperty("imagen", base64img);
                                }

                                JsonObject postParam = new JsonObject();
                                // The server receives the whole request as one string field
                                // holding the serialized opciones object.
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

                                        // A progress dialog stays up from before the request until
                                        // onPostExecute dismisses it.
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

                            } catch (FileNotFoundException e) {
                                // If the image cannot be read, the user is told and no request is
                                // sent, because execute comes after the read.
                                e.printStackTrace();
                                Configuration.showAlert(contexto, "No se pudo leer la imagen adjunta.");
                            } catch (IOException e) {
                                e.printStackTrace();
                                Configuration.showAlert(contexto, "No se pudo leer la imagen adjunta.");
                            }
                        }
                    }).setIcon(R.mipmap.ic_launcher).show();

                }
            }
        });

        //marca la tarea como leída
        if (!vista) {
            // Sent each time the screen is created for a task whose vista extra is "0".
            JsonObject opciones = new JsonObject();
            opciones.addProperty("accion", "getTareaLeer");
            opciones.addProperty("g_from", Configuration.getG_from());
            opciones.addProperty("token", Configuration.getToken());
            opciones.addProperty("tarea", item_id);
            opciones.addProperty("alumnoCode", Configuration.alumno_codigo);
            opciones.addProperty("nivel", Configuration.getNivel());
            opciones.addProperty("usuarioApp", Configuration.getUsuario());

            JsonObject postParam = new JsonObject();
            postParam.addProperty("opciones", opciones.toString());

            //llama al servicio web
            new WebServices().execute("getServicio", postParam);
        }
    }

    /**
     * Procesa la información recibida del WebService
     *
     * @param respuesta - Información procesada
     */
    private void setProcessResult(String respuesta) {
        //manda el jsonEntrada como objeto
        // Assumes the response parses to a JSON object; getAsJsonObject throws otherwise.
        JsonObject jobject = Configuration.getParseElement(respuesta).getAsJsonObject();

        // The reply is expected to be a JSON object holding either an error code, turned into text
        // by Configuration.getError, or an ok message.
        if (jobject.has("error")) {
            Configuration.showAlert(contexto, Configuration.getError(jobject.get("error").getAsString()));
        } else if (jobject.has("ok")) {
            //borra la foto
            File file = new File(fotoActual);
            // The image file is removed only after an ok reply; on error fotoActual and listo stay
            // set, so sending again reads the same file.
            file.delete();

            Configuration.showAlertClose(contexto, jobject.get("ok").getAsString());
        } else {
            Configuration.showAlert(contexto, "TARApp- Información recibida no válida");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are examined; the three image request codes are handled here and
        // any other code is passed to the superclass.
        if (resultCode == RESULT_OK) {
            //códigos de solicitud de imagen usados por Multimedia
            if (requestCode == Configuration.REQUEST_IMAGE_CAPTURE || requestCode == Configuration.REQUEST_IMAGE_SELECT || requestCode == Configuration.REQUEST_FILE_SELECT) {
                //proceso de almacenamiento de la imagen
                Multimedia multimedia = new Multimedia(contexto, frmTareasDetalles.this, (requestCode == Configuration.REQUEST_FILE_SELECT));
                // The third constructor argument is true only for file selection. An empty return
                // means no image was stored and leaves fotoActual and listo unchanged.
                String foto = multimedia.processImage("tareaalumno", requestCode, data);

                //cambia el icono de la imagen a tomar / seleccionar
                if (!foto.isEmpty()) {
                    // A later pick replaces the earlier path, and the camera icon switches to show
                    // that an image is ready.
                    fotoActual = foto;
                    ImageView imageView = findViewById(R.id.imgCapturarFoto);
                    imageView.setImageDrawable(ContextCompat.getDrawable(contexto, R.drawable.ic_cameraok));
                    listo = true;
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
