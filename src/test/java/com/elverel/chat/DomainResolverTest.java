/*
 * Tests DomainResolver directly against a local SiteServer and reads the "homeland_chat"
 * preferences to check what it stores. config() installs a reply for /api/config/domains and calls
 * refreshRemoteDomains directly, so each following assertion sees the result of that refresh. The
 * cases cover origin normalization, the order of candidate origins with and without the
 * main-domain penalty, cache handling on errors, loading-text defaults and cuts, and the rules for
 * downloading the logo.
 */
package com.elverel.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DomainResolverTest {

    /**
     * Must equal the main origin DomainResolver itself uses, since candidates() is expected to
     * list exactly this value.
     */
    private static final String MAIN = "https://app.server.example";

    private SiteServer site;
    private DomainResolver resolver;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new server on a new port, and Robolectric gives each test a fresh
        // application, so the preferences start empty.
        site = new SiteServer();
        Context app = RuntimeEnvironment.getApplication();
        resolver = new DomainResolver(app);
        prefs = app.getSharedPreferences("homeland_chat", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        site.close();
    }

    private void config(String json) {
        site.on("/api/config/domains", 200, "application/json", json);
        resolver.refreshRemoteDomains(site.origin);
    }

    private String logoConfig() {
        // No domains, only an app.logo pointing at the server's /logo path.
        return "{\"domains\":[],\"app\":{\"logo\":\"" + site.origin + "/logo\"}}";
    }

    @Test
    public void normalizeKeepsSchemeHostAndPortOnly() {
        // Path, query, fragment and surrounding spaces are dropped, and so is a trailing slash,
        // while an explicit port is kept.
        assertEquals("https://a.example", DomainResolver.normalize("  https://a.example/chat?x=1#top "));
        assertEquals("http://a.example:8080", DomainResolver.normalize("http://a.example:8080/"));
        // Only http or https with a host is accepted; any other scheme, a bare host, a blank
        // string or null gives null.
        assertNull(DomainResolver.normalize("ftp://a.example"));
        assertNull(DomainResolver.normalize("a.example"));
        assertNull(DomainResolver.normalize("https://"));
        assertNull(DomainResolver.normalize(" "));
        assertNull(DomainResolver.normalize(null));
    }

    @Test
    public void candidatesPutMainFirstUntilItFailsForThirtyMinutes() {
        prefs.edit().putString("last_ok_origin", "https://last.example/")
                .putString("remote_domains", "[\"https://r1.example\",\"https://last.example\",\"bad\"]").commit();
        // Main comes first, then the last good origin with its trailing slash trimmed, then the
        // remote domains in order; the duplicate last.example and the invalid "bad" are dropped.
        assertEquals(List.of(MAIN, "https://last.example", "https://r1.example"), resolver.candidates());

        resolver.markMainFailed();
        long until = prefs.getLong("main_fail_until", 0L);
        // The penalty ends 30 minutes from now; the 5 seconds of slack covers the time the test
        // itself takes.
        assertTrue(Math.abs(until - System.currentTimeMillis() - 30 * 60 * 1000L) < 5000);
        // 降权时主域排最后，哪怕它也是备用域名或上次成功的域名
        assertEquals(List.of("https://last.example", "https://r1.example", MAIN), resolver.candidates());
        resolver.saveLastOk(MAIN);
        // Saving MAIN as the last good origin does not lift the penalty, so MAIN stays last, and
        // last.example falls back to its place in the remote list after r1.
        assertEquals(List.of("https://r1.example", "https://last.example", MAIN), resolver.candidates());

        // An expired timestamp counts as no penalty, and clearMainFailed lifts a fresh one.
        prefs.edit().putLong("main_fail_until", System.currentTimeMillis() - 1).commit();
        assertEquals(MAIN, resolver.candidates().get(0));
        resolver.markMainFailed();
        resolver.clearMainFailed();
        assertEquals(MAIN, resolver.candidates().get(0));
    }

    @Test
    public void refreshKeepsCachesOnErrorAndWritesWhatA200Brings() {
        config("{\"domains\":[\"https://r1.example/x\",\"nope\"],\"app\":{\"loadingText\":\"线路A\"}}");
        assertEquals(List.of("https://r1.example"), resolver.cachedRemoteDomains());

        // A 500 leaves the cached domains untouched even though its body lists none.
        site.on("/api/config/domains", 500, "application/json", "{\"domains\":[]}");
        resolver.refreshRemoteDomains(site.origin);
        assertEquals(List.of("https://r1.example"), resolver.cachedRemoteDomains());

        // A 200 without a domains field stores an empty list, while the app settings it lacks keep
        // their earlier value, here loadingText 线路A.
        config("{\"other\":1}");
        assertEquals("[]", prefs.getString("remote_domains", null));
        assertEquals("线路A", resolver.getUiConfig().loadingText);
    }

    @Test
    public void uiConfigDefaultsAndCutsLoadingTextToThirtyUnits() {
        DomainResolver.UiConfig ui = resolver.getUiConfig();
        assertEquals(DomainResolver.DEFAULT_LOADING_TEXT, ui.loadingText);
        assertEquals("", ui.logoDataUrl);
        assertTrue(ui.splashAnim && ui.progress);

        // A blank loadingText falls back to the default, and progress false leaves splashAnim at
        // true.
        config("{\"app\":{\"loadingText\":\"   \",\"progress\":false}}");
        assertEquals(DomainResolver.DEFAULT_LOADING_TEXT, resolver.getUiConfig().loadingText);
        assertTrue(!resolver.getUiConfig().progress && resolver.getUiConfig().splashAnim);

        // 40 characters are cut to the first 30; each of these characters is one UTF-16 unit, so
        // units and characters agree here.
        config("{\"app\":{\"loadingText\":\"" + "线".repeat(40) + "\"}}");
        assertEquals("线".repeat(30), resolver.getUiConfig().loadingText);
    }

    @Test
    public void logoMustBeAnImageOfAtMost300KbAndAFailedDownloadDropsTheOldOne() {
        // The charset parameter is dropped from the content type, and the bytes 1, 2, 3 encode to
        // AQID in base64.
        site.on("/logo", 200, "image/png; charset=binary", new byte[]{1, 2, 3});
        config(logoConfig());
        assertEquals("data:image/png;base64,AQID", resolver.getUiConfig().logoDataUrl);

        site.on("/logo", 404, "image/png", new byte[]{1});
        config(logoConfig());
        assertEquals("data:image/png;base64,AQID", resolver.getUiConfig().logoDataUrl);
        // The same logo URL is not fetched again: only one request reached /logo, so the 404 never
        // replaced the cached image.
        assertEquals(1, site.count("/logo"));

        config("{\"app\":{\"logo\":\"" + site.origin + "/logo?v=2\"}}");
        // A changed logo URL is fetched again, and its 404 reply clears the old logo.
        assertEquals("", resolver.getUiConfig().logoDataUrl);

        site.on("/logo", 200, "text/html", "<p>");
        config(logoConfig());
        assertEquals("", resolver.getUiConfig().logoDataUrl);

        // One byte over 300 KiB is rejected.
        site.on("/logo", 200, "image/png", new byte[300 * 1024 + 1]);
        config(logoConfig());
        assertEquals("", resolver.getUiConfig().logoDataUrl);
    }
}
