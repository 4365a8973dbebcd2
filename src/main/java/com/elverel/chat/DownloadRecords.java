/*
 * Keeps a download history as a JSON array string in the SharedPreferences file "hl_downloads",
 * newest first and capped at 200 entries, and formats byte counts for display. add loads the
 * stored array, builds a new one with the new record in front, and saves it; load, clear and save
 * all reach the file through sp.
 */
package com.elverel.chat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 下载记录持久化（SharedPreferences 存 JSON 数组，最近 200 条）。
 */
public final class DownloadRecords {
    private static final String SP = "hl_downloads";
    private static final String KEY = "list";
    private static final int MAX = 200;

    private DownloadRecords() {}

    /** 记一条：文件名(n) / 本地路径(p) / 远程地址(u) / 大小(s) / 时间(t) */
    public static synchronized void add(Context ctx, String filename, String filepath, String remoteUrl, long size) {
        // The method is synchronized, so two concurrent calls cannot both load the same array and
        // drop each other's record; any JSON error skips the write.
        try {
            JSONArray old = load(ctx);
            JSONObject item = new JSONObject();
            item.put("n", filename == null ? "" : filename);
            item.put("p", filepath == null ? "" : filepath);
            item.put("u", remoteUrl == null ? "" : remoteUrl);
            item.put("s", size);
            item.put("t", System.currentTimeMillis());
            JSONArray fresh = new JSONArray();
            fresh.put(item); // 最新在前
            // At most MAX - 1 old entries are copied, so with 200 stored the oldest drops and the
            // total stays 200.
            for (int i = 0; i < old.length() && i < MAX - 1; i++) fresh.put(old.getJSONObject(i));
            save(ctx, fresh);
        } catch (Exception ignored) {}
    }

    public static JSONArray load(Context ctx) {
        try {
            // A missing key reads as "[]"; a corrupt stored value yields an empty array.
            return new JSONArray(sp(ctx).getString(KEY, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static void clear(Context ctx) {
        sp(ctx).edit().putString(KEY, "[]").apply();
    }

    private static void save(Context ctx, JSONArray arr) {
        sp(ctx).edit().putString(KEY, arr.toString()).apply();
    }

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /** 字节数 → 可读大小（0 → 空串） */
    public static String humanSize(long bytes) {
        // Zero and negative sizes both give "", which hides an unknown size.
        if (bytes <= 0) return "";
        if (bytes < 1024) return bytes + " B";
        // 1536 gives "1.5 KB" and 1048576 gives "1.0 MB"; Locale.CHINA formats with a '.' decimal
        // separator.
        if (bytes < 1024L * 1024) return String.format(Locale.CHINA, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.CHINA, "%.1f MB", bytes / (1024.0 * 1024));
        return String.format(Locale.CHINA, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
