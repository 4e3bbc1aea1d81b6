/*
 * Changes the user's login password. The screen takes the current password, a new one and its
 * confirmation, checks them locally, and after confirmation posts MD5 hashes of both to the
 * server. When Configuration.auxiliarContrasena is non-empty, it pre-fills the current password
 * and also marks that the user should go on to the main menu once the change succeeds. The new
 * password is kept in a field because setProcessResult runs after the server answers and must
 * store it then.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.syvovan.apprender.database.Parametros;

public class frmContrasena extends AppCompatActivity {
    Context contexto = this;
    /**
     * Filled on each press of Cambiar and read again in setProcessResult after the server replies.
     */
    private String contrasenaNueva = "";
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmcontrasena);
        Configuration.backToolBar(this);

        EditText txtContrasenaAnterior = findViewById(R.id.txtContrasenaActual);
        txtContrasenaAnterior.setText(Configuration.auxiliarContrasena);
        EditText txtContrasenaNueva = findViewById(R.id.txtContrasenaNueva);
        // When the current password is already filled in, focus goes straight to the new one.
        if(!Configuration.auxiliarContrasena.isEmpty()){
            txtContrasenaNueva.requestFocus();
        }else{
            txtContrasenaAnterior.requestFocus();
        }
        EditText txtContrasenaConfirmar = findViewById(R.id.txtContrasenaConfirmar);

        txtContrasenaAnterior.setTypeface(Typeface.DEFAULT);
        txtContrasenaNueva.setTypeface(Typeface.DEFAULT);
        txtContrasenaConfirmar.setTypeface(Typeface.DEFAULT);

        Button btnCambiar = findViewById(R.id.cmdCambiar);
        btnCambiar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // All three values are trimmed, so leading or trailing spaces are never part of a
                // password that is hashed or saved.
                String contrasenaAnterior  = txtContrasenaAnterior.getText().toString().trim();
                contrasenaNueva  = txtContrasenaNueva.getText().toString().trim();
                String contrasenaConfirmar  = txtContrasenaConfirmar.getText().toString().trim();
                if(contrasenaAnterior.isEmpty()){
                    Configuration.showAlert(contexto, "Introduzca su contraseña actual");
                    txtContrasenaAnterior.requestFocus();
                }else if(contrasenaNueva.isEmpty()){
                    Configuration.showAlert(contexto, "Introduzca su contraseña nueva");
                    txtContrasenaNueva.requestFocus();
                }else if(!contrasenaNueva.equals(contrasenaConfirmar)){
                    Configuration.showAlert(contexto, "Las contraseñas no coinciden");
                }else{
                    new AlertDialog.Builder(contexto)
                            .setTitle(R.string.title)
                            .setMessage("¿Confirma actualizar tu contraseña para ingresar a la App?")
                            .setNegativeButton("No", (dialog, which) -> dialog.cancel())
                            .setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The e-mail is read from the stored email_user setting at
                                    // confirmation time and is sent to identify the account.
                                    Parametros emailParametro = Configuration.getConfiguracion(contexto, "email_user");
                                    JsonObject js = new JsonObject();
                                    js.addProperty("accion", "getLoginActualizar");
                                    js.addProperty("g_from", Configuration.getG_from());
                                    js.addProperty("token", Configuration.getToken());
                                    js.addProperty("nivel", Configuration.getNivel());
                                    js.addProperty("email", emailParametro.getValor());
                                    // Only MD5 hashes of the current and new passwords go into the
                                    // request, never the typed text.
                                    js.addProperty("actual", Configuration.getMD5(contrasenaAnterior));
                                    js.addProperty("nueva", Configuration.getMD5(contrasenaNueva));
                                    js.addProperty("usuarioApp", Configuration.getUsuario());

                                    JsonObject jso = new JsonObject();
                                    jso.addProperty("opciones", js.toString());
                                    new WebServices(){
                                        AlertDialog pd;
                                        protected String doInBackground(Object... argsJS) {
                                            return super.doInBackground(argsJS);
                                        }
                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            pd = Configuration.getDialogo(contexto);
                                            pd.show();
                                        }
                                        protected void onPostExecute(String result) {
                                            pd.dismiss();
                                            setProcessResult(result);
                                        }
                                    }.execute("getServicio", jso);
                                }
                            })
                            .setIcon(R.mipmap.ic_launcher)
                            .show();
                }
            }
        });
    }
    private void setProcessResult(String result){
        JsonObject jso = Configuration.getParseElement(result).getAsJsonObject();
        if(jso.has("error")){
            Configuration.showAlert(contexto, Configuration.getError(jso.get("error").getAsString()));
        }else if(jso.has("ok")){
            // The login flag is set only after the server accepts the change.
            Configuration.login = true;
            Parametros userParametros = Configuration.getConfiguracion(contexto, Configuration.getUsuario());
            // Whether a value is stored under the user's name decides how the new password is
            // kept. If one exists, it is replaced by the getCifrado result, and getLoginLista gets
            // that value with true; otherwise getLoginLista gets the plain new password with
            // false.
            if(!userParametros.getValor().isEmpty()){
                String cifrada = Configuration.getCifrado(contrasenaNueva);
                Configuration.getUpdateConfiguracion(contexto, Configuration.getUsuario(), cifrada);
                Configuration.getLoginLista(contexto, Configuration.getUsuario(), cifrada, true);
            }else{
                Configuration.getLoginLista(contexto, Configuration.getUsuario(), contrasenaNueva, false);
            }
            // Clearing auxiliarContrasena after opening the menu makes this redirect happen once;
            // nuevoMenu picks between the two main screens.
            if(!Configuration.auxiliarContrasena.isEmpty()) {
                startActivity(Configuration.nuevoMenu ?
                        new Intent().setClass(contexto, frmPrincipalNuevo.class) : new Intent().setClass(contexto, frmPrincipal.class));
                Configuration.auxiliarContrasena = "";
            }
            // On success the screen closes in both cases; after an error reply it stays open so
            // the user can try again.
            finish();
        }
    }
}
