/*
 * Wraps the private SharedPreferences file "xztv" in typed getters and setters for player options.
 * It also holds a per-channel last good line URL and a newline-separated list of bad channel
 * names. Admin mode gates the interface index: non-admins always read and may only write 0.
 * backupForUpdate writes selected values as key=value lines to a file in the app's files
 * directory. restoreAfterUpdate reads them back only when core keys are absent, then deletes the
 * file.
 */
package com.pelriria.xztv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/** 偏好持久化。 */
public final class Prefs {

    private static final String FILE = "xztv";

    private static final String K_IFACE = "iface";
    private static final String K_ADMIN = "admin";
    private static final String K_OFFICIAL = "prefer_official";
    private static final String K_TIME = "show_time";
    private static final String K_SPEED = "show_speed";
    private static final String K_ASPECT = "aspect";
    private static final String K_CROSS_ZAP = "cross_zap";
    private static final String K_FLIP_ZAP = "flip_zap";
    private static final String K_AUTO_RECOVER = "auto_recover";
    /**
     * The full key is "line_" plus the channel name's String.hashCode, which may be negative, e.g.
     * "line_-1234".
     */
    private static final String K_LINE_PREFIX = "line_";   // + channel name hash → last good line url
    private static final String K_BAD_CHANNELS = "bad_channels";
    // 一键更新
    private static final String K_AUTO_UPDATE = "auto_update";
    private static final String K_LAST_UPDATE_CHECK = "last_update_check";
    private static final String K_SCHEMA = "schema_version";
    private static final int SCHEMA_CURRENT = 1;
    private static final String BACKUP_FILE = "update_backup.txt";

    private final SharedPreferences sp;

    public Prefs(Context ctx) {
        sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // Runs on every construction, so the schema key is written before any other method reads
        // it.
        migrate();
    }

    private void migrate() {
        // 补写当前 schema 版本号
        int v = sp.getInt(K_SCHEMA, 1);
        if (v < SCHEMA_CURRENT) {
            sp.edit().putInt(K_SCHEMA, SCHEMA_CURRENT).apply();
        } else if (!sp.contains(K_SCHEMA)) {
            sp.edit().putInt(K_SCHEMA, SCHEMA_CURRENT).apply();
        }
    }

    public boolean isAdmin() { return sp.getBoolean(K_ADMIN, false); }
    public void setAdmin(boolean on) {
        SharedPreferences.Editor e = sp.edit().putBoolean(K_ADMIN, on);
        // Leaving admin mode resets the interface in the same edit, so a non-zero index never
        // persists for a non-admin.
        if (!on) e.putInt(K_IFACE, 0); // 退出管理模式自动恢复默认接口
        e.apply();
    }

    /** 非 admin 锁定为默认接口(0)。 */
    public int getIface() {
        int v = sp.getInt(K_IFACE, 0);
        // A stored non-zero value is hidden as 0 while not admin, yet stays stored and returns if
        // admin mode is switched back on without a reset.
        return (isAdmin() || v == 0) ? v : 0;
    }
    public void setIface(int v) {
        // Non-admin writes of a non-zero index are silently dropped; writing 0 is always allowed.
        if (!isAdmin() && v != 0) return;
        sp.edit().putInt(K_IFACE, v).apply();
    }

    public int getAspect() { return sp.getInt(K_ASPECT, 0); }
    public void setAspect(int v) { sp.edit().putInt(K_ASPECT, v).apply(); }

    public boolean preferOfficial() { return sp.getBoolean(K_OFFICIAL, false); }
    public void setPreferOfficial(boolean on) { sp.edit().putBoolean(K_OFFICIAL, on).apply(); }

    public boolean showTime() { return sp.getBoolean(K_TIME, true); }
    public void setShowTime(boolean on) { sp.edit().putBoolean(K_TIME, on).apply(); }

    public boolean showSpeed() { return sp.getBoolean(K_SPEED, true); }
    public void setShowSpeed(boolean on) { sp.edit().putBoolean(K_SPEED, on).apply(); }

    public boolean crossZap() { return sp.getBoolean(K_CROSS_ZAP, true); }
    public void setCrossZap(boolean on) { sp.edit().putBoolean(K_CROSS_ZAP, on).apply(); }

    public boolean flipZap() { return sp.getBoolean(K_FLIP_ZAP, true); }
    public void setFlipZap(boolean on) { sp.edit().putBoolean(K_FLIP_ZAP, on).apply(); }

    public boolean autoRecover() { return sp.getBoolean(K_AUTO_RECOVER, false); }
    public void setAutoRecover(boolean on) { sp.edit().putBoolean(K_AUTO_RECOVER, on).apply(); }

    public boolean autoUpdate() { return sp.getBoolean(K_AUTO_UPDATE, false); }
    public void setAutoUpdate(boolean on) { sp.edit().putBoolean(K_AUTO_UPDATE, on).apply(); }
    public long lastUpdateCheck() { return sp.getLong(K_LAST_UPDATE_CHECK, 0L); }
    public void setLastUpdateCheck(long t) { sp.edit().putLong(K_LAST_UPDATE_CHECK, t).apply(); }

