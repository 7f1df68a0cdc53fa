/*
 * Runs a loopback HTTP server that relays a live upstream URL to local players. A request carrying
 * the upstream in its u parameter is mapped to a Session keyed by that URL. The Session's Producer
 * thread reads the upstream and puts each chunk into a Buffer, which keeps a short replay history
 * and copies every chunk into each attached Sub queue. Each client thread drains its own Sub as
 * chunked HTTP, paced to a fixed rate, and a sweeper closes sessions that have no clients. start
 * must succeed before proxyUrl returns a proxied address.
 */
package com.pelriria.xztv;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Single-upstream stream proxy with per-URL session reuse.
 *
 * One upstream connection per live URL is held open for the whole channel session.
 * Any number of local clients read from the same in-memory buffer. A client
 * detaching does not tear down the upstream; idle sessions are closed by the sweeper.
 */
public final class StreamProxy {

    /**
     * Created lazily by get under the class lock; volatile so other threads see the published
     * instance.
     */
    private static volatile StreamProxy instance;
    private static final byte[] CRLF = {'\r', '\n'};

    /**
     * Upper size of one upstream read, so every buffered chunk is at most 32 KiB.
     */
    private static final int CHUNK = 32 * 1024;
    private static final int QUEUE_CHUNKS = 768;
    private static final int MAX_QUEUE_BYTES = QUEUE_CHUNKS * CHUNK;
    /**
     * Byte level in a Sub above which offer discards the oldest queued chunks before adding a new
     * one, so a slow client skips ahead instead of its backlog growing.
     */
    private static final long DROP_WHEN_ABOVE = 22L * 1024 * 1024;
    /**
     * Replay window handed to each new subscriber; with full 32 KiB reads it holds about 64
     * chunks.
     */
    private static final int HISTORY_BYTES = 2 * 1024 * 1024;
    /**
     * 250 × 8192 = 2,048,000 bytes per second, the rate pace allows for each client.
     */
    private static final long PACE_BYTES_PER_SEC = 250L * 8192L; // ~2 MB/s
    /**
     * The sweeper checks every 5 s, so a session with no clients is closed between 20 and 25 s
     * after its last activity.
     */
    private static final long SESSION_IDLE_MS = 20_000L;
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int UPSTREAM_READ_TIMEOUT_MS = 20_000;

    /**
     * Keyed by the decoded upstream URL and shared by client threads and the sweeper.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicLong servedBytes = new AtomicLong();
    private ServerSocket server;
    /**
     * Stays -1 until start binds and returns to -1 after stop; acceptLoop, the sweeper and
     * proxyUrl all treat a positive value as running.
     */
    private int port = -1;
    private volatile boolean sweeping;

    public static synchronized StreamProxy get() {
        if (instance == null) instance = new StreamProxy();
        return instance;
    }

    private StreamProxy() {}

    /**
     * Binds an ephemeral loopback port (0) with a backlog of 8, then starts the accept thread and
     * the sweeper. A second call while running returns true at once, and a bind failure leaves
     * port at -1 and returns false.
     */
    public synchronized boolean start() {
        if (port > 0) return true;
        try {
            server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            port = server.getLocalPort();
            Thread acceptor = new Thread(new Runnable() {
                @Override public void run() { acceptLoop(); }
            }, "xztv-proxy");
            acceptor.setDaemon(true);
            acceptor.start();
            startSweeper();
            return true;
        } catch (Exception e) {
            Log.w("XZTV", "proxy start failed: " + e);
            port = -1;
            return false;
        }
    }

    public boolean isRunning() { return port > 0; }

    public long servedTotal() { return servedBytes.get(); }

    /**
     * Counts every upstream connect or read failure across all sessions, not per session.
     */
    public int upstreamReconnects() {
        return (int) upstreamReconnects.get();
    }

    public String proxyUrl(String rawUrl) {
        if (port <= 0) return rawUrl;
        return "http://127.0.0.1:" + port + "/live?u=" + encode(rawUrl);
    }

    /**
     * Shutting down each session stops its producer and empties its buffer, which makes attached
     * client loops end once their queues are empty.
     */
    public void closeAllSessions() {
        for (Session session : sessions.values()) {
            session.shutdown();
        }
        sessions.clear();
    }

