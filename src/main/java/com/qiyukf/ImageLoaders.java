/*
 * Loads bitmaps off the main thread on one shared pool of two threads. display and displaySized
 * decode and then post the bitmap, or a failure placeholder, to the ImageView, while load passes
 * the bitmap or the error to a listener. decode opens the source once to read its bounds when a
 * target size is given, then again to decode it with a power-of-two sample size. open picks the
 * stream from the URL's scheme.
 */
package com.qiyukf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.api.ImageLoaderListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes images from http(s), file and content URLs or plain paths on a background thread.
 */
public final class ImageLoaders {
    /**
     * All calls share these two threads, so at most two decodes run at once and later ones queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    public static void display(ImageView view, String url) {
        displaySized(url, view, 0, 0);
    }

    /**
     * Decodes at no less than the given size where both are positive and shows the result on the
     * view's thread; a failure shows the failure placeholder.
     */
    public static void displaySized(String url, ImageView view, int width, int height) {
        // The task keeps only the application context and uses it to open content and file URLs.
        Context context = view.getContext().getApplicationContext();
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = decode(context, url, width, height);
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                com.qiyukf.module.log.base.AbsUnicornLog.e("ImageLoaders", "image load failed: " + url, e);
            }
            Bitmap result = bitmap;
            // post moves the result onto the view's UI thread, since an ImageView may only be
            // changed there.
            view.post(() -> {
                if (result == null) {
                    view.setImageResource(R.drawable.ysf_image_placeholder_fail);
                } else {
                    view.setImageBitmap(result);
                }
            });
        });
    }

    /**
     * The listener is called on the loading thread.
     */
    public static void load(String url, ImageLoaderListener listener) {
        EXECUTOR.execute(() -> {
            try {
                // With no context, content and file URLs go through java.net.URL rather than the
                // content resolver.
                listener.onLoadComplete(decode(null, url, 0, 0));
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                listener.onLoadFailed(e);
            }
        });
    }

    private static Bitmap decode(Context context, String url, int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            options.inJustDecodeBounds = true;
            try (InputStream in = open(context, url)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sample = 1;
            // The sample doubles while halving again stays at or above both targets: a 4000x3000
            // image for 500x500 gets sample 4 and decodes at 1000x750, since sample 8 would give
            // 375 rows.
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            // New options reset inJustDecodeBounds, so this pass returns pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        // The source is opened again because the bounds pass consumed the first stream.
        try (InputStream in = open(context, url)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            // decodeStream returns null for data it can't decode; the IOException sends that to
            // the placeholder or to onLoadFailed.
            if (bitmap == null) {
                throw new IOException("not an image: " + url);
            }
            return bitmap;
        }
    }

    private static InputStream open(Context context, String url) throws IOException {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // A string with no scheme, such as "/sdcard/a.png", is read as a file path.
        if (scheme == null) {
            return new FileInputStream(url);
        }
        if (context != null && ("content".equals(scheme) || "file".equals(scheme))) {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("cannot open " + url);
            }
            return in;
        }
        // Any other scheme, http and https among them, is opened with java.net.URL.
        return new URL(url).openStream();
    }
}
