/*
 * Fetches today's programme schedule for one channel, caches it, and picks the programme airing
 * now and the next one. fetchDay checks a five-minute cache keyed by url and channel. On a miss it
 * calls fetchDayInternal on the given endpoint and the default one, in an order set by isTrusted.
 * fetchDayInternal fills placeholders via buildUrl, downloads with HttpUtil and hands the body to
 * parseXmltv or parseJson, which both reduce times to minutes since midnight through xmlTime and
 * toMinute. nowNext compares those minute values with the local clock, and the static cache map is
 * shared by all callers under a lock on itself.
 */
package com.pelriria.xztv;

import android.util.Xml;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * 电子节目单 EPG 拉取 + 当前/下一档判断
 *
 * 兼容两种接口：
 *   1) XMLTV（<tv> … <programme> … </tv>）
 *   2) diyp JSON（epg_data 数组）
 */
public final class Epg {

    private Epg() {}

    /**
     * 单期节目
     */
    public static class Program {
        /**
         * Display strings in "HH:mm" form as received; start is empty only when an XMLTV start
         * attribute was missing or too short, while end may be empty in either format.
         */
        public String start = "";
        public String end = "";
        public String title = "";
        /**
         * Minutes since local midnight, e.g. "09:03" gives 543; the parsers force endMin above
         * startMin, so a programme running from 23:30 to 00:10 gets endMin 1440 (1410 + 30) rather
         * than 10.
         */
        public int startMin;
        public int endMin;

        public String range() {
            return start + "-" + end;
        }
        public String line() {
            // Row text for lists; the time is left out when there is no start string.
            if (start.length() == 0) return title;
            return start + "  " + title;
        }
    }

    /**
     * 今日节目缓存：同时存结果和拉取时间，300 秒有效
     */
    private static class Cache {
        /**
         * The same list object is returned on every cache hit, so all callers share it and none
         * should modify it.
         */
        List<Program> list;
        long time;
    }
    /**
     * Five minutes; entries are replaced only by the next fetch after they expire and are never
     * evicted, so the map keeps one entry per url and channel pair until clearCache.
     */
    private static final long CACHE_MS = 5 * 60 * 1000L;
    /**
     * Keys are url + "|" + channel, so a null url yields "null|" followed by the channel; every
     * read and write locks on this map.
     */
    private static final Map<String, Cache> CACHE = new HashMap<String, Cache>();

    public static void clearCache() {
        // Forces the next fetchDay for every channel to go to the network.
        synchronized (CACHE) { CACHE.clear(); }
    }

    /**
     * 是否优先使用传入的接口（51zmt 接口）
     */
    private static boolean isTrusted(String url) {
        // True only for a non-null url containing this marker; such a url is tried before the
        // default endpoint instead of after it.
        if (url == null) return false;
        return url.contains("51zmt");
    }

    /**
     * 拉取指定频道的 EPG（缓存 300 秒）。
     * <p>传入接口没有结果时会改用默认接口，反之亦然。
     *
     * @param url     接口，可为空；{name} {date} 占位符会自动替换
     * @param channel 频道名
     * @return        节目列表，异常/没 EPG 时返回空 list，不抛异常
     */
    public static List<Program> fetchDay(String url, String channel) {
        String key = url + "|" + channel;
        synchronized (CACHE) {
            Cache c = CACHE.get(key);
            // A hit returns the cached list even when it is empty, so a fetch that found nothing
            // is not retried until five minutes pass.
            if (c != null && System.currentTimeMillis() - c.time < CACHE_MS) {
                return c.list;
            }
        }

        // The network work runs outside the lock, so two threads missing the same key may both
        // fetch; the later put wins.
        List<Program> out = new ArrayList<Program>();
        try {
            if (isTrusted(url)) {
                try { out = fetchDayInternal(url, channel); } catch (Exception e) { out = new ArrayList<Program>(); }
                // 没有结果或出错时改用默认接口重试一次
                if (out.isEmpty() && !LiveApi.DEFAULT_EPG.equals(url)) {
                    out = fetchDayInternal(LiveApi.DEFAULT_EPG, channel);
                }
            } else {
                // 先试默认接口，没有结果或出错再试传入的 url
                try { out = fetchDayInternal(LiveApi.DEFAULT_EPG, channel); } catch (Exception e) { out = new ArrayList<Program>(); }
                // A null or empty url means only the default endpoint is used.
                if (out.isEmpty() && url != null && url.length() > 0) {
                    out = fetchDayInternal(url, channel);
                }
            }
        } catch (Exception e) {
            // 出错时返回空列表
            out = new ArrayList<Program>();
        }

        // An exception from the first attempt moves on to the other endpoint; one from the second
        // leaves an empty list, which is cached like a real result.
        Cache cache = new Cache();
        cache.list = out;
        cache.time = System.currentTimeMillis();
        synchronized (CACHE) { CACHE.put(key, cache); }
        return out;
    }

