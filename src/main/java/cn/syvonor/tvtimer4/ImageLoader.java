/*
 * Downloads an image through the shared HTTP client on one background thread, decodes it with
 * power-of-two downsampling, and hands the result to the caller on the main thread. Requests run
 * one at a time in submission order, and each callback is posted to the main looper. The bitmap
 * passed back is null when the download or the decode fails.
 */
package cn.syvonor.tvtimer4;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 异步解码并按需缩放的图片加载器。
 */
final class ImageLoader {

    /**
     * Receives the requested url as key. The bitmap is null on any failure.
     */
    interface Callback {
        void onBitmap(String key, Bitmap bitmap);
    }

    /** 单线程池：按提交顺序加载。*/
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Delivers every decoded result on the main thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private ImageLoader() {
    }

    /**
     * 加载并解码图片。maxEdge 是长边像素上限，超出会按 2 的幂降采样。
     */
    static void load(final String url, final int maxEdge, final Callback callback) {
        // Without preserveAlpha the image decodes as RGB_565.
        load(url, maxEdge, false, callback);
    }

    static void load(final String url, final int maxEdge, final boolean preserveAlpha,
                     final Callback callback) {
        // A null or empty url never reaches the worker: the callback runs at once on the caller's
        // thread with a null bitmap.
        if (url == null || url.length() == 0) {
            callback.onBitmap(url, null);
            return;
        }
        IO.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(url, maxEdge, preserveAlpha);
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBitmap(url, bitmap);
                    }
                });
            }
        });
    }

    private static Bitmap decode(String url, int maxEdge, boolean preserveAlpha) {
        Response response = null;
        try {
            // Blocking call, made only from the IO thread.
            response = ApiClient.CLIENT.newCall(new Request.Builder().url(url).build()).execute();
            if (response.body() == null) {
                return null;
            }
            byte[] data = response.body().bytes();
            if (data.length == 0) {
                return null;
            }

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // First pass reads only the width and height, without allocating pixels, so the sample
            // size can be chosen before the real decode.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample(bounds.outWidth, bounds.outHeight, maxEdge);
            // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888 but drops alpha, so dithering
            // is enabled only for it.
            opts.inPreferredConfig = preserveAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            opts.inDither = !preserveAlpha;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            if (bitmap == null) {
                // If the sampled decode fails, a plain full-size decode with default options is
                // tried.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        } finally {
            if (response != null) {
                // The response is closed on every path, including early returns and exceptions.
                response.close();
            }
        }
    }

    /**
     * Doubles the sample until the long edge fits: for 1920x1080 and maxEdge 800, 1920 > 800 gives
     * 2, then 960 > 800 gives 4, and 480 stops the loop, so the result is 4. If the bounds pass
     * failed, the width and height are -1 and the result stays 1.
     */
    private static int sample(int w, int h, int maxEdge) {
        int longEdge = Math.max(w, h);
        int sample = 1;
        while (longEdge / sample > maxEdge) {
            sample *= 2;
        }
        return Math.max(1, sample);
    }
}
