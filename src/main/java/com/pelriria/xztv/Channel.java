/*
 * Turns a channel-list text, in either the comma-and-genre text format or M3U, into an ordered
 * list of Channel objects with their sources. parse reads the lines once. Between lines it carries
 * the current group and any name still waiting from an #EXTINF line. It keys channels by group
 * plus name, so a repeated entry appends its sources to the channel created first. Channel numbers
 * follow the order in which channels are first created, starting at 1.
 */
package com.pelriria.xztv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 频道：名称、分组、从 1 开始的频道号和各条线路。
 *
 * parse 解析两种频道列表：
 *   1) 文本：「分组,#genre#」开始一个分组，「名称,地址」给频道加线路（地址可用 # 隔开多条，$ 后为线路标签）
 *   2) M3U：#EXTINF:... group-title="分组" ...,名称，下一行是地址
 * 同一分组里重名的频道合并为一个，线路依次追加。
 */
public final class Channel {
    /**
     * Captures the quoted value of group-title; parse treats a blank capture the same as no
     * attribute and uses NO_GROUP.
     */
    private static final Pattern GROUP_TITLE = Pattern.compile("group-title=\"([^\"]*)\"");
    private static final String NO_GROUP = "未分组";

    public String name;
    public String group;
    public int number;
    /**
     * Filled only by parse, which creates a channel only when its first non-empty url appears, so
     * each parsed channel has at least one source.
     */
    public final List<Source> sources = new ArrayList<Source>();

    /** 一条线路：地址，以及 $ 后面的标签（没有时为空串）。 */
    public static final class Source {
        public final String url;
        private final String label;

        Source(String url, String label) {
            this.url = url;
            this.label = label;
        }

        public String label() { return label; }
        /** 标签里带「官方」的是官方线路，「官方优先」按它排序。 */
        public boolean isOfficial() { return label.contains("官方"); }
    }

    /**
     * Returns channels in first-seen order. Blank lines, other # directives and text lines without
     * a comma are skipped silently rather than raising an error.
     */
    public static List<Channel> parse(String text) {
        List<Channel> out = new ArrayList<Channel>();
        Map<String, Channel> byKey = new HashMap<String, Channel>();
        String group = NO_GROUP;
        String m3uName = null;     // 上一行 #EXTINF 给出的名称，等下一行的地址
        // A byte order mark is stripped wherever it occurs, and both \n and \r\n endings split
        // lines.
        for (String raw : text.replace("\uFEFF", "").split("\r?\n")) {
            String line = raw.trim();
            if (line.length() == 0) continue;
            if (line.startsWith("#EXTINF")) {
                // 名称在最后一个属性引号之后的第一个逗号后面
                int comma = line.indexOf(',', line.lastIndexOf('"') + 1);
                m3uName = comma < 0 ? null : line.substring(comma + 1).trim();
                Matcher m = GROUP_TITLE.matcher(line);
                // Each #EXTINF resets the group, so an M3U entry without group-title goes to
                // NO_GROUP rather than inheriting the previous entry's group.
                group = m.find() && m.group(1).trim().length() > 0 ? m.group(1).trim() : NO_GROUP;
                continue;
            }
            if (line.startsWith("#")) continue;   // #EXTM3U 等其他指令
            String name, urls;
            if (m3uName != null) {
                name = m3uName;
                urls = line;
                m3uName = null;
            } else {
                int comma = line.indexOf(',');
                if (comma < 0) continue;
                name = line.substring(0, comma).trim();
                urls = line.substring(comma + 1).trim();
                if (urls.equals("#genre#")) { group = name; continue; }
            }
            if (name.length() == 0) continue;
            // The newline separator cannot occur inside a group or a name, since both come from
            // single lines; group A with name B gives the key A\nB.
            String key = group + "\n" + name;
            Channel c = byKey.get(key);
            for (String u : urls.split("#")) {
                u = u.trim();
                // Only the last $ splits off the label: u1$b$HD gives url u1$b and label HD.
                int d = u.lastIndexOf('$');
                String url = (d < 0 ? u : u.substring(0, d)).trim();
                if (url.length() == 0) continue;
                if (c == null) {
                    c = new Channel();
                    c.name = name;
                    c.group = group;
                    // Numbers come from the output size, so they stay 1, 2, 3… with no gaps even
                    // when merged duplicates add nothing new.
                    c.number = out.size() + 1;
                    out.add(c);
                    byKey.put(key, c);
                }
                c.sources.add(new Source(url, d < 0 ? "" : u.substring(d + 1).trim()));
            }
        }
        return out;
    }
}
