/*
 * 替身服务器（stand-in）：代替应用要访问、但这里访问不到的外部服务器，只供本机运行和测试使用。
 *
 * 它以 HTTP 代理的身份应答：JVM 的 http.proxyHost/http.proxyPort（以及 https.*）指向它之后，
 * 请求行里带的是完整地址，代码里的主机名保持原样。CONNECT（https）一律当即拒绝，由代码自己的回退接手。
 * 所有应答都由请求和 stubs/data 里的数据文件算出：
 *   iface.tv.example/live.json、backup.tv.example/live.json   两个接口（Const 的两项），data/www/<主机><路径>
 *   list.tv.example/channels.txt、/channels.m3u                文本和 M3U 两种频道列表，同上
 *   epg.51zmt.top:8000/api/diyp/?ch=&date=                    diyp JSON 节目单，ch 与 data/epg.txt 的频道名完全相同才有
 *   epg.tv.example/<任意>.xml                                  XMLTV 节目单，全部频道，来自 data/epg.txt
 *   logo.tv.example/logo/<名称>.png                            data/logos 里的台标，没有的 404
 *   repo.example/api/v1/repos/owner/XZTV/contents              data/repo 的文件列表（name、size、type）
 *   repo.example/owner/XZTV/raw/branch/main/<文件名>            data/repo 里的文件
 *   <主机>/.../seg-<n>.ts                                      HLS 分片：data/live.ts，时间戳后移 n 个周期
 *   <主机>/.../*.m3u8                                          直播 HLS 播放列表：按时间滑动的 3 个分片，没有 ENDLIST
 *   含 /rtp/ 或 udpxy 的地址                                   直播 TS：循环发送 data/live.ts，时间戳连续，按实时速率，不会结束
 *   dead.* 主机 404；gone.* 主机直接断开；其余 404
 *
 * 单独运行：java stubs/StubServer.java 端口   （在项目根目录下，数据目录为 stubs/data）
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class StubServer {
    /** data/live.ts 的时长（毫秒），即每个 HLS 分片的时长和 TS 直播的循环周期 */
    private static final long SEGMENT_MS = 4000L;

    private final File data;
    private final ServerSocket server;
    /** 频道名 → 节目（开始时间 "HH:mm"、标题），按开始时间排列 */
    private final Map<String, List<String[]>> schedule = new LinkedHashMap<String, List<String[]>>();
    private final byte[] ts;

    public static void main(String[] args) throws Exception {
        StubServer s = start(new File("stubs/data"), Integer.parseInt(args[0]));
        System.out.println("stand-in proxy on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    /** 在 127.0.0.1:port 上开始应答（port 为 0 时任选空闲端口）。 */
    public static StubServer start(File data, int port) throws IOException {
        return new StubServer(data, port);
    }

    private StubServer(File data, int port) throws IOException {
        this.data = data;
        this.ts = Files.readAllBytes(new File(data, "live.ts").toPath());
        List<String[]> cur = null;
        for (String line : Files.readAllLines(new File(data, "epg.txt").toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                cur = new ArrayList<String[]>();
                schedule.put(line.substring(1, line.length() - 1), cur);
            } else if (cur != null && line.length() > 6 && !line.startsWith("#")) {
                cur.add(new String[]{ line.substring(0, 5), line.substring(6).trim() });
            }
        }
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            @Override public void run() { acceptLoop(); }
        }, "stub-accept");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return server.getLocalPort(); }

    public void stop() {
        try { server.close(); } catch (IOException ignored) {}
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            final Socket s;
            try { s = server.accept(); } catch (IOException e) { return; }
            Thread t = new Thread(new Runnable() {
                @Override public void run() {
                    try { handle(s); } catch (Exception ignored) {
                    } finally {
                        try { s.close(); } catch (IOException ignored) {}
                    }
                }
            }, "stub-client");
            t.setDaemon(true);
            t.start();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
        return c < 0 && b.size() == 0 ? null : new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private void handle(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        String request = readLine(in);
        if (request == null) return;
        String[] parts = request.split(" ");
        String hostHeader = "";
        for (String h; (h = readLine(in)) != null && h.length() > 0; ) {
            if (h.toLowerCase(Locale.US).startsWith("host:")) hostHeader = h.substring(5).trim();
        }
        // Only CONNECT is singled out. Any other method, HEAD included, gets the same reply with a
        // full body, and a request body is never read; under HTTP a reply to HEAD carries no body.
        if (parts.length < 2 || parts[0].equals("CONNECT")) {
            send(out, "403 Forbidden", "text/plain", "https is not reachable here".getBytes(StandardCharsets.UTF_8));
            return;
        }
        URI uri = URI.create(parts[1].startsWith("/") ? "http://" + hostHeader + parts[1] : parts[1]);
        String host = uri.getHost() == null ? "" : uri.getHost();
        String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
        Map<String, String> query = query(uri.getRawQuery());

        if (host.startsWith("gone.")) return;                       // 连接直接断开
        if (host.startsWith("dead.")) { notFound(out); return; }
        if (host.equals("epg.51zmt.top")) {
            send(out, "200 OK", "application/json; charset=utf-8", diyp(query.get("ch"), query.get("date")));
        } else if (host.startsWith("epg.") && path.endsWith(".xml")) {
            send(out, "200 OK", "text/xml; charset=utf-8", xmltv());
        } else if (host.startsWith("logo.")) {
            file(out, new File(data, "logos/" + new File(URLDecoder.decode(path, "UTF-8")).getName()));
        } else if (host.equals("repo.example") && path.equals("/api/v1/repos/owner/XZTV/contents")) {
            send(out, "200 OK", "application/json", repoListing());
        } else if (host.equals("repo.example") && path.startsWith("/owner/XZTV/raw/branch/main/")) {
            file(out, new File(data, "repo/" + new File(URLDecoder.decode(path, "UTF-8")).getName()));
        } else if (path.matches(".*/seg-\\d+\\.ts")) {
            send(out, "200 OK", "video/mp2t", shifted(Long.parseLong(path.replaceAll(".*/seg-(\\d+)\\.ts", "$1"))));
        } else if (path.endsWith(".m3u8")) {
            send(out, "200 OK", "application/vnd.apple.mpegurl", hlsPlaylist());
        } else if (path.contains("/rtp/") || parts[1].contains("udpxy")) {
            relay(out);
        } else {
            file(out, new File(data, "www/" + host + URLDecoder.decode(path, "UTF-8")));
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static void notFound(OutputStream out) throws IOException {
        send(out, "404 Not Found", "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void file(OutputStream out, File f) throws IOException {
        if (!f.isFile()) { notFound(out); return; }
        String n = f.getName();
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".json") ? "application/json"
                : n.endsWith(".apk") ? "application/vnd.android.package-archive" : "text/plain; charset=utf-8";
        send(out, "200 OK", type, Files.readAllBytes(f.toPath()));
    }

    /** 每档节目播到下一档开始，最后一档播到 24:00（写作 00:00）。 */
    private static String endOf(List<String[]> list, int i) {
        return i + 1 < list.size() ? list.get(i + 1)[0] : "00:00";
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private byte[] diyp(String ch, String date) {
        List<String[]> list = schedule.get(ch);
        StringBuilder sb = new StringBuilder("{\"epg_name\":").append(json(ch == null ? "" : ch))
                .append(",\"date\":").append(json(date == null ? "" : date)).append(",\"epg_data\":[");
        for (int i = 0; list != null && i < list.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append("{\"start\":").append(json(list.get(i)[0])).append(",\"end\":").append(json(endOf(list, i)))
                    .append(",\"title\":").append(json(list.get(i)[1])).append('}');
        }
        return sb.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private byte[] xmltv() {
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        int id = 0;
        for (String name : schedule.keySet()) {
            sb.append("<channel id=\"").append(++id).append("\"><display-name lang=\"zh\">").append(xml(name))
                    .append("</display-name></channel>\n");
        }
        id = 0;
        for (List<String[]> list : schedule.values()) {
            id++;
            for (int i = 0; i < list.size(); i++) {
                sb.append("<programme start=\"").append(today).append(list.get(i)[0].replace(":", ""))
                        .append("00 +0800\" stop=\"").append(today).append(endOf(list, i).replace(":", ""))
                        .append("00 +0800\" channel=\"").append(id).append("\"><title lang=\"zh\">")
                        .append(xml(list.get(i)[1])).append("</title></programme>\n");
            }
        }
        return sb.append("</tv>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] repoListing() {
        File[] files = new File(data, "repo").listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files);
        StringBuilder sb = new StringBuilder("[");
        for (File f : files) {
            if (sb.length() > 1) sb.append(',');
            sb.append("{\"name\":").append(json(f.getName())).append(",\"path\":").append(json(f.getName()))
                    .append(",\"size\":").append(f.length()).append(",\"type\":\"file\"}");
        }
        return sb.append(']').toString().getBytes(StandardCharsets.UTF_8);
    }

    /** 直播 HLS：媒体序号随时间增长，窗口里 3 个分片；分片 n 是 live.ts 的时间戳后移 n 个周期。 */
    private static byte[] hlsPlaylist() {
        long seq = System.currentTimeMillis() / SEGMENT_MS;
        double secs = SEGMENT_MS / 1000.0;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                .append((int) Math.ceil(secs)).append("\n#EXT-X-MEDIA-SEQUENCE:").append(seq - 2).append('\n');
        for (long n = seq - 2; n <= seq; n++) {
            sb.append(String.format(Locale.US, "#EXTINF:%.3f,\nseg-%d.ts\n", secs, n));
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** live.ts 的副本，PCR、PTS、DTS 都后移 loops 个周期（90 kHz，按 33 位回绕），循环播放时时间戳连续。 */
    private byte[] shifted(long loops) {
        byte[] out = ts.clone();
        long add = loops * SEGMENT_MS * 90;
        for (int p = 0; p + 188 <= out.length; p += 188) {
            int payload = p + 4;
            if ((out[p + 3] & 0x20) != 0) {                              // 有调整字段
                int afLen = out[p + 4] & 0xFF;
                if (afLen > 0 && (out[p + 5] & 0x10) != 0) {             // 带 PCR：33 位基数在前
                    long base = 0;
                    for (int i = 0; i < 4; i++) base = base << 8 | (out[p + 6 + i] & 0xFF);
                    base = ((base << 1 | (out[p + 10] & 0xFF) >> 7) + add) & 0x1FFFFFFFFL;
                    for (int i = 3; i >= 0; i--) out[p + 6 + i] = (byte) (base >> (1 + 8 * (3 - i)));
                    out[p + 10] = (byte) ((out[p + 10] & 0x7F) | (base & 1) << 7);
                }
                payload += 1 + afLen;
            }
            boolean pesStart = (out[p + 1] & 0x40) != 0 && payload + 14 <= p + 188 && out[payload] == 0
                    && out[payload + 1] == 0 && out[payload + 2] == 1;
            if (!pesStart) continue;
            int flags = (out[payload + 7] & 0xFF) >> 6;                 // 2：只有 PTS，3：PTS 和 DTS
            for (int k = 0; k < (flags == 3 ? 2 : flags == 2 ? 1 : 0); k++) {
                int at = payload + 9 + 5 * k;
                long v = ((out[at] & 0x0EL) << 29 | (out[at + 1] & 0xFFL) << 22 | (out[at + 2] & 0xFEL) << 14
                        | (out[at + 3] & 0xFFL) << 7 | (out[at + 4] & 0xFFL) >> 1) + add & 0x1FFFFFFFFL;
                out[at] = (byte) ((out[at] & 0xF1) | (v >> 29 & 0x0E));
                out[at + 1] = (byte) (v >> 22);
                out[at + 2] = (byte) ((v >> 14 & 0xFE) | 1);
                out[at + 3] = (byte) (v >> 7);
                out[at + 4] = (byte) ((v << 1 & 0xFE) | 1);
            }
        }
        return out;
    }

    /** 直播 TS：循环发送 live.ts（每圈时间戳接着上一圈），速率与实际播放时长相同，直到对方断开。 */
    private void relay(OutputStream out) throws IOException, InterruptedException {
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        int chunk = 188 * 40;
        long begin = System.currentTimeMillis();
        for (long loop = 0; ; loop++) {
            byte[] data = shifted(loop);
            for (int off = 0; off < data.length; off += chunk) {
                out.write(data, off, Math.min(chunk, data.length - off));
                out.flush();
                long due = begin + (loop * data.length + off + chunk) * SEGMENT_MS / data.length - System.currentTimeMillis();
                if (due > 0) Thread.sleep(due);
            }
        }
    }
}