    public String lastGoodLine(String channelName) {
        if (channelName == null) return null;
        return sp.getString(K_LINE_PREFIX + channelName.hashCode(), null);
    }
    public void setLastGoodLine(String channelName, String url) {
        if (channelName == null || url == null) return;
        sp.edit().putString(K_LINE_PREFIX + channelName.hashCode(), url).apply();
    }

    public boolean isBadChannel(String name) {
        if (name == null) return false;
        String raw = sp.getString(K_BAD_CHANNELS, "");
        if (raw == null || raw.length() == 0) return false;
        // Whole-line exact match only, so "CCTV1" does not match a stored "CCTV1高清".
        String[] parts = raw.split("\n");
        for (String p : parts) if (name.equals(p)) return true;
        return false;
    }

    public void addBadChannel(String name) {
        if (name == null || name.length() == 0) return;
        // Empty names and duplicates are ignored, which keeps the list free of blank or repeated
        // lines.
        if (isBadChannel(name)) return;
        String raw = sp.getString(K_BAD_CHANNELS, "");
        if (raw == null) raw = "";
        // A newline goes before the new name only if the list already has content, so the stored
        // string never begins with a separator.
        if (raw.length() > 0) raw += "\n";
        sp.edit().putString(K_BAD_CHANNELS, raw + name).apply();
    }

    public void clearBadChannels() {
        sp.edit().remove(K_BAD_CHANNELS).apply();
    }

    // ---- 一键更新：更新前备份 / 更新后恢复 ----
    public void backupForUpdate(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append(K_ADMIN).append('=').append(isAdmin()).append('\n');
        // getIface is used, so a non-admin backup records 0 whatever is stored. Last good lines,
        // bad channels and the last update check are not backed up.
        sb.append(K_IFACE).append('=').append(getIface()).append('\n');
        sb.append(K_ASPECT).append('=').append(getAspect()).append('\n');
        sb.append(K_OFFICIAL).append('=').append(preferOfficial()).append('\n');
        sb.append(K_TIME).append('=').append(showTime()).append('\n');
        sb.append(K_SPEED).append('=').append(showSpeed()).append('\n');
        sb.append(K_CROSS_ZAP).append('=').append(crossZap()).append('\n');
        sb.append(K_FLIP_ZAP).append('=').append(flipZap()).append('\n');
        sb.append(K_AUTO_UPDATE).append('=').append(autoUpdate()).append('\n');
        sb.append(K_AUTO_RECOVER).append('=').append(autoRecover()).append('\n');
        sb.append(K_SCHEMA).append('=').append(sp.getInt(K_SCHEMA, 1)).append('\n');
        FileOutputStream out = null;
        try {
            // Overwrites any earlier backup; write errors are swallowed, so no file or a partial
            // file may remain.
            out = new FileOutputStream(new File(ctx.getFilesDir(), BACKUP_FILE));
            out.write(sb.toString().getBytes(Charset.forName("UTF-8")));
            out.flush();
        } catch (Exception ignored) {
        } finally {
            if (out != null) try { out.close(); } catch (Exception ignored) {}
        }
    }

    public void restoreAfterUpdate(Context ctx) {
        File bf = new File(ctx.getFilesDir(), BACKUP_FILE);
        if (!bf.exists()) return;
        // Restores only if admin, iface and aspect are all absent, i.e. the preferences look
        // wiped; otherwise the current values are kept. The schema key is not asked: the
        // constructor has always written it by now.
        boolean missing = !sp.contains(K_ADMIN) && !sp.contains(K_IFACE) && !sp.contains(K_ASPECT);
        if (missing) {
            Map<String, String> map = new LinkedHashMap<String, String>();
            try {
                int n = (int) bf.length();
                byte[] buf = new byte[n];
                FileInputStream in = new FileInputStream(bf);
                try {
                    int off = 0;
                    // Loops because one read may return fewer bytes than asked for; stops early on
                    // end of stream.
                    while (off < n) {
                        int r = in.read(buf, off, n - off);
                        if (r <= 0) break;
                        off += r;
                    }
                } finally { in.close(); }
                String[] lines = new String(buf, Charset.forName("UTF-8")).split("\n");
                for (String l : lines) {
                    int i = l.indexOf('=');
                    // Splits at the first '=' and requires a non-empty key, e.g. "aspect=2" gives
                    // ("aspect","2") and "=x" is skipped.
                    if (i > 0) map.put(l.substring(0, i).trim(), l.substring(i + 1).trim());
                }
            } catch (Exception ignored) {}
            SharedPreferences.Editor e = sp.edit();
            for (Map.Entry<String, String> en : map.entrySet()) {
                String k = en.getKey();
                String v = en.getValue();
                try {
                    // iface, aspect and schema are stored as ints; any other key is a boolean that
                    // is true only for "true" in any case. A malformed int skips just that entry.
                    if (K_IFACE.equals(k) || K_ASPECT.equals(k) || K_SCHEMA.equals(k)) e.putInt(k, Integer.parseInt(v));
                    else e.putBoolean(k, "true".equalsIgnoreCase(v));
                } catch (Exception ignored) {}
            }
            e.apply();
        }
        // The backup is deleted whether or not it was applied, so each backup is restored at most
        // once.
        bf.delete();
    }
}
