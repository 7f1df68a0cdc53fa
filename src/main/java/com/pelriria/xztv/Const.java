/*
 * Holds the fixed list of live-interface URLs and maps an index to one entry, falling back to
 * entry 0.
 */
package com.pelriria.xztv;

/**
 * 直播接口地址表。下标 0 是默认接口，非管理员只能用它（见 Prefs.getIface）。
 */
public final class Const {
    private Const() {}

    public static final String[] IFACES = {
            "http://iface.tv.example/live.json",
            "http://backup.tv.example/live.json",
    };

    /** 越界的下标按默认接口 0 处理。 */
    public static String ifaceUrl(int idx) {
        return IFACES[idx >= 0 && idx < IFACES.length ? idx : 0];
    }
}
