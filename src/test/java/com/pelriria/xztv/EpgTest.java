/*
 * Tests Epg against FakeHosts: choosing and cleaning XMLTV and JSON guides, building request URLs,
 * the order endpoints are asked in, caching, and the now/next strings. Programmes are compared by
 * their line() text and their start and end in minutes since midnight. The cache is cleared before
 * each test, so earlier answers cannot satisfy a new request.
 */
package com.pelriria.xztv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpgTest {
    private FakeHosts hosts;

    @Before public void setUp() throws IOException {
        Epg.clearCache();
        hosts = new FakeHosts();
    }
    @After public void tearDown() { hosts.stop(); }

    /**
     * Each programme becomes "line() start-end;", so the 08:00 entry reads "08:00  早间 480-510;".
     */
    private static String lines(List<Epg.Program> list) {
        StringBuilder sb = new StringBuilder();
        for (Epg.Program p : list) sb.append(p.line()).append(' ').append(p.startMin).append('-').append(p.endMin).append(';');
        return sb.toString();
    }

    /**
     * Builds one XMLTV programme on 20250101 at +0800, so start "0903" becomes "20250101090300
     * +0800". A null stop leaves out the stop attribute.
     */
    private static String programme(String start, String stop, String channel, String title) {
        return "<programme start=\"20250101" + start + "00 +0800\"" + (stop == null ? "" : " stop=\"20250101" + stop + "00 +0800\"")
                + " channel=\"" + channel + "\"><title>" + title + "</title></programme>";
    }

    @Test
    public void xmltvMatchesTheNormalisedNameAndCleansTitles() throws Exception {
        hosts.serve("http://a.51zmt.example/e.xml", "<tv><channel id=\"a\"><display-name>CCTV-1 高清</display-name>"
                + "</channel><channel id=\"b\"><display-name>CCTV-2</display-name></channel>"
                + programme("0903", "1000", "a", "新闻联播 --重播") + programme("0800", null, "a", "早间")
                + programme("2330", "0010", "a", "夜间") + programme("1200", "1300", "a", "暂未提供")
                + programme("1200", "1300", "b", "财经") + "</tv>");
        // Channel a's "CCTV-1 高清" matches "CCTV1", and channel b is left out. The " --重播" suffix
        // is cut and 暂未提供 is dropped, and rows are sorted by start. 早间 has no stop and gets 30
        // minutes (480-510), and 23:30-00:10 ends at 1440 rather than 10.
        assertEquals("08:00  早间 480-510;09:03  新闻联播 543-600;23:30  夜间 1410-1440;",
                lines(Epg.fetchDay("http://a.51zmt.example/e.xml", "CCTV1")));
        // 只有一个频道的节目单，名称对不上也照用
        hosts.serve("http://b.51zmt.example/one.xml", "<tv>" + programme("1900", "1930", "x", "唯一") + "</tv>");
        assertEquals("19:00  唯一 1140-1170;", lines(Epg.fetchDay("http://b.51zmt.example/one.xml", "别的台")));
        // 名称互相包含的多个频道里，规范化后完全相同的那个胜出
        StringBuilder many = new StringBuilder("<tv>");
        // Written from CCTV10 down to CCTV1, so CCTV10, which contains "CCTV1", comes before the
        // exact match in the document.
        for (int i = 10; i >= 1; i--) {
            many.append("<channel id=\"c").append(i).append("\"><display-name>CCTV").append(i).append("</display-name></channel>")
                    .append(programme("0900", "1000", "c" + i, "节目" + i));
        }
        hosts.serve("http://m.51zmt.example/many.xml", many.append("</tv>").toString());
        assertEquals("09:00  节目1 540-600;", lines(Epg.fetchDay("http://m.51zmt.example/many.xml", "CCTV-1")));
    }

    @Test
    public void jsonEntriesNeedStartAndTitle() throws Exception {
        hosts.serve("http://c.51zmt.example/j", "{\"epg_data\":[{\"start\":\"23:30\",\"end\":\"00:10\",\"title\":\"夜间 --回放\"},"
                + "{\"start\":\"09:00\",\"title\":\"早\"},{\"start\":\"\",\"title\":\"无时间\"},"
                + "{\"start\":\"10:00\",\"end\":\"11:00\",\"title\":\"暂未提供\"}]}");
        // The entry with no end gets 30 minutes (540-570), the empty start is dropped, and 00:10
        // clips to 1440. 09:00 sorts ahead of 23:30 although it is listed after it.
        assertEquals("09:00  早 540-570;23:30  夜间 1410-1440;", lines(Epg.fetchDay("http://c.51zmt.example/j", "台")));
    }

    @Test
    public void placeholdersOrAppendedParameters() throws Exception {
        // The yyyyMMdd form of today in local time is what {date} and the appended date parameter
        // carry.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        String json = "{\"epg_data\":[{\"start\":\"09:00\",\"title\":\"有\"}]}";
        // Each endpoint answers with one programme, so every fetch below makes exactly one
        // request, and requests 0 to 2 line up with the calls.
        hosts.serve("http://d.51zmt.example/e", json).serve("http://d.51zmt.example/f", json).serve("http://d.51zmt.example/g", json);
        Epg.fetchDay("http://d.51zmt.example/e?c={name}&d={date}", "CCTV 1");
        Epg.fetchDay("http://d.51zmt.example/f", "CCTV 1");
        Epg.fetchDay("http://d.51zmt.example/g?date=x", "CCTV 1");
        // {name} is URL-encoded ("CCTV 1" gives "CCTV+1") and {date} becomes today.
        assertEquals("http://d.51zmt.example/e?c=CCTV+1&d=" + today, hosts.requests.get(0));
        // With no placeholders, ch and date are appended as a new query.
        assertEquals("http://d.51zmt.example/f?ch=CCTV+1&date=" + today, hosts.requests.get(1));
        // With an existing query, only ch is appended after '&', and date=x is kept.
        assertEquals("http://d.51zmt.example/g?date=x&ch=CCTV+1", hosts.requests.get(2));
    }

    @Test
    public void trustedEndpointFirstOtherwiseDefaultFirstAndCached() throws Exception {
        String json = "{\"epg_data\":[{\"start\":\"09:00\",\"title\":\"有\"}]}";
        hosts.serve("http://other.example/e", json).serve("http://x.51zmt.example/e", "{\"epg_data\":[]}")
                .serve("http://epg.51zmt.top:8000/api/diyp/", "{\"epg_data\":[]}");
        // other.example is not trusted, so the default endpoint is asked first (empty) and
        // other.example supplies the one programme.
        assertEquals(1, Epg.fetchDay("http://other.example/e", "台").size());
        assertEquals("http://epg.51zmt.top:8000/api/diyp/", hosts.requests.get(0).split("\\?")[0]);
        assertEquals("http://other.example/e", hosts.requests.get(1).split("\\?")[0]);
        Epg.fetchDay("http://x.51zmt.example/e", "台");       // 可信接口先问，没有结果再问默认接口
        assertEquals("http://x.51zmt.example/e", hosts.requests.get(2).split("\\?")[0]);
        assertEquals("http://epg.51zmt.top:8000/api/diyp/", hosts.requests.get(3).split("\\?")[0]);
        // 五分钟内再问同一接口和频道不再访问网络，即使上次什么也没找到
        Epg.fetchDay("http://other.example/e", "台");
        Epg.fetchDay("http://x.51zmt.example/e", "台");
        // Still 4 requests, so both empty and non-empty results come from the cache.
        assertEquals(4, hosts.requests.size());
        // 先问的接口出错时照样改问另一个：先是默认接口 500，再是可信接口 404
        hosts.serve("http://epg.51zmt.top:8000/api/diyp/", 500, new byte[0]);
        // The new channel name 台2 misses the cache; the default endpoint's 500 is passed over and
        // other.example answers.
        assertEquals(1, Epg.fetchDay("http://other.example/e", "台2").size());
        hosts.serve("http://epg.51zmt.top:8000/api/diyp/", json);
        // broken.51zmt.example has no registered answer, so FakeHosts returns 404 and the restored
        // default endpoint answers.
        assertEquals(1, Epg.fetchDay("http://broken.51zmt.example/e", "台").size());
    }

    private String[] nowNext(String programmes) throws IOException {
        // hashCode gives each programme set its own URL, so a cached result from an earlier call
        // in the same test is never reused.
        String url = "http://n.51zmt.example/" + programmes.hashCode();
        // The trailing comma left by entry is stripped so the array parses.
        hosts.serve(url, "{\"epg_data\":[" + programmes.replaceAll(",$", "") + "]}");
        return Epg.nowNext(url, "台");
    }

    private static String entry(int startMin, int endMin, String title) {
        // Minutes become HH:MM, so 1470 gives "24:30"; the trailing comma lets entries be
        // concatenated.
        return String.format(Locale.US, "{\"start\":\"%02d:%02d\",\"end\":\"%02d:%02d\",\"title\":\"%s\"},",
                startMin / 60, startMin % 60, endMin / 60, endMin % 60, title);
    }

    @Test
    public void nowNextBranches() throws Exception {
        Calendar cal = Calendar.getInstance();
        int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        // Clamped at 0 so the current programme never starts before midnight.
        int from = Math.max(0, now - 30);
        // A programme that covers now gives "正在播出 start-end title", and the following one gives
        // "下一档 start title".
        assertArrayEquals(new String[]{ "正在播出  " + hm(from) + "-" + hm(now + 30) + "  当前", "下一档  " + hm(now + 30) + "  下一个" },
                nowNext(entry(from, now + 30, "当前") + entry(now + 30, now + 60, "下一个")));
        // With only a future programme, both lines describe that same programme.
        assertArrayEquals(new String[]{ "即将播出  " + hm(now + 30) + "-" + hm(now + 60) + "  稍后", "下一档  " + hm(now + 30) + "  稍后" },
                nowNext(entry(now + 30, now + 60, "稍后")));
        // 时间不做范围检查：-2:00 到 -1:00 总在现在之前
        assertArrayEquals(new String[]{ "今天节目已播完", "" },
                nowNext("{\"start\":\"-2:00\",\"end\":\"-1:00\",\"title\":\"已播\"}"));
        // An empty list gives null rather than the "played out" pair.
        assertNull(nowNext(""));
    }

    private static String hm(int min) {
        return String.format(Locale.US, "%02d:%02d", min / 60, min % 60);
    }
}
