/*
 * Login screen that either skips straight to frmSalonOpciones when kids mode is stored, or builds
 * the login form, pre-filling it from stored settings and the saved-user list. The "Ingresar"
 * button, the keyboard GO action and the Enter key all send a "getLogin" request through a
 * WebServices task. The reply is handled in setProcessResult, which stores role-specific settings
 * and opens the next screen. The link under the password sends a "getLoginRecuperar" request,
 * whose reply goes to setProcessResultRecuperar. The fields correo and contrasena carry the values
 * typed at click time over to these result handlers, which run after the request returns.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syvovan.apprender.database.Parametros;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class frmLogin extends AppCompatActivity {
    /**
     * Written by the click handlers and read later by setProcessResult once the asynchronous reply
     * arrives, so the handlers see the email and password as they were when the button was
     * pressed, not the current field text.
     */
    public String correo = "", contrasena = "";
    /**
     * Held as a field so the anonymous listeners and WebServices subclasses below can reach the
     * activity without qualifying this.
     */
    Context contexto = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These three setup calls run before the kids-mode check, so they happen on both the skip
        // path and the normal login path.
        Configuration.updateCompatibilityTLS(contexto);
        Configuration.getToken();
        Configuration.createNotificationChannel(contexto);
        //Modo kids activo? no necesita iniciar sesión
        if(!Configuration.getConfiguracion(contexto,"kids_mode").getValor().isEmpty()) {
            Parametros usuarioGuardado;
            //Asigna el nivel del usuario
            Configuration.setNivel(Configuration.getConfiguracion(contexto,"nivel").getValor());
            usuarioGuardado = Configuration.getConfiguracion(contexto,"email_user");
            Configuration.setUsuario(usuarioGuardado.getValor());
            Intent pantalla = new Intent(contexto, frmSalonOpciones.class);
            startActivity(pantalla);
            finish();
            return;
        }
        setContentView(R.layout.activity_frmlogin);
        // Used below only when its value is non-empty; on first use an empty value leaves both
        // fields blank.
        Parametros usuarioGuardado = Configuration.getConfiguracion(contexto,"email_user");

        final EditText txtCorreo =  findViewById(R.id.txtCorreo);
        final EditText txtContrasena =  findViewById(R.id.txtContrasena);
        //************************************************************************
        //Versión de la aplicación
        TextView txtVersion= findViewById(R.id.txtVersion);
        // Shows the label "Versión: " followed by the value from Configuration.getInfo("version").
        txtVersion.setText("Versión: "+Configuration.getInfo("version"));
        //************************************************************************

        txtContrasena.setTypeface(Typeface.DEFAULT);

        // With a remembered email, the form is filled from it. The password is looked up under a
        // key equal to the email itself, and the "remember" box is ticked only when that stored
        // value is non-empty. Focus moves to the password field either way.
        if(!usuarioGuardado.getValor().isEmpty()) {
            Configuration.setUsuario(usuarioGuardado.getValor());
            txtCorreo.setText(usuarioGuardado.getValor());
            Parametros contrasenaGuardada = Configuration.getConfiguracion(contexto,usuarioGuardado.getValor());
            if(!contrasenaGuardada.getValor().isEmpty()) {
                txtContrasena.setText(Configuration.getDescifrado(contrasenaGuardada.getValor()));
                CheckBox chkRecordar =  findViewById(R.id.chkRecordar);
                chkRecordar.setChecked(true);
            }
            txtContrasena.requestFocus();
            //Guarda el nivel del usuario
            Parametros nivelGuardado = Configuration.getConfiguracion(contexto,"nivel");
            Configuration.setNivel(nivelGuardado.getValor());

            // The QR and directory buttons are only set up when the stored level is "tutor",
            // compared without regard to case. Their module checks run against the previous
            // session's settings, before any new login.
            if(nivelGuardado.getValor().equalsIgnoreCase("tutor")){
                if(Configuration.appModuloEnable(this, Configuration.appModulos.appMiQR)){
                    Button qr =  findViewById(R.id.cmd_miqr);
                    qr.setVisibility(View.VISIBLE);
                    qr.setOnClickListener(view -> Configuration.appMenuAcciones(this, Configuration.appModulos.appMiQR));
                }
                if(Configuration.appModuloEnable(this, Configuration.appModulos.appDirectorio)){
                    Button btnDirectorio =  findViewById(R.id.cmdDirectorio);
                    // "directorio" is written by a successful tutor login in setProcessResult.
                    // Until then the button stays hidden even when the directory module is
                    // enabled.
                    if(!Configuration.getConfiguracion(contexto,"directorio").getValor().isEmpty()){
                        btnDirectorio.setVisibility(View.VISIBLE);
                        btnDirectorio.setOnClickListener(view -> Configuration.appMenuAcciones(this, Configuration.appModulos.appDirectorio));
                    } else {
                        btnDirectorio.setVisibility(View.GONE);
                    }
                }
            }
        }
        //Actualizar contraseña Forgot your password?
        TextView btnForgot= findViewById(R.id.txtRecuperar);
        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overwrites the shared correo field, the same one the login reply handler reads.
                correo = txtCorreo.getText().toString().trim();
                    // An empty email does nothing: there is no alert, and the confirmation dialog
                    // is not shown.
                    if(!correo.isEmpty()) {
                        new AlertDialog.Builder(contexto)
                                .setTitle(R.string.title)
                                .setMessage("¿Solicitar una nueva contraseña para ingresar a la aplicación?")
                                .setNegativeButton("No", (dialog, which) -> dialog.cancel())
                                .setPositiveButton("Solicitar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        JsonObject objSend = new JsonObject();
                                        objSend.addProperty("accion","getLoginRecuperar");
                                        objSend.addProperty("g_from",Configuration.getG_from());
                                        objSend.addProperty("email", correo);
                                        JsonObject objDatos = new JsonObject();
                                        // The service gets the request as a JSON string nested
                                        // under "opciones", not as a nested object. The login and
                                        // message-update requests below use the same wrapping.
                                        objDatos.addProperty("opciones", objSend.toString());
                                        // The anonymous subclass only adds a progress dialog. It
                                        // is shown in onPreExecute and dismissed in onPostExecute
                                        // before the reply is handed to setProcessResultRecuperar.
                                        new WebServices() {
                                            AlertDialog pd;

                                            @Override
                                            protected String doInBackground(Object... urls) {
                                                // Delegates unchanged to WebServices, so the request
                                                // itself is whatever the base class does with
                                                // ("getServicio", objDatos).
                                                return super.doInBackground(urls);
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
                                                setProcessResultRecuperar(result);
                                            }
                                        }.execute("getServicio", objDatos);
                                    }
                                })
                                .setIcon(R.mipmap.ic_launcher)
                                .show();
                    }
            }
        });

        //Ingresar a la aplicación **************************************
        final Button button =  findViewById(R.id.cmdIngresar);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                correo = txtCorreo.getText().toString().trim();
                contrasena = txtContrasena.getText().toString().trim();

                // The email is checked before the password. Each failure shows an alert and moves
                // focus to the offending field, and no request is sent.
                if (correo.isEmpty()) {
                    Configuration.showAlert(contexto,"Por favor introduzca su usuario.");
                    txtCorreo.requestFocus();
                } else {
                    if (contrasena.isEmpty()) {
                        Configuration.showAlert(contexto,"Por favor introduzca su contraseña.");
                        txtContrasena.requestFocus();
                    } else {
                        // Each stored timestamp falls back to "0" when empty, so a first login
                        // sends "0" for all four. For example, an empty "directoriofecha" is sent
                        // as directorio "0".
                        String directorio = Configuration.getConfiguracion(contexto,"directoriofecha").getValor();
                        directorio = directorio.isEmpty()?"0":directorio;
                        String comentario = Configuration.getConfiguracion(contexto,"comentariofecha").getValor();
                        comentario = comentario.isEmpty()?"0":comentario;
                        String modulos = Configuration.getConfiguracion(contexto,"modulosfecha"+correo).getValor();
                        modulos = modulos.isEmpty()?"0":modulos;
                        String modulosarea = Configuration.getConfiguracion(contexto,"modulosarea").getValor();
                        modulosarea = modulosarea.isEmpty()?"0":modulosarea;
                        JsonObject objSend = new JsonObject();
                        objSend.addProperty("accion","getLogin");
                        objSend.addProperty("g_from",Configuration.getG_from());
                        objSend.addProperty("plataforma","Android");
                        objSend.addProperty("email",correo);
                        // The request carries the result of Configuration.getMD5 on the trimmed
                        // password, not the typed text. The trimmed text itself stays in
                        // contrasena for later storage.
                        objSend.addProperty("contrasena",Configuration.getMD5(contrasena));
                        objSend.addProperty("token",Configuration.getToken());
                        objSend.addProperty("directorio",directorio);
                        objSend.addProperty("comentario",comentario);
                        objSend.addProperty("modulosfecha",modulos);
                        objSend.addProperty("modulosarea",modulosarea);
                        objSend.addProperty("versionapp", Configuration.getInfo("version"));
                        objSend.addProperty("versionos", Configuration.getInfo("os"));
                        JsonObject objDatos = new JsonObject();
                        objDatos.addProperty("opciones", objSend.toString());
                        // Same pattern as the recovery request: the progress dialog is shown
                        // before the call and dismissed before the reply goes to setProcessResult.
                        new WebServices() {
                            AlertDialog pd;

                            @Override
                            protected String doInBackground(Object... urls) {
                                return super.doInBackground(urls);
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
                        }.execute("getServicio", objDatos);
                    }
                }
            }
        });
        //Entrar con el botón Ingresar
        txtContrasena.setOnEditorActionListener((v, actionId, event) -> {
            // Both this keyboard GO action and the Enter key below go through performClick. They
            // therefore run the same validation and request as tapping the button.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                button.performClick();
                // Focus is put back on the password field after the click, whose validation may
                // have moved it.
                txtContrasena.requestFocus();
                return true;
            }
            return false;
        });

        //Entrar con el botón enter
        txtContrasena.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN)
                    && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                button.performClick();
                return true;
            }
            return false;
        });

        // Saved logins decide the layout. With more than one, a selector is shown. With exactly
        // one, the fields are filled directly. With none, the selector is hidden and the fields
        // keep what was set above.
        LinkedList<Parametros> lstParametros = Configuration.getLoginLista(contexto);
        LinearLayout layout = findViewById(R.id.layoutCambiar);
        //Cargar lista de usuarios
        if(lstParametros.size() > 1){
            layout.setVisibility(View.VISIBLE);

            List<String> spinnerArray = new ArrayList<String>();
            // The placeholder at position 0 is skipped in onItemSelected, so the initial automatic
            // selection does not overwrite the fields.
            spinnerArray.add("Seleccionar...");

            for (Parametros param: lstParametros)
                spinnerArray.add(param.getDescripcion().replace("guardar", ""));

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                    contexto, R.layout.spinner_layout, spinnerArray);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            Spinner cboUsuarios = findViewById(R.id.cboUsuarios);
            cboUsuarios.setAdapter(spinnerArrayAdapter);
            cboUsuarios.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String select = (String) parent.getItemAtPosition(position);
                    if(!select.equalsIgnoreCase("Seleccionar...")){
                        // The stored value is found by putting "guardar" back in front of the
                        // shown email, which reverses the stripping done when building the list.
                        Parametros contrasenaGuardada = Configuration.getConfiguracion(contexto,"guardar"+select);
                        txtCorreo.setText(select);
                        txtContrasena.setText(Configuration.getDescifrado(contrasenaGuardada.getValor()));
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
        } else {
            layout.setVisibility(View.GONE);
            if(lstParametros.size() == 1){
                // The single saved entry fills the form the same way a spinner choice would, using
                // its own description and value.
                txtCorreo.setText(lstParametros.getFirst().getDescripcion().replace("guardar", ""));
                txtContrasena.setText(Configuration.getDescifrado(lstParametros.getFirst().getValor()));
            }
        }
        Configuration.checkPermissionNotification(contexto);
    }

    /**
     * Handles the recovery reply. An "error" key is shown through Configuration.getError,
     * otherwise an "ok" message is shown as sent. A reply with neither key shows nothing.
     */
    private void setProcessResultRecuperar(String Param){
        JsonElement element = Configuration.getParseElement(Param);
        JsonObject objRet = element.getAsJsonObject();
        if (objRet.has("error")) {
            Configuration.showAlert(contexto,Configuration.getError(objRet.get("error").getAsString()));
        } else if (objRet.has("ok")) {
            Configuration.showAlert(contexto,objRet.get("ok").getAsString());
        }
    }
    private void setProcessResult(String Param) {
        JsonElement element = Configuration.getParseElement(Param);
        JsonObject objRet = element.getAsJsonObject();
        // The flag is cleared before the reply is examined. It only becomes true on the path that
        // opens the main menu, and is cleared again if the update prompt blocks navigation.
        Configuration.login = false;
        if (objRet.has("error")) {
            Configuration.showAlert(contexto,Configuration.getError(objRet.get("error").getAsString()));
            EditText txtContrasena =  findViewById(R.id.txtContrasena);
            txtContrasena.requestFocus();
        } else if (objRet.has("login")) {
            // The student and S3 fields are reset before checking the login value, so they are
            // cleared even when login is not 1.
            Configuration.alumno_nivel = "";
            Configuration.alumno_nombre = "";
            Configuration.alumno_codigo = "";
            Configuration.s3config = "";
            // Only a login value of 1 continues. Any other value ends here with no message.
            if (objRet.get("login").getAsInt() == 1) {
                Configuration.reiniciaModulos();
                if(objRet.has("appCalendarioEditar"))
                    Configuration.getUpdateConfiguracion(contexto,"appCalendarioEditar", objRet.get("appCalendarioEditar").getAsString());
                // The modules data and its timestamp are stored under per-user keys, the same keys
                // the next login request reads.
                if(objRet.has("modulosfecha")) {
                    Configuration.getUpdateConfiguracion(contexto,"modulos"+correo, objRet.get("modulos").toString());
                    Configuration.getUpdateConfiguracion(contexto,"modulosfecha"+correo, objRet.get("modulosfecha").getAsString());
                }
                //Configuración de S3
                if(objRet.has("s3config"))
                    Configuration.s3config = objRet.get("s3config").getAsString();
                //Guarda el usuario
                Configuration.getUpdateConfiguracion(contexto,"email_user", correo);
                // Without "nivel" nothing more is stored and no screen opens. Only "email_user"
                // has been updated at this point.
                if (objRet.has("nivel")) {
                    if(objRet.has("resolution"))
                        Configuration.getUpdateConfiguracion(contexto,"resolution", objRet.get("resolution").toString());
                    if(objRet.has("compress"))
                        Configuration.getUpdateConfiguracion(contexto,"compress", objRet.get("compress").toString());
                    //Guardar días y contenido a preservar
                    if (objRet.has("preservardias"))
                        Configuration.getUpdateConfiguracion(contexto,"preservardias", objRet.get("preservardias").getAsString());

                    if (objRet.has("preservarcontenido"))
                        Configuration.getUpdateConfiguracion(contexto,"preservarcontenido", objRet.get("preservarcontenido").getAsString());
                    //Guarda el id del usuario si existe
                    if (objRet.has("id"))
                        Configuration.getUpdateConfiguracion(contexto,"idusuario", objRet.get("id").getAsString());
                    //Asigna el nivel del usuario
                    Configuration.setNivel(objRet.get("nivel").getAsString());
                    Configuration.getUpdateConfiguracion(contexto, "nivel", objRet.get("nivel").getAsString());
                    // Watchman and nursing roles store the areas. Tutors store students, directory
                    // and comments. Students store the whole reply. Teacher, school-office and
                    // remaining roles pass through. Any other level returns without opening a
                    // screen.
                    if(Configuration.isVigilante() || Configuration.isEnfermeria()){
                        if(objRet.has("modulosarea")) {
                            Configuration.getUpdateConfiguracion(contexto,"areas", objRet.get("areas").toString());
                            Configuration.getUpdateConfiguracion(contexto,"modulosarea", objRet.get("modulosarea").getAsString());
                        }
                    }  else if(Configuration.isTutor()){
                        // A tutor with no "alumnos" still gets the directory and comment values
                        // saved, but is then stopped at the return below after the alert.
                        boolean aceptado = true;
                        if (!objRet.has("alumnos")) {
                            Configuration.showAlert(contexto,"No tiene alumno(s) registrado(s). Por favor contacte a Control Escolar.");
                            aceptado = false;
                        } else {
                            Configuration.getUpdateConfiguracion(contexto,"alumnos", objRet.get("alumnos").getAsJsonArray().toString());
                        }
                        //Directorio
                        if(objRet.has("directorio"))
                            Configuration.getUpdateConfiguracion(contexto,"directorio", objRet.get("directorio").getAsString());
                        if(objRet.has("directoriofecha"))
                            Configuration.getUpdateConfiguracion(contexto,"directoriofecha", objRet.get("directoriofecha").getAsString());
                        if(objRet.has("comentario"))
                            Configuration.getUpdateConfiguracion(contexto,"comentario", objRet.get("comentario").getAsString());
                        if(objRet.has("comentariofecha"))
                            Configuration.getUpdateConfiguracion(contexto,"comentariofecha", objRet.get("comentariofecha").getAsString());
                        if(!aceptado) return;
                    } else if(Configuration.isAlumno()){
                        Configuration.getUpdateConfiguracion(contexto,"infoalumno", objRet.toString());
                    } else if(!(Configuration.isProfesor() || Configuration.isControlEscolar() || Configuration.isResto())){
                        return;
                    }
                    // Only a reply with "cambio" stores the password choice and opens a screen.
                    // Without it the user stays on the login form.
                    if (objRet.has("cambio")) {
                        CheckBox chkRecordar =  findViewById(R.id.chkRecordar);
                        //Guardar contraseña (cifrada)
                        String cifrada = Configuration.getCifrado(contrasena);
                        if(chkRecordar.isChecked())
                            Configuration.getUpdateConfiguracion(contexto,correo, cifrada);
                        else
                            Configuration.getUpdateConfiguracion(contexto,correo, "");
                        //Agregar o Quitar usuario
                        Configuration.getLoginLista(contexto,correo, cifrada,chkRecordar.isChecked());
                        // The user is set before getUsuario is read below to tag the saved
                        // messages and the update request.
                        Configuration.setUsuario(correo);
                        boolean ok = true;
                        if(objRet.has("mensajes")){
                            //Guarda los mensajes en el dispositivo
                            Configuration.getGuardarMensajesNew(contexto,objRet.get("mensajes").getAsJsonArray(),Configuration.getUsuario());
                            //Cambia el estado de los mensajes
                            JsonObject objSend = new JsonObject();
                            objSend.addProperty("accion","getMensajesActualizar");
                            objSend.addProperty("g_from",Configuration.getG_from());
                            objSend.addProperty("token",Configuration.getToken());
                            objSend.addProperty("ids",objRet.get("ids").getAsString());
                            objSend.addProperty("nivel",Configuration.getNivel());
                            objSend.addProperty("usuarioApp",Configuration.getUsuario());

                            JsonObject objDatos = new JsonObject();
                            objDatos.addProperty("opciones", objSend.toString());
                            // Sends the message-status update with no callback, and its reply is
                            // not examined. Navigation below does not wait for it.
                            new WebServices().execute("getServicio", objDatos);
                        }
                        Intent pantalla;
                        // A "cambio" of 0 sends the user to frmContrasena and keeps the typed
                        // password in Configuration.auxiliarContrasena for that screen. Any other
                        // value is a full login.
                        if (objRet.get("cambio").getAsInt() == 0) {
                            //Cambiar de contraseña
                            Configuration.auxiliarContrasena = contrasena;
                            pantalla = new Intent().setClass(contexto, frmContrasena.class);
                        } else {
                            //Login OK
                            Configuration.login = true;
                            // An empty "menuNuevo" setting opens frmSelectMenu. Otherwise the
                            // in-memory nuevoMenu flag chooses between the new and classic main
                            // screens.
                            if(Configuration.getConfiguracion(contexto, "menuNuevo").getValor().isEmpty()){
                                pantalla = new Intent().setClass(contexto, frmSelectMenu.class);
                            } else {
                                if (Configuration.nuevoMenu)
                                    pantalla = new Intent().setClass(contexto, frmPrincipalNuevo.class);
                                else
                                    pantalla = new Intent().setClass(contexto, frmPrincipal.class);
                            }
                            //*******************************************
                            if (objRet.has("version")) {
                                int version = Integer.parseInt(objRet.get("version").getAsString());
                                // Compares the installed "code" with the server "version" as
                                // integers. For example, code "41" against version "42" gives 41 <
                                // 42, which shows the update dialog and blocks navigation. Equal
                                // or higher codes continue normally.
                                if (Integer.parseInt(Configuration.getInfo("code")) < version) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
                                    builder.setTitle(R.string.title);
                                    builder.setMessage(
                                            "Existe una nueva versión de tu App " + getApplicationInfo()
                                                    .loadLabel(getPackageManager()).toString()
                                                    + "\n\nActualiza para poder sacar el provecho máximo. ¡Gracias!");
                                    builder.setPositiveButton("Actualizar", (dialog, which) -> {
                                        Configuration.openApp(contexto);
                                    });
                                    builder.setNegativeButton("Cerrar", (dialog, which) -> dialog.dismiss());
                                    AlertDialog alert = builder.show();
                                    // The dialog cannot be dismissed by tapping outside it, so the
                                    // user must choose "Actualizar", which calls
                                    // Configuration.openApp, or "Cerrar", which leaves them on the
                                    // login screen.
                                    alert.setCancelable(false);
                                    alert.setIcon(R.mipmap.ic_launcher);
                                    ok = false;
                                }
                            }
                            //*******************************************
                        }

                        // This activity finishes only when the next screen is started. When the
                        // update prompt blocked navigation, the login flag is cleared instead and
                        // this screen stays open.
                        if(ok){
                            startActivity(pantalla);
                            finish();
                        } else {
                            Configuration.login = false;
                        }
                    }
                }
            }
        }
    }
}
