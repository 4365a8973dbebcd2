/*
 * Helpers shared by the Robolectric tests. idleUntil is the core: it runs the main looper's
 * pending work and polls a condition every 20 ms for at most 15 seconds, returning false instead
 * of throwing on timeout. The other waits are built on it. webView and pageText read the
 * activity's views and the WebView shadow's last loaded data.
 */
package com.elverel.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

/** 宿主（Robolectric）一侧的小工具：取 WebView、有时限地推进主线程直到条件成立。 */
final class Host {
    private Host() {}

    static WebView webView(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        View v = content.getChildAt(0);
        // MainActivity's content may be the WebView itself; otherwise it is taken to be a layout
        // whose child 1 is the WebView, as in BrowserActivity.
        return v instanceof WebView ? (WebView) v : (WebView) ((ViewGroup) v).getChildAt(1);
    }

    static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling each round lets work posted from background threads reach the UI thread
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** 主线程推进到 App 载入了站点或显示了失败页 */
    static boolean idleUntilLanded(WebView w) throws InterruptedException {
        return idleUntil(() -> shadowOf(w).getLastLoadedUrl() != null || pageText(w).contains("无法连接服务器"));
    }

    /** 等 App 的后台线程（domain-probe / domains-refresh）跑完 */
    static boolean awaitThread(String name) throws InterruptedException {
        // Threads are matched by name, so any live thread with that name keeps the wait going; if
        // none was started, the wait returns true after the first idle.
        return idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals(name)));
    }

    /** 最近一次 loadDataWithBaseURL 的页面文字（去掉样式、脚本和标签） */
    static String pageText(WebView w) {
        if (shadowOf(w).getLastLoadDataWithBaseURL() == null) return "";
        // Style and script blocks are removed with their contents first, then tags become spaces
        // and whitespace collapses, so adjacent elements read as separate words.
        return shadowOf(w).getLastLoadDataWithBaseURL().data
                .replaceAll("(?s)<style>.*?</style>|<script>.*?</script>", "")
                .replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
    }
}
