/*
 * Registers an outside visitor from a form holding a name, one or more areas drawn as checkboxes
 * from the stored "areas" configuration, optional comments and a captured identification photo.
 * The capture button sets currentFile and hands off to Multimedia; onActivityResult processes the
 * returned image and sets capturadoINE, which the submit handler checks before it will send
 * anything. After validation and a confirmation dialog, the handler reads the saved image file,
 * Base64-encodes it into the request and posts getVisitaExterna through WebServices, and
 * setProcessResult shows the outcome.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class frmVisitasExternas extends AppCompatActivity {
    Context contexto = this;
    /**
     * Kept as a field so the submit handler loops over the same number of entries as checkboxes
     * were created, which keeps the id lookups in range.
     */
    JsonArray jsaAreas;

    Button cmdCapturarINE;
    /**
     * Becomes true only in onActivityResult after an image is processed successfully; submission
     * is refused while it is false.
     */
    boolean capturadoINE = false;

    /**
     * Names which image a pending camera or gallery result belongs to; set just before selectImage
     * and read back in onActivityResult.
     */
    private String currentFile ="";
    /**
     * Used both as the key for Configuration.getFileName when reading the saved photo and as the
     * suffix of the request property, giving "imagenINE".
     */
    final String nameINE = "INE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmvisitasexternas);
        Configuration.backToolBar(frmVisitasExternas.this);

        cmdCapturarINE = findViewById(R.id.cmdCapturarINE);
        cmdCapturarINE.setOnClickListener(view -> {
            // currentFile must be set before the picker opens, because onActivityResult uses it to
            // decide which image view and flag to update.
            currentFile = nameINE;
            selectImage();
        });

        final EditText txtNombre = findViewById(R.id.txtNombre);

        LinearLayout layoutArea = findViewById(R.id.layoutArea);
        LinearLayout.LayoutParams layoutAreaParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutAreaParams.setMargins(20, 10, 20, 0);

        // The stored "areas" value is parsed and must be a JSON array of objects each carrying an
        // "area" string.
        jsaAreas = Configuration.getParseElement(Configuration.getConfiguracion(contexto, "areas").getValor()).getAsJsonArray();

        // Each area checkbox gets the view id (index + 1) so it can be looked up later
        for (int i = 0; i < jsaAreas.size(); i++)
        {
            JsonObject jsoArea = jsaAreas.get(i).getAsJsonObject();

            CheckBox chkArea = new CheckBox(contexto);
            chkArea.setId(i + 1);
            chkArea.setLayoutParams(layoutAreaParams);
            chkArea.setText(jsoArea.get("area").getAsString());
            chkArea.setTextColor(ContextCompat.getColor(contexto, R.color.colorLabelMain));
            // The tag holds the area name that is read back at submit time and sent to the server.
            chkArea.setTag(jsoArea.get("area").getAsString());
            chkArea.setTextSize(20);
            layoutArea.addView(chkArea);
        }

        final EditText txtComentarios = findViewById(R.id.txtComentarios);

        Button cmdIngresar = findViewById(R.id.cmdIngresar);
        cmdIngresar.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Both inputs are trimmed, so a name made only of spaces counts as empty and fails
                // validation.
                String sNombre = txtNombre.getText().toString().trim();
                String sComentario = txtComentarios.getText().toString().trim();
                StringBuilder sbArea = new StringBuilder();

                CheckBox chkArea;
                for (int i = 0; i < jsaAreas.size(); i++)
                {
                    // Looks up each checkbox by the same i + 1 id it was given in onCreate.
                    chkArea = findViewById(i + 1);
                    if (chkArea.isChecked())
                    {
                        // Every checked area is prefixed with "###"; checking areas A and B yields
                        // "###A###B", and an empty builder means none was checked.
                        sbArea.append("###");
                        sbArea.append(chkArea.getTag().toString());
                    }
                }

                // Validation runs in order (name, then area, then photo) and shows only the first
                // failing message.
                if (sNombre.isEmpty())
                {
                    Configuration.showAlert(contexto, "Introduzca el nombre de la persona");
                    txtNombre.requestFocus();
                }
                else if (sbArea.toString().isEmpty())
                {
                    Configuration.showAlert(contexto, "Selecciona un área de visita");
                }
                else if (!capturadoINE)
                {
                    Configuration.showAlert(contexto, "Capture la foto de la Identificación");
                }
                else
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(contexto);
                    // The confirmation text includes the raw builder contents, leading "###"
                    // separator included.
                    alertDialogBuilder.setTitle(R.string.title)
                            .setMessage("¿Registrar la entrada a " + sbArea + "?")
                            .setNegativeButton("No", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton("Ingresar", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    try
                                    {
                                        JsonObject jsoDatos = new JsonObject();

                                        jsoDatos.addProperty("accion", "getVisitaExterna");
                                        jsoDatos.addProperty("g_from", Configuration.getG_from());
                                        jsoDatos.addProperty("token", Configuration.getToken());
                                        jsoDatos.addProperty("nivel", Configuration.getNivel());
                                        jsoDatos.addProperty("nombre", sNombre);
                                        // substring(3) drops the leading "###", so "###A###B" is
                                        // sent as "A###B".
                                        jsoDatos.addProperty("area", sbArea.toString().substring(3));
                                        jsoDatos.addProperty("comentarios", sComentario);
                                        jsoDatos.addProperty("usuarioApp",Configuration.getUsuario());

                                        String[] archivos = new String[]{nameINE};

                                        String encodeBase64, nombreImg;

                                        byte[] bytesImage;

                                        for (String s : archivos)
                                        {
                                            nombreImg = Configuration.getFileName(s);

                                            File file = new File(nombreImg);
                                            // The buffer is sized from the file length cast to int
                                            // and filled with a single read call.
                                            bytesImage = new byte[(int) file.length()];
                                            try (FileInputStream fis = new FileInputStream(file)) {
                                                fis.read(bytesImage);
                                            }
                                            // URL_SAFE uses '-' and '_' instead of '+' and '/',
                                            // and NO_WRAP leaves out line breaks, so the encoded
                                            // photo is one continuous string inside the JSON.
                                            encodeBase64 = Base64.encodeToString(bytesImage, Base64.URL_SAFE | Base64.NO_WRAP);
                                            jsoDatos.addProperty("imagen" + s, encodeBase64);
                                        }

                                        JsonObject jsoParametros = new JsonObject();
                                        jsoParametros.addProperty("opciones", jsoDatos.toString());

                                        // The request is only sent after every image has been read
                                        // and encoded; an exception in the loop skips straight to
                                        // the catch blocks.
                                        new WebServices()
                                        {
                                            AlertDialog pd;

                                            @Override
                                            protected String doInBackground(Object... params)
                                            {
                                                return super.doInBackground(params);
                                            }

                                            @Override
                                            protected void onPreExecute()
                                            {
                                                super.onPreExecute();
                                                pd = Configuration.getDialogo(contexto);
                                                pd.show();
                                            }

                                            @Override
                                            protected void onPostExecute(String resultado)
                                            {
                                                pd.dismiss();
                                                setProcessResult(resultado);
                                            }
                                        }.execute("getServicio", jsoParametros);
                                    } catch (FileNotFoundException e)
                                    {
                                        // When the photo cannot be read, the stack trace is
                                        // printed, no request is sent and no message is shown to
                                        // the user.
                                        e.printStackTrace();
                                    } catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setIcon(R.mipmap.ic_launcher)
                            .show();
                }
            }
        });
    }

    /**
     * Shows a server error with showAlert and a successful "ok" message with showAlertClose;
     * "error" wins when both keys are present, and any other reply gets the fixed invalid-data
     * message.
     */
    private void setProcessResult(String resultado)
    {
        JsonObject jso;

        jso = Configuration.getParseElement(resultado).getAsJsonObject();

        if (jso.has("error"))
        {
            Configuration.showAlert(contexto, Configuration.getError(jso.get("error").getAsString()));
        }
        else if (jso.has("ok"))
        {
            Configuration.showAlertClose(contexto, jso.get("ok").getAsString());
        }
        else{
            Configuration.showAlert(contexto, "Información recibida no válida. VisExt-App");
        }
    }

    private void selectImage()
    {
        // Multimedia receives both the context and the activity; its result comes back through
        // onActivityResult.
        Multimedia multimedia = new Multimedia(contexto, frmVisitasExternas.this);
        multimedia.selectImage("Se necesita acceso de la cámara para poder capturar el INE", true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results with any result code other than RESULT_OK are ignored entirely, so a cancelled
        // capture leaves capturadoINE unchanged.
        if (resultCode == RESULT_OK)
        {
            // Request codes 1 and 2 come from the camera and gallery pickers
            if (requestCode == Configuration.REQUEST_IMAGE_CAPTURE || requestCode == Configuration.REQUEST_IMAGE_SELECT)
            {
                Multimedia multimedia = new Multimedia(contexto, frmVisitasExternas.this);
                // processImage stores the image under the name in currentFile and returns its
                // filename; an empty string means nothing was saved, and the form state is then
                // left as it was.
                String filename = multimedia.processImage(currentFile, requestCode, data);
                if (!filename.isEmpty())
                {
                    ImageView imgCapturado;
                    // The comparison ignores case, and only the identification image updates the
                    // flag and swaps the icon to the confirmation drawable.
                    if (currentFile.equalsIgnoreCase(nameINE))
                    {
                        imgCapturado = findViewById(R.id.imgCapturarINE);
                        capturadoINE = true;
                        imgCapturado.setImageDrawable(ContextCompat.getDrawable(contexto, R.drawable.ic_cameraok));
                    }
                }
            }
            else
            {
                // Request codes other than the two image pickers are passed on to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

}
