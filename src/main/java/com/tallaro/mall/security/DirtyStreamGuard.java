package com.tallaro.mall.security;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Android 侧 Dirty Stream 防护（客户端纵深防御）。
 *
 * <p>在数据被写入文件系统或继续使用之前，对其做清洗与校验，防止
 * <ul>
 *   <li>路径穿越（{@code ../}、反斜杠穿越、截断字节、回车换行注入）；</li>
 *   <li>文件名 / MIME / key 字段中的注入字符（NUL、CR、LF、双引号）。</li>
 * </ul>
 *
 * <p><b>不会改写业务数据</b>：只在不安全时拒绝（抛出异常或返回 null）并记录日志，
 * 或对固有受限字段做清洗（如文件名只取最后一段）。
 *
 * <p>提供的钩子：
 * <ul>
 *   <li>Intent 字符串扩展（{@code getStringExtra}）；</li>
 *   <li>URI 打开（{@code openInputStream}）；</li>
 *   <li>文件写入路径（{@code checkWrite}）；</li>
 *   <li>{@code ContentProvider} 返回的文件名 / MIME（{@code cursorGetString}）；</li>
 *   <li>JSON 字段读取（{@code optString}）；</li>
 *   <li>上传文件路径（{@code checkUploadPath}）。</li>
 * </ul>
 */
public final class DirtyStreamGuard {

    private static final String TAG = "DirtyStreamGuard";

    /**
     * 敏感内部目录黑名单：即使属于应用沙箱，也必须拒绝写入。
     *
     * <ul>
     *   <li>{@code /data/data/<pkg>/...}、{@code /data/user/<userId>/<pkg>/...}、
     *       {@code /data/user_de/<userId>/<pkg>/...} 下的：</li>
     *   <li>{@code shared_prefs / databases}；</li>
     *   <li>{@code lib}：native 库目录；</li>
     *   <li>{@code code_cache / app_*}：代码缓存等私有目录。</li>
     * </ul>
     */
    private static final Pattern SENSITIVE_INTERNAL_DIR = Pattern.compile(
            "^/data/(?:data|user(?:_de)?/\\d+)/[^/]+/(?:shared_prefs|databases|lib|code_cache|app_[^/]+)(?:/.*)?$");

    private DirtyStreamGuard() {
    }

    /**
     * 安全读取 Intent 字符串扩展。不安全的 {@code IMAGE_SAVE_PATH}（含穿越、
     * 特殊字符、敏感目录、可执行代码扩展）将返回 {@code null}。
     */
    public static String getStringExtra(Intent intent, String name) {
        // Only IMAGE_SAVE_PATH is validated; every other extra is returned unchanged. A null
        // intent yields null.
        String v = (intent == null) ? null : intent.getStringExtra(name);
        if (v != null && "IMAGE_SAVE_PATH".equals(name) && !isSafeWritePath(v)) {
            Log.w(TAG, "blocked unsafe IMAGE_SAVE_PATH: " + v);
            return null;
        }
        return v;
    }

    /**
     * 文件写入前的防护入口。仅校验写入目标文件落点是否合法；不合法抛
     * {@link FileNotFoundException}（与 {@code FileOutputStream} 的失败契约一致）。
     */
    public static File checkWrite(File file) throws FileNotFoundException {
        // A null file is refused in the same way as an unsafe path.
        if (file == null || !isSafeWritePath(file.getPath())) {
            Log.w(TAG, "blocked unsafe write target: " + file);
            throw new FileNotFoundException("DirtyStreamGuard: unsafe write target blocked");
        }
        return file;
    }