    /**
     * Closing the server socket makes the blocked accept throw, which ends acceptLoop.
     */
    public synchronized void stop() {
        closeAllSessions();
        if (server != null) {
            try { server.close(); } catch (Exception ignored) {}
        }
        server = null;
        port = -1;
    }

    /**
     * Each accepted socket gets its own daemon thread running handle, so a client blocked on
     * writes never stalls the others.
     */
    private void acceptLoop() {
        while (port > 0 && server != null && !server.isClosed()) {
            final Socket client;
            try {
                client = server.accept();
            } catch (Exception e) {
                return;
            }
            Thread worker = new Thread(new Runnable() {
                @Override public void run() { handle(client); }
            }, "xztv-proxy-client");
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void startSweeper() {
        if (sweeping) return;
        sweeping = true;
        Thread sweeper = new Thread(new Runnable() {
            @Override public void run() {
                while (port > 0) {
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    long now = SystemClock.elapsedRealtime();
                    for (Map.Entry<String, Session> entry : sessions.entrySet()) {
                        Session session = entry.getValue();
                        // Both conditions must hold to close a session: old activity and no
                        // attached client.
                        if (now - session.lastClientAt <= SESSION_IDLE_MS) continue;
                        if (session.clients.get() > 0) continue;
                        Log.i("XZTV", "proxy session idle close " + entry.getKey());
                        session.shutdown();
                        // Removing during iteration is allowed because ConcurrentHashMap iterators
                        // are weakly consistent.
                        sessions.remove(entry.getKey());
                    }
                }
                // Cleared on the way out, so a later start after stop runs a sweeper again.
                sweeping = false;
            }
        }, "xztv-proxy-sweeper");
        sweeper.setDaemon(true);
        sweeper.start();
    }

    /**
     * Reuses a live session for the URL. A session whose producer has died is shut down and
     * replaced by a fresh one with a new upstream connection. The client count is raised here and
     * lowered in handle's finally block, so the two must stay paired. Synchronized, so two clients
     * arriving at once for a new URL share one session and one producer.
     */
    private synchronized Session obtainSession(String url) {
        Session session = sessions.get(url);
        if (session != null && session.producerAlive.get()) {
            Log.i("XZTV", "proxy session reuse upstream=" + url
                    + " clients=" + session.clients.get());
        } else {
            if (session != null) {
                session.shutdown();
                sessions.remove(url);
            }
            session = new Session(url);
            session.startProducer();
            sessions.put(url, session);
            Log.i("XZTV", "proxy session open upstream=" + url);
        }
        session.clients.incrementAndGet();
        session.lastClientAt = SystemClock.elapsedRealtime();
        return session;
    }

    private void handle(Socket client) {
        Session session = null;
        Sub sub = null;
        // Pace state: element 0 is the time the first chunk was paced and element 1 is the bytes
        // sent since then; zero in element 0 means not yet started.
        final long[] pace = new long[]{ 0, 0 };
        try {
            // The 2 s timeout bounds how long reading the request line and headers may block on a
            // silent client.
            client.setSoTimeout(2000);
            client.setTcpNoDelay(true);
            InputStream in = client.getInputStream();
            String requestLine = readRequestLine(in);
            if (requestLine == null) return;
            String url = parseUpstream(requestLine);
            // Headers are read and discarded only to consume the request; none of them affect the
            // response.
            drainHeaders(in);
            OutputStream out = client.getOutputStream();
            // A request without a u parameter gets a 400 reply, and no session is created or
            // counted.
            if (url == null) {
                writeSimple(out, "400 Bad Request");
                return;
            }
            session = obtainSession(url);
            // The new Sub starts pre-filled with the buffer's history, so playback begins without
            // waiting for fresh upstream data.
            sub = session.buffer.subscribe();
            // A live stream has no known length, so the body is sent with chunked transfer
            // encoding.
            String header = "HTTP/1.1 200 OK\r\n"
                    + "Content-Type: " + guessContentType(url) + "\r\n"
                    + "Transfer-Encoding: chunked\r\n"
                    + "Connection: keep-alive\r\n"
                    + "Cache-Control: no-cache\r\n\r\n";
            out.write(header.getBytes("ISO-8859-1"));
            out.flush();
            Log.i("XZTV", "proxy attach upstream=" + url + " queued=" + sub.size());

            long lastStarveLogAt = 0;
            while (true) {
                // take waits up to 1 s and returns null on timeout.
                byte[] chunk = sub.take();
                if (chunk == null) {
                    long now = SystemClock.elapsedRealtime();
                    // Starvation is logged at most once every 3 s, however many 1 s timeouts
                    // occur.
                    if (now - lastStarveLogAt > 3000) {
                        lastStarveLogAt = now;
                        Log.w("XZTV", "proxy starve queued=" + sub.size()
                                + " producerAlive=" + session.producerAlive.get()
                                + " upBytes=" + session.buffer.upstreamBytes());
                    }
                    // The loop ends only when the producer is dead and nothing is left to send;
                    // while the producer lives, the client keeps waiting.
                    if (!session.producerAlive.get() && sub.size() == 0) break;
                    continue;
                }
                // Each chunk is framed as its length in hex, CRLF, the bytes, then CRLF; a
                // 32768-byte chunk starts with "8000\r\n".
                out.write((Integer.toHexString(chunk.length) + "\r\n").getBytes("ISO-8859-1"));
                out.write(chunk);
                out.write(CRLF);
                out.flush();
                pace(chunk.length, pace);
                servedBytes.addAndGet(chunk.length);
                // Refreshed on every delivered chunk so the sweeper sees the session as active.
                session.lastClientAt = SystemClock.elapsedRealtime();
            }
        } catch (Exception e) {
            Log.w("XZTV", "proxy client detach: " + e);
        } finally {
            if (session != null) {
                // Unsubscribing stops the producer from filling a queue nobody reads, while the
                // session and its upstream stay open for reuse.
                if (sub != null) session.buffer.unsubscribe(sub);
                session.clients.decrementAndGet();
                session.lastClientAt = SystemClock.elapsedRealtime();
            }
            closeQuietly(client);
        }
    }

    /**
     * Reads bytes up to LF, dropping CR, and stops after just over 4096 bytes. Returns null when
     * nothing was kept, for example at immediate end of stream or on an empty line.
     */
    private static String readRequestLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') break;
            if (b != '\r') buf.write(b);
            if (buf.size() > 4096) break;
        }
        if (buf.size() == 0) return null;
        return new String(buf.toByteArray(), "ISO-8859-1");
    }

