package com.syvovan.apprender.resizer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

public class ImageUtils {

    /**
     * Wrapper method for {@link #getScaledBitmap(int, File)} and {@link
     * FileUtils#writeBitmapToFile(Bitmap, Bitmap.CompressFormat, int, String)}.
     *
     * @param maxSize maximum desired size of the longer side
     * @param quality compression quality
     * @param cFormat compression format
     * @param dstFolderPath destination folder path
     * @param dstFileName destination file name(null to keep the same)
     * @param origFile source image file
     * @return the scaled image file
     * @throws IOException
     */
    public static File getScaledImage(
            int maxSize,
            int quality,
            Bitmap.CompressFormat cFormat,
            String dstFolderPath,
            String dstFileName,
            File origFile)
            throws IOException {
        // Missing parent folders are created so the output file can be opened inside them.
        File dstFolder = new File(dstFolderPath);
        if (!dstFolder.exists()) {
            dstFolder.mkdirs();
        }
        String dstFilePath =
                FileUtils.getOutputFilePath(cFormat, dstFolderPath, dstFileName, origFile);
        // The whole source image is decoded in memory before it is scaled and written.
        FileUtils.writeBitmapToFile(getScaledBitmap(maxSize, origFile), cFormat, quality, dstFilePath);
        return new File(dstFilePath);
    }


    public static Bitmap getScaledBitmap(int maxSize, File srcFile) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The full bitmap is decoded, not only its bounds. outWidth and outHeight are still filled
        // in with the source size.
        options.inJustDecodeBounds = false;
        Bitmap srcBitmap = BitmapFactory.decodeFile(srcFile.getAbsolutePath(), options);
        // A missing or undecodable file is the caller's error to report, not a crash in scaling.
        if (srcBitmap == null) throw new IOException("Cannot decode image " + srcFile);

        int srcWidth = options.outWidth;
        int srcHeight = options.outHeight;

        int maxHeight = maxSize;
        int maxWidth = maxSize;

        int dstWidth;
        int dstHeight;

        // The longer side becomes maxSize. For example, 4000x3000 with maxSize 1000 gives
        // 1000x750, and 3000x4000 gives 750x1000.
        float srcRatio = ((float) srcWidth) / srcHeight;
        float dstRatio = ((float) maxWidth) / maxHeight;

        // dstRatio is always 1, since the width and height limits are equal. Square images take
        // the else branch, and smaller images are enlarged.
        if (srcRatio > dstRatio) {
            dstWidth = maxWidth;
            dstHeight = Math.round(dstWidth / srcRatio);
        } else {
            dstHeight = maxHeight;
            dstWidth = Math.round(dstHeight * srcRatio);
        }

        return Bitmap.createScaledBitmap(srcBitmap, dstWidth, dstHeight, true);
    }

}
