/*
 * Robolectric tests for the in-app browser as reached through MainActivity. One test calls the
 * page bridge "HomelandApp" to open URLs and then works the browser's buttons. The other feeds two
 * downloads through MainActivity's DownloadListener and checks what the download dialog lists and
 * clears. Buttons are found by their position in the bar. tearDown waits for MainActivity's
 * "domain-probe" thread so that it cannot run into the next test.
 */
package com.elverel.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    @After
    public void tearDown() throws Exception {
        Host.awaitThread("domain-probe");
    }

    private static BrowserActivity browser(Intent intent) {
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    /** 顶栏按钮：0 关闭，1 下载，2 刷新 */
    private static void tap(BrowserActivity b, int button) {
        // Climbs from the WebView to the root layout and takes its child 0, the button bar, so
        // this breaks if BrowserActivity reorders its views.
        ViewGroup bar = (ViewGroup) ((ViewGroup) Host.webView(b).getParent()).getChildAt(0);
        bar.getChildAt(button).performClick();
    }

    @Test
    public void pageBridgeOpensHttpUrlInBrowserWhoseButtonsWork() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object bridge = shadowOf(Host.webView(main)).getJavascriptInterface("HomelandApp");
        Method openBrowser = bridge.getClass().getMethod("openBrowser", String.class);
        // setAccessible lets the reflective call succeed even when the bridge's class is not
        // public.
        openBrowser.setAccessible(true);

        // A javascript: URL must start no activity, while the https URL below starts
        // BrowserActivity with that URL in the "url" extra.
        openBrowser.invoke(bridge, "javascript:alert(1)");
        // Idling the main looper runs anything the bridge posted to the UI thread before the
        // started activities are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());

        openBrowser.invoke(bridge, "https://news.example/a");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://news.example/a", started.getStringExtra("url"));

        // The browser is built from the very intent MainActivity started, so the extra arrives the
        // same way it would on a device.
        BrowserActivity b = browser(started);
        WebView web = Host.webView(b);
        assertEquals("https://news.example/a", shadowOf(web).getLastLoadedUrl());
        tap(b, 2);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        tap(b, 0);
        assertTrue(b.isFinishing());
    }

    @Test
    public void successfulDownloadIsListedWithSizeAndClearEmptiesTheList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DownloadListener downloads = shadowOf(Host.webView(main)).getDownloadListener();
        // Two downloads are queued, and they become DownloadManager requests 0 and 1.
        downloads.onDownloadStart("https://files.example/a.zip", "UA", null, "application/zip", 0);
        downloads.onDownloadStart("https://files.example/b.zip", "UA", null, "application/zip", 0);
        ShadowDownloadManager dm = shadowOf(main.getSystemService(DownloadManager.class));
        // Only request 0 succeeds, with 1536 bytes; request 1 fails, so exactly one record should
        // appear.
        shadowOf(dm.getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(dm.getRequest(0)).setTotalSize(1536);
        shadowOf(dm.getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        for (long id = 0; id < 2; id++) {
            // The completion broadcasts carry ids 0 and 1, which the test takes to match the
            // request indices the shadow DownloadManager assigned.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        shadowOf(Looper.getMainLooper()).idle();

        BrowserActivity b = browser(new Intent().putExtra("url", "https://news.example/"));
        tap(b, 1);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // 1536 bytes formats as 1.5 KB, joined to the file name by two spaces as in showDownloads.
        assertArrayEquals(new CharSequence[]{"a.zip  1.5 KB"}, shadowOf(list).getItems());
        // The stored path ends in the Download folder with the file name taken from the URL.
        assertTrue(DownloadRecords.load(b).getJSONObject(0).getString("p").endsWith("/Download/a.zip"));

        list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The clear click is processed before the dialog is reopened, and the second dialog must
        // show the empty-list message.
        shadowOf(Looper.getMainLooper()).idle();
        tap(b, 1);
        assertEquals("暂无下载记录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