    /** 拉取并解析单个接口 */
    private static List<Program> fetchDayInternal(String url, String channel) throws Exception {
        String targetUrl = buildUrl(url, channel);
        // Four-second connect and read timeouts, each applied separately, instead of the 15 s used
        // by HttpUtil.getText(String).
        String body = HttpUtil.getText(targetUrl, 4000);
        if (body == null) body = "";
        body = body.trim();
        if (body.length() == 0) return new ArrayList<Program>();

        List<Program> out;
        // A body beginning with '<' is treated as XMLTV; anything else goes to parseJson, which
        // returns an empty list for text that is not JSON.
        if (body.startsWith("<")) {
            // XMLTV
            out = parseXmltv(body, channel);
        } else {
            // JSON（diyp 风格）
            out = parseJson(body);
        }
        // Sorted by start minute so nowNext can stop at the first programme starting after now;
        // times that failed to parse count as 0 and sort first.
        Collections.sort(out, new Comparator<Program>() {
            @Override
            public int compare(Program a, Program b) {
                return a.startMin - b.startMin;
            }
        });
        return out;
    }

    /**
     * 返回 [当前, 下一档] 文字描述。
     *
     * 没有 EPG 时返回 null。
     */
    public static String[] nowNext(String url, String channel) {
        List<Program> list = fetchDay(url, channel);
        // Null means no schedule at all, unlike the "finished for today" pair returned below.
        if (list.isEmpty()) return null;

        Calendar cal = Calendar.getInstance();
        // Minutes since local midnight, e.g. 14:25 gives 865.
        int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        Program cur = null, next = null;
        // Over the sorted list, the last programme whose [startMin, endMin) holds now becomes cur,
        // and the first one starting later becomes next and ends the loop; at 865 with 840-900 and
        // 900-960, cur is 840-900 and next is 900-960.
        for (Program p : list) {
            if (p.startMin <= now && now < p.endMin) { cur = p; continue; }
            if (p.startMin > now && next == null) { next = p; break; }
        }
        // Both null means every programme has started and none is still running, e.g. now 1430
        // with the last programme ending at 1410.
        if (cur == null && next == null) {
            return new String[]{ "今天节目已播完", "" };
        }
        // With no current programme the first line announces next as upcoming, and the second line
        // then names that same programme again.
        String curText = cur != null ? "正在播出  " + cur.range() + "  " + cur.title
                : "即将播出  " + next.range() + "  " + next.title;
        String nextText = next != null ? "下一档  " + next.start + "  " + next.title : "";
        return new String[]{ curText, nextText };
    }

    // ────────────── URL 占位符替换 ──────────────
    private static String buildUrl(String url, String channel) {
        // 日期：本地时间的今天
        // Today's date in the device's default time zone; Locale.US keeps the digits ASCII.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String dateTag = df.format(Calendar.getInstance().getTime());

        String out = url;
        // {name} 占位符：直接替换为频道名（优先）
        if (out.contains("{name}")) {
            out = out.replace("{name}", HttpUtil.enc(channel));
        } else {
            // 没占位符时追加 ch= 参数
            String sep = out.contains("?") ? "&" : "?";
            out = out + sep + "ch=" + HttpUtil.enc(channel);
        }
        // {date} 占位符 / date= 参数
        if (out.contains("{date}")) {
            out = out.replace("{date}", dateTag);
        } else if (!out.contains("date=")) {
            String sep2 = out.contains("?") ? "&" : "?";
            out = out + sep2 + "date=" + dateTag;
        }
        return out;
    }

