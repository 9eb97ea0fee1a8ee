package com.jalbebex.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.luck.picture.lib.tools.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image helpers: JPEG compression to a size and orientation-corrected copies.
 */
public class ImageUtil {
    /** The lowest JPEG quality getCompressImageData goes down to. */
    private static final int MIN_QUALITY = 10;

    /**
     * JPEG bytes of the bitmap, the quality lowered in steps of 10 until they fit maxSize
     * kilobytes or MIN_QUALITY is reached.
     */
    public static byte[] getCompressImageData(Bitmap bitmap, int maxSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > maxSize * 1024 && quality > MIN_QUALITY) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }

    /**
     * Writes to dstPath a JPEG copy of the image at srcPath turned upright by its EXIF orientation.
     *
     * @return whether a copy was written (false when the image needs no turn or can't be read)
     */
    public static boolean rotateImage(Context context, String srcPath, String dstPath, int quality) {
        if (srcPath == null) {
            return false;
        }
        int degree = BitmapUtils.readPictureDegree(context, srcPath);
        Bitmap bitmap = degree == 0 ? null : BitmapFactory.decodeFile(srcPath);
        if (bitmap == null) {
            return false;
        }
        Bitmap rotated = BitmapUtils.rotatingImage(bitmap, degree);
        try (FileOutputStream out = new FileOutputStream(dstPath)) {
            return rotated.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            bitmap.recycle();
            rotated.recycle();
        }
    }
}
