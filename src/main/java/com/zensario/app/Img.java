package com.zensario.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Loads site images and bundled scene art into Arch.Image views.
 *  A small LRU of the most recent decodes avoids decoding the same image twice. */
final class Img {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The cache is sized in bytes because sizeOf returns each bitmap's byte count. The limit is
     * the smaller of 48 MB and a sixth of the max heap, so a 192 MB heap gives 32 MB.
     */
    private static final LruCache<String, Bitmap> MEM = new LruCache<String, Bitmap>(
            (int) Math.min(48L << 20, Runtime.getRuntime().maxMemory() / 6)) {
        @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
    };

    /** Scene keys that ship in assets/art. */
    private static final String[] SCENES = {
        "c-turkey", "c-dubai", "c-malaysia", "c-italy", "c-saudi", "c-france",
        "c-greece", "c-egypt", "c-maldives", "c-russia", "c-morocco", "c-usa",
        "hero-istanbul", "hero-dubai"
    };

    private Img() {}

    static boolean hasScene(String name) {
        for (String s : SCENES) if (s.equals(name)) return true;
        return false;
    }

    /** Render an image payload: prefer the "img" image, then a known scene, then the fallback
     *  scene, else clear the view. Also applies the payload's focal point. */
    static void pic(Arch.Image imgView, JSONObject obj, String sceneFallback) {
        String img = obj == null ? "" : obj.optString("img", "");
        String scene = obj == null ? "" : obj.optString("scene", "");
        if (obj != null)
            imgView.focus((float) obj.optDouble("fx", 50), (float) obj.optDouble("fy", 50));
        if (!img.isEmpty())          url(imgView, img, false);
        else if (hasScene(scene))    scene(imgView, scene);
        else if (sceneFallback != null) scene(imgView, sceneFallback);
        else { imgView.key = null; imgView.set(null); }
    }

    /** Load a scene backdrop from the app's assets (day/night per theme). */
    static void scene(Arch.Image imgView, String name) {
        // The night variant gets its own path, so each theme has a separate cache key.
        final String asset = "art/" + name + (Ui.P.dark ? "-night" : "") + ".jpg";
        load(imgView, asset, () -> {
            InputStream in = imgView.getContext().getAssets().open(asset);
            try { return decode(readAll(in), 900); } finally { in.close(); }
        });
    }

    /** Load a site image over the network. Non-private images are disk-cached; private files
     *  are fetched with the logged-in session cookie and never written to disk. */
    static void url(Arch.Image imgView, String reference, boolean privateFile) {
        final Context app = imgView.getContext().getApplicationContext();
        // A reference that does not start with "http" is treated as relative to the API base.
        final String target = reference.startsWith("http")
                ? reference : Api.base(app) + reference;
        load(imgView, target, () -> {
            File cacheDir = new File(app.getCacheDir(), "img");
            File cached = new File(cacheDir, sha(target));
            // Private files also skip reading the disk cache, so every request goes out with the
            // current session.
            byte[] bytes = (!privateFile && cached.isFile()) ? readAll(new FileInputStream(cached)) : null;
            if (bytes == null) {
                HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
                try {
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    conn.setRequestProperty("User-Agent", Site.agent(app) + " native");
                    if (privateFile) {
                        String cookie = Site.session(app);
                        if (!cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
                    }
                    // A non-200 response returns before anything is written to disk.
                    if (conn.getResponseCode() != 200) return null;
                    bytes = readAll(conn.getInputStream());
                } finally { conn.disconnect(); }
                Bitmap b = decode(bytes, 1100);
                // Only a body that decodes is written to disk, so an oversized body (null here) or
                // one that is no image is fetched again next time. It is written to a side file
                // and renamed into place, so a write cut midway never leaves a partial file.
                if (!privateFile && b != null) {
                    cacheDir.mkdirs();
                    File part = new File(cacheDir, cached.getName() + ".part");
                    FileOutputStream out = new FileOutputStream(part);
                    try { out.write(bytes); } finally { out.close(); }
                    part.renameTo(cached);
                }
                return b;
            }
            return decode(bytes, 1100);
        });
    }

    private interface Source { Bitmap get() throws Exception; }

    private static void load(Arch.Image imgView, String key, Source source) {
        // The key is set before any cache or pool work. A later load on the same view replaces it,
        // so the result posted for an earlier request is dropped below.
        imgView.key = key;
        Bitmap hot = MEM.get(key);
        if (hot != null) { imgView.set(hot); return; }
        // Clears the view right away so it never shows its previous image while this one loads.
        imgView.set(null);
        POOL.execute(() -> {
            Bitmap b = null;
            try { b = source.get(); } catch (Throwable ignored) { /* a failed load leaves the view empty */ }
            // Only successful decodes are cached. Failures are not, so they are tried again next
            // time.
            if (b != null) MEM.put(key, b);
            final Bitmap result = b;
            // A null result is still posted, and it is applied only if the view still wants this
            // key.
            MAIN.post(() -> { if (key.equals(imgView.key)) imgView.set(result); });
        });
    }

    /** Decode with a power-of-two sample so large photos never blow the heap. */
    private static Bitmap decode(byte[] bytes, int targetPx) {
        if (bytes == null) return null;
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, probe);
        // The sample doubles while the halved side still reaches targetPx, so the decoded side
        // never drops below targetPx. A 4000 px photo with target 1100 gets sample 2 and decodes
        // at 2000 px. Unreadable bounds leave sample at 1.
        int sample = 1, side = Math.max(probe.outWidth, probe.outHeight);
        while (side / (sample * 2) >= targetPx) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                // Anything over 12 MB yields null. decode then returns null and the view stays
                // empty.
                if (out.size() > (12 << 20)) return null; // 12 MB guard
            }
            return out.toByteArray();
        } finally { in.close(); }
    }

    private static String sha(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
            StringBuilder b = new StringBuilder();
            // Two hex digits per byte give a 40-character file name. If hashing fails, the
            // string's hashCode is used instead.
            for (byte x : d) b.append(String.format(Locale.ROOT, "%02x", x));
            return b.toString();
        } catch (Exception e) { return String.valueOf(s.hashCode()); }
    }

    static void clearMemory() { MEM.evictAll(); }
}
