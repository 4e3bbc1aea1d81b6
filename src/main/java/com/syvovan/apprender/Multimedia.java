package com.syvovan.apprender;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.syvovan.apprender.resizer.FileUtils;
import com.syvovan.apprender.resizer.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a photo with the camera, picks an image from the gallery or (when built with conArchivo) any
 * file, for the calling activity. The choice is started for a result with the codes
 * Configuration.REQUEST_IMAGE_CAPTURE, REQUEST_IMAGE_SELECT and REQUEST_FILE_SELECT; the activity's
 * onActivityResult then hands the result to processImage, which leaves a local copy in storage.
 */
public class Multimedia {
    /**
     * Authority of the FileProvider declared in the manifest (paths in xml/provider_paths).
     */
    static final String AUTHORITY = "com.syvovan.apprender.provider";
    /**
     * Fixed name, because the activity builds a new Multimedia for the result: the camera writes
     * here and processImage reads it back.
     */
    private static final String TEMPORAL = "captura_temporal";
    private static final int MAX_SIZE = 1280;
    private static final int QUALITY = 80;

    private final Context context;
    private final Activity act;
    private final boolean conArchivo;

    public Multimedia(Context context, Activity act) {
        this(context, act, false);
    }

    public Multimedia(Context context, Activity act, boolean conArchivo) {
        this.context = context;
        this.act = act;
        this.conArchivo = conArchivo;
    }

    public void selectImage() {
        selectImage("Se necesita el permiso de Almacenamiento y Cámara para leer o capturar la imagen");
    }

    public void selectImage(String mensajePermiso) {
        selectImage(mensajePermiso, false);
    }

    /**
     * soloCamara skips the choice and opens the camera at once. Without storage and camera access
     * the pending system request stays open and mensajePermiso is shown.
     */
    public void selectImage(String mensajePermiso, boolean soloCamara) {
        if (!Configuration.checkPermisosGeneral(context)) {
            Configuration.showAlertPermiso(context, mensajePermiso, false);
            return;
        }
        if (soloCamara) {
            startCamera();
            return;
        }
        final String[] opciones = conArchivo
                ? new String[]{"Tomar foto", "Elegir de la galería", "Elegir archivo", "Cancelar"}
                : new String[]{"Tomar foto", "Elegir de la galería", "Cancelar"};
        new AlertDialog.Builder(context)
                .setTitle(R.string.title)
                .setItems(opciones, (dialog, item) -> {
                    if (item == 0) {
                        startCamera();
                    } else if (item == 1) {
                        startPicker("image/*", Configuration.REQUEST_IMAGE_SELECT);
                    } else if (conArchivo && item == 2) {
                        startPicker("*/*", Configuration.REQUEST_FILE_SELECT);
                    } else {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void startCamera() {
        try {
            File temporal = new File(Configuration.getFileName(TEMPORAL));
            if (temporal.exists()) temporal.delete();
            Uri uri = FileProvider.getUriForFile(context, AUTHORITY, temporal);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivityForResult(intent, Configuration.REQUEST_IMAGE_CAPTURE);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            Configuration.showAlert(context, "No se pudo abrir la cámara.");
        }
    }

    private void startPicker(String tipo, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(tipo);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            act.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Configuration.showAlert(context, "No se encontró una aplicación para elegir el archivo.");
        }
    }

    /**
     * Saves the result of selectImage as a local file and returns its path, or "" when nothing
     * could be saved. Camera and gallery give Configuration.getFileName(name), a JPEG whose longer
     * side is at most MAX_SIZE; a picked file is copied as it is to getFileName(name, extension).
     */
    public String processImage(String name, int requestCode, Intent data) {
        File temporal = new File(Configuration.getFileName(TEMPORAL));
        try {
            Uri uri = (data == null) ? null : data.getData();
            if (requestCode == Configuration.REQUEST_FILE_SELECT) {
                if (uri == null) return "";
                File destino = new File(Configuration.getFileName(name, getExtension(uri)));
                return copy(uri, destino) ? destino.getAbsolutePath() : "";
            }
            if (requestCode == Configuration.REQUEST_IMAGE_CAPTURE) {
                // The camera writes to EXTRA_OUTPUT; some apps answer with a uri or only a
                // thumbnail instead.
                if (temporal.length() == 0) {
                    if (uri != null) {
                        if (!copy(uri, temporal)) return "";
                    } else if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                        return writeJpeg(name, (Bitmap) data.getExtras().get("data"), QUALITY) ? Configuration.getFileName(name) : "";
                    } else {
                        return "";
                    }
                }
            } else if (requestCode == Configuration.REQUEST_IMAGE_SELECT) {
                if (uri == null || !copy(uri, temporal)) return "";
            } else {
                return "";
            }
            BitmapFactory.Options medidas = new BitmapFactory.Options();
            medidas.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(temporal.getAbsolutePath(), medidas);
            if (medidas.outWidth <= 0 || medidas.outHeight <= 0) return "";
            // Only larger images are scaled down; ImageUtils would also enlarge smaller ones.
            if (Math.max(medidas.outWidth, medidas.outHeight) > MAX_SIZE) {
                File imagen = ImageUtils.getScaledImage(MAX_SIZE, QUALITY, Bitmap.CompressFormat.JPEG,
                        Configuration.getFileName(""), name, temporal);
                return imagen.length() > 0 ? imagen.getAbsolutePath() : "";
            }
            return writeJpeg(name, BitmapFactory.decodeFile(temporal.getAbsolutePath()), QUALITY) ? Configuration.getFileName(name) : "";
        } catch (Exception e) {
            return "";
        } finally {
            if (temporal.exists()) temporal.delete();
        }
    }

    /**
     * Writes the bitmap as a JPEG to Configuration.getFileName(name). JPEG has no transparency, so
     * transparent areas are laid on white.
     */
    public boolean saveBitmap(String name, Bitmap bitmap) {
        return writeJpeg(name, bitmap, 100);
    }

    private boolean writeJpeg(String name, Bitmap bitmap, int quality) {
        if (bitmap == null) return false;
        try {
            Bitmap fondo = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(fondo);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, null);
            FileUtils.writeBitmapToFile(fondo, Bitmap.CompressFormat.JPEG, quality, Configuration.getFileName(name));
            return new File(Configuration.getFileName(name)).length() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean copy(Uri uri, File destino) {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(destino)) {
            if (in == null) throw new FileNotFoundException(uri.toString());
            byte[] buffer = new byte[8192];
            int leidos;
            while ((leidos = in.read(buffer)) != -1) {
                out.write(buffer, 0, leidos);
            }
        } catch (Exception e) {
            destino.delete();
            return false;
        }
        return destino.length() > 0;
    }

    /**
     * ".pdf" and the like: from the uri's mime type, else from the picked document's name or the
     * uri itself; "" when none is known.
     */
    private String getExtension(Uri uri) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(Configuration.getMimeType(context, uri));
        if (extension == null || extension.isEmpty()) {
            String nombre = uri.getLastPathSegment();
            try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst() && c.getString(0) != null) nombre = c.getString(0);
            } catch (Exception ignored) {
            }
            extension = (nombre == null) ? "" : MimeTypeMap.getFileExtensionFromUrl(Uri.encode(nombre));
        }
        return (extension == null || extension.isEmpty()) ? "" : "." + extension.toLowerCase();
    }
}