    // ────────────── JSON 解析 ──────────────
    /**
     * diyp 接口格式：
     * { "epg_name":"CCTV-1", "epg_data":[ { "start":"09:03","end":"10:00","title":"xxx" }, ... ] }
     */
    private static List<Program> parseJson(String body) {
        List<Program> out = new ArrayList<Program>();
        try {
            JSONObject root = new JSONObject(body);
            JSONArray arr = root.optJSONArray("epg_data");
            // Falls back to a "data" array when "epg_data" is absent; with neither, the list stays
            // empty.
            if (arr == null) arr = root.optJSONArray("data");
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject it = arr.optJSONObject(i);
                if (it == null) continue;
                String s = it.optString("start", "").trim();
                String e = it.optString("end", "").trim();
                String t = clean(it.optString("title", ""));
                // Entries lacking a start or whose cleaned title is empty are dropped; a missing
                // end becomes start + 30 minutes.
                if (t.length() == 0 || s.length() == 0) continue;
                Program p = new Program();
                p.start = s; p.end = e;
                p.startMin = toMinute(s); p.endMin = e.length() > 0 ? toMinute(e) : p.startMin + 30;
                // Also catches an end at or before the start, e.g. 23:30 to 00:10, so no programme
                // has zero or negative length.
                if (p.endMin <= p.startMin) p.endMin = p.startMin + 30;
                p.title = t;
                out.add(p);
            }
        } catch (Exception ignored) {}
        // A malformed body returns whatever entries were parsed before the error.
        return out;
    }

    // ────────────── XMLTV 解析 ──────────────
    /**
     * XMLTV 标准格式：
     * <programme start="20250101090300 +0800" stop="20250101100000 +0800" channel="CCTV1">
     *     <title>xxx</title>
     * </programme>
     */
    private static List<Program> parseXmltv(String body, String channel) {
        List<Program> out = new ArrayList<Program>();
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(body));

            // 收集 channel id <-> display-name 映射，以及各 channel id 的节目
            Map<String,String> id2name = new HashMap<String,String>();
            // id2name holds the first display-name of each channel element; id2list groups
            // programmes by their channel attribute, whether or not a matching channel element
            // exists.
            Map<String, List<Program>> id2list = new HashMap<String, List<Program>>();

            // curId is shared, first set from a channel's id and later overwritten by each
            // programme's channel attribute.
            String curId = null, curName = null;
            Program cur = null;
            StringBuilder text = new StringBuilder();

            int ev = p.getEventType();
            while (ev != XmlPullParser.END_DOCUMENT) {
                // getName gives no tag for TEXT events, so the tag comparisons below simply fail
                // for them.
                String tag = p.getName();
                if (ev == XmlPullParser.START_TAG) {
                    if ("channel".equals(tag)) {
                        curId = p.getAttributeValue(null, "id");
                        curName = null;
                    } else if ("display-name".equals(tag)) {
                        // Clears the shared buffer so only this element's text is collected; text
                        // between other tags also lands in it, but it is cleared again before each
                        // title or display-name.
                        text.setLength(0);
                    } else if ("programme".equals(tag)) {
                        cur = new Program();
                        String s = p.getAttributeValue(null, "start");
                        String e = p.getAttributeValue(null, "stop");
                        // Only the hour and minute of each stamp are kept, so the date and time
                        // zone offset are ignored.
                        cur.start = xmlTime(s); cur.end = xmlTime(e);
                        cur.startMin = toMinute(cur.start);
                        cur.endMin = cur.end.length() > 0 ? toMinute(cur.end) : cur.startMin + 30;
                        if (cur.endMin <= cur.startMin) cur.endMin = cur.startMin + 30;
                        curId = p.getAttributeValue(null, "channel");
                    } else if ("title".equals(tag) && cur != null) {
                        text.setLength(0);
                    }
                } else if (ev == XmlPullParser.TEXT) {
                    text.append(p.getText());
                } else if (ev == XmlPullParser.END_TAG) {
                    // Only the first display-name of a channel is stored, because curName stays
                    // set until the next channel element.
                    if ("display-name".equals(tag) && curName == null && curId != null) {
                        curName = text.toString().trim();
                        id2name.put(curId, curName);
                    } else if ("title".equals(tag) && cur != null) {
                        cur.title = clean(text.toString());
                    } else if ("programme".equals(tag) && cur != null) {
                        // Programmes without a title (including titles cleaned to empty) or
                        // without a channel attribute are dropped.
                        if (cur.title.length() > 0 && curId != null) {
                            List<Program> pp = id2list.get(curId);
                            if (pp == null) { pp = new ArrayList<Program>(); id2list.put(curId, pp); }
                            pp.add(cur);
                        }
                        cur = null;
                    }
                }
                ev = p.next();
            }

            // 按频道名找对应的 channel id
            String targetId = null;
            // A name equal to the channel's after norm wins, so "CCTV1" is not taken for "CCTV10";
            // among names that only contain each other, HashMap order decides.
            for (Map.Entry<String,String> en : id2name.entrySet()) {
                if (!nameMatch(en.getValue(), channel)) continue;
                targetId = en.getKey();
                if (norm(en.getValue()).equals(norm(channel))) break;
            }
            // A feed with a single programme group is used even when its name does not match.
            if (targetId == null && id2list.size() == 1) {
                // 只有一个频道时直接用
                targetId = id2list.keySet().iterator().next();
            }
            if (targetId != null && id2list.containsKey(targetId)) {
                out.addAll(id2list.get(targetId));
            }
        } catch (Exception ignored) {}
        // out is filled only after the whole document is read, so any parse error yields an empty
        // list.
        return out;
    }

    private static boolean nameMatch(String a, String b) {
        if (a == null || b == null) return false;
        // 规范化后 a 包含 b 或 b 包含 a（画质后缀不影响）
        String x = norm(a), y = norm(b);
        // Example: "CCTV-1 高清" normalizes to "cctv1" and then matches the channel "CCTV1"; an
        // empty normalized name never matches.
        if (x.length() == 0 || y.length() == 0) return false;
        return x.contains(y) || y.contains(x);
    }
    private static String norm(String s) {
        // Removes ASCII and full-width spaces, hyphens and the listed words, then lowercases; "HD"
        // is removed before lowercasing, so a lowercase "hd" stays.
        return s.replace(" ", "").replace("　", "").replace("-", "")
                .replace("高清", "").replace("超清", "")
                .replace("HD", "").replace("频道", "")
                .toLowerCase(Locale.US);
    }

    private static String xmlTime(String s) {
        // "20250101090300 +0800" -> "09:03"
        if (s == null || s.length() < 12) return "";
        try {
            return s.substring(8, 10) + ":" + s.substring(10, 12);
        } catch (Exception e) { return ""; }
    }

    // ────────────── 共用 ──────────────
    private static String clean(String s) {
        if (s == null) return "";
        s = s.trim();
        // 去掉标题中 " --" 之后的附加说明
        int i = s.indexOf(" --");
        // Text from the first " --" onward is dropped, e.g. "新闻联播 --重播" becomes "新闻联播".
        if (i > 0) s = s.substring(0, i).trim();
        // "暂未提供" 视为没有节目
        if (s.contains("暂未提供")) return "";
        return s;
    }

    private static int toMinute(String hm) {
        try {
            // No colon or a non-numeric part yields 0, i.e. midnight; values are not
            // range-checked, so "25:00" gives 1500.
            int i = hm.indexOf(':');
            if (i < 0) return 0;
            int h = Integer.parseInt(hm.substring(0, i).trim());
            int m = Integer.parseInt(hm.substring(i + 1).trim());
            return h * 60 + m;
        } catch (Exception e) { return 0; }
    }
}
