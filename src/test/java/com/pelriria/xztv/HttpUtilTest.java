/*
 * Runs HttpUtil.getText against FakeHosts for relative redirects, redirect loops, error statuses
 * and GBK bodies.
 */
package com.pelriria.xztv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpUtilTest {
    private FakeHosts hosts;

    @Before public void setUp() throws IOException { hosts = new FakeHosts(); }
    @After public void tearDown() { hosts.stop(); }

    @Test
    public void relativeRedirectIsFollowed() throws Exception {
        // "../b" resolves against /dir/a to /b.
        hosts.redirect("http://h.example/dir/a", "../b").serve("http://h.example/b", "到了");
        assertEquals("到了", HttpUtil.getText("http://h.example/dir/a"));
    }

    @Test
    public void redirectLoopAndErrorStatusesThrow() throws Exception {
        // /loop redirects to itself, so it never ends on its own.
        hosts.redirect("http://h.example/loop", "/loop")
                .serve("http://h.example/gone", 404, new byte[0])
                .serve("http://h.example/down", 503, "busy".getBytes("UTF-8"));
        String[][] cases = { { "/loop", "重定向次数过多" }, { "/gone", "HTTP 404" }, { "/down", "HTTP 503" } };
        for (String[] c : cases) {
            try {
                HttpUtil.getText("http://h.example" + c[0]);
                fail(c[0]);
            } catch (IOException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
        // Six requests for /loop before giving up, plus one each for /gone and /down.
        assertEquals(6 + 2, hosts.requests.size());   // 重定向循环只请求 6 次
    }

    @Test
    public void gbkBodyIsDecoded() throws Exception {
        // The answer carries only raw GBK bytes with no charset header, yet the text must come
        // back intact.
        hosts.serve("http://h.example/gbk.txt", 200, "央视频道,#genre#".getBytes("GBK"));
        assertEquals("央视频道,#genre#", HttpUtil.getText("http://h.example/gbk.txt"));
    }
}