    /**
     * 判断写入目标是否合法：
     * <ol>
     *   <li>拒绝空路径、穿越段、NUL、CR/LF 注入；</li>
     *   <li>规范化后仍拒绝穿越段；</li>
     *   <li>{@link #SENSITIVE_INTERNAL_DIR} 黑名单内的敏感子目录拒绝；</li>
     *   <li>拒绝可执行扩展（so / dex / odex / oat / apk）。</li>
     * </ol>
     */
    private static boolean isSafeWritePath(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        // Raw CR, LF, NUL and any ".." segment are refused before canonicalizing. A path that
        // would resolve somewhere harmless is therefore still refused.
        if (containsRawIllegalChar(path) || hasTraversalSegment(path)) {
            return false;
        }
        // 用 canonical path 消除 ../ 等穿越
        String norm;
        try {
            // getCanonicalPath also resolves symbolic links, so the blacklist applies to the real
            // target. A path that cannot be resolved is refused.
            norm = new File(path).getCanonicalPath();
        } catch (IOException e) {
            return false;
        }
        // 把反斜杠统一成正斜杠（Windows 兼容）
        norm = norm.replace('\\', '/');
        // 二次确认 canonical 后无穿越
        if (hasTraversalSegment(norm)) {
            return false;
        }
        // 黑名单：沙箱内 lib/code_cache/app_xxx/shared_prefs/databases 等敏感子路径拒绝写入
        if (SENSITIVE_INTERNAL_DIR.matcher(norm).matches()) {
            // Example: /data/user/0/com.x/shared_prefs/a.xml matches and is refused, while
            // /data/user/0/com.x/files/a.xml does not match. The package segment is any single
            // name.
            return false;
        }
        // 不能写入可执行代码文件
        String lower = norm.toLowerCase(Locale.ROOT);
        // The comparison is case-insensitive, so "A.SO" is refused. Only the final extension
        // counts, so "x.so.tmp" passes.
        if (lower.endsWith(".so") || lower.endsWith(".dex") || lower.endsWith(".odex")
                || lower.endsWith(".oat") || lower.endsWith(".apk")) {
            return false;
        }
        return true;
    }

    /**
     * 安全打开 URI 输入流。拒绝穿越段 / 解码后穿越段；合法 URI 原样返回流。
     */
    public static InputStream openInputStream(ContentResolver resolver, Uri uri)
            throws FileNotFoundException {
        // A null uri is refused here; an accepted uri is opened unchanged.
        if (uri == null || isTraversalUri(uri)) {
            Log.w(TAG, "blocked unsafe uri: " + uri);
            throw new FileNotFoundException("DirtyStreamGuard: unsafe uri blocked");
        }
        return resolver.openInputStream(uri);
    }

    /**
     * 安全读取 ContentProvider 返回的字符串列。文件名列只保留最后一段并剥离注入字符，
     * MIME 列剥离注入字符，其他列原样返回。
     */
    public static String cursorGetString(Cursor cursor, int idx) {
        // NULL column values stay null.
        String v = cursor.getString(idx);
        if (v == null) {
            return null;
        }
        String col;
        try {
            col = cursor.getColumnName(idx);
        } catch (Exception e) {
            // If the column name cannot be read, the value is returned unchanged, as for an
            // ordinary column.
            col = null;
        }
        if ("_display_name".equalsIgnoreCase(col) || "_data".equalsIgnoreCase(col)) {
            // _data can hold a full path; it is cut to the last segment, so callers never receive
            // the directory part.
            return sanitizeFileName(v);
        }
        if ("mime_type".equalsIgnoreCase(col)) {
            // MIME 不应包含 CR/LF / NUL / 双引号等注入字符
            return stripInjectionChars(v);
        }
        return v;
    }

    /**
     * 安全读取 JSON 字段。
     *
     * <p>对三类字段做限制（{@code name/key/mime}），其他字段原样保留：
     * <ul>
     *   <li>{@code name}：仅取最后一段文件名（防 {@code ../x}）；</li>
     *   <li>{@code key}：剥离 NUL / CR / LF / 双引号；</li>
     *   <li>{@code mime}：剥离 NUL / CR / LF / 双引号。</li>
     * </ul>
     */
    public static String optString(JSONObject json, String key, String fallback) {
        // With a null json, the fallback goes through the same sanitizing as a real value.
        String v = (json == null) ? fallback : json.optString(key, fallback);
        if (v == null) {
            return null;
        }
        if ("name".equals(key)) {
            return sanitizeFileName(v);
        }
        if ("key".equals(key) || "mime".equals(key)) {
            return stripInjectionChars(v);
        }
        return v;
    }

