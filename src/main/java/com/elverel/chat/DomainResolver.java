package com.elverel.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 域名优选（不设 IP 优选，只做健康探测）。
 *
 * 候选顺序：
 * 1. 打包进 APK 的主域：{@code BuildConfig.SERVER_URL}（未降权时）
 * 2. 上次访问成功的 origin：{@link #KEY_LAST_OK}
 * 3. 打包的备用域名：{@code BuildConfig.BACKUP_URLS}
 * 4. 远程列表缓存：{@link #KEY_REMOTE}（{@link #refreshRemoteDomains(String)} 写入）
 *
 * 主域健康失败 {@link #markMainFailed()} 后，主域临时降权 30 分钟，排到最后。
 *
 * 所有 origin 一律 {@code scheme://host[:port]}（去尾部斜杠 / path / query）。
 */
public final class DomainResolver {

    private static final String PREFS = "homeland_chat";
    private static final String KEY_LAST_OK = "last_ok_origin";
    private static final String KEY_REMOTE = "remote_domains";
    private static final String KEY_MAIN_FAIL_UNTIL = "main_fail_until";
    private static final String KEY_APP_UI = "app_ui";
    private static final String KEY_LOGO_URL = "app_logo_url";
    private static final String KEY_LOGO_DATA = "app_logo_data";

    /** 主域健康失败后的临时降权窗口 */
    private static final long MAIN_DEMOTE_MS = 30 * 60 * 1000L;

    /** 默认 loadingText（无缓存 / 字段缺失时） */
    public static final String DEFAULT_LOADING_TEXT = "正在为您优化线路，请稍等...";
    /**
     * Counted in Java chars via length()/substring, and applied both when caching and again when
     * reading back.
     */
    private static final int LOADING_TEXT_MAX = 30;
    /**
     * Checked twice in downloadAsDataUrl: against the declared Content-Length and against the
     * running byte total.
     */
    private static final int LOGO_MAX_BYTES = 300 * 1024; // Logo 下载上限 300KB
    private static final int LOGO_TIMEOUT = 5000;

    /**
     * Used by the health probe and the config fetch; the logo download uses LOGO_TIMEOUT instead.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 3000;

    private final SharedPreferences prefs;

    public DomainResolver(Context ctx) {
        // The prefs come from the application context, so every instance reads and writes the same
        // file whichever Context is passed in.
        prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 优先级排序后的去重候选列表（顺序：主域 → 上次成功 → 备用 → 远程；降权时主域排最后） */
    public List<String> candidates() {
        // The set keeps first-insertion order and drops repeats, so an origin listed in several
        // sources keeps its earliest, highest-priority slot. While demoted, the main origin is
        // taken out of any earlier slot (last-ok, backup, remote) and put back at the end.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        String main = normalize(BuildConfig.SERVER_URL);
        long now = System.currentTimeMillis();
        // A missing key reads as 0, so with no recorded failure the main origin is never demoted;
        // once the stored deadline passes, demotion ends without any write.
        boolean demoted = now < prefs.getLong(KEY_MAIN_FAIL_UNTIL, 0L);

        // 未降权：主域放最前
        if (!demoted) addIfValid(out, main);
        // 上次真正访问成功的域名
        addIfValid(out, prefs.getString(KEY_LAST_OK, null));
        // 打包的备用域名
        for (String d : BuildConfig.BACKUP_URLS.split(",")) addIfValid(out, d);
        // 远程缓存列表
        for (String d : cachedRemoteDomains()) addIfValid(out, d);
        // 降权中：主域排最后
        if (demoted && main != null) { out.remove(main); out.add(main); }
        return new ArrayList<>(out);
    }

    // ── 降权 ───────────────────────────────

    /** 主域健康失败：临时降权 MAIN_DEMOTE_MS */
    public void markMainFailed() {
        // Each call sets a fresh deadline of now plus 30 minutes, so repeated failures push the
        // window out instead of stacking.
        prefs.edit().putLong(KEY_MAIN_FAIL_UNTIL, System.currentTimeMillis() + MAIN_DEMOTE_MS).apply();
    }

    /** 主域重新可用：立即清除降权标记 */
    public void clearMainFailed() {
        // A missing key also reads as 0, so the edit is only made when a deadline is actually
        // stored.
        if (prefs.getLong(KEY_MAIN_FAIL_UNTIL, 0L) != 0L) prefs.edit().remove(KEY_MAIN_FAIL_UNTIL).apply();
    }

    public boolean isMain(String origin) {
        String main = normalize(BuildConfig.SERVER_URL);
        return main != null && main.equals(normalize(origin));
    }

    // ── URL 处理 ────────────────────────────

    private static void addIfValid(LinkedHashSet<String> out, String url) {
        String n = normalize(url);
        // Null, blank, non-http or hostless entries are dropped silently rather than added.
        if (n != null) out.add(n);
    }

    /** 归一到 scheme://host[:port]（去尾部斜杠/路径），非法 / 非 http(s) 返回 null */
    public static String normalize(String url) {
        if (url == null) return null;
        url = url.trim();
        if (url.isEmpty()) return null;
        if (!(url.startsWith("http://") || url.startsWith("https://"))) return null;
        try {
            Uri u = Uri.parse(url);
            String host = u.getHost();
            if (host == null || host.isEmpty()) return null;
            String scheme = u.getScheme();
            String origin = scheme + "://" + host;
            if (u.getPort() > 0) origin += ":" + u.getPort();
            return origin;
        } catch (Exception e) {
            return null;
        }
    }

    /** 取 origin 的 host */
    public static String hostOf(String url) {
        // No normalization or scheme check here; any parse exception yields null.
        try { return Uri.parse(url).getHost(); } catch (Exception e) { return null; }
    }

    // ── 探测 ────────────────────────────────

    /** 健康检查：GET <origin>/health，HTTP 200 才算可用（只做可用性，不测延迟） */
    public static boolean isAlive(String origin) {
        HttpURLConnection conn = null;
        try {
            // The origin is expected in normalized form; a trailing slash would produce
            // "//health".
            URL url = new URL(origin + "/health");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            // Only exactly 200 counts as alive, so 204 or a redirect chain that ends in an error
            // is treated as down.
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    // ── 成功地址缓存 ────────────────────────

    /** 记录上次成功访问的 origin */
    public void saveLastOk(String origin) {
        // Stored in normalized form; an invalid origin leaves the previous value in place.
        origin = normalize(origin);
        if (origin != null) prefs.edit().putString(KEY_LAST_OK, origin).apply();
    }

    // ── 远程域名列表刷新（GET /api/config/domains） ────

    /** 读缓存的远程域名列表 */
    public List<String> cachedRemoteDomains() {
        List<String> out = new ArrayList<>();
        String raw = prefs.getString(KEY_REMOTE, null);
        if (raw == null || raw.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                // Unparseable cached JSON throws before the loop and ends with an empty list.
                String n = normalize(arr.optString(i, null));
                if (n != null) out.add(n);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * 刷新远程域名列表，并顺带同步 app UI 配置（loadingText / splashAnim / progress / logo）。
     * 失败静默 — 保留旧缓存，不抛异常到调用方。
     *
     * 一次请求两件事：
     *  - domains[] 写入 KEY_REMOTE。
     *  - app{} 写入 KEY_APP_UI（loadingText/splashAnim/progress）+ 下载 Logo。
     *    缺失字段走默认值（splashAnim=true / progress=true / loadingText 见常量）。
     */
    public void refreshRemoteDomains(String origin) {
        // Performs blocking network I/O, so it has to run off the UI thread.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(origin + "/api/config/domains");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            // Returning before any write keeps both the domain cache and the UI cache unchanged on
            // a non-200 reply.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return;
            // readAll caps the body near 256 KB; a truncated body fails to parse below and also
            // leaves the caches unchanged.
            String body = readAll(conn.getInputStream());
            JSONObject root = new JSONObject(body);

            // 1) 域名
            JSONArray domains = root.optJSONArray("domains");
            JSONArray norm = new JSONArray();
            if (domains != null) {
                for (int i = 0; i < domains.length(); i++) {
                    String n = normalize(domains.optString(i, null));
                    if (n != null) norm.put(n);
                }
            }
            // A 200 reply without a domains array still overwrites the cache with "[]", emptying
            // the remote list.
            prefs.edit().putString(KEY_REMOTE, norm.toString()).apply();

            // 2) app UI（无 app 字段时整段跳过）
            JSONObject app = root.optJSONObject("app");
            // Domains are saved first, so a missing or failing app section does not undo them;
            // without an app object the previous UI and logo caches stay as they were.
            if (app != null) cacheAppUi(app);
        } catch (Exception ignored) {
            // 探测/解析失败 → 保留旧缓存
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    /** 写 KEY_APP_UI 缓存（含校验/Logo 下载）；非法字段 → 沿用默认值。 */
    private void cacheAppUi(JSONObject app) {
        if (app == null) return;
        String loadingText = app.optString("loadingText", "");
        if (loadingText == null) loadingText = "";
        loadingText = loadingText.trim();
        if (loadingText.isEmpty()) loadingText = DEFAULT_LOADING_TEXT;
        // A whitespace-only text becomes the default; a 35-char text keeps its first 30 chars.
        if (loadingText.length() > LOADING_TEXT_MAX) loadingText = loadingText.substring(0, LOADING_TEXT_MAX);

        boolean splashAnim = app.optBoolean("splashAnim", true);
        boolean progress = app.optBoolean("progress", true);
        String logoUrl = app.optString("logo", "");
        if (logoUrl == null) logoUrl = "";
        logoUrl = logoUrl.trim();

        JSONObject ui = new JSONObject();
        try {
            ui.put("loadingText", loadingText);
            ui.put("splashAnim", splashAnim);
            ui.put("progress", progress);
        } catch (Exception ignored) {}
        // UI settings are saved before the logo download, so a slow or failed logo does not lose
        // them.
        prefs.edit().putString(KEY_APP_UI, ui.toString()).apply();

        syncLogo(logoUrl);
    }

    /**
     * Logo 缓存同步：URL 为空 → 清空缓存；URL 没变且 data 已存在 → 跳过；
     * 否则下载重新编码；下载失败 → 清空缓存。
     */
    private void syncLogo(String logoUrl) {
        String cachedUrl = prefs.getString(KEY_LOGO_URL, "");
        if (logoUrl.isEmpty()) {
            if (!cachedUrl.isEmpty() || !prefs.getString(KEY_LOGO_DATA, "").isEmpty()) clearLogo();
            return;
        }
        // The same URL with data already cached skips the download, so repeated refreshes do not
        // re-fetch an unchanged logo.
        if (logoUrl.equals(cachedUrl) && !prefs.getString(KEY_LOGO_DATA, "").isEmpty()) return;
        String dataUrl = downloadAsDataUrl(logoUrl);
        // On failure both keys are removed, so getUiConfig shows no logo rather than data for an
        // older URL.
        if (dataUrl == null) { clearLogo(); return; }
        prefs.edit().putString(KEY_LOGO_URL, logoUrl).putString(KEY_LOGO_DATA, dataUrl).apply();
    }

    private void clearLogo() {
        prefs.edit().remove(KEY_LOGO_URL).remove(KEY_LOGO_DATA).apply();
    }

    /**
     * 下载 image URL → base64 data URL。失败 / 超大 / 类型不对 → null。
     */
    private static String downloadAsDataUrl(String url) {
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            // Rejects relative URLs and any other scheme before a connection is opened.
            if (!(url.startsWith("http://") || url.startsWith("https://"))) return null;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(LOGO_TIMEOUT);
            conn.setReadTimeout(LOGO_TIMEOUT);
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) return null;
            String ct = conn.getContentType();
            if (ct == null) return null;
            // 取分号前的主类型（image/png 等）— 校验 image/*
            int semi = ct.indexOf(';');
            // "image/png; charset=x" becomes "image/png"; a value starting with ';' is kept whole
            // and then fails the image/ check.
            String mime = semi > 0 ? ct.substring(0, semi) : ct;
            mime = mime.trim().toLowerCase();
            if (!mime.startsWith("image/")) return null;
            int len = conn.getContentLength();
            // getContentLength() returns -1 when the length is unknown, which passes here and
            // leaves the streaming check below as the only limit.
            if (len > LOGO_MAX_BYTES) return null; // 已知大小，提前退

            is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int total = 0;
            int n;
            while ((n = is.read(buf)) > 0) {
                total += n;
                // Example: with no Content-Length, a 310 KB stream returns null once the total
                // passes 307200 bytes.
                if (total > LOGO_MAX_BYTES) return null; // 流式兜底 — 长度缺失时仍保险
                bos.write(buf, 0, n);
            }
            if (total <= 0) return null;
            String b64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
            // The MIME part always starts with "image/", which is the prefix getUiConfig requires
            // when reading the cache back.
            return "data:" + mime + ";base64," + b64;
        } catch (Exception e) {
            return null;
        } finally {
            if (is != null) try { is.close(); } catch (Exception ignored) {}
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    // ── 读 UI 配置 ─────────────
    public static final class UiConfig {
        /**
         * Immutable snapshot built only by getUiConfig.
         */
        public final String loadingText;
        /**
         * An empty string, never null, when no logo is cached.
         */
        public final String logoDataUrl;   // 可能为空
        public final boolean splashAnim;
        public final boolean progress;
        UiConfig(String loadingText, String logoDataUrl, boolean splashAnim, boolean progress) {
            this.loadingText = loadingText; this.logoDataUrl = logoDataUrl; this.splashAnim = splashAnim; this.progress = progress;
        }
    }

    /**
     * 读最近一次 refreshRemoteDomains 写入的 UI 配置；缺失字段走默认值，永不返回 null。
     * 只同步读 SP，无网络。
     */
    public UiConfig getUiConfig() {
        // These defaults match the ones cacheAppUi falls back to.
        String text = DEFAULT_LOADING_TEXT;
        boolean anim = true;
        boolean prog = true;
        try {
            String raw = prefs.getString(KEY_APP_UI, null);
            if (raw != null && !raw.isEmpty()) {
                JSONObject o = new JSONObject(raw);
                String t = o.optString("loadingText", "");
                if (t != null) t = t.trim();
                if (t != null && !t.isEmpty()) {
                    // Truncated again so that a stored value longer than the limit is still capped
                    // on read.
                    if (t.length() > LOADING_TEXT_MAX) t = t.substring(0, LOADING_TEXT_MAX);
                    text = t;
                }
                anim = o.optBoolean("splashAnim", true);
                prog = o.optBoolean("progress", true);
            }
        } catch (Exception ignored) {}
        String logo = "";
        try {
            String raw = prefs.getString(KEY_LOGO_DATA, "");
            // Anything not shaped as an image data URL is ignored, and the logo stays empty.
            if (raw != null && raw.startsWith("data:image/")) logo = raw;
        } catch (Exception ignored) {}
        return new UiConfig(text, logo, anim, prog);
    }

    private static String readAll(InputStream is) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n, total = 0;
        while ((n = is.read(buf)) > 0) {
            out.write(buf, 0, n);
            total += n;
            // The chunk is written before the check, so up to 256 KB plus one 4096-byte buffer can
            // be kept.
            if (total > 256 * 1024) break; // 防超大响应
        }
        is.close();
        // The stream is closed here, so callers only disconnect; bytes are decoded as UTF-8
        // whatever charset the server declares.
        return out.toString("UTF-8");
    }
}
