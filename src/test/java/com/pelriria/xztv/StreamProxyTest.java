package com.pelriria.xztv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StreamProxyTest {
    private final StreamProxy proxy = StreamProxy.get();

    @After public void tearDown() { proxy.stop(); }

    @Test
    public void relaysTheUpstreamAndCountsServedBytes() throws Exception {
        AppRun.startStub();
        assertTrue(proxy.start());
        final long before = proxy.servedTotal();
        // A /rtp/ path makes the stub server send data/live.ts in a loop at real-time rate, so the
        // read below gets the start of that file.
        String local = proxy.proxyUrl("http://iptv.tv.example:4022/rtp/239.9.9.9:8000");
        assertTrue(local, local.startsWith("http://127.0.0.1:"));
        HttpURLConnection c = (HttpURLConnection) new URL(local).openConnection();
        // Twenty 188-byte TS packets, 3760 bytes; readFully blocks until all of them have arrived.
        final byte[] got = new byte[188 * 20];
        new DataInputStream(c.getInputStream()).readFully(got);
        c.disconnect();
        byte[] ts = Files.readAllBytes(new File("stubs/data/live.ts").toPath());
        // The proxy must pass bytes through unchanged. The stub server's first loop shifts
        // timestamps by zero cycles, so it is live.ts byte for byte.
        assertArrayEquals(Arrays.copyOf(ts, got.length), got);
        // Counted as a difference from before rather than as an absolute value, and polled instead
        // of read once; waitFor gets a limit of 5.
        AppRun.waitFor("served bytes counted", 5, new Callable<Boolean>() {
            @Override public Boolean call() { return proxy.servedTotal() - before >= got.length; }
        });
    }

    @Test
    public void requestWithoutUpstreamIsRefused() throws Exception {
        proxy.start();
        String local = proxy.proxyUrl("x");
        // Cutting at '?' drops the query part of proxyUrl's output, which leaves a request naming
        // no upstream; it must get 400.
        HttpURLConnection c = (HttpURLConnection) new URL(local.substring(0, local.indexOf('?'))).openConnection();
        assertEquals(400, c.getResponseCode());
    }

    @Test
    public void idleSessionsAreClosedAlsoAfterARestart() throws Exception {
        AppRun.startStub();
        proxy.start();
        // The second start must still get a working idle cleanup, even though the thread from the
        // first start has already exited.
        proxy.stop();
        Thread.sleep(5500);                          // 上一轮的清理线程醒来，看到已停止而退出
        proxy.start();
        HttpURLConnection c = (HttpURLConnection) new URL(proxy.proxyUrl("http://iptv.tv.example:4022/rtp/239.9.9.8:8000")).openConnection();
        // Reading one byte makes sure a session exists before the client drops.
        c.getInputStream().read();
        c.disconnect();
        AppRun.advance(2000);                        // 代理在下一次写出时发现客户端已断开
        // Idles the main looper for 25 seconds, then polls the XZTV log tag for the idle-close
        // message with a limit of 8.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        AppRun.waitFor("idle session closed", 8, new Callable<Boolean>() {
            @Override public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XZTV")) {
                    if (item.msg.startsWith("proxy session idle close")) return true;
                }
                return false;
            }
        });
    }

    @Test
    public void clientsArrivingTogetherShareOneSession() throws Exception {
        proxy.start();
        final Method obtain = StreamProxy.class.getDeclaredMethod("obtainSession", String.class);
        obtain.setAccessible(true);
        // Five rounds, each with a new URL so that no session exists for it beforehand; a dead
        // host is enough because only obtaining the session is tested, not data flow.
        for (int round = 0; round < 5; round++) {
            final String url = "http://dead.tv.example/rtp/" + round;
            // The barrier releases all eight threads at once, so their calls into obtainSession
            // overlap as much as possible.
            final CyclicBarrier together = new CyclicBarrier(8);
            final Set<Object> sessions = Collections.synchronizedSet(new HashSet<Object>());
            Thread[] clients = new Thread[8];
            for (int i = 0; i < clients.length; i++) {
                clients[i] = new Thread(new Runnable() {
                    @Override public void run() {
                        try {
                            together.await();
                            sessions.add(obtain.invoke(proxy, url));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                clients[i].start();
            }
            for (Thread t : clients) t.join();
            // All eight results for one URL must collapse to a single session object.
            assertEquals(url, 1, sessions.size());
        }
    }

    @Test
    public void aFullClientQueueDropsItsOldestChunks() throws Exception {
        Class<?> subClass = Class.forName("com.pelriria.xztv.StreamProxy$Sub");
        Constructor<?> make = subClass.getDeclaredConstructor();
        make.setAccessible(true);
        Object sub = make.newInstance();
        Method offer = subClass.getDeclaredMethod("offer", byte[].class);
        Method take = subClass.getDeclaredMethod("take");
        offer.setAccessible(true);
        take.setAccessible(true);
        // Queues 800 one-byte chunks, each holding its own index. take must return chunk 32 (800 -
        // 768), so the queue keeps the newest 768 and has dropped the 32 oldest.
        for (int i = 0; i < 800; i++) offer.invoke(sub, (Object) new byte[]{ (byte) i });
        assertEquals(800 - 768, ((byte[]) take.invoke(sub))[0]);
    }
}
