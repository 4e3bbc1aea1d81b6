/*
 * Lets the user write a notice and send it to a group, to one student or staff entry, or to a
 * level, with an optional image attachment. onCreate posts a "getProfesorGrupos" request through
 * WebServices, and setProcessResult hands the reply to showUI, which fills a group spinner; each
 * group selection rebuilds the recipient spinner. The spinner listeners store the current choice
 * in shared fields (grupoId, nivelSeleccionado, turnoSeleccionado, alumnoCode, alumnoNombre), and
 * the send button reads them to validate and build a "getProfesorGruposAviso" request. An
 * attachment picked through Multimedia comes back in onActivityResult, which sets fotoNueva and
 * hasAdjunto before a send can read them.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.DialogInterface;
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

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvovan.apprender.tags.AlumnoTAG;
import com.syvovan.apprender.tags.GrupoTAG;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class frmAvisos extends AppCompatActivity {
    Context contexto = this;
    /**
     * Path returned by Multimedia.processImage; it is read only when hasAdjunto is true.
     */
    String fotoNueva = "";
    /**
     * Set to true only in onActivityResult after a non-empty path arrives; nothing in this class
     * sets it back to false.
     */
    boolean hasAdjunto = false;
    private String grupoId = "";
    private String grupoSeleccionado = "";
    private String turnoSeleccionado = "";
    private String nivelSeleccionado = "";
    /**
     * Code of the selected recipient entry: one of the placeholders "personal", "selnivel" or
     * "all", or a codigo sent by the server. It stays empty until the recipient spinner reports a
     * selection.
     */
    private String alumnoCode = "";
    private String alumnoNombre = "";
    /**
     * Text of the reply's "automatico" field, put back into lblAutomatico whenever a group other
     * than "Escuela" is chosen.
     */
    private String original = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmavisos);
        Configuration.backToolBar(this);

        // The request fields are serialized to a JSON string and nested under the single
        // "opciones" key of postData, so the server gets a string inside the outer object.
        JsonObject parametros = new JsonObject();
        parametros.addProperty("accion", "getProfesorGrupos");
        parametros.addProperty("g_from", Configuration.getG_from());
        parametros.addProperty("token", Configuration.getToken());
        parametros.addProperty("nivel", Configuration.getNivel());
        parametros.addProperty("modulo_origen", "aviso");
        parametros.addProperty("usuarioApp", Configuration.getUsuario());

        JsonObject postData = new JsonObject();
        postData.addProperty("opciones", parametros.toString());

        // doInBackground only delegates. The progress dialog is shown before the call and
        // dismissed before the reply is processed, so it closes whatever the result is.
        new WebServices(){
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
            protected void onPostExecute(String result) {
                pd.dismiss();
                setProcessResult(result);
            }

        }.execute("getServicio", postData);

    }

    /**
     * "error" is checked first, so a reply that has both "error" and "grupos" shows only the
     * error. A reply that has "grupos" must also carry "automatico", because it is read
     * unconditionally.
     */
    private void setProcessResult(String s){
        JsonObject jobject = Configuration.getParseElement(s).getAsJsonObject();

        if(jobject.has("error")){
            Configuration.showAlertClose(contexto, Configuration.getError(jobject.get("error").getAsString()));
        }
        else if(jobject.has("grupos")){
            showUI(jobject.get("grupos").getAsJsonArray(), jobject.get("automatico").getAsString());
        }
        else
            Configuration.showAlertClose(contexto, "ProApp- Información recibida no válida");
    }

    /**
     * Each group item must have id, nivel, grado, grupo and turno. Its optional "alumnos" array is
     * kept as JSON text and parsed again when that group is selected.
     */
    private void showUI(JsonArray jsonArray, String original) {
        TextView lblAutomatico= findViewById(R.id.lblAutomatico);
        lblAutomatico.setText(original);
        this.original = original;

        String alumnos ="";
        List<GrupoTAG> lista = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject item = jsonArray.get(i).getAsJsonObject();
            // Reset on each item so that a group without "alumnos" does not inherit the previous
            // group's list.
            alumnos = "";
            if(item.has("alumnos")){
                alumnos = item.get("alumnos").getAsJsonArray().toString();
            }

            GrupoTAG grupo = new GrupoTAG(item.get("id").getAsString(), item.get("nivel").getAsString(), item.get("grado").getAsString(),item.get("grupo").getAsString(), item.get("turno").getAsString(), alumnos);
            lista.add(grupo);
        }
        // ArrayAdapter shows each GrupoTAG through toString. The same text becomes
        // grupoSeleccionado, which the confirmation message quotes.
        ArrayAdapter<GrupoTAG> adapter = new ArrayAdapter<>(contexto, R.layout.spinner_layout, lista);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Spinner cboGrupo = findViewById(R.id.cboGrupo);
        cboGrupo.setAdapter(adapter);
        final Spinner cboAlumnos = findViewById(R.id.cboAlumnos);

        cboGrupo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Copies the chosen group into the shared fields that the send button and
                // setProcessResultEnvio read later.
                GrupoTAG grupo = (GrupoTAG) parent.getItemAtPosition(position);
                grupoId = grupo.id;
                nivelSeleccionado = grupo.nivel;
                turnoSeleccionado = grupo.turno;
                grupoSeleccionado = grupo.toString();

                List<AlumnoTAG> lista = new ArrayList<>();

                if(turnoSeleccionado.equalsIgnoreCase("Escuela")){
                    lista.add(new AlumnoTAG( "Seleccionar personal", "", "", "", "", "personal"));
                    lblAutomatico.setText("El aviso se enviará automáticamente.");
                }
                else if(turnoSeleccionado.equalsIgnoreCase("Niveles")){
                    lista.add(new AlumnoTAG( "Seleccionar nivel", "", "", "", "", "selnivel"));
                    lblAutomatico.setText(original);
                }
                else {
                    lista.add(new AlumnoTAG( "Todos los alumnos", "", "", "", "", "all"));
                    lblAutomatico.setText(original);
                }

                // An empty alumnos string means the group had no "alumnos" array, so only the
                // placeholder entry is offered.
                if(!grupo.alumnos.isEmpty()){
                    JsonArray jsonArray = Configuration.getParseElement(grupo.alumnos).getAsJsonArray();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JsonObject item = jsonArray.get(i).getAsJsonObject();
                        // Each entry takes the item's "nombre" and "codigo"; the other constructor
                        // arguments are left empty.
                        AlumnoTAG alumnoTAG = new AlumnoTAG( item.get("nombre").getAsString(), "", "", "", "", item.get("codigo").getAsString());
                        lista.add(alumnoTAG);
                    }
                }

                ArrayAdapter<AlumnoTAG> adapterAlumnos = new ArrayAdapter<>(contexto, R.layout.spinner_layout, lista);
                adapterAlumnos.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                cboAlumnos.setAdapter(adapterAlumnos);

                // The recipient listener is attached again on every group change. It copies the
                // chosen entry's codigo and nombre into the fields that the send button reads.
                cboAlumnos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        AlumnoTAG alumno = (AlumnoTAG) parent.getItemAtPosition(position);
                        alumnoCode = alumno.codigo;
                        alumnoNombre = alumno.nombre;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });

        final EditText txtTitulo = findViewById(R.id.txtTitulo);
        final EditText txtContenido = findViewById(R.id.txtContenido);
        Button cmdEnviar = findViewById(R.id.cmdEnviar);
        cmdEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Title and content are trimmed, so text made only of spaces counts as empty.
                final String titulo = txtTitulo.getText().toString().trim();
                final String contenido = txtContenido.getText().toString().trim();

                String alerta = "¿Enviar el aviso al grupo "+grupoSeleccionado+"?";
                // The placeholder codes are checked before the title and content, so the user is
                // first asked to pick a recipient.
                if(alumnoCode.equalsIgnoreCase("personal")) Configuration.showAlert(contexto, "Seleccione el personal");
                else if(alumnoCode.equalsIgnoreCase("selnivel")) Configuration.showAlert(contexto, "Seleccione un nivel educativo");
                else if(titulo.isEmpty()) Configuration.showAlert(contexto, "Introduzca un título");
                else if(contenido.isEmpty()) Configuration.showAlert(contexto, "Introduzca el contenido del aviso");
                else{
                    // Later checks override earlier ones. For example, "interno:7" is not "all",
                    // so the message first names the student and is then replaced with the staff
                    // wording. A "niveles:" code ends with the level wording.
                    if(!alumnoCode.equalsIgnoreCase("all"))
                        alerta="¿Enviar el aviso al alumno "+alumnoNombre+" del grupo "+grupoSeleccionado+"?";
                    if(alumnoCode.startsWith("interno:"))
                        alerta = "¿Enviar el aviso al personal "+alumnoNombre+"?";
                    if(alumnoCode.startsWith("niveles:"))
                        alerta = "¿Enviar el aviso a "+alumnoNombre+"?";

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(contexto);
                    // The builder's setting is overridden by setCancelable(false) after create(),
                    // so the dialog closes only through its buttons.
                    alertDialogBuilder.setCancelable(true);
                    // set title
                    alertDialogBuilder.setTitle(R.string.title);
                    // set dialog message
                    alertDialogBuilder.setMessage(alerta);
                    alertDialogBuilder.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // titulo and contenido are captured when Enviar is pressed. The group
                            // and recipient fields are read when the positive button runs.
                            JsonObject parametros = new JsonObject();
                            parametros.addProperty("accion", "getProfesorGruposAviso");
                            parametros.addProperty("g_from", Configuration.getG_from());
                            parametros.addProperty("token", Configuration.getToken());

                            parametros.addProperty("titulo", titulo);
                            parametros.addProperty("contenido", contenido);

                            parametros.addProperty("grupo", grupoId);
                            parametros.addProperty("nivel", nivelSeleccionado);
                            parametros.addProperty("nivelUsuario", Configuration.getNivel());
                            parametros.addProperty("alumnoCode", alumnoCode);
                            parametros.addProperty("usuarioApp", Configuration.getUsuario());
                            // imagen a enviar
                            String imagen ="";
                            // "imagen" is always sent, and it is empty when there is no attachment.
                            // When the file can't be read the user is told and nothing is sent.
                            // "imagenName" is added only after encoding succeeded.
                            if(hasAdjunto) {
                                try {
                                    File file = new File(fotoNueva);
                                    // The buffer size comes from the file length cast to int, and
                                    // it is filled by a single read call.
                                    byte[] b = new byte[(int) file.length()];
                                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                                        fileInputStream.read(b);
                                    }
                                    // NO_WRAP keeps the text on one line, and URL_SAFE uses '-'
                                    // and '_' in place of '+' and '/', so the receiver must decode
                                    // that alphabet.
                                    imagen = Base64.encodeToString(b, Base64.NO_WRAP | Base64.URL_SAFE);
                                    parametros.addProperty("imagenName", file.getName());
                                } catch (Exception e) {
                                    Configuration.showAlert(contexto, "No se pudo leer la imagen adjunta.");
                                    return;
                                }
                            }
                            parametros.addProperty("imagen", imagen);

                            JsonObject postData = new JsonObject();
                            postData.addProperty("opciones", parametros.toString());

                            // Same request pattern as onCreate; the reply goes to
                            // setProcessResultEnvio.
                            new WebServices(){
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
                                protected void onPostExecute(String result) {
                                    pd.dismiss();
                                    setProcessResultEnvio(result);
                                }

                            }.execute("getServicio", postData);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {}
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }
            }
        });

        Button cmdCapturarFoto = findViewById(R.id.cmdCapturarFoto);
        cmdCapturarFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });
    }

    /**
     * Passes true as Multimedia's third argument, as onActivityResult does for
     * REQUEST_FILE_SELECT. The chosen image comes back through onActivityResult.
     */
    private void selectImage() {
        Multimedia multimedia = new Multimedia(contexto, this, true);
        multimedia.selectImage("Se necesita acceso de la cámara / archivos para poder capturar el adjunto del aviso");
    }

    /**
     * For the "Escuela" and "Niveles" groups a success uses showAlertClose, while other groups use
     * showAlert. The choice depends on turnoSeleccionado when the reply arrives.
     */
    private void setProcessResultEnvio(String s){
        JsonObject jobject = Configuration.getParseElement(s).getAsJsonObject();
        if(jobject.has("error")){
            Configuration.showAlert(contexto, Configuration.getError(jobject.get("error").getAsString()));
        }
        else if(jobject.has("ok")){
            if(turnoSeleccionado.equalsIgnoreCase("Escuela") || turnoSeleccionado.equalsIgnoreCase("Niveles"))
                Configuration.showAlertClose(contexto, jobject.get("ok").getAsString());
            else
                Configuration.showAlert(contexto, jobject.get("ok").getAsString());
        }
        else
            Configuration.showAlert(contexto, "ProApp- Información recibida no válida");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, and super.onActivityResult is not called for
        // them.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Configuration.REQUEST_IMAGE_CAPTURE:
                case Configuration.REQUEST_IMAGE_SELECT:
                case Configuration.REQUEST_FILE_SELECT:
                    // request code 3 is the file chooser
                    Multimedia multimedia = new Multimedia(contexto, this, requestCode == Configuration.REQUEST_FILE_SELECT);
                    String foto = multimedia.processImage("adjuntoaviso", requestCode, data);
                    // An empty path leaves any earlier attachment and the icon as they were. A new
                    // path replaces fotoNueva, and the icon switches to ic_cameraok.
                    if(!foto.isEmpty()) {
                        fotoNueva = foto;
                        ImageView imgCapturarFoto = findViewById(R.id.imgCapturarFoto);
                        hasAdjunto = true;
                        imgCapturarFoto.setImageDrawable(ContextCompat.getDrawable(contexto, R.drawable.ic_cameraok));
                    }
                    break;
                default:  super.onActivityResult(requestCode, resultCode, data); break;
            }
        }
    }
}
