/*
 * Checks Channel.parse on a plain text list and on an M3U playlist, reading each channel's sources
 * through urls as space-separated "url|label" pairs.
 */
package com.pelriria.xztv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class ChannelTest {
    private static String urls(Channel c) {
        StringBuilder sb = new StringBuilder();
        for (Channel.Source s : c.sources) sb.append(s.url).append('|').append(s.label()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void textListGroupsMergesNamesAndSplitsLines() {
        // The BOM and CRLF are dropped, '#' splits one line into two sources and '$' labels the
        // first, and the blank and comma-less lines add nothing. The later CCTV-1 under the same
        // header merges in, so three channels result, numbered 1 to 3.
        List<Channel> list = Channel.parse("\uFEFF央视,#genre#\r\nCCTV-1,http://a/1$官方线路#http://b/1\n\n"
                + "CCTV-2,http://a/2\nCCTV-1,http://c/1$备用\nno comma here\n卫视,#genre#\nCCTV-1,http://d/1\n");
        assertEquals(3, list.size());
        Channel first = list.get(0);
        assertEquals("CCTV-1 央视 1", first.name + " " + first.group + " " + first.number);
        assertEquals("http://a/1|官方线路 http://b/1| http://c/1|备用", urls(first));
        // A source labelled 官方线路 counts as official; the merged source labelled 备用 does not.
        assertTrue(first.sources.get(0).isOfficial());
        assertFalse(first.sources.get(2).isOfficial());
        assertEquals("CCTV-2 2", list.get(1).name + " " + list.get(1).number);
        // 同名但在另一个分组：不合并
        assertEquals("CCTV-1 卫视 3 http://d/1|", list.get(2).name + " " + list.get(2).group + " "
                + list.get(2).number + " " + urls(list.get(2)));
    }

    @Test
    public void m3uTakesGroupTitleAndNameFromExtinf() {
        // The comma inside tvg-name does not split off the name, so it is "CCTV-5 高清". Its repeat
        // in 体育 merges into it, and the entry with no group-title becomes channel 2 in 未分组.
        List<Channel> list = Channel.parse("#EXTM3U\n#EXTINF:-1 tvg-name=\"a,b\" group-title=\"体育\",CCTV-5 高清\n"
                + "http://x/5.m3u8\n#EXTINF:-1,无分组台\nhttp://x/9$官方\n"
                + "#EXTINF:-1 group-title=\"体育\",CCTV-5 高清\nhttp://y/5\n");
        assertEquals(2, list.size());
        assertEquals("CCTV-5 高清 体育 http://x/5.m3u8| http://y/5|", list.get(0).name + " " + list.get(0).group
                + " " + urls(list.get(0)));
        assertEquals("无分组台 未分组 2", list.get(1).name + " " + list.get(1).group + " " + list.get(1).number);
        assertTrue(list.get(1).sources.get(0).isOfficial());
    }
}
