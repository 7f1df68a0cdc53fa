/*
 * Loads channel logos into ImageViews, with two cache layers and a lettered tile as a fallback.
 * load() shows a cached or lettered bitmap at once, then on a three-thread pool tries these in
 * order: the on-disk PNG, a fresh "not found" marker, and downloads over each URL template and
 * name candidate. The result, even a lettered fallback, goes into the shared LruCache. It is
 * posted back only if the view's tag still matches the request key. The memory cache, disk files
 * and negative markers all share one key derived from the configured template plus the channel
 * name.
 */
package com.pelriria.xztv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LogoLoader {

    /**
     * Because sizeOf is not overridden, the cache holds up to 160 entries of any size. Real logos
     * and "letter#" tiles share it.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(160);
    private static final ExecutorService EXEC = Executors.newFixedThreadPool(3);

    /**
     * Disk logos count as fresh for 7 days (604,800,000 ms). A "none" marker suppresses downloads
     * for 1 day.
     */
    private static final long TTL_MS = 7L * 24 * 3600 * 1000;
    private static final long NEG_TTL_MS = 24L * 3600 * 1000;

    // 默认 logo 模板，先试它，失败再试接口配置的模板
    private static final String DEFAULT_TEMPLATE =
            "https://gh-proxy.com/https://raw.githubusercontent.com/example-user/tvlogo/main/tv/{name|uppercase}.png";

    private LogoLoader() {}

    public static void load(final ImageView iv, final String configured, final String channelName) {
        if (iv == null || channelName == null) return;
        // The key includes the configured template, so changing the template misses all earlier
        // entries; a null template makes the key start with "null#".
        final String key = configured + "#" + channelName;
        // The tag marks which request owns the view, so a recycled view ignores late results for
        // an earlier channel.
        iv.setTag(key);
        Bitmap cached = CACHE.get(key);
        if (cached != null) { iv.setImageBitmap(cached); return; }
        // The lettered placeholder shows while the background work runs.
        iv.setImageBitmap(letter(channelName));
        final Context ctx = iv.getContext().getApplicationContext();
        EXEC.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = null;
                String source = "letter";
                Bitmap disk = fromDisk(ctx, key);
                if (disk != null) {
                    bmp = disk;
                    source = "disk";
                } else if (negFresh(ctx, key)) {
                    source = "neg";
                } else {
                    String[] tries = names(channelName);
                    String[] bases = templates(configured);
                    outer:
                    for (int bi = 0; bi < bases.length; bi++) {
                        for (int ti = 0; ti < tries.length; ti++) {
                            bmp = download(bases[bi], tries[ti]);
                            if (bmp != null) {
                                // The log tag records template and candidate, e.g. "iface/1" means
                                // the configured template matched the simplified name.
                                source = (bi == 0 ? "default" : "iface") + "/" + ti;
                                break outer;
                            }
                        }
                    }
                    // Only a downloaded success is written to disk; a total failure writes the
                    // marker, so the next load within a day skips the network.
                    if (bmp != null) toDisk(ctx, key, bmp);
                    else markNeg(ctx, key);
                }
                Log.i("XZTV", "logo " + channelName + " <- " + source);
                final Bitmap fixed = (bmp != null) ? bmp : letter(channelName);
                // The lettered fallback is also cached under the request key, so this process
                // won't retry that channel until it is evicted or clearCache runs.
                CACHE.put(key, fixed);
                iv.post(new Runnable() {
                    @Override public void run() {
                        if (key.equals(iv.getTag())) iv.setImageBitmap(fixed);
                    }
                });
            }
        });
    }

    // 默认模板在前，若配置了其他模板追加为备用
    private static String[] templates(String configured) {
        // Default-first order, e.g. null or "" gives [default], and a custom URL gives [default,
        // custom]; a configured value equal to the default is not tried twice.
        if (configured == null || configured.length() == 0) return new String[]{ DEFAULT_TEMPLATE };
        if (configured.equals(DEFAULT_TEMPLATE)) return new String[]{ DEFAULT_TEMPLATE };
        return new String[]{ DEFAULT_TEMPLATE, configured };
    }

    // 名称候选：原名 → 简化名
    private static String[] names(String channel) {
        String simp = simplified(channel);
        // E.g. "CCTV1 高清" yields ["CCTV1 高清", "CCTV1"]; a name that simplification leaves
        // unchanged yields a single candidate.
        if (simp.equals(channel)) return new String[]{ channel };
        return new String[]{ channel, simp };
    }

    private static Bitmap download(String base, String name) {
        if (base == null || base.length() == 0) return null;
        try {
            // Any failure, including a timeout or an exception from decoding, becomes null so the
            // caller moves on to the next candidate.
            byte[] data = HttpUtil.getBytes(buildUrl(base, name), 6000);
            if (data == null || data.length == 0) return null;
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) { return null; }
    }

    // 把 {name|uppercase} / {name|lower} / {name} 替换，其余字面保留（仅占位值编码，不编码基址）
    static String buildUrl(String base, String name) {
        String url = base;
        // Locale.US keeps case mapping independent of the device locale, e.g. "cctv1" becomes
        // "CCTV1" for the uppercase placeholder.
        if (url.contains("{name|uppercase}"))
            url = url.replace("{name|uppercase}", HttpUtil.enc(name.toUpperCase(Locale.US)));
        if (url.contains("{name|lower}"))
            url = url.replace("{name|lower}", HttpUtil.enc(name.toLowerCase(Locale.US)));
        if (url.contains("{name}"))
            url = url.replace("{name}", HttpUtil.enc(name));
        return url;
    }

    private static String simplified(String name) {
        String s = name.replace("高清", "").replace("超清", "").replace("HD", "")
                .replace("频道", "").replace(" ", "").replace("\u3000", "").trim();
        // If stripping removes everything, e.g. "HD", the original name is kept so there is never
        // an empty candidate.
        return s.length() != 0 ? s : name;
    }

    // ---------- disk cache ----------
    private static File dir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "logo");
        // The directory is created lazily on each access, so callers never have to check that it
        // exists.
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public static void clearCache(Context ctx) {
        // Evicting everything also drops lettered tiles; deleting every file also removes ".none"
        // markers and leftover ".tmp" files, so every channel is downloaded again.
        try { CACHE.evictAll(); } catch (Exception ignored) {}
        try {
            File[] fs = dir(ctx).listFiles();
            if (fs != null) for (File f : fs) f.delete();
        } catch (Exception ignored) {}
        Log.i("XZTV", "logo cache cleared");
    }

    private static String fileName(String key) {
        try {
            // The MD5 hex of the key gives a fixed 32-character file name whatever characters the
            // channel name holds.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                int v = b & 0xff;
                // Zero-pads each byte, e.g. 0x0a becomes "0a", so every byte adds exactly two
                // characters.
                if (v < 16) sb.append('0');
                sb.append(Integer.toHexString(v));
            }
            return sb.toString();
        } catch (Exception e) { return Integer.toHexString(key.hashCode()); }
    }

    private static Bitmap fromDisk(Context ctx, String key) {
        try {
            File f = new File(dir(ctx), fileName(key));
            if (!f.isFile()) return null;
            long age = System.currentTimeMillis() - f.lastModified();
            // A negative age (the clock moved back) or one past 7 days counts as a miss; the stale
            // file stays until a later successful download replaces it.
            if (age < 0 || age > TTL_MS) return null;
            byte[] data = readAll(new FileInputStream(f));
            if (data == null || data.length == 0) return null;
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) { return null; }
    }

    private static void toDisk(Context ctx, String key, Bitmap bmp) {
        if (bmp == null) return;
        FileOutputStream out = null;
        try {
            File f = new File(dir(ctx), fileName(key));
            // The PNG is written to a ".tmp" file and then renamed, so fromDisk never reads a
            // partly written final file.
            File tmp = new File(dir(ctx), fileName(key) + ".tmp");
            out = new FileOutputStream(tmp);
            // PNG is lossless, so the quality argument 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            out = null;
            if (f.exists()) f.delete();
            tmp.renameTo(f);
        } catch (Exception e) {
        } finally {
            if (out != null) try { out.close(); } catch (Exception ignored) {}
        }
    }

    private static boolean negFresh(Context ctx, String key) {
        File f = new File(dir(ctx), fileName(key) + ".none");
        if (!f.isFile()) return false;
        long age = System.currentTimeMillis() - f.lastModified();
        // The marker only counts within 24 hours; after that it is ignored and downloads are tried
        // again.
        return age >= 0 && age < NEG_TTL_MS;
    }

    private static void markNeg(Context ctx, String key) {
        try {
            File f = new File(dir(ctx), fileName(key) + ".none");
            f.createNewFile();
            // createNewFile leaves an existing file as it is, so the timestamp is set explicitly
            // to restart the 24-hour window.
            f.setLastModified(System.currentTimeMillis());
        } catch (Exception ignored) {}
    }

    private static byte[] readAll(InputStream in) {
        if (in == null) return null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        } catch (Exception e) { return null; }
        finally { try { in.close(); } catch (Exception ignored) {} }
    }

    /**
     * Draws a 96×96 blue rounded square (corner radius 24) with the first character of the name in
     * white, cached under "letter#"+name.
     */
    public static Bitmap letter(String name) {
        String key = "letter#" + name;
        Bitmap c = CACHE.get(key);
        if (c != null) return c;

        int size = 96;
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.parseColor("#1B6EF3"));
        RectF r = new RectF(0, 0, size, size);
        cv.drawRoundRect(r, size / 4f, size / 4f, p);

        Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(Color.WHITE);
        tp.setTextSize(size * 0.5f);
        tp.setTextAlign(Paint.Align.CENTER);
        tp.setFakeBoldText(true);
        // An empty name shows "?"; only ASCII letters are uppercased, so CJK first characters are
        // drawn as they are.
        String ch = name.length() == 0 ? "?" : name.substring(0, 1);
        if (ch.matches("[a-zA-Z]")) ch = ch.toUpperCase(Locale.US);
        Rect bounds = new Rect();
        tp.getTextBounds(ch, 0, ch.length(), bounds);
        // The baseline is shifted down by half the text height, so the glyph sits roughly in the
        // vertical centre.
        cv.drawText(ch, size / 2f, size / 2f + bounds.height() / 2f, tp);

        CACHE.put(key, bmp);
        return bmp;
    }
}