    /**
     * Stops at the first CRLF CRLF, after more than 8192 bytes, or at end of stream; a header
     * block ending in bare LFs is read until one of the latter two.
     */
    private void drainHeaders(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            buf.write(b);
            int len = buf.size();
            byte[] data = buf.toByteArray();
            if (len >= 4 && data[len - 1] == '\n' && data[len - 2] == '\r'
                    && data[len - 3] == '\n' && data[len - 4] == '\r') {
                return;
            }
            if (len > 8192) return;
        }
    }

    /**
     * Used for the 400 reply: HTTP/1.0 with Connection: close and no length, so the status-text
     * body ends when the socket closes.
     */
    private static void writeSimple(OutputStream out, String status) throws IOException {
        String resp = "HTTP/1.0 " + status + "\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\n" + status;
        out.write(resp.getBytes("ISO-8859-1"));
        out.flush();
    }

    /**
     * The read timeout makes a stalled upstream read throw after 20 s, which the producer treats
     * as a reason to reconnect.
     */
    private HttpURLConnection openUpstream(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(UPSTREAM_READ_TIMEOUT_MS);
        conn.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) XZTV/V1.2.9");
        conn.setRequestProperty("Accept", "*/*");
        conn.setUseCaches(false);
        conn.connect();
        return conn;
    }

    private final AtomicLong upstreamReconnects = new AtomicLong();

    /**
     * Matches ".m3u8" anywhere in the URL, query included; everything else is labelled as MPEG-TS.
     */
    private static String guessContentType(String url) {
        String lower = url.toLowerCase(Locale.US);
        if (lower.contains(".m3u8")) return "application/vnd.apple.mpegurl";
        return "video/mp2t";
    }

    private static String parseUpstream(String requestLine) {
        try {
            int sp1 = requestLine.indexOf(' ');
            if (sp1 < 0) return null;
            String path = requestLine.substring(sp1 + 1);
            int sp2 = path.indexOf(' ');
            if (sp2 > 0) path = path.substring(0, sp2);
            int q = path.indexOf('?');
            if (q < 0) return null;
            String query = path.substring(q + 1);
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                if (pair.startsWith("u=")) {
                    return URLDecoder.decode(pair.substring(2), "UTF-8");
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Falls back to the raw URL if encoding throws.
     */
    private static String encode(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * Accepts either a socket or an HTTP connection; any other value, including null, is ignored.
     */
    private static void closeQuietly(Object closeable) {
        try {
            if (closeable instanceof Socket) ((Socket) closeable).close();
            else if (closeable instanceof HttpURLConnection) ((HttpURLConnection) closeable).disconnect();
        } catch (Exception ignored) {}
    }

    // Throttles delivery to PACE_BYTES_PER_SEC, sleeping at most 40 ms per chunk.
    private static void pace(int bytes, long[] state) {
        long now = SystemClock.elapsedRealtime();
        if (state[0] == 0) {
            state[0] = now;
            state[1] = 0;
        }
        state[1] += bytes;
        // Example: after 64 KiB sent, expectedMs is 65536 × 1000 / 2048000 = 32 ms; if only 10 ms
        // have passed, the thread sleeps 22 ms.
        long expectedMs = state[1] * 1000L / PACE_BYTES_PER_SEC;
        long actualMs = now - state[0];
        long sleep = expectedMs - actualMs;
        // When elapsed time already exceeds the expected time, there is no sleep. The 40 ms cap
        // means one call never blocks long, even after a large burst such as the history replay.
        if (sleep > 0) {
            try {
                Thread.sleep(Math.min(sleep, 40));
            } catch (InterruptedException e) {
                // Restores the interrupt flag so a later blocking call on this thread can observe
                // it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Per-client queue of chunk references; bytes holds the summed length of the queued chunks and
     * is what size reports.
     */
    private static final class Sub {
        final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>(QUEUE_CHUNKS);
        final AtomicLong bytes = new AtomicLong();

        void offer(byte[] chunk) {
            // Drops the oldest chunks while over the threshold or while the queue is full (it
            // holds at most QUEUE_CHUNKS chunks), so the new chunk always has room; the isEmpty
            // and null checks end the loop if the consumer empties the queue at the same time.
            while ((bytes.get() > DROP_WHEN_ABOVE || queue.remainingCapacity() == 0) && !queue.isEmpty()) {
                byte[] dropped = queue.poll();
                if (dropped == null) break;
                bytes.addAndGet(-dropped.length);
            }
            if (queue.offer(chunk)) bytes.addAndGet(chunk.length);
        }

        byte[] take() throws InterruptedException {
            // The bounded wait lets handle wake every second to log starvation and notice a dead
            // producer.
            byte[] chunk = queue.poll(1, TimeUnit.SECONDS);
            if (chunk != null) bytes.addAndGet(-chunk.length);
            return chunk;
        }

        long size() { return bytes.get(); }

        void clear() {
            queue.clear();
            bytes.set(0);
        }
    }

    /**
     * Fan-out point of a session: history is guarded by this object's lock, while subs is a
     * copy-on-write list so put can iterate it without the lock as clients join and leave.
     */
    private static final class Buffer {
        final CopyOnWriteArrayList<Sub> subs = new CopyOnWriteArrayList<Sub>();
        final ArrayDeque<byte[]> history = new ArrayDeque<byte[]>();
        final AtomicLong totalUpstreamBytes = new AtomicLong();
        long historyBytes;

        long upstreamBytes() {
            return totalUpstreamBytes.get();
        }

        /**
         * Holds the same lock as put's history update, so the replayed history is never read in
         * the middle of an eviction.
         */
        synchronized Sub subscribe() {
            Sub sub = new Sub();
            for (byte[] chunk : history) {
                sub.offer(chunk);
            }
            subs.add(sub);
            return sub;
        }

        /**
         * Clearing after removal releases the queued chunks of a departing client.
         */
        void unsubscribe(Sub sub) {
            subs.remove(sub);
            sub.clear();
        }

        void put(byte[] chunk) {
            totalUpstreamBytes.addAndGet(chunk.length);
            synchronized (this) {
                history.addLast(chunk);
                historyBytes += chunk.length;
                // Evicts the oldest chunks until the window fits, but always keeps the newest one.
                // Example: with 2 MiB held, adding a 32 KiB chunk evicts one 32 KiB chunk from the
                // front.
                while (historyBytes > HISTORY_BYTES && history.size() > 1) {
                    byte[] evicted = history.pollFirst();
                    if (evicted != null) historyBytes -= evicted.length;
                }
            }
            // Each chunk array is shared by reference between the history and all subs, not copied
            // per client.
            for (Sub sub : subs) sub.offer(chunk);
        }

        void clear() {
            synchronized (this) {
                history.clear();
                historyBytes = 0;
            }
            // Clears each queue and then the list, so a client still waiting in take gets only
            // timeouts from then on.
            for (Sub sub : subs) sub.clear();
            subs.clear();
        }
    }

    /**
     * One per upstream URL; clients counts attached handle threads and lastClientAt records their
     * latest activity, and the sweeper reads both.
     */
    private final class Session {
        final String upstream;
        final Buffer buffer = new Buffer();
        final AtomicLong clients = new AtomicLong();
        final AtomicBoolean producerAlive = new AtomicBoolean(true);
        volatile long lastClientAt = SystemClock.elapsedRealtime();
        private Producer producer;

        Session(String upstream) {
            this.upstream = upstream;
        }

        void startProducer() {
            producer = new Producer(this);
            producer.start();
        }

        /**
         * Stopping the producer first, then marking it dead and emptying the buffer, lets attached
         * clients see an empty queue with a dead producer and leave their loop.
         */
        void shutdown() {
            if (producer != null) producer.shutdown();
            producerAlive.set(false);
            buffer.clear();
        }
    }

    /**
     * Reads the upstream in a loop until shut down, reconnecting after any failure.
     */
    private final class Producer extends Thread {
        private final Session session;
        private final AtomicBoolean running = new AtomicBoolean(true);

        Producer(Session session) {
            super("xztv-proxy-upstream");
            this.session = session;
            setDaemon(true);
        }

        /**
         * running is cleared before the interrupt so the catch block sees it and breaks instead of
         * counting a reconnect.
         */
        void shutdown() {
            running.set(false);
            interrupt();
        }

        @Override public void run() {
            HttpURLConnection conn = null;
            InputStream up = null;
            try {
                while (running.get()) {
                    try {
                        // A null stream means a connection is needed, both on the first pass and
                        // after a failure.
                        if (up == null) {
                            conn = openUpstream(session.upstream);
                            up = conn.getInputStream();
                            Log.i("XZTV", "proxy upstream connected " + session.upstream);
                        }
                        // A fresh buffer per read, copied into an exactly sized array, so the
                        // history and queues hold arrays with no spare bytes.
                        byte[] buf = new byte[CHUNK];
                        int n = up.read(buf);
                        // End of stream is handled like an error, so a live source that closes
                        // gets reconnected.
                        if (n <= 0) throw new IOException("upstream eof");
                        byte[] chunk = new byte[n];
                        System.arraycopy(buf, 0, chunk, 0, n);
                        session.buffer.put(chunk);
                    } catch (Exception e) {
                        // Exceptions that occur after shutdown end the loop without counting a
                        // reconnect.
                        if (!running.get()) break;
                        upstreamReconnects.incrementAndGet();
                        Log.w("XZTV", "proxy upstream reconnect #" + upstreamReconnects.get()
                                + " (" + e + ")");
                        closeQuietly(conn);
                        conn = null;
                        up = null;
                        try {
                            // The 300 ms pause limits reconnect attempts against a failing
                            // upstream to about three per second.
                            Thread.sleep(300L);
                        } catch (InterruptedException ignored) {
                            break;
                        }
                    }
                }
            } finally {
                // Marks the session dead however the loop ends, so obtainSession replaces it and
                // attached clients drain and leave.
                session.producerAlive.set(false);
                closeQuietly(conn);
            }
        }
    }
}
