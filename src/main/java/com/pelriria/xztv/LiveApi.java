/*
 * Reads an interface JSON document and takes the live-source settings from the first lives entry.
 * loadInfo downloads the document chosen by Const.ifaceUrl and requires a non-empty lives array.
 * It takes the channel list address from url, or else api, through pickUrl. Its own epg and logo
 * values replace the defaults when present. A missing piece ends in an IOException, and a body
 * that is not JSON throws from the JSONObject constructor.
 */
package com.pelriria.xztv;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 直播接口解析
 * 用到 lives[0] 里的 url / api / epg / logo 字段。
 */
public final class LiveApi {
    /**
     * Template with {name} and {date} placeholders filled by Epg.buildUrl; Epg also falls back to
     * this value when another endpoint gives nothing.
     */
    public static final String DEFAULT_EPG = "http://epg.51zmt.top:8000/api/diyp/?ch={name}&date={date}";
    /**
     * Template with a {name} placeholder; kept unless lives[0] supplies a logo.
     */
    public static final String DEFAULT_LOGO = "https://epg.112114.xyz/logo/{name}.png";

    private LiveApi() {}

    public static class Info {
        public String ifaceUrl;      // 从哪个接口拿的
        public String liveUrl;       // 频道列表地址
        public String epg = DEFAULT_EPG;
        public String logo = DEFAULT_LOGO;
        /**
         * Holds the whole downloaded document so it stays available after parsing.
         */
        public String raw = "";      // 原始 JSON 文本
    }

    public static Info loadInfo(int ifaceIdx) throws Exception {
        String ifaceUrl = Const.ifaceUrl(ifaceIdx);
        String body = HttpUtil.getText(ifaceUrl);
        JSONObject root = new JSONObject(body);

        JSONArray lives = root.optJSONArray("lives");
        if (lives == null || lives.length() == 0) {
            throw new IOException("接口未提供 lives 直播列表");
        }
        JSONObject first = lives.optJSONObject(0);
        if (first == null) throw new IOException("lives[0] 格式异常");

        Info info = new Info();
        info.ifaceUrl = ifaceUrl;
        info.raw = body;
        // A string url that is empty after trimming falls through to the api field.
        info.liveUrl = pickUrl(first.opt("url"));
        if (info.liveUrl == null || info.liveUrl.length() == 0) {
            info.liveUrl = pickUrl(first.opt("api"));
        }
        if (info.liveUrl == null || info.liveUrl.length() == 0) {
            throw new IOException("接口未给出频道列表地址（lives[0].url）");
        }

        String epg = first.optString("epg", "");
        // A missing or empty epg or logo keeps the default set in Info.
        if (epg.length() > 0) info.epg = epg;
        String logo = first.optString("logo", "");
        if (logo.length() > 0) info.logo = logo;
        return info;
    }

    /** url 字段可能是字符串、数组或对象；取第一个可用的 */
    private static String pickUrl(Object o) {
        if (o == null) return null;
        // A plain string is returned trimmed, possibly empty, so loadInfo can still try api.
        if (o instanceof String) return ((String) o).trim();
        if (o instanceof JSONArray) {
            JSONArray arr = (JSONArray) o;
            // In an array the first non-blank string wins, or for an object element its url, else
            // its api; blank entries are skipped.
            for (int i = 0; i < arr.length(); i++) {
                Object x = arr.opt(i);
                if (x instanceof String) {
                    String s = ((String) x).trim();
                    if (s.length() > 0) return s;
                } else if (x instanceof JSONObject) {
                    JSONObject obj = (JSONObject) x;
                    String u = obj.optString("url", obj.optString("api", ""));
                    if (u != null && u.trim().length() > 0) return u.trim();
                }
            }
        }
        if (o instanceof JSONObject) {
            JSONObject obj = (JSONObject) o;
            // A bare object uses only its url, untrimmed; api is not consulted here, and any other
            // type gives null.
            String u = obj.optString("url", "");
            if (u.length() > 0) return u;
        }
        return null;
    }
}
