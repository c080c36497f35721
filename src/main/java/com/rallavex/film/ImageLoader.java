/*
 * Loads images from URLs into ImageViews. It keeps decoded bitmaps in an in-memory LRU cache,
 * downloads on a three-thread pool and hands results back on the main thread. Each view's tag
 * holds the URL it last asked for, so a late download for a reused view is dropped. `fetch` reads
 * the image size first over one connection, then decodes a downsampled bitmap over a second one.
 */
package com.rallavex.film;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 极简图片加载器：内存 LRU 缓存 + 线程池下载（无第三方库）。 */
public final class ImageLoader {

    /**
     * The limit counts bytes: an eighth of the memory the app may use.
     */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        // Each entry's cost is the bitmap's byte count, which matches the byte-based limit.
        @Override protected int sizeOf(String url, Bitmap b) { return b.getByteCount(); }
    };
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    /**
     * Results are posted here because views may only be touched on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ImageLoader() {}

    public static void load(final ImageView view, final String url) {
        // An empty or null URL clears both the tag and the image, so any download still pending
        // for this view will not be applied.
        if (url == null || url.isEmpty()) { view.setTag(null); view.setImageDrawable(null); return; }
        // The tag records the newest request; the callback compares against it.
        view.setTag(url);
        Bitmap cached = CACHE.get(url);
        if (cached != null) { view.setImageBitmap(cached); return; }
        // The old picture is cleared while loading so a reused view does not show another item's
        // cover.
        view.setImageDrawable(null);
        POOL.execute(() -> {
            Bitmap bmp = fetch(url);
            // Only successful decodes are cached, so a failed URL is fetched again next time.
            if (bmp != null) CACHE.put(url, bmp);
            MAIN.post(() -> {
                // 列表复用：仅当 tag 未变才回填
                if (bmp != null && url.equals(view.getTag())) view.setImageBitmap(bmp);
            });
        });
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setRequestProperty("User-Agent", "RallaVexFilm/1.0 (Android)");
            c.setDoInput(true);
            c.connect();
            InputStream in = c.getInputStream();
            // 先读尺寸，再用 inSampleSize 降采样省内存
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // This first pass reads only the dimensions and allocates no pixels.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, opt);
            // The stream is consumed by the bounds pass, which is why a second connection is
            // opened below.
            in.close(); c.disconnect();

            int target = 480;
            int sample = 1;
            // The width falls back to 400 when unknown, and the sample doubles until width/sample
            // is at most 480. For example, 2000 wide gives sample 8, and 400 gives 1.
            int w = opt.outWidth > 0 ? opt.outWidth : 400;
            while (w / sample > target) sample *= 2;

            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setRequestProperty("User-Agent", "RallaVexFilm/1.0 (Android)");
            in = c.getInputStream();
            opt = new BitmapFactory.Options();
            opt.inSampleSize = sample;
            // The result can be null if the data cannot be decoded; `load` then leaves the view
            // empty.
            Bitmap b = BitmapFactory.decodeStream(in, null, opt);
            in.close(); c.disconnect();
            return b;
        } catch (Exception e) {
            // Any network or decode failure gives null rather than throwing into the pool.
            return null;
        } finally {
            // This also disconnects whichever connection was open when an exception struck.
            if (c != null) c.disconnect();
        }
    }
}
