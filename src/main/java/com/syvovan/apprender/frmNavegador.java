/*
 * Hosts a WebView that shows one auxiliary section of the app, either by loading
 * Configuration.urlAuxiliar directly or, when that is empty, by POSTing a key, value, token and
 * origin chosen from Configuration.auxiliar to the web service. Both paths install the same kind
 * of clients: JavaScript alerts and confirms become native dialogs, file-chooser requests go
 * through selectImage and Multimedia, some links are handed to external apps, and downloads are
 * queued in DownloadManager. A pending file callback is kept in a field until onActivityResult
 * delivers the picked path, or until onResume's dismiss delivers null when no path was produced.
 * onDestroy clears urlAuxiliar only when the screen is finishing.
 */
package com.syvovan.apprender;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class frmNavegador extends AppCompatActivity {
    /**
     * The activity itself, kept as a field so listeners and anonymous clients can pass it where a
     * Context is needed, because inside them this is the inner object.
     */
    Context contexto = this;

    /**
     * Path returned by Multimedia.processImage for the latest pick. selectImage resets it to "",
     * and dismiss relies on "" meaning that no file came back.
     */
    String fotoNueva = "";
    /**
     * Single-Uri callback stored by openFileChooser. It is answered only on the pre-LOLLIPOP
     * branches of onActivityResult and dismiss.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Callback stored by onShowFileChooser. The WebView waits until it receives a value, and only
     * one is held at a time.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, including layoutFirma.
        setContentView(R.layout.activity_frmnavegador);
        Configuration.backToolBar(this);

        LinearLayout layoutFirma=findViewById(R.id.layoutFirma);
        // The signature row stays visible only for the "documento" section (no urlAuxiliar page)
        // when its module setting is "Online". Every other case hides it.
        if (Configuration.urlAuxiliar.isEmpty() && Configuration.auxiliar.equalsIgnoreCase("documento")){
            // Only a value equal to "Online", in any letter case, keeps the row. Any other value,
            // including an empty one, hides it.
            String tipofirma=Configuration.appModuloConfig(contexto, Configuration.appModulos.appDocumentos);
            if (tipofirma.equalsIgnoreCase("Online")){
                Button cmdFirma=findViewById(R.id.cmdFirma);
                // The button opens frmFirmaDigital. The row is shown but never wired when it is
                // hidden.
                cmdFirma.setOnClickListener(view -> startActivity(new Intent(contexto,frmFirmaDigital.class)));
            }else{
                layoutFirma.setVisibility(View.GONE);
            }
        }else{
            layoutFirma.setVisibility(View.GONE);
        }

        // A non-empty urlAuxiliar is loaded as is with a GET. Otherwise the page is worked out
        // from the section name and requested by POST further down.
        if (!Configuration.urlAuxiliar.isEmpty()){
            WebView view = this.findViewById(R.id.webView);
            view.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
                {
                    // The result is confirmed right after the dialog is requested, so the page
                    // script continues without waiting for the user to close it. Returning true
                    // tells the WebView the app handled the alert.
                    Configuration.showAlert(contexto,message);
                    result.confirm();
                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    // A message containing "@Firmar" marks a confirm that needs a signature. If
                    // the stored signer name is empty, the confirm is cancelled (the script sees
                    // false) and no dialog is shown.
                    if (message.contains("@Firmar")){
                        if (Configuration.getUsuarioFirmaNombre(contexto).isEmpty()){
                            Configuration.showAlert(contexto,"Por favor configura la firma para poder continuar.");
                            result.cancel();
                            return true;
                        }
                    }
                    final AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
                    builder.setTitle(R.string.title);
                    // Only the marker changes, so "¿@Firmar documento?" is shown as "¿Firmar
                    // documento?".
                    message=message.replace("@Firmar","Firmar");
                    builder.setMessage(message);

                    // Each button settles the JsResult once, with confirm returning true to the
                    // script and cancel returning false.
                    builder.setPositiveButton("Aceptar", (listenerDialog, which) -> result.confirm());
                    builder.setNegativeButton("Cancelar", (listenerDialog, which) -> result.cancel());

                    AlertDialog dialog = builder.show();
                    // The dialog is not cancellable, so back or an outside tap cannot close it
                    // without settling the JsResult, which would leave the script's confirm()
                    // waiting.
                    dialog.setCancelable(false);
                    dialog.setIcon(R.mipmap.ic_launcher);
                    return true;
                }

                //file upload callback (public method)
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                    // If an earlier request is still pending, it is answered with an empty array
                    // before the field is overwritten, so the WebView does not wait on it forever.
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(new Uri[0]);
                    }
                    mFilePathCallback = filePathCallback;
                    selectImage();
                    // Returning true promises that the callback will be answered later, by
                    // onActivityResult or dismiss.
                    return true;
                }
                //file upload callback for older WebViews (hidden method)
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                    // This path returns nothing. The single Uri is handed back through the stored
                    // mUploadMessage.
                    mUploadMessage = uploadMsg;
                    selectImage();
                }
            });
            // JavaScript is required for the alert and confirm hooks above and for the page
            // itself.
            view.getSettings().setJavaScriptEnabled(true);
            view.getSettings().setBuiltInZoomControls(true);
            // Pinch zoom stays available while the on-screen zoom buttons are hidden.
            view.getSettings().setDisplayZoomControls(false);
            view.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Both overloads forward to handleUri, so older and newer WebViews share one
                    // routing rule. Returning true stops the WebView from loading the URL, and
                    // false lets it load.
                    return handleUri(view, url);
                }

                private boolean handleUri(WebView view, final String url){
                    // A null URL counts as handled, so nothing loads.
                    if(url == null) return true;

                    final Uri uri = Uri.parse(url);
                    // The mime type is computed for every URL but used only by the image branch.
                    // It is tested after the meeting checks, so a meeting link never reaches it.
                    String mimeType=Configuration.getMimeType(contexto,uri);
                    // Each meeting branch first tries any app that resolves ACTION_VIEW for the
                    // URL, then the store page of that app. If neither resolves, nothing opens,
                    // yet the WebView still skips the URL because the branch returns true.
                    if (url.startsWith("zoomus://")){
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            final Uri market_uri =  Uri.parse("market://details?id=us.zoom.videomeetings");
                            intent = new Intent(Intent.ACTION_VIEW, market_uri);
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                        return true;
                    }else if (url.contains("meet.google.com")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            final Uri market_uri =  Uri.parse("market://details?id=com.google.android.apps.meetings");
                            intent = new Intent(Intent.ACTION_VIEW, market_uri);
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                        return true;
                    }else if (url.contains(".skype.com")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            final Uri market_uri =  Uri.parse("market://details?id=com.skype.raider");
                            intent = new Intent(Intent.ACTION_VIEW, market_uri);
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                        return true;
                    }else if (mimeType.contains("image")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                        return true;
                    }else{
                        // The full URL string is looked up as a package name, so a launch happens
                        // only when a package by exactly that name exists. Either way the method
                        // returns false and the WebView loads the URL as well.
                        if (appInstalledOrNot(url)){
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }

                        }
                        return false;
                    }
                }

                // Reports true when getPackageInfo finds the name and false on
                // NameNotFoundException. The GET_ACTIVITIES flag only widens the returned info,
                // which is discarded.
                private boolean appInstalledOrNot(String uri) {
                    PackageManager pm = getPackageManager();
                    boolean app_installed;
                    try
                    {
                        pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
                        app_installed = true;
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        app_installed = false;
                    }
                    return app_installed ;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Newer WebViews call this overload, and the request's URL goes through the
                    // same handleUri.
                    return handleUri(view, request.getUrl().toString());
                }
            });
            view.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
                // Without storage-write permission, the download is dropped after the prompt. The
                // user has to tap the link again once access is granted.
                if (!Configuration.checkPermissionStorageWrite(contexto)){
                    Configuration.showAlertPermiso(contexto,"Permite el acceso al almacenamiento para guardar el adjunto en el teléfono",false);
                    return;
                }

                // The file name is guessed from the URL, the Content-Disposition header and the
                // mime type, in that combination.
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
                // The file goes to the public Downloads folder, and the media scanner may index
                // it.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // The returned download id is not kept, so the toast confirms only that the
                // download was queued, not that it finished.
                dm.enqueue(request);
                Toast.makeText(contexto, "Descargando adjunto", Toast.LENGTH_LONG).show();
            });
            // This branch sends no token or section parameters. The URL carries everything the
            // page needs.
            view.loadUrl(Configuration.urlAuxiliar);
        }else{
            // mapeador is the POST parameter name. valor defaults to "1" and ruta to
            // "/informacion", and only pago_linea changes ruta, to "/pagos".
            String mapeador;
            String valor="1";
            String ruta="/informacion";
            // A String switch matches by equals, so case counts here, unlike the equalsIgnoreCase
            // test on the same field in the signature check.
            switch (Configuration.auxiliar){
                case "pago_linea":
                    mapeador="u1";
                    ruta="/pagos";
                    valor=Configuration.alumno_codigo;
                    break;
                case "transporte_escolar":
                    mapeador="u14";
                    // Tutors send the student code. Every other role sends the level.
                    if (Configuration.isTutor()){
                        valor=Configuration.alumno_codigo;
                    }else{
                        valor=Configuration.getNivel();
                    }
                    break;
                case "perfilalumno":
                    mapeador="u10";
                    valor= Configuration.alumno_codigo;
                    break;
                case "profesor_tareas":
                    // Keeps the default value "1".
                    mapeador="u2";
                    break;
                case "novedades":
                    mapeador="u21";
                    valor=Configuration.getNivel();
                    break;
                case "herramientas":
                    mapeador="u18";
                    valor=Configuration.getNivel();
                    break;
                case "lunch_menu":
                    // The parameter name also depends on the role: u5 with the student code for
                    // tutors, u6 with the level for others.
                    if (Configuration.isTutor()){
                        mapeador="u5";
                        valor= Configuration.alumno_codigo;
                    }else{
                        mapeador="u6";
                        valor=Configuration.getNivel();
                    }
                    break;
                case "horario":
                    mapeador="u16";
                    if (Configuration.isTutor() || Configuration.isAlumno()){
                        valor= Configuration.alumno_codigo;
                    }else{
                        valor=Configuration.getNivel();
                    }
                    break;
                case "documento":
                    mapeador="u9";
                    valor= Configuration.alumno_codigo;
                    break;
                case "calificacion":
                    mapeador="u12";
                    // Roles other than tutor or student keep the default value "1" for grades.
                    if (Configuration.isTutor() || Configuration.isAlumno()){
                        valor= Configuration.alumno_codigo;
                    }
                    break;
                case "salongaleria":
                    mapeador="u13";
                    if (Configuration.isTutor() || Configuration.isAlumno()){
                        valor= Configuration.alumno_codigo;
                    }else{
                        valor=Configuration.getNivel();
                    }
                    break;
                case "asistencia":
                    mapeador="u11";
                    valor=Configuration.getNivel();
                    break;
                case "eventos":
                    mapeador="u19";
                    valor=Configuration.getNivel();
                    break;
                case "mapa_curricular":
                    mapeador="u7";
                    valor= Configuration.alumno_codigo;
                    break;
                case "portafolio":
                    mapeador="u8";
                    valor= Configuration.alumno_codigo;
                    break;
                case "autorizacion_express":
                    mapeador="u15";
                    // The value is the selected id, not a student code or level.
                    valor= Configuration.idSel;
                    break;
                case "recoger_alumnos":
                    mapeador="u20";
                    valor=Configuration.getNivel();
                    break;
                case "filtro_escolar":
                    mapeador="u4";
                    valor=Configuration.getNivel();
                    break;
                case "vigilante_autorizacion":
                    // Builds a composite value. With idSel "42" and level "3" it is "42:3", sent
                    // encoded as "42%3A3" under the same key as pago_linea but on the
                    // "/informacion" route.
                    valor= Configuration.idSel + ":" + Configuration.getNivel();
                    mapeador="u1";
                    break;
                case "historialpagos":
                    mapeador="u17";
                    valor= Configuration.alumno_codigo;
                    break;
                default:
                    // An unknown section leaves the key empty, which closes the screen below.
                    mapeador="";
                    valor="";
                    break;
            }

            if (mapeador.isEmpty()){
                // The screen closes without loading anything. The layout already set stays in
                // place until it goes.
                finish();
            }else{
                WebView view = this.findViewById(R.id.webView);
                // Same client as the direct-URL branch, except that an alert can also open a link
                // outside the app.
                view.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                        try {
                            // "OPENWEBGPS" marks a link that must be opened outside the WebView
                            if (message.contains("OPENWEBGPS")) {
                                // The marker is removed wherever it appears, and the rest is
                                // parsed as the target. An alert of "OPENWEBGPS" followed by a URL
                                // opens that URL.
                                String input = message.replace("OPENWEBGPS","");
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(input));
                                // With the browsable category and no component or selector, the
                                // system resolves the intent only among activities that accept
                                // browsable links, not a target picked by the text.
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                intent.setSelector(null);
                                startActivity(intent);
                            } else {
                                Configuration.showAlert(contexto, message);
                            }
                        }catch (Exception e){
                            // startActivity throws when no activity handles the intent, and a
                            // generic message is shown then. The result is confirmed below in both
                            // outcomes.
                            Configuration.showAlert(contexto, "No se pudo abrir el enlace.");
                        }
                        result.confirm();
                        return true;
                    }
                    @Override
                    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                        // Same signature gate as the direct-URL client: with no stored signer
                        // name, the confirm is cancelled without a dialog.
                        if (message.contains("@Firmar")){
                            if (Configuration.getUsuarioFirmaNombre(contexto).isEmpty()){
                                Configuration.showAlert(contexto,"Por favor configura la firma para poder continuar.");
                                result.cancel();
                                return true;
                            }
                        }
                        final AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
                        builder.setTitle(R.string.title);
                        message=message.replace("@Firmar","Firmar");
                        builder.setMessage(message);

                        builder.setPositiveButton("Aceptar", (listenerDialog, which) -> result.confirm());
                        builder.setNegativeButton("Cancelar", (listenerDialog, which) -> result.cancel());

                        AlertDialog dialog = builder.show();
                        dialog.setCancelable(false);
                        dialog.setIcon(R.mipmap.ic_launcher);
                        return true;
                    }

                    //file upload callback (public method)
                    @Override
                    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                        // Answers any earlier pending request with an empty array before storing
                        // the new one, as in the direct-URL client.
                        if (mFilePathCallback != null) {
                            mFilePathCallback.onReceiveValue(new Uri[0]);
                        }
                        mFilePathCallback = filePathCallback;
                        selectImage();
                        return true;
                    }
                    //file upload callback for older WebViews (hidden method)
                    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                        mUploadMessage = uploadMsg;
                        selectImage();
                    }
                });
                view.getSettings().setJavaScriptEnabled(true);
                // The lunch menu page gets no built-in zoom. Every other section does, with the
                // zoom buttons hidden.
                if (!Configuration.auxiliar.equalsIgnoreCase("lunch_menu")) {
                    view.getSettings().setBuiltInZoomControls(true);
                }
                view.getSettings().setDisplayZoomControls(false);
                // Routing matches the direct-URL client: meeting links and images leave the
                // WebView, and everything else loads in it.
                view.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return handleUri(view, url);
                    }

                    private boolean handleUri(WebView view, final String url){
                        if(url == null) return true;

                        final Uri uri = Uri.parse(url);
                        String mimeType=Configuration.getMimeType(contexto,uri);
                        if (url.startsWith("zoomus://")){
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            } else {
                                final Uri market_uri =  Uri.parse("market://details?id=us.zoom.videomeetings");
                                intent = new Intent(Intent.ACTION_VIEW, market_uri);
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(intent);
                                }
                            }
                            return true;
                        }else if (url.contains("meet.google.com")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            } else {
                                final Uri market_uri =  Uri.parse("market://details?id=com.google.android.apps.meetings");
                                intent = new Intent(Intent.ACTION_VIEW, market_uri);
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(intent);
                                }
                            }
                            return true;
                        }else if (url.contains(".skype.com")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            } else {
                                final Uri market_uri =  Uri.parse("market://details?id=com.skype.raider");
                                intent = new Intent(Intent.ACTION_VIEW, market_uri);
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(intent);
                                }
                            }
                            return true;
                        }else if (mimeType.contains("image")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                            return true;
                        }else{
                            if (appInstalledOrNot(url)){
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(intent);
                                }

                            }
                            return false;
                        }
                    }

                    private boolean appInstalledOrNot(String uri) {
                        PackageManager pm = getPackageManager();
                        boolean app_installed;
                        try
                        {
                            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
                            app_installed = true;
                        }
                        catch (PackageManager.NameNotFoundException e)
                        {
                            app_installed = false;
                        }
                        return app_installed ;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        return handleUri(view, request.getUrl().toString());
                    }
                });
                view.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
                    // Same download handling as the direct-URL branch: no permission means no
                    // download.
                    if (!Configuration.checkPermissionStorageWrite(contexto)){
                        Configuration.showAlertPermiso(contexto,"Permite el acceso al almacenamiento para guardar el adjunto en el teléfono",false);
                        return;
                    }
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(contexto, "Descargando adjunto", Toast.LENGTH_LONG).show();
                });
                try {
                    // The form body uses a fixed key and encoded values. Key u9, value "A 1",
                    // token "t" and from "f" give "u9=A+1&tk=t&from=f", because URLEncoder turns a
                    // space into "+".
                    String postParam=mapeador + "=" + URLEncoder.encode(valor, "UTF-8") +
                            "&tk=" + URLEncoder.encode(Configuration.getTokenAuxiliar(), "UTF-8") +
                            "&from=" + URLEncoder.encode(Configuration.getG_from(), "UTF-8");
                    // After encoding, the body is ASCII, so getBytes yields the same bytes under
                    // any ASCII-compatible default charset. The target is the web service URL,
                    // then the suffix, then the section route.
                    view.postUrl(Configuration.getUrlWebService() + Configuration.getUrlSufijo() + ruta, postParam.getBytes());
                }catch (UnsupportedEncodingException e){
                    finish();
                }
            }
        }
    }

    /**
     * Resets fotoNueva first, so dismiss treats the pick as empty until onActivityResult stores a
     * path. The text passed is the message shown when camera or file access is missing.
     */
    private void selectImage() {
        fotoNueva="";
        Multimedia multimedia=new Multimedia(contexto,this,true);
        multimedia.selectImage("Se necesita acceso de la cámara / archivos para poder adjuntar el documento");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick goes to super and leaves the callback pending. Because
        // fotoNueva is still "", onResume's dismiss then answers it with null.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Configuration.REQUEST_IMAGE_CAPTURE:
                case Configuration.REQUEST_IMAGE_SELECT:
                case Configuration.REQUEST_FILE_SELECT:
                    // The third constructor argument is true only for REQUEST_FILE_SELECT, mirroring
                    // the true passed from selectImage.
                    Multimedia multimedia=new Multimedia(contexto,this,requestCode==Configuration.REQUEST_FILE_SELECT);
                    // processImage returns the saved path, and an empty result is treated below as
                    // no file.
                    fotoNueva=multimedia.processImage("seleccion",requestCode,data);
                    // LOLLIPOP and later use the array callback filled by onShowFileChooser. Older
                    // versions use the single-Uri callback.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Uri[] result;
                        if (fotoNueva.isEmpty()){
                            // No path gives null, not an empty array, which the WebView treats as
                            // no selection.
                            result=null;
                        }else{
                            // The path becomes a file URI. For example, "/storage/x.jpg" becomes
                            // "file:/storage/x.jpg".
                            result =new Uri[] {Uri.parse("file:" + fotoNueva)};
                        }
                        // A screen recreated while the picker was open (rotated) has no upload waiting.
                        if (mFilePathCallback != null) mFilePathCallback.onReceiveValue(result);
                        // Cleared so that neither dismiss nor the next chooser request answers it
                        // a second time.
                        mFilePathCallback = null;
                    } else {
                        // The old path passes the Intent's own data Uri, not the processed path. A
                        // pick that returns no Intent data sends null.
                        Uri result = null;
                        if (data != null) {
                            result = data.getData();
                        }
                        if (mUploadMessage != null) mUploadMessage.onReceiveValue(result);
                        mUploadMessage = null;
                    }
                    break;
                default:
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs when the picker closes. dismiss then settles any callback that
        // onActivityResult left unanswered.
        dismiss();
    }

    /**
     * Acts only when no path was produced. It answers the pending callback for the running SDK
     * version with null and clears it, so the page can open a chooser again.
     */
    protected void dismiss() {
        if (fotoNueva.isEmpty()){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }
            } else {
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the URL when the screen is left makes it a one-shot value for a single opening
        // of this screen; a screen recreated (rotated) opens the same page again.
        if (isFinishing()) Configuration.urlAuxiliar="";
    }
}
