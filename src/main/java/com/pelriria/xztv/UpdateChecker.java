/*
 * Finds the highest-versioned installer package listed in a remote repository and downloads it.
 * check fetches the listing text, scans every "name" field, and keeps the largest
 * major.minor.patch among names matching APK_NAME; it fills an Info with a raw download URL and a
 * size. isNewer compares such an Info with a version string. download writes the bytes from
 * info.url into a directory, so it needs an Info whose url and fileName are set, as check
 * produces.
 */
package com.pelriria.xztv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 应用内更新：调用仓库内容接口，找出仓库里版本号最高的安装包
 *
 * 安装包文件名格式：XZTV-V{major}.{minor}.{patch}-debug.apk（例如 XZTV-V1.0.2-debug.apk）
 *
 * 接口返回的是一整个 JSON 数组，本类用简单的正则解析。
 */
public final class UpdateChecker {

    /**
     * Listing endpoint. check reads it with an 8-second timeout and expects text holding the name
     * and size fields of each entry.
     */
    private static final String CONTENTS_API = "http://repo.example/api/v1/repos/owner/XZTV/contents";

    /** 匹配安装包文件名：XZTV-V1.0.2-debug.apk */
    private static final Pattern APK_NAME = Pattern.compile("^XZTV-V(\\d+)\\.(\\d+)\\.(\\d+)-debug\\.apk$");

    /** 解析 name 字段 */
    private static final Pattern NAME_FIELD = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"");
    /** 解析 size 字段（取 name 之后的第一个） */
    private static final Pattern SIZE_FIELD = Pattern.compile("\"size\"\\s*:\\s*(\\d+)");

    /** 检查到的最新版本信息 */
    public static final class Info {
        public String version;   // 如 "V1.0.2"
        public int major, minor, patch;
        /**
         * Worked example: V1.0.2 gives 1*10000 + 0*10 + 2 = 10002.
         */
        public int code;         // major * 10000 + minor * 10 + patch
        public long size;
        public String fileName;
        public String url;       // 安装包直链
    }

    private UpdateChecker() {}

    /** 解析版本号里的数字串：V1.0.2 / 1.0.2 / v1.0.2 都行，缺少 patch 时按 0 处理 */
    private static int[] parseVersion(String v) {
        if (v == null) return null;
        String s = v.trim();
        if (s.startsWith("V") || s.startsWith("v")) s = s.substring(1);
        String[] p = s.split("\\.");
        // A bare "1" has one part and yields null, so isNewer then returns false. "1.2" yields
        // {1,2,0}. A part such as "2-beta" makes parseInt throw, which also yields null.
        if (p.length < 2) return null;
        try {
            return new int[]{
                    Integer.parseInt(p[0]),
                    Integer.parseInt(p[1]),
                    p.length > 2 ? Integer.parseInt(p[2]) : 0
            };
        } catch (Exception e) {
            return null;
        }
    }

    /** info 是否比 currentName 表示的版本更新 */
    public static boolean isNewer(Info info, String currentName) {
        int[] cur = parseVersion(currentName);
        if (info == null || cur == null) return false;
        // Compares field by field rather than by code. For example, info 1.1.0 against "V1.0.9"
        // gives minor 1 > 0, so the result is true.
        if (info.major != cur[0]) return info.major > cur[0];
        if (info.minor != cur[1]) return info.minor > cur[1];
        return info.patch > cur[2];
    }

    /**
     * 拉取仓库文件列表，返回版本号最高的安装包信息
     * @throws IOException 网络 / 解析失败（仓库里没找到安装包也算失败）
     */
    public static Info check() throws IOException {
        String json = HttpUtil.getText(CONTENTS_API, 8000);

        Info best = null;
        Matcher nm = NAME_FIELD.matcher(json);
        // Every name in the listing is visited; only names matching APK_NAME in full are
        // considered.
        while (nm.find()) {
            String name = nm.group(1);
            Matcher am = APK_NAME.matcher(name);
            if (!am.matches()) continue;

            int major = Integer.parseInt(am.group(1));
            int minor = Integer.parseInt(am.group(2));
            int patch = Integer.parseInt(am.group(3));

            // Only a strictly greater version replaces best, so for equal versions the first one
            // listed is kept.
            boolean bigger = best == null
                    || major > best.major
                    || (major == best.major && minor > best.minor)
                    || (major == best.major && minor == best.minor && patch > best.patch);
            if (!bigger) continue;

            Info info = new Info();
            info.version = "V" + am.group(1) + "." + am.group(2) + "." + am.group(3);
            info.major = major;
            info.minor = minor;
            info.patch = patch;
            info.code = major * 10000 + minor * 10 + patch;
            info.fileName = name;
            info.url = "http://repo.example/owner/XZTV/raw/branch/main/" + name;

            // 取 name 之后的第一个 size 作为这个文件的大小
            Matcher sm = SIZE_FIELD.matcher(json);
            // Searching from the end of the name match takes the first size that follows it. If
            // parsing fails, size stays 0.
            if (sm.find(nm.end())) {
                try { info.size = Long.parseLong(sm.group(1)); } catch (Exception ignored) {}
            }
            best = info;
        }

        // An empty listing or one with no matching package ends here as an IOException, never as a
        // null return.
        if (best == null) {
            throw new IOException("仓库里没有找到安装包（XZTV-Vx.y.z-debug.apk）");
        }
        return best;
    }

    /**
     * 把安装包下载到指定目录，返回下载好的文件
     * @throws IOException 下载失败或返回内容异常
     */
    public static File download(Info info, File dir) throws IOException {
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("无法创建目录：" + dir.getAbsolutePath());
        }
        byte[] data = HttpUtil.getBytes(info.url, 30000);
        // The whole body is held in memory, and anything under 1024 bytes is rejected as a failed
        // download.
        if (data == null || data.length < 1024) {
            int len = data == null ? 0 : data.length;
            throw new IOException("下载内容异常（" + len + " 字节）");
        }
        // An existing file with the same name is overwritten; the finally block closes the stream
        // even if the write throws.
        File out = new File(dir, info.fileName);
        FileOutputStream fos = new FileOutputStream(out);
        try {
            fos.write(data);
            fos.flush();
        } finally {
            fos.close();
        }
        return out;
    }
}
