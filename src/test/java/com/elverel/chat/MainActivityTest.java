/*
 * Drives the real MainActivity under Robolectric against a local SiteServer, acting as the WebView
 * engine by calling the app's own WebViewClient, WebChromeClient and DownloadListener. setUp gives
 * the server health, logo and config replies and stores its origin as the last good one, so
 * launch() normally lands on it. launch() waits until the app has loaded a URL or shown its
 * failure page. tearDown waits for the app's probe and refresh threads so they finish before their
 * server is stopped. The custom shadow supplies FileChooserParams.parseResult for the file chooser
 * test.
 */
package com.elverel.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** 测试扮演 WebView 内核：直接调用 App 自己的 WebViewClient / WebChromeClient / DownloadListener。 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.EngineFileChooserParams.class)
public class MainActivityTest {

    private SiteServer site;
    private MainActivity activity;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        site = new SiteServer();
        // The config lists the server's own origin as the only remote domain, together with a
        // loading text and a logo on the same server.
        site.on("/health", 200, "application/json", "{}")
                .on("/logo.png", 200, "image/png", "PNG")
                .on("/api/config/domains", 200, "application/json", "{\"domains\":[\"" + site.origin + "\"],"
                        + "\"app\":{\"loadingText\":\"测试线路\",\"logo\":\"" + site.origin + "/logo.png\"}}");
        // Stored as the last good origin so it is a candidate even before any remote config has
        // been fetched.
        prefs().edit().putString("last_ok_origin", site.origin).commit();
    }

    @After
    public void tearDown() throws Exception {
        Host.awaitThread("domain-probe");
        Host.awaitThread("domains-refresh");
        site.close();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("homeland_chat", Context.MODE_PRIVATE);
    }

    private void launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = Host.webView(activity);
        // launch fails the test if neither outcome happens within 15 seconds.
        assertTrue(Host.idleUntilLanded(web));
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only getUrl and isForMainFrame vary; every request is otherwise a GET with a user
        // gesture and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void startProbesCandidatesInOrderAndLoadsTheFirstLiveOne() throws Exception {
        prefs().edit().remove("last_ok_origin").putString("remote_domains", "[\"" + site.origin + "\"]").commit();
        launch();
        assertEquals(site.origin, shadowOf(web).getLastLoadedUrl());
        assertTrue(Host.pageText(web).contains("正在尝试第 1/2 条线路"));
        assertEquals("window.__p && window.__p(2,2)", shadowOf(web).getLastEvaluatedJavascript());
        // The server, as the second candidate, is probed exactly once.
        assertEquals(1, site.count("/health"));
        assertEquals(site.origin, prefs().getString("last_ok_origin", null));
        // 打包的主域探测失败 → 降权
        assertTrue(prefs().getLong("main_fail_until", 0L) > System.currentTimeMillis());
    }

    @Test
    public void noLiveLineShowsErrorPageAndRetryProbesAgain() throws Exception {
        // With /health returning 503 no candidate is live, so no URL is loaded and the failure
        // page is shown.
        site.on("/health", 503, "application/json", "{}");
        launch();
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertTrue(Host.pageText(web).contains("无法连接服务器，请检查网络后重试 重 试"));

        site.on("/health", 200, "application/json", "{}");
        assertTrue(client().shouldOverrideUrlLoading(web, request("homelandapp://retry", true)));
        assertTrue(Host.idleUntil(() -> site.origin.equals(shadowOf(web).getLastLoadedUrl())));
    }

    @Test
    public void mainFrameErrorOnCurrentHostFailsOverToNextLine() throws Exception {
        // localhost reaches the same server under a different host, giving a second live line that
        // counts as a separate site.
        String other = site.origin.replace("127.0.0.1", "localhost");
        prefs().edit().putString("remote_domains", "[\"" + other + "\"]").commit();
        launch();
        assertEquals(site.origin, shadowOf(web).getLastLoadedUrl());

        // A main-frame error on a foreign host and a subresource error on the current host both
        // leave the page as it is; only a main-frame error on the current host fails over.
        client().onReceivedError(web, request("https://cdn.example/x", true), null);
        client().onReceivedError(web, request(site.origin + "/a.png", false), null);
        // Waiting for domain-probe makes sure any failover these errors might have started has
        // finished before the URL is checked.
        Host.awaitThread("domain-probe");
        assertEquals(site.origin, shadowOf(web).getLastLoadedUrl());

        // This time the current host's main frame failed, so the next candidate, other, gets
        // loaded.
        client().onReceivedError(web, request(site.origin + "/chat", true), null);
        assertTrue(Host.idleUntil(() -> other.equals(shadowOf(web).getLastLoadedUrl())));
    }

    @Test
    public void firstSitePageFetchesRemoteConfigThatTheNextLoadingPageUses() throws Exception {
        launch();
        // Only the first site page starts a config fetch; the second onPageFinished sends no new
        // request, so /api/config/domains is hit once.
        client().onPageFinished(web, site.origin + "/");
        assertTrue(Host.awaitThread("domains-refresh"));
        client().onPageFinished(web, site.origin + "/room");
        assertTrue(Host.awaitThread("domains-refresh"));
        assertEquals(1, site.count("/api/config/domains"));
        assertEquals(List.of(site.origin), new DomainResolver(activity).cachedRemoteDomains());

        // Retry shows the loading page again, which now carries the fetched loading text and the
        // logo inlined as a data URL: the bytes of "PNG" in base64.
        client().shouldOverrideUrlLoading(web, request("homelandapp://retry", true));
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains(">测试线路<"));
        assertTrue(page.contains("src=\"data:image/png;base64,UE5H\""));
    }

    @Test
    public void siteLinksStayOtherLinksOpenInAnotherApp() throws Exception {
        launch();
        // Main-frame links on the site and any subresource stay in the WebView (false); a
        // main-frame link to another host is consumed and handed to another app with ACTION_VIEW.
        assertFalse(client().shouldOverrideUrlLoading(web, request(site.origin + "/room/1", true)));
        assertFalse(client().shouldOverrideUrlLoading(web, request("https://cdn.example/a.js", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client().shouldOverrideUrlLoading(web, request("https://news.example/a", true)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://news.example/a", view.getDataString());

        // 加载页不清历史，首个本站页面才清
        client().onPageFinished(web, "about:blank");
        assertFalse(shadowOf(web).wasClearHistoryCalled());
        client().onPageFinished(web, site.origin + "/");
        assertTrue(shadowOf(web).wasClearHistoryCalled());
    }

    @Test
    public void httpDownloadGoesToDownloadManagerOtherSchemesToAnotherApp() throws Exception {
        launch();
        String url = site.origin + "/files/report.pdf";
        // The cookie set for the URL must be copied into the DownloadManager request, together
        // with the page's user agent.
        CookieManager.getInstance().setCookie(url, "sid=42");
        DownloadListener downloads = shadowOf(web).getDownloadListener();
        // The file name comes from the content disposition, and the destination ends in the
        // Download folder.
        downloads.onDownloadStart(url, "TestUA", "attachment; filename=\"report.pdf\"", "application/pdf", 10);

        ShadowDownloadManager dm = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest req = shadowOf(dm.getRequest(0));
        assertEquals("report.pdf", req.getTitle().toString());
        assertTrue(req.getDestination().getPath().endsWith("/Download/report.pdf"));
        assertTrue(req.getRequestHeaders().contains(new Pair<>("User-Agent", "TestUA")));
        assertTrue(req.getRequestHeaders().contains(new Pair<>("Cookie", "sid=42")));

        // A data: URL is not queued; the request count stays 1, and the URL goes to another app
        // instead.
        downloads.onDownloadStart("data:text/plain,hi", "TestUA", null, "text/plain", 2);
        assertEquals(1, dm.getRequestCount());
        assertEquals("data:text/plain,hi", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void fileChooserResultAndCancelGoBackToThePage() throws Exception {
        launch();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        // Only createIntent matters here, since the app starts that intent for a result; the other
        // methods return fixed answers.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };

        assertTrue(chrome.onShowFileChooser(web, callback, params));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri picked = Uri.parse("content://media/external/file/7");
        // An OK result is turned into a Uri array by the shadowed parseResult and handed to the
        // callback.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        assertTrue(chrome.onShowFileChooser(web, callback, params));
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel still answers the callback, with null, so the page is not left waiting for a
        // file.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void backGoesToPreviousSitePageOtherwiseSecondPressExits() throws Exception {
        launch();
        // History is about:blank, the site root, then the site room; one back press reaches the
        // root, and the loading page behind it does not count as a site page.
        shadowOf(web).pushEntryToHistory("about:blank");
        shadowOf(web).pushEntryToHistory(site.origin + "/");
        shadowOf(web).pushEntryToHistory(site.origin + "/room");

        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // On the first site page, back shows a toast instead of going to about:blank, and the next
        // press finishes the activity.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** WebView 内核的 parseResult 替身：Robolectric 里真实的那个抛 UnsupportedOperationException。 */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class EngineFileChooserParams {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            // Returns the picked data as a one-element array only for RESULT_OK with a non-null
            // intent; anything else gives null, as the cancel case expects.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }
}
