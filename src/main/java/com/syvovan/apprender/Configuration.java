/*
 * Holds the app's shared static state and the helpers that screens call for settings, stored
 * messages, permissions, dialogs and navigation. The session values usuario and nivel drive the
 * role checks, pick the message tables (the "2" suffix for nivel alumno) and key the module list.
 * Settings, saved logins and that module list live as descripcion/valor rows in the SQLite
 * "parametros" table. The module list is parsed once into the jsaModulos cache, which decides
 * whether appMenuProceso wires a menu entry to appMenuAcciones or removes it. appMenuAcciones
 * passes data to the next screen through static fields such as auxiliar and urlAuxiliar. Call
 * setUsuario and setNivel before the module and message helpers, and reiniciaModulos after the
 * user changes, because the cache is not rebuilt on its own.
 */
package com.syvovan.apprender;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.gridlayout.widget.GridLayout;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.ScanOptions;
import com.syvovan.apprender.database.Adjuntos;
import com.syvovan.apprender.database.DbHelper;
import com.syvovan.apprender.database.Mensajes;
import com.syvovan.apprender.database.Parametros;
import com.syvovan.apprender.tags.AlumnoTAG;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class Configuration {
    public static final long SPLASH_SCREEN_DELAY = 2000;
    /**
     * Appended to the input of getMD5 before hashing, so changing it changes every hash that
     * getMD5 and getTokenAuxiliar produce.
     */
    private static final String keyencryption = "SECRET_KEY_PLACEHOLDER";
    /**
     * Static flags shared by every screen in the process; appMenuAcciones sets login to false on
     * exit and resets isReturning and isExpress before opening some screens.
     */
    public static boolean login;
    public static boolean isReturning;
    public static boolean isExpress;
    public static JsonArray jsonArray;
    public static JsonObject jsonObject;
    /**
     * A key telling frmNavegador and other screens which content to show; appMenuAcciones sets it
     * before startActivity, so the next screen reads it after that assignment.
     */
    public static String auxiliar = "";
    public static boolean nuevoMenu;
    public static boolean leerNuevos;
    public static String seleccionId = "";
    public static String seleccionGrupo = "";
    public static String idSel = "";
    public static String tipo = "";
    public static String auxiliarOrigen = "";
    public static String auxiliarContrasena = "";
    /**
     * Filled by getAlumnoDefecto with the chosen student's code, name and level, so other screens
     * can read the current student without querying again.
     */
    public static String alumno_nombre = "";
    public static String alumno_codigo = "";
    public static String alumno_nivel = "";
    public static String ubicacion_filtro = "";
    public static int MINIMO = 50;
    /**
     * The URL handed to frmNavegador: appMenuAcciones sets it to "" when the screen is chosen
     * through auxiliar, or to a module's configured value for manual, privacy and terms.
     */
    public static String urlAuxiliar = "";
    /**
     * Request codes passed to ActivityCompat.requestPermissions; Android hands the same code back
     * to the activity's permission result callback. The write-storage request in
     * checkPermissionStorageWrite also uses 123.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 124;
    public static final int MY_PERMISSIONS_NOTIFICATION = 125;
    public static final int REQUEST_IMAGE_CAPTURE = 1;
    public static final int REQUEST_IMAGE_SELECT = 2;
    public static final int REQUEST_FILE_SELECT = 3;
    /**
     * Absolute path of the app's pictures folder. It stays empty until checkStorage fills it, so
     * getFileName before that yields paths rooted at "/".
     */
    public static String storage = "";
    public static String s3config = "";
    public static String mensaje_id = "";
    /**
     * Cached messaging token; getToken fills it from an async callback, so it can still be empty
     * just after the first call.
     */
    public static String instance = "";
    /**
     * Notification channel id and name used by createNotificationChannel; a notification posted on
     * Android 8+ must name this same id to appear on this channel.
     */
    public static String channel_id = "fcm_channel";
    public static String channel_name = "Avisos";
    /**
     * Parsed module JSON for the current user, loaded lazily by appModuloConfig and
     * appModuloEnable and cleared only by reiniciaModulos.
     */
    private static JsonObject jsaModulos;
    /**
     * Session identity. usuario is part of the "modulos" key and of getTokenAuxiliar; nivel is
     * compared case-insensitively by all the is* role checks and picks the message tables.
     */
    private static String usuario = "";
    private static String nivel = "";

    /**
     * Forces the next appModuloConfig or appModuloEnable call to read the "modulos"+usuario row
     * again; needed after setUsuario or after the stored module list changes.
     */
    public static void reiniciaModulos() {
        jsaModulos = null;
    }

    /**
     * Menu modules and settings. Each constant's name, as returned by toString, is the key looked
     * up in the module JSON, so renaming a constant changes which key is read.
     */
    enum appModulos {
        appCalendario(1),
        appCalificacion(2),
        appAviso(3),
        appPago(4),
        appHorario(5),
        appTarea(6),
        appAtencionPadres(7),
        appEncuesta(8),
        appAutorizacion(9),
        appContrasena(10),
        appPerfilAlumno(11),
        appMiQR(12),
        appMensaje(13),
        appSalir(14),
        appConfiguracion(15),
        appManual(16),
        appPrivacidad(17),
        appControlAcceso(18),
        appEvento(19),
        appFiltroEscolar(26),
        appComentario(25),
        appDirectorio(27),
        appTerminos(28),
        appLunch(29),
        appDocumentos(30),
        appMapaCurricular(31),
        appPortafolio(32),
        appAsistencia(33),
        appTransporte(34),
        appSantillana(35),
        appUsuariosAdmin(36),
        appRecogerAlumnos(37),
        appUNOi(38),
        appNovedades(39),

        configAsistencia(-6),
        configLema(-5),
        configAlternoMenu(-3),
        configRecogerAlumnos(-2),
        appSalonModulo(200),
        appSalonAviso(201),
        appSalonEstancia(202),
        appSalonGaleria(203),
        appSalonRecepcion(204),
        appSalonSalida(205),
        appSalonVirtual(206);

        /**
         * Numeric code given to each constant in its declaration; the lookups shown here go by
         * name, not by this value.
         */
        public int id;

        appModulos(int id) {
            this.id = id;
        }

        /**
         * Returns the constant's declared name, the form appModuloConfig and appModuloEnable use
         * as the JSON key.
         */
        public String toString() {
            return super.toString();
        }
    }

    /**
     * The activity's layout must contain a Toolbar with id R.id.tool; tapping its navigation icon
     * finishes the activity, acting as back.
     */
    public static void backToolBar(AppCompatActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.tool);
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> activity.finish());
    }

    /**
     * Opens this app's store page. It tries the market: URI pinned to the Play Store package and
     * otherwise falls back to the web page of the store.
     */
    public static void openApp(Context context) {
        String appPackageName = context.getPackageName();
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfos = pm.queryIntentActivities(marketIntent, 0);
        // Among the activities that accept the market: intent, only the one from the Play Store
        // package is chosen; setting its component makes the intent open it directly, with no
        // chooser.
        for (ResolveInfo resInfo : resInfos) {
            String packageName = resInfo.activityInfo.applicationInfo.packageName;
            if (packageName.equals("com.android.vending")) {
                ComponentName name = new ComponentName(resInfo.activityInfo.applicationInfo.packageName, resInfo.activityInfo.name);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                marketIntent.setComponent(name);
                context.startActivity(marketIntent);
                return;
            }
        }
        // Reached when no resolved activity belongs to the Play Store package, including when none
        // resolved at all.
        context.startActivity(shareIntent);
    }

    /**
     * Builds a VIEW intent for url that resolves to a browser rather than to an app that claims
     * that link.
     */
    public static Intent getIntentBrowser(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(uri);
        Intent dummy = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.parse("http:"));
        // The selector's bare "http:" data matches generic web handlers, so Android picks the app
        // through the selector while the real url stays the data that is opened.
        intent.setSelector(dummy);
        return intent;
    }

    /**
     * Opens a local file in another app, choosing the MIME type from text found in the path.
     */
    public static void openFile(Context context, String path) {
        File file = new File(path);
        // Another app may read the file only through the FileProvider's content: URI.
        Uri uri = FileProvider.getUriForFile(context, Multimedia.AUTHORITY, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The checks use contains, not endsWith, and run top to bottom, so the first match wins:
        // ".docx" already matches ".doc", and a path such as "a.pdf.txt" is sent as PDF. A ".png"
        // is sent as image/jpeg and a ".mp3" as audio/x-wav.
        if (path.contains(".doc") || path.contains(".docx")) {
            // Word document
            intent.setDataAndType(uri, "application/msword");
        } else if (path.contains(".pdf")) {
            // PDF file
            intent.setDataAndType(uri, "application/pdf");
        } else if (path.contains(".ppt") || path.contains(".pptx")) {
            // Powerpoint file
            intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
        } else if (path.contains(".xls") || path.contains(".xlsx")) {
            // Excel file
            intent.setDataAndType(uri, "application/vnd.ms-excel");
        } else if (path.contains(".zip") || path.contains(".rar")) {
            // ZIP or RAR file
            intent.setDataAndType(uri, "application/zip");
        } else if (path.contains(".rtf")) {
            // RTF file
            intent.setDataAndType(uri, "application/rtf");
        } else if (path.contains(".wav") || path.contains(".mp3")) {
            // WAV audio file
            intent.setDataAndType(uri, "audio/x-wav");
        } else if (path.contains(".gif")) {
            // GIF file
            intent.setDataAndType(uri, "image/gif");
        } else if (path.contains(".jpg") || path.contains(".jpeg") || path.contains(".png")) {
            // JPG file
            intent.setDataAndType(uri, "image/jpeg");
        } else if (path.contains(".txt")) {
            // Text file
            intent.setDataAndType(uri, "text/plain");
        } else if (path.contains(".3gp") || path.contains(".mpg") || path.contains(".mpeg") || path.contains(".mpe") || path.contains(".mp4") || path.contains(".avi")) {
            // Video files
            intent.setDataAndType(uri, "video/*");
        } else {
            // Unknown extension: Android shows all installed applications to choose from
            intent.setDataAndType(uri, "*/*");
        }
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content: URI for this
        // launch; FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Alternating row colour: odd positions get colorList1 and even ones colorList2, so position 0
     * gives colorList2 and position 3 gives colorList1. In Java -1 % 2 is -1, so a negative odd
     * position also gets colorList2.
     */
    public static int getColorLista(Context context, int position) {
        int color = R.color.colorList1;
        if (position % 2 == 1) {
            color = R.color.colorList1;
        } else {
            color = R.color.colorList2;
        }
        return ContextCompat.getColor(context, color);
    }

    /**
     * alumnoTAGList must hold at least one entry, because get(0) is the fallback. The stored
     * "alumno_defecto" code picks a match, compared case-insensitively; otherwise the first
     * student is used.
     */
    public static AlumnoTAG getAlumnoDefecto(Context context, List<AlumnoTAG> alumnoTAGList) {
        Parametros prmConfiguracion;
        AlumnoTAG alumnoTAG = alumnoTAGList.get(0);
        prmConfiguracion = getConfiguracion(context, "alumno_defecto");
        // An empty stored value skips the search and keeps the first student; a code that matches
        // no student does the same.
        if (!prmConfiguracion.getValor().isEmpty()) {
            for (AlumnoTAG alumno : alumnoTAGList) {
                if (alumno.codigo.equalsIgnoreCase(prmConfiguracion.getValor())) {
                    alumnoTAG = alumno;
                    break;
                }
            }
        }
        // Side effect: the chosen student becomes the current one in the static alumno_* fields,
        // which other screens read.
        alumno_codigo = alumnoTAG.codigo;
        alumno_nombre = alumnoTAG.nombre;
        alumno_nivel = alumnoTAG.nivel;
        return alumnoTAG;
    }

    /**
     * Reads one row of "parametros" by descripcion and returns a new Parametros filled with its id
     * and valor. When no row matches, the object is returned without those setters called; callers
     * here call getValor().isEmpty() on it directly.
     */
    static Parametros getConfiguracion(Context context, String descripcion) {
        Parametros prmConfiguracion;
        DbHelper objDbHelper = new DbHelper(context);
        SQLiteDatabase db = objDbHelper.getReadableDatabase();
        Cursor c = db.query("parametros", new String[]{"id", "valor"}, "descripcion=?", new String[]{descripcion}, null, null, null, null);
        prmConfiguracion = new Parametros();
        // With several rows of the same descripcion, only the first one the cursor returns is
        // used. The database and helper are closed before returning, so each call opens its own
        // connection.
        if (c != null) {
            if (c.moveToFirst()) {
                prmConfiguracion.setId(c.getInt(0));
                prmConfiguracion.setValor(c.getString(1));
            }
            c.close();
        }
        db.close();
        objDbHelper.close();
        return prmConfiguracion;
    }

    /**
     * True only when the appPerfilAlumno module's value is "isDownload", in any case.
     */
    public static boolean isDescargaFotoInstitucional(Context context) {
        return appModuloConfig(context, appModulos.appPerfilAlumno).equalsIgnoreCase("isDownload");
    }

    /**
     * Returns the trimmed string stored under the module's name in the cached module JSON, or ""
     * when the key is absent, the JSON is not loaded or the stored list is empty.
     */
    public static String appModuloConfig(Context context, appModulos ap) {
        // Lazy load. If the stored list is empty the cache stays null, so each later call queries
        // the database again until a list exists.
        if (jsaModulos == null) {
            Parametros prmModulos = getConfiguracion(context, "modulos" + getUsuario());
            String aModulos = prmModulos.getValor();
            if (!aModulos.isEmpty()) jsaModulos = getParseElement(aModulos).getAsJsonObject();
        }
        if (jsaModulos != null) {
            // A value of " onLine " comes back as "onLine"; callers then compare it with
            // equalsIgnoreCase or test it for emptiness.
            return (jsaModulos.has(ap.toString())) ? jsaModulos.get(ap.toString()).getAsString().trim() : "";
        }
        return "";
    }

    /**
     * Gson parsing; malformed text throws a JsonParseException, which in appModuloConfig and
     * appModuloEnable propagates to the caller.
     */
    public static JsonElement getParseElement(String str) {
        return JsonParser.parseString(str);
    }

    public static String getUsuario() {
        return usuario;
    }

    public static void setUsuario(String usuario1) {
        usuario = usuario1;
    }

    /**
     * A progress dialog that the user cannot dismiss; the caller must show it and dismiss it.
     */
    public static AlertDialog getDialogo(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        builder.setView(inflater.inflate(R.layout.layout_progress, null));
        return builder.create();
    }

    /**
     * Shortcut that builds a ".jpg" path inside storage.
     */
    public static String getFileName(String nombre) {
        return getFileName(nombre, ".jpg");
    }

    /**
     * An empty nombre returns the storage folder itself; otherwise storage + "/" + nombre +
     * extension, so "firmatemporal" gives storage + "/firmatemporal.jpg".
     */
    public static String getFileName(String nombre, String extension) {
        return (nombre.isEmpty()) ? storage : storage + "/" + nombre + extension;
    }

    /**
     * Zero-pads to two characters: 7 gives "07" and 12 gives "12". Every value below 10 gets a
     * leading zero, so -3 gives "0-3".
     */
    public static String setTwoDigits(int i) {
        return (i < 10) ? "0" + i : "" + i;
    }

    /**
     * Swaps two known network exception texts for user-facing Spanish messages and returns any
     * other text unchanged; "Connection refused" is tested first.
     */
    public static String getError(String cadena) {
        if (cadena.contains("Connection refused")) {
            cadena = "No se logró conectar al servidor. Por favor reporta esta incidencia a la escuela para su pronto restablecimiento.";
        } else if (cadena.contains("Unable to resolve")) {
            cadena = "Verifique su conexión a Internet";
        }
        return cadena;
    }

    /**
     * True when nivel is "control", in any case.
     */
    public static boolean isControlEscolar() {
        return getNivel().equalsIgnoreCase("control");
    }

    public static String getNivel() {
        return nivel;
    }

    public static void setNivel(String Nivel1) {
        nivel = Nivel1;
    }

    public static String getUsuarioFirmaNombre(Context context) {
        return getUsuarioFirmaNombre(context, true);
    }

    /**
     * Returns the path of the user's signature image, storage + "/firmafiltro_" + idusuario +
     * ".jpg". With status true it returns "" when that file does not exist yet.
     */
    public static String getUsuarioFirmaNombre(Context context, boolean status) {
        boolean validate = false;
        String nombre = "";
        validate = Configuration.checkPermissionStorage(context);
        if (validate) {
            Parametros prmConfiguracion = getConfiguracion(context, "idusuario");
            nombre = getFileName("firmafiltro_" + prmConfiguracion.getValor());
            if (!nombre.isEmpty()) {
                // status false returns the path even when the file is missing, so a caller can
                // write a new signature there.
                if (status && !new File(nombre).exists()) return "";
                return nombre;
            } else {
                return "";
            }
        } else
            showAlertPermiso(context, "Se necesita acceso de archivos para poder configurar la Firma.", false);
        // Reached only when storage permission was not granted; nombre is still "", and the alert
        // offers the app's settings screen.
        return nombre;
    }

    /**
     * Reports whether the temporary signature file exists; any exception during the check counts
     * as not existing.
     */
    public static boolean getFirmaTemporalExiste() {
        boolean status = false;
        try {
            File file = new File(getFileName("firmatemporal"));
            status = file.exists();
        } catch (Exception ignored) {
        }
        return status;
    }

    /**
     * Deletes the temporary signature if present; the result of delete and any exception are
     * ignored, so the caller gets no report of failure.
     */
    public static void getFirmaTemporalBorrar() {
        try {
            File file = new File(getFileName("firmatemporal"));
            if (file.exists()) file.delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * On API 23 to 32 this checks READ_EXTERNAL_STORAGE at run time; below 23 and from 33 on it
     * counts as granted. context must be an Activity, since it is cast for the request calls.
     */
    public static boolean checkPermissionStorage(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // When Android says a rationale should be shown, the request waits until the user
                // taps yes in the dialog; otherwise the system prompt appears at once.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(true);
                    builder.setTitle("Permiso necesario");
                    builder.setMessage("Se necesita el permiso de Almacenamiento para seleccionar un archivo para el proceso actual");
                    builder.setPositiveButton(android.R.string.yes, (dialog, which) -> ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE));
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
            } else {
                // Granted: storage is made ready before returning true, so callers can build paths
                // with getFileName straight away.
                checkStorage(context);
                return true;
            }
            // False while the request is pending; the answer arrives later in the activity's
            // permission callback with request code 123, so the caller must retry then.
            return false;
        } else {
            // Also readies storage, since the app-specific folder needs no permission on these
            // versions.
            checkStorage(context);
            return true;
        }
    }

    /**
     * Sets storage once, to the app-specific external pictures folder, and creates it if needed.
     * getExternalFilesDir can return null when external storage is unavailable, which would throw
     * here.
     */
    public static void checkStorage(Context context) {
        if (storage.isEmpty()) {
            storage = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            new File(storage).mkdirs();
        }
    }

    /**
     * Explains a missing permission. "Aceptar" dismisses and "Configuración" opens this app's
     * system details page; with finish true both also close the calling activity, which must then
     * be an Activity.
     */
    public static void showAlertPermiso(Context context, String message, boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title);
        builder.setMessage("\n" + message);
        builder.setPositiveButton("Aceptar", (dialogo1, id) -> {
            dialogo1.dismiss();
            if (finish) ((Activity) context).finish();
        });
        builder.setNegativeButton("Configuración", (dialogo1, id) -> {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(i);
            if (finish) ((Activity) context).finish();
        });
        // setCancelable(false) is applied to the shown dialog, so the back key cannot close it;
        // only the buttons can.
        AlertDialog alert = builder.show();
        alert.setCancelable(false);
        alert.setIcon(R.mipmap.ic_launcher);
    }

    public static void showAlert(Context context, String message) {
        showAlert(context, message, false);
    }

    public static void showAlertClose(Context context, String message) {
        showAlert(context, message, true);
    }

    /**
     * Shared body of showAlert and showAlertClose; finish true closes the calling Activity when
     * the user taps "Aceptar".
     */
    private static void showAlert(Context context, String message, boolean finish) {
        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(R.string.title)
                .setMessage("\n" + message)
                .setPositiveButton("Aceptar", (dialogo1, id) -> {
                    dialogo1.dismiss();
                    if (finish) ((Activity) context).finish();
                }).show();
        alert.setCancelable(false);
        alert.setIcon(R.mipmap.ic_launcher);
    }

    /**
     * Builds "@" + 32 hex chars of getMD5 on the lower-cased usuario + "#" + the messaging token.
     * The token part is "" until the async fetch started by getToken has finished.
     */
    public static String getTokenAuxiliar() {
        return "@" + getMD5(getUsuario().toLowerCase()) + "#" + getToken();
    }

    /**
     * On Android 8 and later creates the high-importance channel with lights, vibration and the
     * default notification sound. Calling it again with the same id does not change sound,
     * vibration or lights of the existing channel.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            // notification channel
            NotificationChannel notificationChannel = new NotificationChannel(Configuration.channel_id, Configuration.channel_name,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setSound(soundUri, audioAttributes);
            notificationChannel.setDescription("Todas las notificaciones aparecen en este canal");

            // Registers the channel; older versions have no channels, so nothing is done there.
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Returns the cached token when one exists. Otherwise it starts an async fetch and returns ""
     * at once; the listener stores the token for later calls, and a failed fetch leaves "" so the
     * next call tries again.
     */
    public static String getToken() {
        if (instance != null && !instance.isEmpty()) return Configuration.instance;
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Configuration.instance = "";
                    } else
                        Configuration.instance = task.getResult(); // Get new FCM registration token
                });
        return "";
    }

    /**
     * Hex MD5 of password followed by keyencryption, always 32 characters, or null if the MD5
     * algorithm is missing.
     */
    static String getMD5(String password) {
        password += keyencryption;
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
            byte[] messageDigest;
            // getBytes uses the platform default charset, so the same text gives the same hash
            // only on devices with the same default charset.
            messageDigest = m.digest(password.getBytes());
            BigInteger number = new BigInteger(1, messageDigest);
            String md5 = number.toString(16);
            // BigInteger drops leading zero digits: a digest whose first byte is 0x0f prints 31
            // hex chars, and one "0" is added back to reach 32.
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
            return md5;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * A remembered password is stored encrypted (AES/GCM) with a key that the device's keystore
     * holds: the stored text is the Base64 of the 12-byte IV followed by the ciphertext. Returns ""
     * when it cannot be encrypted, so nothing readable is stored.
     */
    static String getCifrado(String texto) {
        try {
            // No IV is passed for encryption, so the cipher picks a fresh random one per call and
            // getIV returns it; the keystore key needs no padding with GCM.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getLlaveContrasenas());
            byte[] iv = cipher.getIV();
            byte[] cifrado = cipher.doFinal(texto.getBytes(StandardCharsets.UTF_8));
            // Builds IV followed by ciphertext. copyOf extends the IV with zeros to the total
            // length and arraycopy fills the tail. For a 5-byte text: 12 IV bytes plus 5
            // ciphertext bytes plus a 16-byte tag give 33 bytes before Base64.
            byte[] datos = Arrays.copyOf(iv, iv.length + cifrado.length);
            System.arraycopy(cifrado, 0, datos, iv.length, cifrado.length);
            return Base64.encodeToString(datos, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The password that getCifrado stored, or "" when the text is not one it wrote (an older plain
     * entry, or a key the keystore no longer has), so the user types it again.
     */
    static String getDescifrado(String texto) {
        try {
            byte[] datos = Base64.decode(texto, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are read back as the IV with a 128-bit tag; text shorter than 12
            // bytes, altered data or another key makes the cipher throw, and the catch returns "".
            cipher.init(Cipher.DECRYPT_MODE, getLlaveContrasenas(), new GCMParameterSpec(128, datos, 0, 12));
            // Decrypts everything after the IV; doFinal checks the GCM tag before returning any
            // plaintext.
            return new String(cipher.doFinal(datos, 12, datos.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static SecretKey getLlaveContrasenas() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded, with a null parameter, before aliases can be
        // checked.
        keyStore.load(null);
        // Reuses the key already stored under "contrasenas", so text encrypted earlier stays
        // readable; the key material stays inside the keystore.
        if (keyStore.containsAlias("contrasenas")) return (SecretKey) keyStore.getKey("contrasenas", null);
        KeyGenerator generador = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // First use only: creates an AES key under that alias that may only encrypt and decrypt
        // with GCM and no padding, matching the cipher getCifrado and getDescifrado request.
        generador.init(new KeyGenParameterSpec.Builder("contrasenas", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generador.generateKey();
    }

    /**
     * Keeps the saved login "guardar" + correo in step with the remember flag. bGuardar true
     * inserts or overwrites it with contrasena. false deletes an existing entry, and does nothing
     * when there is none.
     */
    static void getLoginLista(Context context, String correo, String contrasena, boolean bGuardar) {
        Parametros prmConfiguracion;
        // Saved logins are rows whose descripcion is "guardar" followed by the email, so
        // getLoginLista(Context) can find them all by prefix.
        prmConfiguracion = getConfiguracion(context, "guardar" + correo);
        if (!prmConfiguracion.getValor().isEmpty()) {
            if (bGuardar) getUpdateConfiguracion(context, "guardar" + correo, contrasena);
            else getLoginListaBorrar(context, correo);
        } else {
            if (bGuardar) getUpdateConfiguracion(context, "guardar" + correo, contrasena);
        }
    }

    /**
     * Today's date as year-month-day with zero padding, using the default locale.
     */
    static String getFechaActual() {
        return getFechaActual("yyyy-MM-dd");
    }

    static String getFechaActual(String formato) {
        SimpleDateFormat formateador = new SimpleDateFormat(formato, Locale.getDefault());
        return formateador.format(new Date());
    }

    /**
     * Deletes every "parametros" row whose descripcion is "guardar" + correo, duplicates included.
     */
    static void getLoginListaBorrar(Context context, String correo) {
        DbHelper objDbHelper = new DbHelper(context);
        SQLiteDatabase db = objDbHelper.getWritableDatabase();

        db.delete("parametros", "descripcion= ?",
                new String[]{"guardar" + correo});
        db.close();
        objDbHelper.close();
    }

    /**
     * This is an upsert keyed on descripcion. The first matching row gets its valor replaced;
     * otherwise a new row is inserted.
     */
    static void getUpdateConfiguracion(Context context, String descripcion, String valor) {
        DbHelper objDbHelper = new DbHelper(context);
        SQLiteDatabase db = objDbHelper.getWritableDatabase();
        // Looks up the row id first so an existing descripcion is updated in place rather than
        // duplicated.
        Cursor c = db.query("parametros", new String[]{"id"}, "descripcion=?",
                new String[]{descripcion}, null, null, null, null);
        ContentValues dataToInsert = new ContentValues();
        // With duplicate descripcion rows, only the first one found is updated; the others keep
        // their old valor.
        if (c != null && c.moveToFirst()) {
            dataToInsert.put("valor", valor);
            db.update("parametros", dataToInsert, "id = ?", new String[]{String.valueOf(c.getInt(0))});
        } else {
            dataToInsert.put("descripcion", descripcion);
            dataToInsert.put("valor", valor);
            db.insert("parametros", null, dataToInsert);
        }
        if (c != null) c.close();
        db.close();
        objDbHelper.close();
    }

    /**
     * Lists all saved logins, sorted by descripcion, each with its full "guardar..." descripcion
     * and its stored valor; an empty list means none.
     */
    static LinkedList<Parametros> getLoginLista(Context context) {
        Parametros prmConfiguracion;
        LinkedList<Parametros> datoConfiguracion = new LinkedList<>();
        DbHelper objDbHelper = new DbHelper(context);
        SQLiteDatabase db = objDbHelper.getReadableDatabase();
        // SQLite LIKE ignores ASCII case, so the prefix also matches rows beginning with
        // "Guardar".
        Cursor c = db.query("parametros", new String[]{"descripcion", "valor"}, "descripcion LIKE ?",
                new String[]{"guardar%"}, null, null, "descripcion", null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    prmConfiguracion = new Parametros();
                    prmConfiguracion.setDescripcion(c.getString(0));
                    prmConfiguracion.setValor(c.getString(1));
                    datoConfiguracion.add(prmConfiguracion);
                } while (c.moveToNext());
            }
            c.close();
        }
        db.close();
        objDbHelper.close();
        return datoConfiguracion;
    }

    /**
     * The column named by columna is set to 1 on the row whose serverid matches, and nothing
     * changes when no row matches.
     */
    static void getUpdateMensaje(Context context, String serverid, String columna) {
        // Student sessions use the "mensajes2" table and all others "mensajes", so nivel must be
        // set before this is called.
        String sufijo = isAlumno() ? "2" : "";
        DbHelper objDbHelper = new DbHelper(context);
        SQLiteDatabase db = objDbHelper.getWritableDatabase();
        Cursor c = db.query("mensajes" + sufijo, new String[]{"serverid"}, "serverid=?",
                new String[]{serverid}, null, null, null, null);
        ContentValues dataToInsert = new ContentValues();
        if (c != null) {
            if (c.moveToFirst()) {
                dataToInsert.put(columna, 1);
                // The row is matched again by the serverid read from the cursor as an integer and
                // turned back into text, so columna is set to 1 on every row with that serverid.
                db.update("mensajes" + sufijo, dataToInsert, "serverid = ?", new String[]{String.valueOf(c.getInt(0))});
            }
            c.close();
        }
        db.close();
        objDbHelper.close();
    }

    /**
     * True when nivel is "alumno", in any case; it also picks the "2" tables for messages and
     * attachments.
     */
    public static boolean isAlumno() {
        return getNivel().equalsIgnoreCase("alumno");
    }

    static void getVaciarMensajesNew(Context context, String alumno, String serverid, boolean todos) {
        String sufijo = isAlumno() ? "2" : "";
        DbHelper objDbHelper = new DbHelper(context);
        SQLiteDatabase db = objDbHelper.getWritableDatabase();
        // An empty serverid means a bulk delete; a non-empty one deletes only that message of that
        // student.
        if (serverid.isEmpty()) {
            if (todos) {
                // Borra los mensajes antiguos que contienen los textos configurados
                Parametros prmConfiguracion = getConfiguracion(context, "preservardias");
                String dias = prmConfiguracion.getValor();
                // Day window read from "preservardias", 5 when empty; with 5 the cutoff becomes
                // date('now', '-5 day').
                if (dias.isEmpty()) dias = "5";
                prmConfiguracion = getConfiguracion(context, "preservarcontenido");
                String filtros = prmConfiguracion.getValor();
                if (filtros.isEmpty())
                    filtros = "ha agendado una cita de Atención a Padres~@~ha registrado una nueva Duda o Sugerencia desde";
                // The configured texts are joined by "~@~"; each part runs its own delete, so a
                // message is removed when it is older than the cutoff and contains any one of
                // them.
                String[] preservar = filtros.split("~@~");
                for (String texto : preservar) {
                    // strftime reduces fecha to "YYYY-MM-DD", which compares correctly as text
                    // against the cutoff; a fecha SQLite cannot parse gives NULL, and that row is
                    // not deleted.
                    db.delete("mensajes" + sufijo, "alumno= ? AND strftime('%Y-%m-%d', fecha) < date('now', ?) AND contenido LIKE ?", new String[]{alumno, "-" + dias + " day", "%" + texto + "%"});
                }
            } else {
                db.delete("mensajes" + sufijo, "alumno= ?", new String[]{alumno});
            }
        } else {
            db.delete("mensajes" + sufijo, "alumno= ? AND serverid = ?", new String[]{alumno, serverid});
        }
        db.close();
        objDbHelper.close();
    }

    /**
     * Inserts each JSON message for the given student, unread, plus one attachment row per entry
     * of its "adjuntos" array.
     */
    static void getGuardarMensajesNew(Context context, JsonArray jArray, String alumno) {
        String sufijo = isAlumno() ? "2" : "";
        DbHelper objDbHelper = new DbHelper(context);
        SQLiteDatabase db = objDbHelper.getWritableDatabase();
        // Each message must carry fecha, tipo, titulo, contenido and id; a missing key makes get
        // return null and throws, leaving the rows already inserted in place, since no transaction
        // wraps the loop.
        for (int i = 0; i < jArray.size(); i++) {
            JsonObject jsonMensaje = jArray.get(i).getAsJsonObject();
            ContentValues dataToInsert = new ContentValues();
            dataToInsert.put("fecha", jsonMensaje.get("fecha").getAsString());
            dataToInsert.put("alumno", alumno);
            dataToInsert.put("tipo", jsonMensaje.get("tipo").getAsString());
            dataToInsert.put("titulo", jsonMensaje.get("titulo").getAsString());
            dataToInsert.put("contenido", jsonMensaje.get("contenido").getAsString());
            // The server's id is stored as serverid; the other helpers here look messages up by
            // it.
            dataToInsert.put("serverid", jsonMensaje.get("id").getAsInt());
            dataToInsert.put("leido", 0);
            // adjunto is set to 1 only when the message has "adjuntos"; otherwise the column is
            // left to the table's default.
            if (jsonMensaje.has("adjuntos")) {
                dataToInsert.put("adjunto", 1);
            }
            db.insert("mensajes" + sufijo, null, dataToInsert);
            if (jsonMensaje.has("adjuntos")) {
                JsonArray jsonAdjuntos = jsonMensaje.get("adjuntos").getAsJsonArray();
                for (int j = 0; j < jsonAdjuntos.size(); j++) {
                    JsonObject jsonAdjunto = jsonAdjuntos.get(j).getAsJsonObject();
                    ContentValues adjuntoToInsert = new ContentValues();
                    // Attachments are linked by the server message id, the same value getAdjuntos
                    // queries with.
                    adjuntoToInsert.put("mensaje", jsonMensaje.get("id").getAsInt());
                    adjuntoToInsert.put("enlace", jsonAdjunto.get("adjunto").getAsString());
                    db.insert("adjuntos" + sufijo, null, adjuntoToInsert);
                }
            }
        }
        db.close();
        objDbHelper.close();
    }

    /**
     * Loads one message by serverid from the table chosen by nivel; returns null when no row
     * matches, and the first row when several do.
     */
    static Mensajes getMensaje(Context context, String serverid) {
        Mensajes mensaje;
        String sufijo = isAlumno() ? "2" : "";
        DbHelper objDbHelper = new DbHelper(context);
        SQLiteDatabase db = objDbHelper.getReadableDatabase();
        mensaje = new Mensajes();
        String[] campos = new String[]{"fecha", "alumno", "tipo", "titulo", "contenido",
                "serverid", "adjunto", "leido", "serverleido", "fecha_entrega"};
        String[] args = new String[]{serverid};
        Cursor c = db.query("mensajes" + sufijo, campos, "serverid = ? ", args, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                mensaje.setFecha(c.getString(0));
                mensaje.setAlumno(c.getString(1));
                mensaje.setTipo(c.getString(2));
                mensaje.setTitulo(c.getString(3));
                mensaje.setContenido(c.getString(4));
                mensaje.setServerid(c.getInt(5));
                mensaje.setAdjunto(c.getInt(6));
                mensaje.setLeido(c.getInt(7));
                mensaje.setServerleido(c.getInt(8));
                mensaje.setFecha_entrega(c.getString(9));
            } else {
                // null rather than an empty Mensajes, so callers must check for it before using
                // the result.
                mensaje = null;
            }
            c.close();
        } else {
            mensaje = null;
        }
        db.close();
        objDbHelper.close();
        return mensaje;
    }

    static LinkedList<Mensajes> getMensajes(Context context, String[] tipo, String codigo) {
        return getMensajes(context, tipo, codigo, false);
    }

    /**
     * Lists a student's messages of the given types, newest fecha first; bNuevo true keeps only
     * unread ones. tipo must hold at least one value.
     */
    static LinkedList<Mensajes> getMensajes(Context context, String[] tipo, String codigo, boolean bNuevo) {
        String sufijo = isAlumno() ? "2" : "";
        DbHelper objDbHelper = new DbHelper(context);
        SQLiteDatabase db = objDbHelper.getReadableDatabase();
        LinkedList<Mensajes> listaMensajes = new LinkedList<>();
        String[] campos = new String[]{"fecha", "alumno", "tipo", "titulo", "contenido",
                "serverid", "adjunto", "leido", "serverleido", "fecha_entrega"};
        String fcondicion = bNuevo ? " AND leido = 0" : "";
        // For tipo {"A","B"} and bNuevo true this becomes "alumno = ? AND tipo IN (?,?)  AND leido
        // = 0", which keeps the values as bound arguments.
        String condicion = "alumno = ? " + "AND tipo IN (" + makePlaceholders(tipo.length) + ") " + fcondicion;
        // Argument order must follow the placeholders: the student code first, then the types, as
        // in {"X","A","B"}.
        String[] args = joinArray(new String[]{codigo}, tipo);
        Cursor c = db.query("mensajes" + sufijo, campos, condicion, args, null, null, "fecha DESC");
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    Mensajes mensajes = new Mensajes();
                    mensajes.setFecha(c.getString(0));
                    mensajes.setAlumno(c.getString(1));
                    mensajes.setTipo(c.getString(2));
                    mensajes.setTitulo(c.getString(3));
                    mensajes.setContenido(c.getString(4));
                    mensajes.setServerid(c.getInt(5));
                    mensajes.setAdjunto(c.getInt(6));
                    mensajes.setLeido(c.getInt(7));
                    mensajes.setServerleido(c.getInt(8));
                    mensajes.setFecha_entrega(c.getString(9));
                    listaMensajes.add(mensajes);
                } while (c.moveToNext());
            }
            c.close();
        }
        db.close();
        objDbHelper.close();
        return listaMensajes;
    }

    /**
     * Concatenates a then b in order; used to put the student code before the type values.
     */
    private static String[] joinArray(String[] a, String[] b) {
        List<String> arrayList = new ArrayList<>();
        arrayList.addAll(Arrays.asList(a));
        arrayList.addAll(Arrays.asList(b));
        return arrayList.toArray(new String[arrayList.size()]);
    }

    /**
     * Builds len comma-separated "?" marks: 3 gives "?,?,?". len must be at least 1, because with
     * 0 the capacity is -1 and StringBuilder throws.
     */
    private static String makePlaceholders(int len) {
        StringBuilder sb = new StringBuilder(len * 2 - 1);
        sb.append("?");
        for (int i = 1; i < len; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /**
     * Returns the attachment links stored for a server message id, in the table chosen by nivel;
     * an empty list when none exist.
     */
    static LinkedList<Adjuntos> getAdjuntos(Context context, int serverid) {
        String sufijo = isAlumno() ? "2" : "";
        DbHelper objDbHelper = new DbHelper(context);
        SQLiteDatabase db = objDbHelper.getReadableDatabase();
        LinkedList<Adjuntos> listaAdjuntos;
        listaAdjuntos = new LinkedList<>();
        String[] campos = new String[]{"enlace"};
        String[] args = new String[]{String.valueOf(serverid)};
        Cursor c = db.query("adjuntos" + sufijo, campos, "mensaje = ? ", args, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    Adjuntos adjuntos = new Adjuntos();
                    adjuntos.setAdjunto(c.getString(0));
                    listaAdjuntos.add(adjuntos);
                } while (c.moveToNext());
            }
            c.close();
        }
        db.close();
        objDbHelper.close();
        return listaAdjuntos;
    }

    // Sería bueno para los permisos generales
    static boolean checkPermisosGeneral(Context context) {
        // && stops early: when storage is not yet granted, the camera is neither checked nor
        // requested in that call.
        return Configuration.checkPermissionStorage(context) && Configuration.checkPermissionCamera(context);
    }

    /**
     * On API 23 and later checks CAMERA; when it is missing it starts a request, with a rationale
     * dialog if Android asks for one, and returns false. context must be an Activity.
     */
    public static boolean checkPermissionCamera(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.CAMERA)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(true);
                    builder.setTitle("Permiso necesario");
                    builder.setMessage("Se necesita el permiso de Cámara para capturar la imagen");
                    builder.setPositiveButton(android.R.string.yes, (dialog, which) -> ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_CAMERA));
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_CAMERA);
                }
                return false;
            } else return true;
        } else return true;
    }

    /**
     * Below Android 7 installs the Play services security provider, used for TLS; both failure
     * types are caught and the app goes on.
     */
    public static void updateCompatibilityTLS(Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            try {
                com.google.android.gms.security.ProviderInstaller.installIfNeeded(context);
            } catch (GooglePlayServicesRepairableException e) {
                // Indicates that Google Play services is out of date, disabled, etc.
            } catch (GooglePlayServicesNotAvailableException e) {
                // Indicates a problem updating the security provider.
                e.printStackTrace();
            }
        }
    }

    /**
     * On Android 13 and later asks for POST_NOTIFICATIONS when it is missing, with a rationale
     * dialog if Android asks for one. It returns nothing, and the answer comes back with code 125.
     */
    public static void checkPermissionNotification(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            int permissionNotification = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);
            if (permissionNotification != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.POST_NOTIFICATIONS)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(true);
                    builder.setTitle("Permiso necesario");
                    builder.setMessage("Es necesario habilitar las Notificaciones para que recibas los avisos relacionados con la escuela");
                    builder.setPositiveButton(android.R.string.ok, (dialog, which) -> ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            MY_PERMISSIONS_NOTIFICATION));
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            MY_PERMISSIONS_NOTIFICATION);
                }
            }
        }
    }

    /**
     * Same flow as checkPermissionStorage but for WRITE_EXTERNAL_STORAGE and without preparing
     * storage; it counts as granted below API 23 and from 33 on.
     */
    public static boolean checkPermissionStorageWrite(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(true);
                    builder.setTitle("Permiso necesario");
                    builder.setMessage("Se necesita el permiso de Almacenamiento para guardar información");
                    builder.setPositiveButton(android.R.string.yes, (dialog, which) -> ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE));
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
            } else {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Renders Value as a 500×500 black-and-white QR bitmap using the app's black and white
     * colours. It returns null when the encoder rejects the input with an
     * IllegalArgumentException; a WriterException reaches the caller.
     */
    public static Bitmap TextToImageEncode(Context context, String Value) throws WriterException {
        BitMatrix bitMatrix;
        try {
            bitMatrix = new MultiFormatWriter().encode(
                    Value,
                    BarcodeFormat.QR_CODE,
                    500, 500, null
            );
        } catch (IllegalArgumentException e) {
            return null;
        }

        int bitMatrixWidth = bitMatrix.getWidth();
        int bitMatrixHeight = bitMatrix.getHeight();
        // One int per module in row-major order: index y*width+x, so a 500×500 matrix needs 250000
        // entries.
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

        int colorBlack = ContextCompat.getColor(context, R.color.black);
        int colorWhite = ContextCompat.getColor(context, R.color.white);

        for (int y = 0; y < bitMatrixHeight; y++) {
            int offset = y * bitMatrixWidth;

            for (int x = 0; x < bitMatrixWidth; x++) {
                // A set module becomes black and an unset one white.
                pixels[offset + x] = bitMatrix.get(x, y) ?
                        colorBlack : colorWhite;
            }
        }
        // ARGB_8888 stores the full colour ints written above; setPixels copies the array into the
        // bitmap row by row.
        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, 500, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return bitmap;
    }

    /**
     * Returns app or OS details for the keys "version", "os" and "code", in any case; any other
     * key gives "".
     */
    public static String getInfo(String valor) {
        String info = "";
        if (valor.equalsIgnoreCase("version")) info = "1.1.4 (104)";
        else if (valor.equalsIgnoreCase("os")) {
            info = "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
        } else if (valor.equalsIgnoreCase("code")) info = "104";

        return info;
    }

    /**
     * content: URIs ask the ContentResolver. Other schemes are guessed from the extension in the
     * URI text. uri must have a scheme, because getScheme() is dereferenced. When no type is
     * found, the result is the wildcard MIME type, which matches any type.
     */
    public static String getMimeType(Context context, Uri uri) {
        String retVal;
        // content: URIs ask the provider for their type; everything else goes by the extension
        // found in the URI text.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            retVal = context.getContentResolver().getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            retVal = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        if (retVal == null) retVal = "*/*";
        return retVal;
    }

    /**
     * Applies one module to the current menu screen. When the module is enabled its entry is wired
     * to appMenuAcciones; when not, its container is removed from the grid or its text link
     * hidden.
     */
    public static void appMenuProceso(Activity activity, appModulos apConfig) {
        // Modules not listed in either branch, such as the config* and appSalon sub-entries, add
        // no listener when enabled.
        if (appModuloEnable(activity, apConfig)) {
            if (apConfig == appModulos.appFiltroEscolar) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_filtroescolar);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appHorario) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_horarios);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appCalendario) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_calendario_escolar);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appAtencionPadres) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_atencion_a_padres);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appAviso) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_avisos);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appContrasena) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_contrasena);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appMensaje) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_mensajes);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appPerfilAlumno) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_perfil);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appSalir) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_salir);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appConfiguracion) {
                TextView miBtnEntrada = activity.findViewById(R.id.txtConfiguracion);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appTarea) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_tareas);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appEncuesta) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_encuestas);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appEvento) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_actividades);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appAutorizacion) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_autorizaciones);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appSalonModulo) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_salon);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appControlAcceso) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_visitas);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appPago) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_pagos);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appMiQR) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_miqr);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appComentario) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_comentarios);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appManual) {
                TextView miBtnEntrada = activity.findViewById(R.id.txtManual);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appPrivacidad) {
                TextView miBtnEntrada = activity.findViewById(R.id.txtPrivacidad);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appTerminos) {
                TextView miBtnEntrada = activity.findViewById(R.id.txtTerminos);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appDirectorio) {
                TextView miBtnEntrada = activity.findViewById(R.id.txtDirectorio);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appLunch) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_lunch);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appDocumentos) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_documento);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appMapaCurricular) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_mapacurricular);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appPortafolio) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_portafolio);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appAsistencia) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_asistencia);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appCalificacion) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_calificaciones);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appTransporte) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_transporte);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appSantillana) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_santillana);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appUsuariosAdmin) {
                TextView miBtnEntrada = activity.findViewById(R.id.txtHerramientas);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appRecogerAlumnos) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_recoger_alumnos);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appUNOi) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_unoi);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            } else if (apConfig == appModulos.appNovedades) {
                Button miBtnEntrada = activity.findViewById(R.id.cmd_novedades);
                miBtnEntrada.setOnClickListener(v -> appMenuAcciones(activity, apConfig));
            }
        } else {
            // appView stays -1 for modules not mapped below; findViewById(-1) returns null, so
            // appMenuRemove then changes nothing.
            int appView = -1;
            boolean isTxt = false;
            if (apConfig == appModulos.appFiltroEscolar) appView = R.id.appFiltroEscolar;
            else if (apConfig == appModulos.appHorario) appView = R.id.appHorario;
            else if (apConfig == appModulos.appCalendario) appView = R.id.appCalendario;
            else if (apConfig == appModulos.appAtencionPadres) appView = R.id.appAtencionPadres;
            else if (apConfig == appModulos.appAviso) appView = R.id.appAviso;
            else if (apConfig == appModulos.appContrasena) appView = R.id.appContrasena;
            else if (apConfig == appModulos.appMensaje) appView = R.id.appMensaje;
            else if (apConfig == appModulos.appPerfilAlumno) appView = R.id.appPerfilAlumno;
            else if (apConfig == appModulos.appSalir) appView = R.id.appSalir;
            else if (apConfig == appModulos.appConfiguracion) {
                isTxt = true;
                appView = R.id.txtConfiguracion;
            } else if (apConfig == appModulos.appTarea) appView = R.id.appTarea;
            else if (apConfig == appModulos.appEncuesta) appView = R.id.appEncuesta;
            else if (apConfig == appModulos.appEvento) appView = R.id.appEvento;
            else if (apConfig == appModulos.appAutorizacion) appView = R.id.appAutorizacion;
            else if (apConfig == appModulos.appSalonModulo) appView = R.id.appSalon;
            else if (apConfig == appModulos.appControlAcceso) appView = R.id.appControlAcceso;
            else if (apConfig == appModulos.appPago) appView = R.id.appPago;
            else if (apConfig == appModulos.appMiQR) appView = R.id.appMiQR;
            else if (apConfig == appModulos.appComentario) appView = R.id.appComentario;
            else if (apConfig == appModulos.appManual) {
                isTxt = true;
                appView = R.id.txtManual;
            } else if (apConfig == appModulos.appPrivacidad) {
                isTxt = true;
                appView = R.id.txtPrivacidad;
            } else if (apConfig == appModulos.appTerminos) {
                isTxt = true;
                appView = R.id.txtTerminos;
            } else if (apConfig == appModulos.appDirectorio) {
                isTxt = true;
                appView = R.id.txtDirectorio;
            } else if (apConfig == appModulos.appCalificacion) appView = R.id.appCalificacion;
            else if (apConfig == appModulos.appLunch) appView = R.id.appLunch;
            else if (apConfig == appModulos.appDocumentos) appView = R.id.appDocumento;
            else if (apConfig == appModulos.appMapaCurricular) appView = R.id.appMapaCurricular;
            else if (apConfig == appModulos.appPortafolio) appView = R.id.appPortafolio;
            else if (apConfig == appModulos.appAsistencia) appView = R.id.appAsistencia;
            else if (apConfig == appModulos.appTransporte) appView = R.id.appTransporte;
            else if (apConfig == appModulos.appSantillana) appView = R.id.appSantillana;
            else if (apConfig == appModulos.appUsuariosAdmin) {
                isTxt = true;
                appView = R.id.txtHerramientas;
            } else if (apConfig == appModulos.appRecogerAlumnos) appView = R.id.appRecogerAlumnos;
            else if (apConfig == appModulos.appUNOi) appView = R.id.appUNOi;
            else if (apConfig == appModulos.appNovedades) appView = R.id.appNovedades;
            // isTxt marks the plain text links, which are hidden instead of removed from the grid.
            appMenuRemove(activity, appView, isTxt);
        }
    }

    /**
     * Starts the screen for a module, choosing it by role and by the module's stored value.
     * Screens that show web content get their target through auxiliar and urlAuxiliar, set before
     * startActivity.
     */
    public static void appMenuAcciones(Activity activity, appModulos apConfig) {
        if (apConfig == appModulos.appFiltroEscolar) {
            auxiliar = "";
            // Tutors get the direct screen and every other role the menu version; auxiliar is
            // cleared so the screen does not reuse an earlier key.
            Intent i = (isTutor())
                    ? new Intent(activity, frmFiltroEscolar.class)
                    : new Intent(activity, frmFiltroEscolarMenu.class);
            activity.startActivity(i);
        } else if (apConfig == appModulos.appHorario) {
            Intent intent;
            // A value of "onLine" in any case shows the schedule through frmNavegador; any other
            // value, empty included, uses the local screen.
            String onLine = appModuloConfig(activity, appModulos.appHorario);
            if (onLine.equalsIgnoreCase("onLine")) {
                urlAuxiliar = "";
                auxiliar = "horario";
                intent = new Intent().setClass(activity, frmNavegador.class);
            } else {
                intent = new Intent(activity, frmHorarios.class);
            }
            activity.startActivity(intent);
        } else if (apConfig == appModulos.appCalendario) {
            String onLine = appModuloConfig(activity, appModulos.appCalendario);
            // Empty or "local" uses local screens, and the stored "appCalendarioEditar" flag of
            // "1" picks the options screen; any other value is used as the URL to open.
            if (onLine.isEmpty() || onLine.equalsIgnoreCase("local")) {
                Intent i;
                Parametros prmConfiguracion = getConfiguracion(activity, "appCalendarioEditar");
                if (prmConfiguracion.getValor().equalsIgnoreCase("1")) {
                    i = new Intent(activity, frmCalendarioOpciones.class);
                } else {
                    i = new Intent(activity, frmCalendarioEscolar.class);
                }
                activity.startActivity(i);
            } else {
                urlAuxiliar = onLine;
                Intent intent = new Intent().setClass(activity, frmNavegador.class);
                activity.startActivity(intent);
            }
        } else if (apConfig == appModulos.appAtencionPadres) {
            activity.startActivity(new Intent(activity, frmAtencionPadres.class));
        } else if (apConfig == appModulos.appAviso) {
            Intent i = null;
            // Only director, coordinator, supervisor, psychology, nursing, security and teacher
            // roles open a screen; for any other role the tap does nothing.
            if (isResto() || isEnfermeria() || isVigilante() || isProfesor()) {
                i = new Intent(activity, frmAvisosOpciones.class);
            }
            if (i != null) activity.startActivity(i);
        } else if (apConfig == appModulos.appContrasena) {
            activity.startActivity(new Intent(activity, frmContrasena.class));
        } else if (apConfig == appModulos.appMensaje) {
            isReturning = false;
            activity.startActivity(new Intent(activity, frmMensajes.class));
        } else if (apConfig == appModulos.appPerfilAlumno) {
            String onLine = appModuloConfig(activity, appModulos.appPerfilAlumno);
            if (!onLine.equalsIgnoreCase("isOnline")) {
                activity.startActivity(new Intent(activity, frmPerfilAlumno.class));
            } else {
                urlAuxiliar = "";
                auxiliar = "perfilalumno";
                Intent intent = new Intent().setClass(activity, frmNavegador.class);
                activity.startActivity(intent);
            }
        } else if (apConfig == appModulos.appSalir) {
            // Asks for confirmation; "Salir" clears login, opens the login screen and finishes the
            // current activity.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.title)
                    .setMessage("¿Salir de la aplicación?")
                    .setNegativeButton("No", (dialog, id) -> dialog.cancel()).setPositiveButton("Salir", (dialog, id) -> {
                login = false;
                activity.startActivity(new Intent(activity, frmLogin.class));
                activity.finish();
            }).setIcon(R.mipmap.ic_launcher).show();
        } else if (apConfig == appModulos.appConfiguracion) {
            // Returns to the menu selection screen and finishes the current activity.
            Intent i = new Intent().setClass(activity, frmSelectMenu.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            activity.startActivity(i);
            activity.finish();
        } else if (apConfig == appModulos.appTarea) {
            Intent i = (isProfesor())
                    ? new Intent(activity, frmTareasMenu.class)
                    : new Intent(activity, frmTareasMenuTutor.class);
            activity.startActivity(i);
        } else if (apConfig == appModulos.appEncuesta) {
            isReturning = false;
            activity.startActivity(new Intent(activity, frmEncuestas.class));
        } else if (apConfig == appModulos.appEvento) {
            // Tutors see the event list and other non-student roles the event menu; for students
            // the tap does nothing.
            if (isTutor()) {
                isReturning = false;
                activity.startActivity(new Intent(activity, frmEventos.class));
            } else if (!isAlumno()){
                activity.startActivity(new Intent(activity, frmEventosMenu.class));
            }
        } else if (apConfig == appModulos.appAutorizacion) {
            Intent i = (isTutor())
                    ? new Intent(activity, frmAutorizaciones.class)
                    : new Intent(activity, frmAutorizacionesVigilante.class);
            activity.startActivity(i);
        } else if (apConfig == appModulos.appSalonModulo) {
            activity.startActivity(new Intent(activity, frmSalonOpciones.class));
        } else if (apConfig == appModulos.appControlAcceso) {
            activity.startActivity(new Intent(activity, frmVisitas.class));
        } else if (apConfig == appModulos.appPago) {
            // A stored value of "onLine" for appPago opens the payment options; otherwise the
            // plain payments screen.
            Intent i = (isPagoLinea(activity))
                    ? new Intent(activity, frmPagosOpciones.class)
                    : new Intent(activity, frmPagos.class);
            activity.startActivity(i);
        } else if (apConfig == appModulos.appMiQR) {
            isExpress = false;
            activity.startActivity(new Intent(activity, frmMiqr.class));
        } else if (apConfig == appModulos.appComentario) {
            // Tutors and students write comments; every other role opens the consultation screen.
            Intent i = (!isTutor() && !isAlumno())
                    ? new Intent(activity, frmComentariosConsulta.class)
                    : new Intent(activity, frmComentarios.class);
            activity.startActivity(i);
        } else if (apConfig == appModulos.appManual) {
            // The module's stored value is the URL that frmNavegador opens.
            urlAuxiliar = appModuloConfig(activity, appModulos.appManual);
            Intent intent = new Intent().setClass(activity, frmNavegador.class);
            activity.startActivity(intent);
        } else if (apConfig == appModulos.appPrivacidad) {
            urlAuxiliar = appModuloConfig(activity, appModulos.appPrivacidad);
            Intent intent = new Intent().setClass(activity, frmNavegador.class);
            activity.startActivity(intent);
        } else if (apConfig == appModulos.appTerminos) {
            urlAuxiliar = appModuloConfig(activity, appModulos.appTerminos);
            Intent intent = new Intent().setClass(activity, frmNavegador.class);
            activity.startActivity(intent);
        } else if (apConfig == appModulos.appDirectorio) {
            activity.startActivity(new Intent(activity, frmDirectorio.class));
        } else if (apConfig == appModulos.appLunch) {
            urlAuxiliar = "";
            auxiliar = "lunch_menu";
            Intent intent = new Intent().setClass(activity, frmNavegador.class);
            activity.startActivity(intent);
        } else if (apConfig == appModulos.appDocumentos) {
            String onLine = appModuloConfig(activity, appModulos.appDocumentos);
            // Inverse of the calendar rule: a non-empty value other than "local" shows documents
            // through frmNavegador, otherwise the local screen.
            if (!onLine.isEmpty() && !onLine.equalsIgnoreCase("local")) {
                urlAuxiliar = "";
                auxiliar = "documento";
                Intent intent = new Intent().setClass(activity, frmNavegador.class);
                activity.startActivity(intent);
            } else {
                isReturning = false;
                Intent intent = new Intent().setClass(activity, frmDocumentos.class);
                activity.startActivity(intent);
            }
        } else if (apConfig == appModulos.appMapaCurricular) {
            urlAuxiliar = "";
            auxiliar = "mapa_curricular";
            Intent intent = new Intent().setClass(activity, frmNavegador.class);
            activity.startActivity(intent);
        } else if (apConfig == appModulos.appPortafolio) {
            urlAuxiliar = "";
            auxiliar = "portafolio";
            Intent intent = new Intent().setClass(activity, frmNavegador.class);
            activity.startActivity(intent);
        } else if (apConfig == appModulos.appAsistencia) {
            Intent intent = new Intent().setClass(activity, frmAsistencias.class);
            activity.startActivity(intent);
        } else if (apConfig == appModulos.appCalificacion) {
            urlAuxiliar = "";
            auxiliar = "calificacion";
            Intent intent = new Intent().setClass(activity, frmNavegador.class);
            activity.startActivity(intent);
        } else if (apConfig == appModulos.appTransporte) {
            urlAuxiliar = "";
            auxiliar = "transporte_escolar";
            Intent intent = new Intent().setClass(activity, frmNavegador.class);
            activity.startActivity(intent);
        } else if (apConfig == appModulos.appSantillana) {
            String onLine = appModuloConfig(activity, appModulos.appSantillana);
            // The stored value is opened as a URL in a browser through getIntentBrowser; an empty
            // value gives an intent with an empty URI.
            Intent intent = getIntentBrowser(onLine);
            activity.startActivity(intent);
        } else if (apConfig == appModulos.appUsuariosAdmin) {
            urlAuxiliar = "";
            auxiliar = "herramientas";
            Intent intent = new Intent().setClass(activity, frmNavegador.class);
            activity.startActivity(intent);
        } else if (apConfig == appModulos.appRecogerAlumnos) {
            // Tutors get the native pickup screen; other roles see it through frmNavegador.
            if (isTutor()) {
                Intent intent = new Intent().setClass(activity, frmRecogerAlumnos.class);
                activity.startActivity(intent);
            } else {
                urlAuxiliar = "";
                auxiliar = "recoger_alumnos";
                Intent intent = new Intent().setClass(activity, frmNavegador.class);
                activity.startActivity(intent);
            }
        } else if (apConfig == appModulos.appUNOi) {
            String onLine = appModuloConfig(activity, appModulos.appUNOi);
            Intent intent = getIntentBrowser(onLine);
            activity.startActivity(intent);
        } else if (apConfig == appModulos.appNovedades) {
            urlAuxiliar = "";
            auxiliar = "novedades";
            Intent intent = new Intent().setClass(activity, frmNavegador.class);
            activity.startActivity(intent);
        }
    }

    /**
     * True for the director, coordinator, supervisor and psychology roles, the group that shares
     * the notices options screen with others.
     */
    public static boolean isResto() {
        return isDirector() || isCoordinador() || isSupervisor() || isPsicologo();
    }

    public static boolean isCoordinador() {
        // A prefix match after lower-casing, so "Coordinador Primaria" counts; the director,
        // psychology, security and nursing checks need exact matches.
        return getNivel().toLowerCase().startsWith("coordinador");
    }

    public static boolean isPsicologo() {
        return getNivel().equalsIgnoreCase("psicopedagogia");
    }

    public static boolean isSupervisor() {
        return getNivel().toLowerCase().startsWith("supervisor");
    }

    public static boolean isDirector() {
        return getNivel().equalsIgnoreCase("director");
    }

    public static boolean isVigilante() {
        return getNivel().equalsIgnoreCase("vigilancia");
    }

    public static boolean isEnfermeria() {
        return getNivel().equalsIgnoreCase("enfermeria");
    }

    /**
     * The JVM system property "apprender.ws" overrides the built-in server address when set.
     */
    public static String getUrlWebService() {
        return System.getProperty("apprender.ws", "https://www.school.example");
    }

    public static String getG_from() {
        return "kaizen";
    }

    public static String getUrlSufijo() {
        return "/app";
    }

    /**
     * True when the appPago module's value is "onLine", in any case.
     */
    public static boolean isPagoLinea(Context context) {
        return appModuloConfig(context, appModulos.appPago).equalsIgnoreCase("onLine");
    }

    public static boolean isTutor() {
        return getNivel().equalsIgnoreCase("tutor");
    }

    public static boolean isProfesor() {
        return getNivel().equalsIgnoreCase("profesor");
    }

    /**
     * A module is enabled when its name is a key in the cached module JSON, whatever its value;
     * with no stored list every module is disabled.
     */
    public static boolean appModuloEnable(Context context, appModulos ap) {
        if (jsaModulos == null) {
            Parametros prmModulos = getConfiguracion(context, "modulos" + getUsuario());
            String aModulos = prmModulos.getValor();
            if (!aModulos.isEmpty()) jsaModulos = getParseElement(aModulos).getAsJsonObject();
        }
        // The salon entry has no key of its own; it depends on its sub-entries through
        // isSalonEnable, which never asks for appSalonModulo, so the two calls do not loop.
        if (ap == appModulos.appSalonModulo) return isSalonEnable(context);
        return (jsaModulos != null) && jsaModulos.has(ap.toString());
    }

    /**
     * Text links are hidden with GONE and must exist in the layout; other entries are removed from
     * the GridLayout R.id.layoutMenu so the remaining ones close the gap, and a missing entry is
     * skipped.
     */
    public static void appMenuRemove(Activity activity, int appView, boolean isTxt) {
        if (isTxt) {
            TextView miBtnEntrada = activity.findViewById(appView);
            miBtnEntrada.setVisibility(View.GONE);
        } else {
            LinearLayout miBtnEntrada = activity.findViewById(appView);
            if (miBtnEntrada != null) {
                GridLayout parent = activity.findViewById(R.id.layoutMenu);
                parent.removeView(miBtnEntrada);
            }
        }
    }

    /**
     * Scanner settings limited to QR codes, with a Spanish prompt and no beep.
     */
    public static ScanOptions getScanOptionsQR() {
        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
        options.setPrompt("Escanear Código");
        options.setBeepEnabled(false);
        return options;
    }

    /**
     * Decides whether the salon entry is shown, based on the user's role and which salon
     * sub-modules are in the module list.
     */
    public static boolean isSalonEnable(Context context) {
        boolean bAutorizado = false;
        if (isAlumno()) {
            // Students need the virtual classroom or the gallery.
            if (appModuloEnable(context, appModulos.appSalonVirtual) || appModuloEnable(context, appModulos.appSalonGaleria))
                bAutorizado = true;
        } else if (isVigilante() || isEnfermeria()) {
            // Security and nursing staff need any one of notice, reception, stay or exit.
            if (appModuloEnable(context, appModulos.appSalonAviso) || appModuloEnable(context, appModulos.appSalonRecepcion) ||
                    appModuloEnable(context, appModulos.appSalonEstancia) || appModuloEnable(context, appModulos.appSalonSalida))
                bAutorizado = true;
        } else {
            // Un tutor que solo tiene el aviso habilitado no ve el módulo
            if (isTutor() && appModuloEnable(context, appModulos.appSalonAviso) &&
                    !appModuloEnable(context, appModulos.appSalonEstancia)
                    && !appModuloEnable(context, appModulos.appSalonGaleria)
                    && !appModuloEnable(context, appModulos.appSalonRecepcion)
                    && !appModuloEnable(context, appModulos.appSalonSalida)
                    && !appModuloEnable(context, appModulos.appSalonVirtual))
                return false;
            // For every other role any one sub-module is enough: a tutor with notice plus gallery
            // gets true, while the rule above already returned false for a tutor whose only
            // sub-module is notice.
            if (appModuloEnable(context, appModulos.appSalonAviso) ||
                    appModuloEnable(context, appModulos.appSalonEstancia) ||
                    appModuloEnable(context, appModulos.appSalonGaleria) ||
                    appModuloEnable(context, appModulos.appSalonRecepcion) ||
                    appModuloEnable(context, appModulos.appSalonSalida) ||
                    appModuloEnable(context, appModulos.appSalonVirtual))
                bAutorizado = true;
        }
        // Stays false when no branch matched an enabled sub-module.
        return bAutorizado;
    }
}
