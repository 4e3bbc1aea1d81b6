/*
 * Shows, replaces, removes or downloads the profile photo of the student held in Configuration,
 * with isDescargaFotoInstitucional choosing the mode. In capture mode a new photo arrives through
 * onActivityResult into fotoNueva. The update or remove request goes to WebServices, and
 * setProcessResult then renames fotoNueva over fotoActual or deletes fotoActual. In download mode
 * the update button asks the service for a path, and setProcessResultDescarga fetches it with
 * DownloadFile while the shared pd dialog stays open across both steps. Buttons are wired only
 * when the permission check in onCreate passes.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class frmPerfilAlumno extends AppCompatActivity {

    /**
     * Wait dialog shared by every request on this screen. In download mode it spans two async
     * steps, so each ending branch of setProcessResultDescarga must dismiss it.
     */
    AlertDialog pd;

    /**
     * Activity reference for the listeners and anonymous tasks, where this would refer to the
     * inner object instead.
     */
    Context contexto = this;

    /**
     * Stored profile photo path built from Perfil_ plus the student code; it stays empty when
     * permission is refused, and it is the target of the rename and delete in setProcessResult.
     */
    String fotoActual = "";
    /**
     * Path of a fresh capture saved under the PerfilNuevo_ prefix; it is moved onto fotoActual
     * only after the server answers ok.
     */
    String fotoNueva = "";

    /**
     * True only after a capture returns a non-empty path; capture-mode update checks it before
     * reading fotoNueva.
     */
    boolean listo = false;

    /**
     * A field initializer, so it is evaluated once per activity instance and fixes download mode
     * or capture mode for the whole life of the screen.
     */
    boolean isDescargaFotoInstitucional = Configuration.isDescargaFotoInstitucional(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmperfilalumno);

        Configuration.backToolBar(this);

        TextView txtNombre = findViewById(R.id.txtNombre);
        txtNombre.setText(Configuration.alumno_nombre);

        Button cmdRemover = findViewById(R.id.cmdRemover);
        Button cmdCapturarFoto = findViewById(R.id.cmdCapturarFoto);

        // Download mode hides remove and capture; the update button stays visible and becomes the
        // download trigger.
        if (isDescargaFotoInstitucional) {

            TextView txtTitulo = findViewById(R.id.txtTitulo);
            txtTitulo.setText("Descarga la foto institucional del alumno");

            cmdRemover.setVisibility(View.GONE);
            cmdCapturarFoto.setVisibility(View.GONE);

        }

        // Download mode checks only storage permission, while capture mode uses the general check,
        // matching the camera / files wording of the alert below.
        boolean autorizaAlmacenamiento = (isDescargaFotoInstitucional) ? Configuration.checkPermissionStorage(contexto) :
                Configuration.checkPermisosGeneral(contexto);

        if ( autorizaAlmacenamiento ) {

            // Reached only with permission, so when permission is refused fotoActual stays empty
            // and none of the buttons get listeners.
            fotoActual = Configuration.getFileName("Perfil_" + Configuration.alumno_codigo);

            boolean existe = new File(fotoActual).exists();

            // With no stored photo the remove button is hidden, since there is nothing to delete,
            // and the image view keeps its layout default.
            if (existe) {

                Bitmap myBitmap = BitmapFactory.decodeFile(fotoActual);

                ImageView imgAlumno = findViewById(R.id.imgAlumno);
                imgAlumno.setImageBitmap(myBitmap);

                // In download mode the remove button is already GONE, so no listener is attached
                // to it.
                if (isDescargaFotoInstitucional==false) {

                    cmdRemover.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            new AlertDialog.Builder(contexto)
                                    .setTitle(R.string.title)
                                    .setMessage("¿Remover la foto de perfil para " + Configuration.alumno_nombre + "?")

                                    .setNegativeButton("No", (dialog, which) -> dialog.cancel())
                                    .setPositiveButton("Remover", new DialogInterface.OnClickListener() {


                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            JsonObject jsonParam = new JsonObject();

                                            jsonParam.addProperty("accion", "getAlumnoPerfilActualizar");
                                            jsonParam.addProperty("g_from", Configuration.getG_from());
                                            jsonParam.addProperty("token", Configuration.getToken());
                                            jsonParam.addProperty("nivel", Configuration.getNivel());
                                            jsonParam.addProperty("alumnoCode", Configuration.alumno_codigo);
                                            // The literal Remover in imagen marks a removal in
                                            // place of Base64 data; updates use the same action
                                            // name with real image data.
                                            jsonParam.addProperty("imagen", "Remover");

                                            jsonParam.addProperty("usuarioApp", Configuration.getUsuario());

                                            JsonObject jsonParamGen = new JsonObject();

                                            jsonParamGen.addProperty("opciones", jsonParam.toString());

                                            WebServices servicioWebRemoto = new WebServices() {

                                                @Override
                                                protected String doInBackground(Object... parametros) {

                                                    return super.doInBackground(parametros);
                                                }

                                                @Override
                                                protected void onPreExecute() {

                                                    super.onPreExecute();

                                                    // Uses the shared pd field, which onPostExecute
                                                    // dismisses before handling the reply.
                                                    pd = Configuration.getDialogo(contexto);
                                                    pd.show();
                                                }

                                                @Override
                                                protected void onPostExecute(String resultadoServicioWeb) {

                                                    pd.dismiss();

                                                    // true tells setProcessResult to delete fotoActual
                                                    // rather than move fotoNueva onto it.
                                                    setProcessResult(resultadoServicioWeb, true);

                                                }
                                            };

                                            servicioWebRemoto.execute("getServicio", jsonParamGen);

                                        }
                                    })
                                    .setIcon(R.mipmap.ic_launcher)
                                    .show();
                        }

                    });

                }

            }
            else cmdRemover.setVisibility(View.GONE);

            // Capture is wired whether or not a stored photo exists, so a first photo can still be
            // added.
            if (isDescargaFotoInstitucional==false) {

                cmdCapturarFoto.setOnClickListener(
                        (v) -> {
                            selectImage();
                        }
                );

            }

            Button cmdActualizar = findViewById(R.id.cmdActualizar);
            cmdActualizar.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            // One button with two meanings: download in institucional mode, upload
                            // of fotoNueva otherwise.
                            if (isDescargaFotoInstitucional) {

                                new AlertDialog.Builder(contexto)
                                        .setTitle(R.string.title)
                                        .setMessage("¿Descargar la foto institucional para " + Configuration.alumno_nombre + "?")

                                        .setNegativeButton("No", (dialog, which) -> dialog.cancel())
                                        .setPositiveButton("Descargar", new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        // The dialog is shown here rather than in
                                                        // onPreExecute because it must stay open through the
                                                        // web call and the file download that follows.
                                                        // setProcessResultDescarga closes it in every branch.
                                                        pd = Configuration.getDialogo(contexto);
                                                        pd.show();

                                                        JsonObject jsonParam = new JsonObject();

                                                        // Only the student and session values are sent; the
                                                        // ok value in the reply is a relative path that is
                                                        // appended to the service URL.
                                                        jsonParam.addProperty("accion", "getAlumnoPerfilDescargar");
                                                        jsonParam.addProperty("g_from", Configuration.getG_from());
                                                        jsonParam.addProperty("token", Configuration.getToken());
                                                        jsonParam.addProperty("nivel", Configuration.getNivel());
                                                        jsonParam.addProperty("alumnoCode", Configuration.alumno_codigo);

                                                        jsonParam.addProperty("usuarioApp", Configuration.getUsuario());

                                                        JsonObject jsonParamGen = new JsonObject();

                                                        jsonParamGen.addProperty("opciones", jsonParam.toString());

                                                        WebServices servicioWebRemoto = new WebServices() {

                                                            @Override
                                                            protected String doInBackground(Object... parametros) {

                                                                return super.doInBackground(parametros);
                                                            }

                                                            @Override
                                                            protected void onPreExecute() {

                                                                super.onPreExecute();

                                                            }

                                                            @Override
                                                            protected void onPostExecute(String resultadoServicioWeb) {

                                                                // pd is deliberately left open here; the download
                                                                // step started by setProcessResultDescarga still uses
                                                                // it.
                                                                setProcessResultDescarga(resultadoServicioWeb);

                                                            }
                                                        };

                                                        servicioWebRemoto.execute("getServicio", jsonParamGen);

                                                    }
                                                })
                                                .setIcon(R.mipmap.ic_launcher)
                                                .show();

                            }
                            else {

                                // Upload needs a capture first; nothing is sent while listo is
                                // false.
                                if (!listo) Configuration.showAlert(contexto, "Capture una nueva foto de Perfil para " + Configuration.alumno_nombre);
                                else {

                                    new AlertDialog.Builder(contexto)
                                            .setTitle(R.string.title)
                                            .setMessage("¿Actualizar la foto de Perfil para " + Configuration.alumno_nombre + "?")

                                            .setNegativeButton("No", (dialog, which) -> dialog.cancel())
                                            .setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            try {

                                                                JsonObject jsonParam = new JsonObject();

                                                                // Same action as the remove request, but with Base64
                                                                // image data in imagen instead of the Remover
                                                                // marker.
                                                                jsonParam.addProperty("accion", "getAlumnoPerfilActualizar");
                                                                jsonParam.addProperty("g_from", Configuration.getG_from());
                                                                jsonParam.addProperty("token", Configuration.getToken());
                                                                jsonParam.addProperty("nivel", Configuration.getNivel());
                                                                jsonParam.addProperty("alumnoCode", Configuration.alumno_codigo);

                                                                jsonParam.addProperty("usuarioApp", Configuration.getUsuario());

                                                                File archivoFoto = new File(fotoNueva);
                                                                // The whole file is read into a buffer of its byte
                                                                // length; a 120000-byte photo encodes to 160000
                                                                // URL-safe characters with no line breaks.
                                                                int len = (int) archivoFoto.length();

                                                                byte[] bytesImagen = new byte[len];
                                                                try (FileInputStream fis = new FileInputStream(archivoFoto)) {
                                                                    fis.read(bytesImagen);
                                                                }

                                                                jsonParam.addProperty("imagen", Base64.encodeToString(bytesImagen, Base64.URL_SAFE | Base64.NO_WRAP));

                                                                JsonObject jsonParamGen = new JsonObject();

                                                                jsonParamGen.addProperty("opciones", jsonParam.toString());

                                                                WebServices servicioWebRemoto = new WebServices() {

                                                                    @Override
                                                                    protected String doInBackground(Object... parametros) {

                                                                        return super.doInBackground(parametros);
                                                                    }

                                                                    @Override
                                                                    protected void onPreExecute() {

                                                                        super.onPreExecute();

                                                                        // Shown on the shared field and dismissed in
                                                                        // onPostExecute before the reply is handled.
                                                                        pd = Configuration.getDialogo(contexto);
                                                                        pd.show();
                                                                    }

                                                                    @Override
                                                                    protected void onPostExecute(String resultadoServicioWeb) {

                                                                        pd.dismiss();

                                                                        // false makes setProcessResult move fotoNueva onto
                                                                        // fotoActual.
                                                                        setProcessResult(resultadoServicioWeb, false);

                                                                    }
                                                                };

                                                                servicioWebRemoto.execute("getServicio", jsonParamGen);

                                                            } catch (FileNotFoundException e) {
                                                                // A read failure only prints the stack trace: no
                                                                // dialog is shown, no request is sent, and listo
                                                                // stays true.
                                                                e.printStackTrace();
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }

                                                        }
                                                    })
                                            .setIcon(R.mipmap.ic_launcher)
                                            .show();

                                }

                            }

                        }
                    }
            );

        }
        else {

            Configuration.showAlertPermiso(contexto, "Se necesita acceso de la cámara / archivos para poder asignar la foto de perfil", true);

        }

    }

    private void setProcessResult(String resultadoServicioWeb, boolean removerFoto){

        // Keys are checked in order, error and then ok; a reply with neither gets the PERApp
        // message and leaves the files unchanged.
        JsonObject jsonResultado = Configuration.getParseElement(resultadoServicioWeb).getAsJsonObject();

        if (jsonResultado.has("error")) Configuration.showAlert(contexto, Configuration.getError(jsonResultado.get("error").getAsString()));
        else
            if (jsonResultado.has("ok")) {

                if (!removerFoto){

                    File archivoTemporal = new File(fotoNueva);
                    // Moves the confirmed capture onto the stored profile path, so the next
                    // opening of the screen shows it.
                    archivoTemporal.renameTo( new File (fotoActual) );

                }
                else {

                    File archivoActual = new File(fotoActual);
                    // The exists check skips the delete when the file is already gone; the success
                    // message follows either way.
                    if (archivoActual.exists()) archivoActual.delete();

                }

                Configuration.showAlertClose(contexto, jsonResultado.get("ok").getAsString());

            }
            else Configuration.showAlert(contexto, "PERApp- Información recibida no válida");

    }

    private void setProcessResultDescarga(String resultadoServicioWeb){

        // The error and invalid-reply branches dismiss pd at once, while the ok branch leaves that
        // to the download task's onPostExecute.
        JsonObject jsonResultado = Configuration.getParseElement(resultadoServicioWeb).getAsJsonObject();

        if (jsonResultado.has("error")) {

            pd.dismiss();

            Configuration.showAlert(contexto, Configuration.getError(jsonResultado.get("error").getAsString()));

        }
        else
            if (jsonResultado.has("ok")) {

                String[] urls = new String[1];

                // The download address is the service base URL followed by the relative path from
                // ok, held in an array because the task's execute takes varargs.
                urls[0] = Configuration.getUrlWebService() + jsonResultado.get("ok").getAsString();

                // Target file name for DownloadFile; student code 1024 gives /Perfil_1024.jpg.
                String fileName = "/Perfil_" + Configuration.alumno_codigo + ".jpg";

                DownloadFile downloader = new DownloadFile(contexto, fileName) {

                    @Override
                    protected void onPostExecute(String result) {

                        // super.onPostExecute runs before pd is dismissed and before isOk is read
                        // to choose the message.
                        super.onPostExecute(result);

                        pd.dismiss();

                        // Success does not refresh the image view, so the message asks the user to
                        // reopen the screen.
                        if (isOk()) Configuration.showAlertClose(contexto, "Se ha descargado correctamente la foto. Vuelva ingresar al módulo para que se vean reflejados los cambios.");
                        else Configuration.showAlertClose(contexto, "No se logró descargar la foto. Intenta de nuevo.");

                    }

                };

                downloader.execute(urls);

            }
            else {

                pd.dismiss();

                Configuration.showAlert(contexto, "PERApp- Información recibida no válida");

            }

    }

    private void selectImage() {

        // Unlike frmPagos, no explanation text is passed to selectImage here.
        new Multimedia(contexto, this).selectImage();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Non-OK results are ignored, and any earlier capture is kept.
        if (resultCode == RESULT_OK) {

            // Request codes 1 and 2 come from the image capture started by Multimedia
            if ((requestCode == Configuration.REQUEST_IMAGE_CAPTURE) || requestCode == Configuration.REQUEST_IMAGE_SELECT) {

                Multimedia multi = new Multimedia(contexto, this);

                // The PerfilNuevo_ prefix keeps the new capture apart from the current Perfil_
                // file until the server confirms the update.
                String foto = multi.processImage("PerfilNuevo_" + Configuration.alumno_codigo, requestCode, data);

                if (!foto.isEmpty()) {
                    fotoNueva = foto;

                    // The new image is previewed over the current one; nothing is uploaded until
                    // update is pressed and confirmed.
                    Bitmap bitmap = BitmapFactory.decodeFile(fotoNueva);

                    ImageView imgAlumno = findViewById(R.id.imgAlumno);
                    imgAlumno.setImageBitmap(bitmap);

                    // Set only after fotoNueva holds a non-empty path, so the update handler never
                    // reads an empty path.
                    listo = true;

                }

            }
            else super.onActivityResult(requestCode, resultCode, data);

        }
    }

}
