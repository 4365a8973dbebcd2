/*
 * A manual launcher that runs as a test and asserts nothing; its results only go to standard
 * output. It can seed "last_ok_origin" from the origin system property, then starts MainActivity
 * and waits up to 15 seconds for either a loaded site or the failure page. After that it imitates
 * the engine finishing that page, which makes the app fetch its remote config. Finally it prints
 * the cached domains, the loading text and whether a logo is cached.
 */
package com.elverel.chat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 启动器：在宿主替身 Robolectric 里启动真正的 MainActivity。
 * mvn -q test -Dtest=ChatStart -Dorigin=http://127.0.0.1:8080
 * origin 写进 App 自己的设置（homeland_chat / last_ok_origin），然后扮演 WebView 内核调一次 onPageFinished。
 */
@RunWith(RobolectricTestRunner.class)
public class ChatStart {

    @Test
    public void start() throws Exception {
        String origin = System.getProperty("origin");
        // An absent or empty property leaves whatever origin is already stored.
        if (origin != null && !origin.isEmpty()) {
            // commit rather than apply, so the value is written before MainActivity reads it.
            RuntimeEnvironment.getApplication().getSharedPreferences("homeland_chat", Context.MODE_PRIVATE)
                    .edit().putString("last_ok_origin", origin).commit();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView w = Host.webView(activity);
        if (!Host.idleUntilLanded(w)) {
            System.out.println("超时：未载入站点，也未显示失败页");
            return;
        }
        String loaded = shadowOf(w).getLastLoadedUrl();
        // No loaded URL after landing means the failure page was shown, so its text is printed
        // instead.
        if (loaded == null) {
            System.out.println("页面：" + Host.pageText(w));
            return;
        }
        System.out.println("已载入：" + loaded);

        // Calling onPageFinished by hand is what starts the domains-refresh thread; awaitThread
        // then waits for that thread to end before the cache is read.
        shadowOf(w).getWebViewClient().onPageFinished(w, loaded);
        Host.awaitThread("domains-refresh");
        // A new DomainResolver reads the same shared preferences, so it sees what the activity's
        // refresh stored.
        DomainResolver resolver = new DomainResolver(activity);
        DomainResolver.UiConfig ui = resolver.getUiConfig();
        System.out.println("远程域名：" + resolver.cachedRemoteDomains());
        System.out.println("加载文案：" + ui.loadingText);
        System.out.println("Logo：" + (ui.logoDataUrl.isEmpty() ? "无" : "已缓存"));
    }
}
