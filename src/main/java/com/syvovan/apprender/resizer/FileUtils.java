package com.syvovan.apprender.resizer;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Builds output paths and writes bitmaps to disk for the resizer.
 */
public class FileUtils {


    /**
     * Returns the output file path.
     *
     * @param cFormat compression format
     * @param dstFolderPath destination folder path
     * @param dstFileName destination file name(null to keep the source name without its extension)
     * @param srcFile source file
     * @return output file path
     */
    public static String getOutputFilePath(Bitmap.CompressFormat cFormat, String dstFolderPath, String dstFileName,File srcFile) {
        String srcFileName = srcFile.getName();
        // Locale.US keeps the lowercasing independent of the device language. JPEG gives ".jpg",
        // PNG gives ".png".
        String extension = "." + cFormat.name().toLowerCase(Locale.US).replace("jpeg", "jpg");
        if (dstFileName == null) {
            // "photo.v2.png" with JPEG becomes "photo.v2.jpg", because only the last extension is
            // cut. "scan" becomes "scan.jpg".
            int dotIndex = srcFileName.lastIndexOf('.');
            dstFileName = (dotIndex == -1)
                    ? srcFileName + extension
                    : srcFileName.substring(0, dotIndex) + extension;
        } else {
            // The extension is always appended, so a given name must not already include one.
            dstFileName = dstFileName + extension;
        }
        return dstFolderPath + File.separator + dstFileName;
    }

    /**
     * Writes bitmap to file.
     *
     * @param bitmap bitmap to write
     * @param cFormat compression format
     * @param quality compression quality
     * @param dstFilePath destination file path
     * @throws IOException
     */
    public static void writeBitmapToFile(
            Bitmap bitmap, Bitmap.CompressFormat cFormat, int quality, String dstFilePath)
            throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dstFilePath);
            bitmap.compress(cFormat, quality, out);
        } finally {
            // out is null only when opening the file threw, and that exception then propagates
            // unchanged.
            if (out != null) {
                out.flush();
                out.close();
            }
        }
    }

}
