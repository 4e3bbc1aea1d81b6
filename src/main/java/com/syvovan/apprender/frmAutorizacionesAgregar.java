/*
 * Form for registering a person allowed to pick up students. It builds one checkbox per student
 * from the stored "alumnos" setting and collects a name, a relationship, a 10-character phone and
 * two captured images (photo and ID). After confirmation it Base64-encodes both image files and
 * sends them with the form in a "getAutorizacionSolicitud" request. Multimedia handles image
 * capture; currentFile records which image a pending result belongs to, and onActivityResult sets
 * the two capture flags that the submit handler requires. Configuration.isExpress changes the
 * texts, the "express" field, and what happens on success.
 */
package com.syvovan.apprender;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvovan.apprender.database.Parametros;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class frmAutorizacionesAgregar extends AppCompatActivity{
    /**
     * Parsed student list; its size drives both creating the checkboxes and reading them back by
     * id.
     */
    JsonArray alumnosArray;
    /**
     * These two names serve as the currentFile tag, the base name given to
     * Configuration.getFileName, and the suffix of the JSON keys "imagenFoto" and "imagenINE".
     */
    final String nameFoto = "Foto";
    final String  nameINE = "INE";
    final Context contexto = this;
    Button cmdCapturarFoto,cmdCapturarINE;
    /**
     * Set only in onActivityResult, after processImage returns a non-empty result for the matching
     * image.
     */
    boolean capturadoFoto = false, capturadoINE = false;
    /**
     * Set by a capture button just before selectImage and read back in onActivityResult to route
     * the result.
     */
    private String currentFile = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmautorizacionesagregar);
        Configuration.backToolBar(this);

        if(Configuration.isExpress) {
            ((TextView)findViewById(R.id.txtTitulo)).setText("Registrar Autorización Express");
            ((TextView)findViewById(R.id.txtDescripcion)).setText("La persona que sea autorizada podrá recoger al(los) alumno(s) indicado(s) debajo. Esta autorización solo estará disponible durante el mismo día de su generación.");
        }

        cmdCapturarFoto = findViewById(R.id.cmdCapturarFoto);
        cmdCapturarFoto.setOnClickListener(view -> {
            currentFile = nameFoto;
            selectImage();
        });

        cmdCapturarINE = findViewById(R.id.cmdCapturarINE);
        cmdCapturarINE.setOnClickListener(view -> {
            currentFile = nameINE;
            selectImage();
        });

        LinearLayout layoutControles = findViewById(R.id.layoutControles);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(20,0,20,10);

        LinearLayout.LayoutParams layoutParamsAlumnos = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsAlumnos.setMargins(20,10,20,0);

        // The stored setting must hold a JSON array whose elements have "nombre" and "codigo".
        String  jsonMisAlumnos = Configuration.getConfiguracion(contexto, "alumnos").getValor();
        alumnosArray = Configuration.getParseElement(jsonMisAlumnos).getAsJsonArray();
        for(int i =0;i<alumnosArray.size();i++){
            JsonObject jsonObject = alumnosArray.get(i).getAsJsonObject();

            CheckBox checkAlumno = new CheckBox(contexto);
            // Ids run from 1 to n and map back to array index i, since the submit handler looks up
            // findViewById(i+1). With 3 students the ids are 1, 2 and 3.
            checkAlumno.setId(i+1);
            checkAlumno.setLayoutParams(layoutParamsAlumnos);
            checkAlumno.setText(jsonObject.get("nombre").getAsString());
            checkAlumno.setTextColor(ContextCompat.getColor(contexto, R.color.colorLabelMain));
            // The student code is kept in the tag and read back when building the selected list.
            checkAlumno.setTag(jsonObject.get("codigo").getAsString());
            checkAlumno.setTextSize(20);

            layoutControles.addView(checkAlumno);
        }


        EditText txtNombre = findViewById(R.id.txtNombre);
        EditText txtParentesco = findViewById(R.id.txtParentesco);
        EditText txtTelefono = findViewById(R.id.txtTelefono);

        Button cmdSolicitar = findViewById(R.id.cmdSolicitar);
        if(Configuration.isExpress) {
            cmdSolicitar.setText("Registrar Autorización");
        }
        cmdSolicitar.setOnClickListener(v -> {
            int i= 0;
            StringBuilder alumnos = new StringBuilder();
            // Builds a comma-prefixed list. With codes A1 and B2 checked the result is ",A1,B2",
            // and it is sent as is.
            while(i <alumnosArray.size()){
                CheckBox checkAlumno = findViewById(i+1);
                if(checkAlumno.isChecked()) {
                    alumnos.append(",");
                    alumnos.append(checkAlumno.getTag().toString());
                }
                i++;
            }

            // An empty builder means no box was checked.
            if(alumnos.length() == 0){
                Configuration.showAlert(contexto, "Seleccione al menos un alumno para permitir");
                return;
            }

            final String nombre = txtNombre.getText().toString().trim();
            final String parentesco = txtParentesco.getText().toString().trim();
            final String telefono = txtTelefono.getText().toString().trim();
            final String seleccionados = alumnos.toString();
            if(nombre.equals("")){
                Configuration.showAlert(contexto, "Introduzca un nombre");
                txtNombre.requestFocus();
                return;
            }
            else if(parentesco.equals("")){
                Configuration.showAlert(contexto, "Introduzca un parentesco");
                txtParentesco.requestFocus();
                return;
            }
            else if(telefono.length() != 10){
                Configuration.showAlert(contexto, "Introduzca un teléfono a 10 dígitos");
                txtTelefono.requestFocus();
                return;
            }
            else if(!capturadoFoto){
                Configuration.showAlert(contexto, "Capture la foto de la persona");
                cmdCapturarFoto.requestFocus();
                return;
            }
            else if(!capturadoINE){
                Configuration.showAlert(contexto, "Capture la identificación de la persona");
                cmdCapturarINE.requestFocus();
                return;
            }

            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(contexto);
            alertDialog.setCancelable(true);
            alertDialog.setTitle(R.string.title);
            if(Configuration.isExpress) {
                alertDialog.setMessage("¿Confirma enviar la Autorización Express?");
            }
            else{
                alertDialog.setMessage("¿Confirma enviar la solicitud de persona autorizada?");
            }
            alertDialog.setPositiveButton("Confirmar",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The stored "email_user" value is sent as the "email" field.
                                Parametros parametros = Configuration.getConfiguracion(contexto,"email_user");

                                String[] imagenes = {nameFoto,nameINE};
                                JsonObject oJSON = new JsonObject();
                                for(String archivo : imagenes) {
                                    File file = new File(Configuration.getFileName(archivo));
                                    // The whole file is read into an array sized to the file's
                                    // length; the path comes from getFileName with the base name.
                                    byte[] data = new byte[(int) file.length()];
                                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                                        fileInputStream.read(data);
                                    }
                                    // URL_SAFE uses '-' and '_' in place of '+' and '/', and
                                    // NO_WRAP leaves out line breaks. The result is stored as
                                    // "imagen" plus the base name.
                                    String encoded = Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
                                    oJSON.addProperty("imagen"+archivo, encoded);
                                }

                                oJSON.addProperty("accion","getAutorizacionSolicitud");
                                oJSON.addProperty("g_from", Configuration.getG_from());
                                oJSON.addProperty("token", Configuration.getToken());
                                oJSON.addProperty("nivel", Configuration.getNivel());
                                oJSON.addProperty("nombre", nombre);
                                oJSON.addProperty("parentesco", parentesco);
                                oJSON.addProperty("telefono", telefono);
                                oJSON.addProperty("email", parametros.getValor());
                                oJSON.addProperty("alumnos", seleccionados);
                                oJSON.addProperty("usuarioApp",Configuration.getUsuario());
                                // "1" marks an express authorization; otherwise an empty string is
                                // sent.
                                oJSON.addProperty("express",Configuration.isExpress ? "1" : "");

                                JsonObject oJSONURL = new JsonObject();
                                oJSONURL.addProperty("opciones",oJSON.toString());

                                new WebServices() {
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
                                }.execute("getServicio", oJSONURL);

                             } catch (FileNotFoundException e) {
                                 e.printStackTrace();
                             } catch (IOException e) {
                                 e.printStackTrace();
                             }
                        }
                    });
            // The empty handler still closes the dialog, because AlertDialog buttons dismiss it on
            // click.
            alertDialog.setNegativeButton("Cancelar", (dialog, which) -> {

            });
            final AlertDialog dialog = alertDialog.create();
            // This overrides the builder's setCancelable(true), so only the two buttons can close
            // the dialog.
            dialog.setCancelable(false);
            dialog.show();
        });

    }

    /**
     * "error" shows the message and keeps the form open. In express mode, "ok" stores the server
     * value and opens frmMiqr; otherwise it shows the server text with showAlertClose.
     */
    private void setProcessResult(String strProcess) {
        JsonObject jsonObject = Configuration.getParseElement(strProcess).getAsJsonObject();
        if(jsonObject.has("error")){
            String msg = jsonObject.get("error").getAsString();
            Configuration.showAlert(contexto, Configuration.getError(msg));
        }
        else if (jsonObject.has("ok")) {
            if(Configuration.isExpress) {
                Intent intent = new Intent(contexto, frmMiqr.class);
                // Stored in the static field before frmMiqr is started.
                Configuration.auxiliarOrigen = jsonObject.get("ok").getAsString();
                startActivity(intent);
            }
            else {
                Configuration.showAlertClose(contexto, jsonObject.get("ok").getAsString());
            }
        }
        else {
            Configuration.showAlert(contexto, "AUTApp- Información recibida no válida");
        }
    }

    //CAPTURA IMAGENES
    private void selectImage() {
        // A new Multimedia helper is built per request, with the permission explanation text
        // passed to selectImage.
        Multimedia multimedia = new Multimedia(contexto, this);
        multimedia.selectImage("Se necesita el permiso de Almacenamiento y Cámara para leer o capturar la imagen");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; any other result code returns without calling super.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Configuration.REQUEST_IMAGE_CAPTURE || requestCode == Configuration.REQUEST_IMAGE_SELECT) {
                Multimedia multimedia = new Multimedia(contexto, this);
                // An empty return from processImage leaves the capture flag and icon unchanged.
                String file = multimedia.processImage(currentFile, requestCode, data);
                if(!file.isEmpty()){
                    if(currentFile.equalsIgnoreCase(nameFoto)) {
                        ImageView imageView = findViewById(R.id.imgCapturarFoto);
                        capturadoFoto = true;
                        imageView.setImageDrawable(ContextCompat.getDrawable(contexto, R.drawable.ic_cameraok));
                    }
                    else if(currentFile.equalsIgnoreCase(nameINE)) {
                        ImageView imageView = findViewById(R.id.imgCapturarINE);
                        capturadoINE = true;
                        imageView.setImageDrawable(ContextCompat.getDrawable(contexto, R.drawable.ic_cameraok));
                    }
                }
            }
            else {
                // OK results with other request codes are passed on to super.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
