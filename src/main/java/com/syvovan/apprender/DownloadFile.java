package com.syvovan.apprender;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.syvovan.apprender.resizer.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the first url given to execute into Configuration.storage + fileName, for example
 * "/Perfil_123.jpg". Built with makeScaled, it also writes a copy of the image scaled down to
 * SCALED_SIZE as storage + scaledName + ".jpg" (frmSalon shows "RSalon_" copies in its grid).
 * onPostExecute receives the local path, or "" when the download failed; isOk tells the same.
 */
public class DownloadFile extends AsyncTask<String, Void, String> {
    private static final int SCALED_SIZE = 300;
    private static final int SCALED_QUALITY = 80;

    private final String fileName;
    private final String scaledName;
    private final boolean makeScaled;
    private boolean ok = false;

    public DownloadFile(Context context, String fileName) {
        this(context, fileName, "", false);
    }

    public DownloadFile(Context context, String fileName, String scaledName, boolean makeScaled) {
        Configuration.checkStorage(context);
        this.fileName = fileName;
        this.scaledName = scaledName;
        this.makeScaled = makeScaled;
    }

    @Override
    protected String doInBackground(String... urls) {
        File destino = new File(Configuration.storage + fileName);
        HttpURLConnection conexion = null;
        try {
            File carpeta = destino.getParentFile();
            if (carpeta != null && !carpeta.exists()) carpeta.mkdirs();
            conexion = (HttpURLConnection) new URL(urls[0]).openConnection();
            conexion.setConnectTimeout(15000);
            conexion.setReadTimeout(30000);
            if (conexion.getResponseCode() != HttpURLConnection.HTTP_OK) return "";
            try (InputStream in = conexion.getInputStream();
                 OutputStream out = new FileOutputStream(destino)) {
                byte[] buffer = new byte[8192];
                int leidos;
                while ((leidos = in.read(buffer)) != -1) {
                    out.write(buffer, 0, leidos);
                }
            }
            if (makeScaled) {
                // "/RSalon_12" becomes storage/RSalon_12.jpg: ImageUtils adds the separator and
                // the extension.
                String nombre = scaledName.startsWith("/") ? scaledName.substring(1) : scaledName;
                ImageUtils.getScaledImage(SCALED_SIZE, SCALED_QUALITY, Bitmap.CompressFormat.JPEG,
                        Configuration.storage, nombre, destino);
            }
            ok = destino.length() > 0;
            return ok ? destino.getAbsolutePath() : "";
        } catch (Exception e) {
            // A failed or partial download is not left behind as if it were the photo.
            destino.delete();
            return "";
        } finally {
            if (conexion != null) conexion.disconnect();
        }
    }

    public boolean isOk() {
        return ok;
    }
}
