/*
 * Builds a role-dependent menu of salon actions and routes each choice to another screen, a server
 * query, a QR scan or an embedded web view. onCreate reads the enabled modules and the kids_mode
 * setting, then picks a layout: it opens the gallery directly, shows the virtual-salon web view,
 * or shows the full menu through setUIMenuV1. Server calls build an options JsonObject, wrap it as
 * a string under "opciones", and send it through a WebServices subclass whose onPostExecute passes
 * the reply to a setProcessResult* method. Results reach the next activity through static
 * Configuration fields (seleccionId, tipo, auxiliar, urlAuxiliar), not Intent extras.
 * opcion_actual_QR holds the chosen QR process between launching the scanner and handling its
 * result.
 */
package com.syvovan.apprender;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.syvovan.apprender.database.Parametros;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

/**
 * Implements the date-set listener itself, so the picker opened from txtFecha reports back into
 * onDateSet of this same activity.
 */
public class frmSalonOpciones extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    /**
     * Registered in onCreate only for non-tutor users on the full-menu path; tutors hide every QR
     * button, so only roles that registered it can reach launch in showIntent.
     */
    private ActivityResultLauncher<ScanOptions> qrLauncher;
    /**
     * Bound only in setUIMenuV1; tutor consult buttons read it and onDateSet writes it. It stays
     * null when the virtual-salon layout is shown instead.
     */
    EditText txtFecha;
    /**
     * Created on the first tap of txtFecha, reused through initialize on later taps, and cleared
     * in onDateSet.
     */
    private DatePickerDialog datePickerDialog;
    /**
     * Fixed references to this activity, so lambdas and anonymous classes can use the activity as
     * a Context and as the date listener.
     */
    Context contexto=this;
    DatePickerDialog.OnDateSetListener contextoDate=this;
    //QR
    String opcion_actual_QR="";
    /**
     * Student code posted as u2 to the web view; when kids mode is entered it is also saved as the
     * kids_mode setting.
     */
    String alumno_seleccionado="";
    /**
     * Used only by the photo sync flow: shown when the user confirms, and dismissed in each branch
     * of setProcessResultSincronizar.
     */
    private AlertDialog progressDialog;

    /**
     * Module switches filled in onCreate from Configuration.appModuloEnable. They stay false when
     * kids mode is active, because that path skips reading them.
     */
    boolean isSalonAviso=false,isSalonEstancia=false,isSalonGaleria=false;
    boolean isSalonRecepcion=false,isSalonSalida=false,isSalonVirtual=false;

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The picker's month is zero-based, so 1 is added before padding. For example, monthOfYear
        // 0 and day 5 become "-01-05" after the year.
        final String fecha = year + "-" + Configuration.setTwoDigits(monthOfYear + 1) + "-" + Configuration.setTwoDigits(dayOfMonth);
        txtFecha.setText(fecha);
        // Dropping the instance makes the next tap build a new dialog with newInstance instead of
        // re-initialising this one.
        datePickerDialog=null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Antes del UI
        Configuration.checkStorage(contexto);
        // A non-empty kids_mode value means kids mode is on. The role menu and module checks are
        // skipped, and the virtual view loads straight away with that stored student.
        if (!Configuration.getConfiguracion(contexto, "kids_mode").getValor().isEmpty()) {
            setUIMenuSalonVirtual();
        }
        else
        {
            //Verifica opciones habilitadas
            isSalonAviso=Configuration.appModuloEnable(contexto, Configuration.appModulos.appSalonAviso);
            isSalonEstancia=Configuration.appModuloEnable(contexto, Configuration.appModulos.appSalonEstancia);
            isSalonGaleria=Configuration.appModuloEnable(contexto, Configuration.appModulos.appSalonGaleria);
            isSalonRecepcion=Configuration.appModuloEnable(contexto, Configuration.appModulos.appSalonRecepcion);
            isSalonSalida=Configuration.appModuloEnable(contexto, Configuration.appModulos.appSalonSalida);
            isSalonVirtual=Configuration.appModuloEnable(contexto, Configuration.appModulos.appSalonVirtual);
            //
            if(isSalonGaleria && !isSalonAviso && !isSalonEstancia && !isSalonRecepcion && !isSalonSalida && !isSalonVirtual)
            {
                // When gallery is the only enabled module, the gallery browser opens and this
                // activity finishes at once. The return stops the menu and scanner setup from
                // running on a finishing activity.
                setUIAbrirGaleria();
                finish();
                return;
            }
            else if(isSalonVirtual && !isSalonAviso && !isSalonEstancia && !isSalonGaleria && !isSalonRecepcion && !isSalonSalida)
            {
                // When virtual salon is the only enabled module, the web view replaces the menu
                // for these four roles. Returning here also skips QR launcher registration, which
                // no button on that layout needs.
                if(Configuration.isTutor() || Configuration.isProfesor() || Configuration.isAlumno() || Configuration.isResto())
                    setUIMenuSalonVirtual();
                else
                    Configuration.showAlertClose(contexto, "No hay opciones disponibles para tu nivel de usuario");
                return;
            }
            //
            if(Configuration.isTutor() || Configuration.isProfesor() || Configuration.isVigilante() || Configuration.isEnfermeria() || Configuration.isResto())
                setUIMenuV1();
            else
                Configuration.showAlertClose(contexto, "No hay opciones disponibles para tu nivel de usuario");
            //QR
            if(!Configuration.isTutor()) {
                // The result launcher must be registered during onCreate, before the activity
                // starts. Scans with null contents, such as a cancelled scan, are ignored.
                qrLauncher = registerForActivityResult(new ScanContract(), result -> {
                    if(result.getContents() != null) {
                        analizaQREscaneado(result.getContents());
                    }
                });
            }
        }
    }

    /**
     * Hands the gallery target to frmNavegador through static fields: auxiliar set to
     * "salongaleria" and an empty urlAuxiliar.
     */
    private void setUIAbrirGaleria(){
        Configuration.urlAuxiliar= "";
        Configuration.auxiliar="salongaleria";
        startActivity(new Intent().setClass(contexto, frmNavegador.class));
    }

    /**
     * Inflates the full menu, then works in three passes: header visibility (tutor or other role),
     * per-role listeners and hidden sections by module flag, and finally the sync button. Each
     * module's section is hidden as a whole when its flag is off.
     */
    private void setUIMenuV1(){
        setContentView(R.layout.activity_frmsalonopciones);
        Configuration.backToolBar(this);
        TextView txtAlumno=findViewById(R.id.txtAlumno);
        TextView lblFecha=findViewById(R.id.lblFecha);
        txtFecha=findViewById(R.id.txtFecha);
        Button cmdAviso=findViewById(R.id.cmdAviso);
        Button cmdRecepcion=findViewById(R.id.cmdRecepcion);
        Button cmdEstancia=findViewById(R.id.cmdEstancia);
        Button cmdSalida=findViewById(R.id.cmdSalida);
        Button cmdGaleria=findViewById(R.id.cmdGaleria);
        Button cmdVirtual=findViewById(R.id.cmdVirtual);
        Button cmdSincronizar=findViewById(R.id.cmdSincronizar);
        //QR
        Button cmdAvisoQR=findViewById(R.id.cmdAvisoQR);
        Button cmdRecepcionQR=findViewById(R.id.cmdRecepcionQR);
        Button cmdEstanciaQR=findViewById(R.id.cmdEstanciaQR);
        Button cmdSalidaQR=findViewById(R.id.cmdSalidaQR);
        //Firma
        Button cmdFirmaConfigurar=findViewById(R.id.cmdFirmaConfigurar);
        LinearLayout layoutAviso=findViewById(R.id.layoutAviso);
        LinearLayout layoutRecepcion=findViewById(R.id.layoutRecepcion);
        LinearLayout layoutEstancia=findViewById(R.id.layoutEstancia);
        LinearLayout layoutSalida=findViewById(R.id.layoutSalida);

        // Tutors see the student name and date field but no aviso section, sync or signature
        // button. The date field is hidden when none of recepcion, estancia or salida is enabled,
        // since only their consult actions send a date.
        if(Configuration.isTutor()){
            txtAlumno.setText(Configuration.alumno_nombre);
            layoutAviso.setVisibility(View.GONE);
            cmdSincronizar.setVisibility(View.GONE);
            cmdFirmaConfigurar.setVisibility(View.GONE);
            if(!isSalonRecepcion && !isSalonEstancia && !isSalonSalida) {
                lblFecha.setVisibility(View.GONE);
                txtFecha.setVisibility(View.GONE);
            }
        }
        else
        {
            // For other roles, the signature button shows when any enabled module among recepcion,
            // estancia and salida has config "conFirma", ignoring case. Checking stops at the
            // first match: with recepcion off and estancia "CONFIRMA", salida is never read.
            txtAlumno.setVisibility(View.GONE);
            lblFecha.setVisibility(View.GONE);
            txtFecha.setVisibility(View.GONE);
            boolean mostrarFirma=false;
            if(isSalonRecepcion)
                mostrarFirma=Configuration.appModuloConfig(contexto,Configuration.appModulos.appSalonRecepcion).equalsIgnoreCase("conFirma");
            if(isSalonEstancia && !mostrarFirma)
                mostrarFirma=Configuration.appModuloConfig(contexto,Configuration.appModulos.appSalonEstancia).equalsIgnoreCase("conFirma");
            if(isSalonSalida && !mostrarFirma)
                mostrarFirma=Configuration.appModuloConfig(contexto,Configuration.appModulos.appSalonSalida).equalsIgnoreCase("conFirma") || mostrarFirma;
            //
            if(mostrarFirma)
                cmdFirmaConfigurar.setOnClickListener(view -> startActivity(new Intent(contexto, frmFirmaDigital.class)));
            else
                cmdFirmaConfigurar.setVisibility(View.GONE);
        }
        //Listener
        if(Configuration.isTutor()) {
            // Tutor actions end in "consulta", which showIntent sends to the server with the date
            // text as typed. If no date was picked that text may be empty. The QR variants are
            // hidden because tutors have no scanner launcher.
            if(!isSalonRecepcion)
                layoutRecepcion.setVisibility(View.GONE);
            else {
                cmdRecepcion.setOnClickListener(view -> showIntent("recepcionconsulta", txtFecha.getText().toString()));
                cmdRecepcionQR.setVisibility(View.GONE);
            }
            if(!isSalonEstancia)
                layoutEstancia.setVisibility(View.GONE);
            else {
                cmdEstancia.setOnClickListener(view -> showIntent("estanciaconsulta", txtFecha.getText().toString()));
                cmdEstanciaQR.setVisibility(View.GONE);
            }
            if(!isSalonSalida)
                layoutSalida.setVisibility(View.GONE);
            else {
                cmdSalida.setOnClickListener(view -> showIntent("salidaconsulta", txtFecha.getText().toString()));
                cmdSalidaQR.setVisibility(View.GONE);
            }
            //Salon Virtual
            if(!isSalonVirtual)
                cmdVirtual.setVisibility(View.GONE);
            else
                cmdVirtual.setOnClickListener(view -> setUIMenuSalonVirtual());
            //Galeria
            if(!isSalonGaleria)
                cmdGaleria.setVisibility(View.GONE);
            else
                cmdGaleria.setOnClickListener(view -> setUIAbrirGaleria());
            //Fecha
            if(isSalonRecepcion || isSalonEstancia || isSalonSalida) {
                // The picker always opens on today's date rather than the value already in
                // txtFecha.
                txtFecha.setOnClickListener(view -> {
                    final Calendar calendar = Calendar.getInstance();
                    if (datePickerDialog == null)
                        datePickerDialog = DatePickerDialog.newInstance(contextoDate, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    else
                        datePickerDialog.initialize(contextoDate, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show(getSupportFragmentManager(), "Datepickerdialog");
                });
            }
        }
        else if(Configuration.isProfesor() || Configuration.isResto()) {
            // Each enabled module gets a manual action and a QR action. Neither name contains
            // "consulta", so both take the local path in showIntent, which needs synced photos.
            if(!isSalonAviso)
                layoutAviso.setVisibility(View.GONE);
            else {
                cmdAviso.setOnClickListener(view -> showIntent("aviso", ""));
                cmdAvisoQR.setOnClickListener(view -> showIntent("avisoQR", ""));
            }
            if(!isSalonRecepcion)
                layoutRecepcion.setVisibility(View.GONE);
            else{
                cmdRecepcion.setOnClickListener(view -> showIntent("recepcion", ""));
                cmdRecepcionQR.setOnClickListener(view -> showIntent("recepcionQR", ""));
            }
            if(!isSalonEstancia)
                layoutEstancia.setVisibility(View.GONE);
            else {
                cmdEstancia.setOnClickListener(view -> showIntent("estancia", ""));
                cmdEstanciaQR.setOnClickListener(view -> showIntent("estanciaQR", ""));
            }
            if(!isSalonSalida)
                layoutSalida.setVisibility(View.GONE);
            else{
                cmdSalida.setOnClickListener(view -> showIntent("salida", ""));
                cmdSalidaQR.setOnClickListener(view -> showIntent("salidaQR", ""));
            }
            //Salon Virtual
            if(!isSalonVirtual)
                cmdVirtual.setVisibility(View.GONE);
            else
                cmdVirtual.setOnClickListener(view -> setUIMenuSalonVirtual());
            //Galeria
            if(!isSalonGaleria)
                cmdGaleria.setVisibility(View.GONE);
            else
                cmdGaleria.setOnClickListener(view -> setUIAbrirGaleria());
        }
        else if(Configuration.isVigilante() || Configuration.isEnfermeria()) {
            // These two roles get only recepcion, wired without checking isSalonRecepcion. Every
            // other section and the virtual and gallery buttons are hidden.
            layoutAviso.setVisibility(View.GONE);
            cmdRecepcion.setOnClickListener(view -> showIntent("recepcion",""));
            cmdRecepcionQR.setOnClickListener(view -> showIntent("recepcionQR",""));
            layoutEstancia.setVisibility(View.GONE);
            layoutSalida.setVisibility(View.GONE);
            cmdVirtual.setVisibility(View.GONE);
            cmdGaleria.setVisibility(View.GONE);
        }
        else
        {
            // Returns before the sync button is configured, so it keeps its default state from the
            // layout.
            Configuration.showAlertClose(contexto, "No hay opciones disponibles para tu nivel de usuario");
            return;
        }
        //Multimedia
        if(!isSalonAviso && !isSalonRecepcion && !isSalonSalida && !isSalonEstancia)
            cmdSincronizar.setVisibility(View.GONE);
        else
        {
            // Tutors already had the sync button hidden above, so only the other roles get its
            // listener.
            if(!Configuration.isTutor())
                cmdSincronizar.setOnClickListener(view -> sincronizarMultimedia());
        }
    }
    /**
     * Asks for storage access first. Without it, no confirmation dialog appears and no request is
     * sent.
     */
    private void sincronizarMultimedia(){
        if(!Configuration.checkPermissionStorage(contexto))
            Configuration.showAlertPermiso(contexto, "Se necesita acceso de archivos para sincronizar las fotos de los alumnos", true);
        else {
            final AlertDialog.Builder adb = new AlertDialog.Builder(contexto);
            adb.setTitle(R.string.title);
            adb.setMessage("¿Sincronizar las fotos de los alumnos?");
            adb.setNegativeButton("No", (dialog, which) -> dialog.cancel());
            // The progress dialog is shown only after the user confirms, and
            // setProcessResultSincronizar is responsible for dismissing it.
            adb.setPositiveButton("Sincronizar",(dialog, which) -> {
                progressDialog=Configuration.getDialogo(contexto);
                progressDialog.show();
                JsonObject jsonOpciones = new JsonObject();
                jsonOpciones.addProperty("accion", "getSincronizarFotos");
                jsonOpciones.addProperty("g_from", Configuration.getG_from());
                jsonOpciones.addProperty("token", Configuration.getToken());
                jsonOpciones.addProperty("usuarioApp", Configuration.getUsuario());
                jsonOpciones.addProperty("nivel", Configuration.getNivel());
                JsonObject jsonRaiz = new JsonObject();
                // The options object goes in as a serialized string, so the server receives JSON
                // text nested inside a JSON property, not a nested object.
                jsonRaiz.addProperty("opciones", jsonOpciones.toString());
                new WebServices() {
                    @Override protected String doInBackground(Object... params) { return super.doInBackground(params); }
                    @Override protected void onPreExecute() { super.onPreExecute(); }
                    @Override protected void onPostExecute(String result){
                        setProcessResultSincronizar(result);
                    }
                }.execute("getServicio", jsonRaiz);
            });
            adb.setIcon(R.mipmap.ic_launcher);
            adb.show();
        }
    }
    /**
     * Handles the sync reply, which must have either "error" or "multimedia". Any other shape
     * falls to the invalid-information alert.
     */
    private void setProcessResultSincronizar(String respuesta){
        JsonObject jsonRespuesta = Configuration.getParseElement(respuesta).getAsJsonObject();
        if(jsonRespuesta.has("error")){
            Configuration.showAlert(contexto, Configuration.getError(jsonRespuesta.get("error").getAsString()));
            progressDialog.dismiss();
        }
        else if(jsonRespuesta.has("multimedia")){
            String url= Configuration.getUrlWebService();
            // Saves the whole array as the "multimedia" setting; showIntent treats a non-empty
            // value there as proof that photos were synced.
            Configuration.getUpdateConfiguracion(contexto, "multimedia", jsonRespuesta.get("multimedia").getAsJsonArray().toString());
            JsonObject jsonObject;
            JsonArray mJsonArrayGrupos=jsonRespuesta.get("multimedia").getAsJsonArray();
            // Groups without "alumnos" are skipped. Each student entry must carry "url" and
            // "foto". Only entries with a non-empty url start a download.
            for(int i=0; i<mJsonArrayGrupos.size(); i++) {
                jsonObject=mJsonArrayGrupos.get(i).getAsJsonObject();
                if(jsonObject.has("alumnos")){
                    JsonArray mJsonArrayAlumnos=jsonObject.get("alumnos").getAsJsonArray();
                    for(int x=0; x<mJsonArrayAlumnos.size(); x++){
                        JsonObject jsonMultimedia=mJsonArrayAlumnos.get(x).getAsJsonObject();
                        if(!jsonMultimedia.get("url").getAsString().isEmpty()){
                            // For foto "12", the file names are "/Salon_12.jpg" and "/RSalon_12".
                            // The download address is the service base URL followed by the entry's
                            // relative url.
                            DownloadFile descarga=new DownloadFile(contexto, "/Salon_"+jsonMultimedia.get("foto").getAsString()+".jpg", "/RSalon_"+jsonMultimedia.get("foto").getAsString(),true);
                            descarga.execute(url+jsonMultimedia.get("url").getAsString());
                        }
                    }
                }
            }
            // The downloads are started but not awaited, so the success alert appears once they
            // have been launched, not when they finish.
            progressDialog.dismiss();
            Configuration.showAlert(contexto, "Sincronización realizada");
        }
        else
        {
            progressDialog.dismiss();
            Configuration.showAlert(contexto,"SalApp- Información recibida no válida");
        }
    }

    /**
     * Routes by substring of the process name: "consulta" queries the server; other names need
     * synced photos, and then open frmSalon directly or, if they contain "QR", start a scan.
     * Clearing opcion_actual_QR and Configuration.auxiliar first keeps a value from an earlier
     * choice from leaking into this one.
     */
    private void showIntent(String proceso,String fecha){
        opcion_actual_QR="";
        Configuration.auxiliar ="";
        if(proceso.contains("consulta")) {
            JsonObject jsonOpciones = new JsonObject();
            jsonOpciones.addProperty("accion", "getSalonProceso");
            jsonOpciones.addProperty("g_from", Configuration.getG_from());
            jsonOpciones.addProperty("token", Configuration.getToken());
            jsonOpciones.addProperty("nivel", Configuration.getNivel());
            jsonOpciones.addProperty("alumnoCode", Configuration.alumno_codigo);
            jsonOpciones.addProperty("proceso", proceso);
            jsonOpciones.addProperty("fecha", fecha);
            jsonOpciones.addProperty("usuarioApp", Configuration.getUsuario());
            JsonObject jsonRaiz = new JsonObject();
            jsonRaiz.addProperty("opciones", jsonOpciones.toString());
            new WebServices() {
                // This request keeps its own dialog, which hides the activity's progressDialog
                // field. It is shown in onPreExecute and dismissed before the reply is processed.
                AlertDialog progressDialog;
                @Override protected String doInBackground(Object... params) { return super.doInBackground(params); }
                @Override protected void onPreExecute() { super.onPreExecute();
                    progressDialog=Configuration.getDialogo(contexto);
                    progressDialog.show();
                }
                @Override protected void onPostExecute(String result){
                    progressDialog.dismiss();
                    setProcessResultConsulta(result, proceso);
                }
            }.execute("getServicio", jsonRaiz);
        }
        else
        {
            // An empty "multimedia" setting means setProcessResultSincronizar has never stored a
            // group list on this device.
            if(Configuration.getConfiguracion(contexto, "multimedia").getValor().isEmpty())
                Configuration.showAlert(contexto, "Sincroniza las fotos de los grupos para poder continuar");
            else {
                if(!proceso.contains("QR")) {
                    // frmSalon receives the process through the static seleccionId field.
                    Configuration.seleccionId =proceso;
                    startActivity(new Intent(contexto, frmSalon.class));
                }
                else {
                    if(!Configuration.checkPermissionCamera(contexto))
                        Configuration.showAlertPermiso(contexto, "Habilita el permiso de Cámara para poder escanear el Código QR", false);
                    else {
                        // The process name is stored before launching, because the scan result
                        // comes back asynchronously to analizaQREscaneado, which needs it.
                        opcion_actual_QR =proceso;
                        // The scan options are built once and reused on later scans.
                        if(scanOptionsQR==null)
                            scanOptionsQR=Configuration.getScanOptionsQR();
                        qrLauncher.launch(scanOptionsQR);
                    }
                }
            }
        }
    }
    /**
     * Accepts a reply only when it has "ok", "codigo" and "nombre". It opens the detail screen
     * only if "formatos" is present as well, passing the raw reply text in Configuration.tipo and
     * the process name in seleccionId.
     */
    private void setProcessResultConsulta(String respuesta,String proceso){
        JsonObject jsonObject = Configuration.getParseElement(respuesta).getAsJsonObject();
        if(jsonObject.has("error"))
            Configuration.showAlert(contexto, Configuration.getError(jsonObject.get("error").getAsString()));
        else if(jsonObject.has("ok") && jsonObject.has("codigo") && jsonObject.has("nombre")) {
            if (jsonObject.has("formatos")) {
                Configuration.tipo = respuesta;
                Configuration.seleccionId = proceso;
                startActivity(new Intent(contexto, frmSalonDetalle.class));
            }
            else
                Configuration.showAlert(contexto, "SalApp- No se encuentra formato disponible");
        }
        else
            Configuration.showAlert(contexto,"SalApp- Información recibida no válida");
    }

    //QR
    private ScanOptions scanOptionsQR=null;
    /**
     * Only scans starting with "APPrender=" are accepted. For "APPrender=A17" with
     * opcion_actual_QR "salidaQR", the request carries alumnoCode "A17" and origen "salida". The
     * stripped name is also what setProcessResultQR later passes on. No progress dialog is shown
     * for this request.
     */
    private void analizaQREscaneado(String elemento) {
        if(elemento.startsWith("APPrender=")) {
            opcion_actual_QR=opcion_actual_QR.replace("QR","");
            JsonObject jsonOpciones = new JsonObject();
            jsonOpciones.addProperty("accion", "getQRAlumno");
            jsonOpciones.addProperty("g_from", Configuration.getG_from());
            jsonOpciones.addProperty("token", Configuration.getToken());
            jsonOpciones.addProperty("alumnoCode", elemento.replace("APPrender=", ""));
            jsonOpciones.addProperty("origen", opcion_actual_QR);
            jsonOpciones.addProperty("nivel", Configuration.getNivel());
            jsonOpciones.addProperty("usuarioApp", Configuration.getUsuario());
            JsonObject jsonRaiz = new JsonObject();
            jsonRaiz.addProperty("opciones", jsonOpciones.toString());
            new WebServices() {
                @Override protected String doInBackground(Object... params) { return super.doInBackground(params); }
                @Override protected void onPostExecute(String result){
                    setProcessResultQR(result);
                }
            }.execute("getServicio", jsonRaiz);
        }
        else
            Configuration.showAlert(contexto, "Código QR no válido");
    }
    /**
     * Works like setProcessResultConsulta, but either "formatos" or "listadoAvisos" is enough to
     * open the detail screen. seleccionId receives the process name with "QR" already removed.
     */
    private void setProcessResultQR(String respuesta){
        JsonObject jsonObject = Configuration.getParseElement(respuesta).getAsJsonObject();
        if(jsonObject.has("error"))
            Configuration.showAlert(contexto, Configuration.getError(jsonObject.get("error").getAsString()));
        else if(jsonObject.has("ok") && jsonObject.has("codigo") && jsonObject.has("nombre"))
        {
            if(jsonObject.has("formatos") || jsonObject.has("listadoAvisos")) {
                Configuration.tipo = respuesta;
                Configuration.seleccionId = opcion_actual_QR;
                startActivity(new Intent(contexto, frmSalonDetalle.class));
            }
            else
                Configuration.showAlert(contexto, "SalApp- No se encuentra formato/lista de avisos disponible");
        }
        else
            Configuration.showAlert(contexto,"QRSal- Información recibida no válida");
    }

    /**
     * Shows the virtual-salon web view. In kids mode the stored kids_mode value is the student,
     * and the page loads with u3 "1". Otherwise alumno and tutor users supply
     * Configuration.alumno_codigo, other roles send an empty student, and u3 is "0".
     */
    private void setUIMenuSalonVirtual(){
        setContentView(R.layout.activity_frmsalonvirtual);
        Configuration.backToolBar(this);
        Button cmdKidsMode=findViewById(R.id.cmdKidsMode);
        Parametros _kidsMode=Configuration.getConfiguracion(contexto,"kids_mode");
        if(!_kidsMode.getValor().isEmpty()) {
            // The up arrow is hidden when Configuration.login is false.
            if(!Configuration.login)
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            cmdKidsMode.setText("Salir Modo Niños");
            alumno_seleccionado=_kidsMode.getValor();
            loadKidsMode("1");
        }
        else {
            cmdKidsMode.setText("Entrar Modo Niños");
            if (Configuration.isAlumno() || Configuration.isTutor())
                alumno_seleccionado = Configuration.alumno_codigo;
            else
                alumno_seleccionado="";
            loadKidsMode("0");
        }
        //Button Modo Ninos
        if(!Configuration.isAlumno() && !Configuration.isTutor())
            cmdKidsMode.setVisibility(View.GONE);
        else {
            cmdKidsMode.setOnClickListener(view -> setKidsMode());
            setKidsModeColor();
        }
    }
    /**
     * The button's text is the only record of the current state: a label containing "ENTRAR" (any
     * case) means kids mode is off. That label decides both the warning text and what the positive
     * button does.
     */
    private void setKidsMode(){
        Button cmdKidsMode=findViewById(R.id.cmdKidsMode);
        String msgAdvertencia="En este modo la aplicación ingresará automáticamente al módulo de Clases del alumno "+Configuration.alumno_nombre+".\n\n¿Entrar al Modo Niños?";
        String btnAceptar="Entrar";
        if(!cmdKidsMode.getText().toString().toUpperCase().contains("ENTRAR")) {
            msgAdvertencia = "El módulo se cerrará para aplicar los cambios. De ser necesario se solicitará los datos de sesión.\n\n¿Salir del Modo Niños?";
            btnAceptar="Salir";
        }
        final AlertDialog.Builder adb = new AlertDialog.Builder(contexto);
        adb.setTitle(R.string.title);
        adb.setMessage(msgAdvertencia);
        adb.setNegativeButton("No", (dialog, which) -> dialog.cancel());
        adb.setPositiveButton(btnAceptar,(dialog, which) -> {
            // Entering saves alumno_seleccionado as kids_mode, so the next onCreate goes straight
            // to this view. It then reloads the page with u3 "1" and recolours the button.
            if(cmdKidsMode.getText().toString().toUpperCase().contains("ENTRAR")) {
                cmdKidsMode.setText("Salir Modo Niños");
                Configuration.getUpdateConfiguracion(contexto, "kids_mode", alumno_seleccionado);
                loadKidsMode("1");
                setKidsModeColor();
            }
            else {
                // Leaving clears kids_mode. When Configuration.login is false, the app restarts at
                // frmSplash in a fresh task. This activity finishes in both cases.
                Configuration.getUpdateConfiguracion(contexto, "kids_mode", "");
                if(!Configuration.login){
                    Intent intent=new Intent(contexto, frmSplash.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                finish();
            }
        });
        adb.setIcon(R.mipmap.ic_launcher);
        adb.show();
    }
    /**
     * Green marks the enter state and yellow marks the exit state; the text is black in both.
     */
    private void setKidsModeColor(){
        Button cmdKidsMode=findViewById(R.id.cmdKidsMode);
        if(cmdKidsMode.getText().toString().toUpperCase().contains("ENTRAR")){
            cmdKidsMode.setBackgroundColor(Color.GREEN);
            cmdKidsMode.setTextColor(Color.BLACK);
        }
        else {
            cmdKidsMode.setBackgroundColor(Color.YELLOW);
            cmdKidsMode.setTextColor(Color.BLACK);
        }
    }
    /**
     * Sets up the web view's dialogs, link handling and downloads, then posts the session fields
     * to the salon page. lanzada is sent as u3.
     */
    private void loadKidsMode(final String lanzada){
        WebView Visor = findViewById(R.id.webView);
        // Muestra los alert/confirm de JavaScript como dialogos nativos
        Visor.setWebChromeClient(new WebChromeClient(){
            // The native alert is shown and the script is released at once, so the page continues
            // without waiting for the user to close it.
            @Override public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Configuration.showAlert(contexto, message);
                result.confirm();
                return true;
            }
            // The dialog cannot be cancelled, so the page's confirm gets its answer only from
            // Aceptar or Cancelar.
            @Override public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder=new AlertDialog.Builder(contexto);
                builder.setTitle(R.string.title);
                builder.setMessage(message);
                builder.setPositiveButton("Aceptar", (dialog, which) -> result.confirm());
                builder.setNegativeButton("Cancelar", (dialog, which) -> result.cancel());
                AlertDialog dialogo=builder.show();
                dialogo.setCancelable(false);
                dialogo.setIcon(R.mipmap.ic_launcher);
                return true;
            }
        });
        Visor.getSettings().setJavaScriptEnabled(true);
        Visor.getSettings().setBuiltInZoomControls(true);
        Visor.getSettings().setDisplayZoomControls(false);
        Visor.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url){ return handleUri(view, url); }
            // Returning true keeps the page from loading the URL; returning false lets the WebView
            // load it. A null URL is swallowed. Meeting links open the matching app, or its store
            // page if the app is missing. Zoom and Meet links then repost the salon page; Skype
            // links do not.
            private boolean handleUri(WebView webView,String uri) {
                if(uri==null)
                    return true;
                // The MIME type is computed for every URL, but only the image branch uses it.
                String tipo=Configuration.getMimeType(contexto, Uri.parse(uri));
                if(uri.startsWith("zoomus://")){
                    Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    if(intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                    else {
                        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=us.zoom.videomeetings"));
                        if (mIntent.resolveActivity(getPackageManager()) != null)
                            startActivity(mIntent);
                    }
                    loadKidsMode(lanzada);
                }
                else if(uri.contains("meet.google.com")) {
                    Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    if(intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                    else {
                        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.meetings"));
                        if (mIntent.resolveActivity(getPackageManager()) != null)
                            startActivity(mIntent);
                    }
                    loadKidsMode(lanzada);
                }
                else if(uri.contains(".skype.com")) {
                    Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    if(intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                    else {
                        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skype.raider"));
                        if (mIntent.resolveActivity(getPackageManager()) != null)
                            startActivity(mIntent);
                    }
                }
                else if(tipo.contains("image")){
                    Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    if(intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                }
                else {
                    // The URL is also opened externally when it names an installed package.
                    // Returning false lets the WebView load it in either case.
                    if(appInstalledOrNot(uri)){
                        Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        if(intent.resolveActivity(getPackageManager()) != null)
                            startActivity(intent);
                    }
                    return false;
                }
                return true;
            }
            // Uses the whole URI string as a package name. The result is true only when the
            // package manager finds a package with exactly that name.
            private boolean appInstalledOrNot(String uri) {
                PackageManager pm = getPackageManager();
                try {
                    pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }
            // Newer Android versions call this request-based overload; it passes to the same
            // handler as the string version.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){ return handleUri(view, request.getUrl().toString()); }
        });
        // Saves files through the system DownloadManager into the public Downloads folder, with a
        // notification on completion. The file name is guessed from the URL, Content-Disposition
        // and MIME type. Without write access, only the permission prompt appears.
        Visor.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength)->{
            if(!Configuration.checkPermissionStorageWrite(contexto))
                Configuration.showAlertPermiso(contexto, "Permite el acceso al almacenamiento para guardar el material en el teléfono", false);
            else {
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,fileName);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(), "Descargando material", Toast.LENGTH_LONG).show();
            }
        });
        try {
            // The form body is x-www-form-urlencoded with u1 nivel, u2 student, u3 lanzada, tk
            // auxiliary token and from g_from. Since URLEncoder output is plain ASCII, getBytes
            // gives the same bytes under any default charset.
            String postData="u1=" + URLEncoder.encode(Configuration.getNivel(), "UTF-8") + "&u2=" + URLEncoder.encode(alumno_seleccionado, "UTF-8")+
                    "&u3=" + URLEncoder.encode(lanzada, "UTF-8") + "&tk=" + URLEncoder.encode(Configuration.getTokenAuxiliar(), "UTF-8")+
                    "&from=" + URLEncoder.encode(Configuration.getG_from(), "UTF-8");
            Visor.postUrl(Configuration.getUrlWebService()+Configuration.getUrlSufijo() + "/salon?",postData.getBytes());
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this exception is not expected; if it occurs, the
            // activity closes without loading the page.
            finish();
        }
    }
}
