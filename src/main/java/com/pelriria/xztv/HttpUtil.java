/*
 * Downloads a URL's body through HttpURLConnection and decodes it to text, and also provides URL
 * encoding helpers and a byte-size formatter. open follows 3xx responses itself for up to six hops
 * and throws on 4xx and 5xx. getBytes reads the returned connection to the end and always
 * disconnects it. getText decodes those bytes as UTF-8 and falls back to GBK whenever a
 * replacement character appears.
 */
package com.pelriria.xztv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * 网络访问：手动处理重定向，文字按 UTF-8 解码，失败时回退 GBK。
 */
public final class HttpUtil {
    private HttpUtil() {}

    /**
     * Sent on every request, including each redirect hop.
     */
    private static final String UA =
            "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) XZTV/V1.2.9";

    // ────────────── 文字 / 字节 ──────────────

    public static String getText(String url) throws IOException {
        // Default 15 s timeout for callers that pass none.
        return getText(url, 15000);
    }

    public static String getText(String url, int timeoutMs) throws IOException {
        byte[] data = getBytes(url, timeoutMs);
        // 先用 UTF-8
        String s = new String(data, "UTF-8");
        // 校验失败（出现了 U+FFFD）再退回 GBK
        if (s.indexOf('\uFFFD') >= 0) {
            try { s = new String(data, "GBK"); } catch (Exception ignored) {}
        }
        return s;
    }

    public static byte[] getBytes(String url, int timeoutMs) throws IOException {
        HttpURLConnection c = open(url, timeoutMs);
        try {
            InputStream in = c.getInputStream();
            // 用 ByteArrayOutputStream 分块读取
            ByteArrayOutputStream baos = new ByteArrayOutputStream(16 * 1024);
            byte[] buf = new byte[8 * 1024];
            int n;
            // Reads until end of stream; 4xx and 5xx responses never reach here because open
            // throws first.
            while ((n = in.read(buf)) > 0) {
                baos.write(buf, 0, n);
            }
            in.close();
            return baos.toByteArray();
        } finally {
            // Runs even when reading throws, so the connection is released on every path.
            c.disconnect();
        }
    }

    /** 打开连接并手动处理 3xx 重定向（最多 6 次） */
    private static HttpURLConnection open(String url, int timeoutMs) throws IOException {
        String cur = url;
        // Each hop opens a fresh connection; six redirects in a row end the loop with an
        // IOException.
        for (int hop = 0; hop < 6; hop++) {
            URL u = new URL(cur);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            // Redirects are followed by hand so that hops between http and https, which
            // HttpURLConnection does not follow itself, are handled as well.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", UA);
            c.setRequestProperty("Accept", "*/*");
            // Asks for an uncompressed body, since getBytes reads the raw stream without
            // decompressing it.
            c.setRequestProperty("Accept-Encoding", "identity");
            c.setRequestProperty("Connection", "close");
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null || loc.length() == 0) {
                    throw new IOException("HTTP " + code + " 无跳转地址");
                }
                // A relative Location such as "/b" is resolved against the URL that answered with
                // the redirect.
                cur = new URL(u, loc).toString();
                continue;
            }
            if (code >= 400) {
                c.disconnect();
                throw new IOException("HTTP " + code);
            }
            return c;
        }
        throw new IOException("重定向次数过多");
    }

    /** URL 参数编码（UTF-8） */
    public static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            // On failure the input is returned unchanged; a null input throws inside encode and so
            // comes back as null.
            return s;
        }
    }
    public static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** 字节数格式化，例 "396.70 MB" */
    public static String fmtSize(long bytes) {
        // Uses 1024-based units: 1536 gives "1.5 KB" and 5242880 gives "5.00 MB"; KB has one
        // decimal place, MB and GB two.
        if (bytes < 1024) return String.format(Locale.US, "%d B", bytes);
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(Locale.US, "%.1f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(Locale.US, "%.2f MB", mb);
        double gb = mb / 1024.0;
        return String.format(Locale.US, "%.2f GB", gb);
    }
}
