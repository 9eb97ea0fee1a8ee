package com.jalbebex.plugins.qrcodescan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads album images: thumbnails for the grid off the main thread (kept in a memory cache), and
 * screen-sized bitmaps for the preview. Both are upright by the image's EXIF orientation.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";
    /** Thumbnail edge used while the cell has not been laid out yet. */
    private static final int DEFAULT_THUMB_PX = 256;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Shows the thumbnail of uri in imageView: at once when cached, otherwise once decoded. The view
     * is tagged with the uri, so a recycled view that was bound again meanwhile is left alone.
     */
    public void loadImage(final Uri uri, final ImageView imageView) {
        final String key = uri.toString();
        imageView.setTag(key);
        Bitmap cached = cache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageDrawable(null);
        final int size = imageView.getWidth() > 0 ? imageView.getWidth() : DEFAULT_THUMB_PX;
        executor.execute(() -> {
            if (!key.equals(imageView.getTag())) {
                return;
            }
            final Bitmap bitmap = decode(uri, size, size);
            if (bitmap == null) {
                return;
            }
            cache.put(key, bitmap);
            mainHandler.post(() -> {
                if (key.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            });
        });
    }

    /** A bitmap of about screen size, decoded on the calling thread; null when it cannot be read. */
    public Bitmap loadBitmapSync(Uri uri) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return decode(uri, dm.widthPixels, dm.heightPixels);
    }

    public void clearCache() {
        cache.evictAll();
    }

    /**
     * The largest power of two that keeps both decoded sides at least the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    private Bitmap decode(Uri uri, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            Bitmap bitmap;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            int degrees = rotationDegrees(uri);
            if (bitmap == null || degrees == 0) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            return rotated;
        } catch (Exception | OutOfMemoryError e) {
            Log.w(TAG, "decode failed uri=" + uri, e);
            return null;
        }
    }

    /** The EXIF rotation, 0 when the image has none or it cannot be read. */
    private int rotationDegrees(Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null ? 0 : new ExifInterface(in).getRotationDegrees();
        } catch (Exception e) {
            return 0;
        }
    }
}