    /**
     * 上传文件路径检查：拒绝穿越段 / 注入字符。
     */
    public static String checkUploadPath(String filePath) throws FileNotFoundException {
        // Only raw characters and ".." segments are checked here. Unlike write paths, there is no
        // canonicalization, sensitive-directory or extension check.
        if (filePath == null || containsRawIllegalChar(filePath) || hasTraversalSegment(filePath)) {
            Log.w(TAG, "blocked unsafe upload path: " + filePath);
            throw new FileNotFoundException("DirtyStreamGuard: unsafe upload path blocked");
        }
        return filePath;
    }

    /**
     * 只保留文件名（最后一段）；剥离 NUL/CR/LF/双引号；保留中文/空格等正常字符不动；
     * 空串 / 单点回落到带时间戳的默认名。
     */
    public static String sanitizeFileName(String raw) {
        // Example: `../../etc/pa"ss` becomes "pass", and "a..b" becomes "a.b".
        String s = stripInjectionChars(raw);
        // 去掉父目录部分
        int idx = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
        String base = (idx >= 0) ? s.substring(idx + 1) : s;
        // 消除残留 ..
        while (base.contains("..")) {
            // Repeats until no ".." is left: "...." becomes "..", then ".", which then falls back
            // to the default name.
            base = base.replace("..", ".");
        }
        base = base.trim();
        if (base.isEmpty() || ".".equals(base)) {
            // The fallback changes with each call, so the same input can give different names.
            base = "file_" + System.currentTimeMillis();
        }
        return base;
    }

    /**
     * 剥离 NUL / CR / LF / 双引号。其他字符原样保留。
     */
    private static String stripInjectionChars(String raw) {
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Slashes, backslashes and other control characters pass through; only these four
            // characters are removed.
            if (c == 0 || c == '\r' || c == '\n' || c == '"') {
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * 路径穿越段：以 / 或 \\ 分割，任一段 == .. 即视为穿越。
     * <p>
     * 先把反斜杠统一成正斜杠再切段，确保 {@code ..\x} 与 {@code ../x} 都被识别成穿越。
     */
    private static boolean hasTraversalSegment(String path) {
        String norm = path.replace('\\', '/');
        // Only a segment that is exactly ".." counts, so "..." and "..x" are not treated as
        // traversal.
        String[] segs = norm.split("/");
        for (String s : segs) {
            if ("..".equals(s)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsRawIllegalChar(String s) {
        // Double quotes are allowed here, unlike in stripInjectionChars.
        return s.indexOf(0) >= 0 || s.indexOf('\r') >= 0 || s.indexOf('\n') >= 0;
    }

    /**
     * URI 维度穿越检查：在原串及至多 3 层 URL 解码上，逐一检查穿越段；
     * 同时逐个检查解码后的 URI path segment。
     */
    private static boolean isTraversalUri(Uri uri) {
        String s = uri.toString();
        // Checks the raw string plus at most two decoded forms, and stops early once decoding
        // changes nothing. Example: "%252e%252e" decodes to "%2e%2e", then to "..", which is
        // caught on the third pass.
        for (int i = 0; i < 3; i++) {
            if (hasTraversalSegment(s)) {
                return true;
            }
            String d = Uri.decode(s);
            if (d == null || d.equals(s)) {
                break;
            }
            s = d;
        }
        // Path segments are already decoded once, so decoding each again catches a segment such as
        // "%2e%2e" that was encoded twice.
        List<String> segs = uri.getPathSegments();
        if (segs != null) {
            for (String seg : segs) {
                if (seg == null) {
                    continue;
                }
                if (hasTraversalSegment(Uri.decode(seg))) {
                    return true;
                }
            }
        }
        return false;
    }
}
