/*
 * Shows a QR code in one of three modes. A non-tutor user sees a QR of their own user name with a
 * "USAPPrender=" prefix and no share button. A tutor in express mode gets a QR of a code taken
 * from Configuration.auxiliarOrigen, a text naming its validity, and a share button that captures
 * the screen. Any other tutor requests "getCodigoAcceso" from the server, and setProcessResult
 * shows the returned code with the stored "email_user" value. In that last mode no layout is set
 * until the response arrives.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.zxing.WriterException;
import com.syvovan.apprender.database.Parametros;

import java.io.ByteArrayOutputStream;

public class frmMiqr extends AppCompatActivity {
    Context contexto = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!Configuration.isTutor()) {
            setContentView(R.layout.activity_frmmiqr);
            Configuration.backToolBar(this);

            final TextView txtCorreo = findViewById(R.id.txtCorreo);
            txtCorreo.setText(Configuration.getUsuario());
            final ProgressBar bar = findViewById(R.id.barProgreso);
            bar.setVisibility(View.GONE);

            final Button btnCompartir = findViewById(R.id.cmdCompartir);
            btnCompartir.setVisibility(View.GONE);

            ImageView myImage = findViewById(R.id.imgQR);

            Bitmap bitmap;
            try {
                // The QR payload is the prefix joined to the user name. Encoding failure shows an
                // alert and leaves the image empty.
                bitmap = Configuration.TextToImageEncode(contexto, "USAPPrender=" + Configuration.getUsuario());
                myImage.setImageBitmap(bitmap);
            } catch (WriterException e) {
                Configuration.showAlertClose(contexto,"No se logró generar el código QR");
            }


        } else {

            if (Configuration.isExpress) {
                setContentView(R.layout.activity_frmmiqr);
                Configuration.backToolBar(this);

                // código###vigencia
                String[] aux = Configuration.auxiliarOrigen.split("###");

                final TextView txtTitulo = findViewById(R.id.txtTitulo);
                txtTitulo.setText("Código de Autorización Express");

                final TextView txtCorreo = findViewById(R.id.txtCorreo);
                String txt = "El Código de Autorización Express fue generado correctamente. Tiene la vigencia del día de hoy ###. Comparte este código con la persona indicada para que pueda recoger al(los) alumno(s) que fueron seleccionados. Es necesario que la persona autorizada muestre una Identicación Oficial con Fotografía para terminar el proceso de entrega.";
                // For an auxiliarOrigen of "X###Y", "X" becomes the QR content and "Y" replaces
                // the ### placeholder in this text. aux[1] is read without a check, so the value
                // must contain the separator.
                txt = txt.replace("###", aux[1]);
                txtCorreo.setText(txt);
                final ProgressBar bar = findViewById(R.id.barProgreso);
                bar.setVisibility(View.GONE);

                ImageView myImage = findViewById(R.id.imgQR);

                Bitmap bitmap;
                try {
                    bitmap = Configuration.TextToImageEncode(contexto, aux[0]);
                    myImage.setImageBitmap(bitmap);
                } catch (WriterException e) {
                    Configuration.showAlertClose(contexto,"No se logró generar el código QR");
                }

                final Button btnCompartir = findViewById(R.id.cmdCompartir);
                btnCompartir.setVisibility(View.VISIBLE);

                // The button is hidden during the capture so it does not appear in the shared
                // image, and it is shown again afterwards.
                btnCompartir.setOnClickListener(v -> {
                    btnCompartir.setVisibility(View.INVISIBLE);
                    Bitmap captura = screenShot(getWindow().getDecorView().getRootView());
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/png");

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    captura.compress(Bitmap.CompressFormat.PNG, 100, bytes);

                    // insertImage saves the capture to the device's image store and returns its
                    // URI as a string, which is attached as the shared stream.
                    share.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), captura, "AutorizacionExpress", null)));
                    startActivity(Intent.createChooser(share, "Compartir el Código de Autorización"));
                    btnCompartir.setVisibility(View.VISIBLE);
                });


            } else {
                JsonObject jo = new JsonObject();
                jo.addProperty("accion", "getCodigoAcceso");
                jo.addProperty("g_from", Configuration.getG_from());
                jo.addProperty("token", Configuration.getToken());
                jo.addProperty("nivel", Configuration.getNivel());
                jo.addProperty("usuarioApp",Configuration.getUsuario());

                JsonObject params = new JsonObject();
                params.addProperty("opciones", jo.toString());
                // A dialog is shown until the server answers, then setProcessResult builds the
                // screen.
                WebServices ws = new WebServices() {
                    AlertDialog pd;

                    @Override
                    protected String doInBackground(Object... args) {
                        return super.doInBackground(args);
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

                };
                ws.execute("getServicio", params);


            }
        }
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of the view's current size. The view must already
     * be laid out, because Bitmap.createBitmap rejects zero width or height.
     */
    public Bitmap screenShot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    private void setProcessResult(String respuesta) {
        JsonObject jo = Configuration.getParseElement(respuesta).getAsJsonObject();

        // The error and invalid-response paths show an alert without ever calling setContentView.
        // The layout is only set after a "codigo" arrives.
        if (jo.has("error")) {
            Configuration.showAlertClose(contexto, Configuration.getError(jo.get("error").getAsString()));
        } else {
            if (!jo.has("codigo")) {
                Configuration.showAlertClose(contexto, "Información recibida no válida. QRGen-App");
            } else {

                setContentView(R.layout.activity_frmmiqr);
                final Button btnCompartir = findViewById(R.id.cmdCompartir);
                btnCompartir.setVisibility(View.GONE);
                Configuration.backToolBar(this);

                // The text shows the stored "email_user" parameter, not Configuration.getUsuario
                // as the non-tutor mode does.
                Parametros par = Configuration.getConfiguracion(contexto, "email_user");
                final TextView txtCorreo = findViewById(R.id.txtCorreo);
                txtCorreo.setText(par.getValor());

                try {
                    // The server's "codigo" string is encoded as-is, with no prefix.
                    Bitmap bitmap = Configuration.TextToImageEncode(contexto, jo.get("codigo").getAsString());
                    ImageView myImage = findViewById(R.id.imgQR);
                    myImage.setImageBitmap(bitmap);
                } catch (WriterException e) {
                    Configuration.showAlertClose(contexto, "No se logró generar el código QR");
                }

            }
        }
    }
}
