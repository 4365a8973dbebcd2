/*
 * Runs the app's single WebView: it probes a list of candidate origins on a background thread,
 * loads the first one that answers, and shows locally built loading and error pages meanwhile.
 * probeAndLoad drops origins already in failed, shows the loading page, reports progress through
 * that page's window.__p hook, then sets currentOrigin and loads it on the UI thread. A main-frame
 * load error on that origin's host marks it failed and starts a new round. Links to other hosts go
 * to other apps, downloads go through DownloadManager, and completed downloads are recorded by a
 * broadcast receiver.
 */
package com.elverel.chat;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends Activity {

    /**
     * Scheme of the error page's retry link; shouldOverrideUrlLoading intercepts it and calls
     * retry() instead of navigating.
     */
    private static final String RETRY_SCHEME = "homelandapp";
    /**
     * Matched in onActivityResult to hand the picked files back to filePathCallback.
     */
    private static final int FILE_CHOOSER_REQUEST = 1;
    /**
     * onRequestPermissionsResult uses this code to resume pendingDownload.
     */
    private static final int REQ_STORAGE = 2;   // 存储写权限请求码

    private DomainResolver resolver;
    private WebView webView;
    /**
     * Pending file-chooser answer, held from onShowFileChooser until onActivityResult; null when
     * no chooser is open.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Time in ms of the last back press that showed the exit toast; 0 means no such press yet.
     */
    private long lastBackPressed = 0L;

    /**
     * Origins that failed this session, shared by the probe thread (adds) and the UI thread; only
     * retry() empties it.
     */
    private final Set<String> failed = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Origin loaded after a successful probe; null while the error page shows or after a failover,
     * which turns off in-site back navigation.
     */
    private volatile String currentOrigin;
    /**
     * Guards against starting a second probe round while one is running.
     */
    private volatile boolean probing = false;
    /**
     * Makes the remote domain refresh run at most once per probe round; probeAndLoad resets it.
     */
    private volatile boolean domainsRefreshed = false;
    /**
     * Set just before the chosen origin is loaded and cleared by the first finished site page.
     */
    private boolean pendingClearHistory;           // 首次落地页需清空历史
    /**
     * Copied from UiConfig.progress by showLoadingPage; postProgress skips its JS call when false.
     */
    private volatile boolean progressEnabled = true;
    /**
     * Order is url, userAgent, contentDisposition, mimeType, replayed into startDownload after the
     * permission answer.
     */
    private String[] pendingDownload;              // 权限回调后继续的下载参数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before the clients below and probeAndLoad, which all read its candidate list.
        resolver = new DomainResolver(this);

        // 纯代码构建 WebView，不依赖额外布局/字符串资源
        webView = new WebView(this);
        setContentView(webView);

        WebSettings s = webView.getSettings();
        // JavaScript is needed for the loading page's progress hook and for the HomelandApp
        // bridge.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Appends " HomelandApp/" plus the version name to the default user agent for every
        // request this WebView makes.
        s.setUserAgentString(s.getUserAgentString() + " HomelandApp/" + BuildConfig.VERSION_NAME);

        // 网页内置“打开浏览器”入口的桥接
        webView.addJavascriptInterface(new AppBridge(), "HomelandApp");
        // 接管网页的下载（图片保存、文件下载等）
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition,
                                        String mimeType, long length) {
                // The content length is not used; DownloadManager learns the size itself.
                startDownload(url, userAgent, contentDisposition, mimeType);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                // Null URLs are left to the WebView.
                if (u == null) return false;

                // 自定义占位页“重试”链接
                if (RETRY_SCHEME.equals(u.getScheme())) {
                    retry();
                    return true;
                }
                // 仅拦截主窗口导航，子资源保持交给 WebView 加载
                if (!request.isForMainFrame()) return false;

                // 本站域名：留在内置页面
                if (isInSiteHost(u.getHost())) return false;

                // 其它外链：系统浏览器打开
                try {
                    // A failure to find a handler is ignored, but true is still returned, so the
                    // link simply does nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, u));
                } catch (Exception ignored) {
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (url == null) return;
                // 首个本站页面加载完成后清空历史，避免返回到加载页
                if (pendingClearHistory && isSitePage(url)) {
                    pendingClearHistory = false;
                    view.clearHistory();
                }
                // Reads the volatile field once so the prefix check and the background thread use
                // the same value.
                String origin = currentOrigin;
                // 主页落地后，后台拉取最新域名清单（每轮探测仅一次）
                if (origin != null && url.startsWith(origin)) {
                    if (domainsRefreshed) return;
                    // Set before the thread starts, so further pages finishing in the same round
                    // start no more refreshes.
                    domainsRefreshed = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs off the UI thread with the origin that was live when the page
                            // finished.
                            resolver.refreshRemoteDomains(origin);
                        }
                    }, "domains-refresh").start();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // 主域名加载落地页失败：切换备用域名
                if (request == null || !request.isForMainFrame()) return;
                String origin = currentOrigin;
                if (origin == null) return;
                // Host of the failed main-frame request, compared with the host part of the
                // current origin.
                String failHost = request.getUrl() == null ? null : request.getUrl().getHost();
                // Only failures on the current origin's host trigger failover; errors on other
                // hosts are left to the WebView's own error display.
                if (failHost != null && failHost.equals(DomainResolver.hostOf(origin))) {
                    // Adding to failed first keeps this origin out of the next round's list;
                    // clearing currentOrigin stops in-site back navigation and drops it from
                    // isInSiteHost.
                    failed.add(origin);
                    currentOrigin = null;
                    probeAndLoad();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // Any earlier pending request is answered with null so that callback is not left
                // hanging.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = callback;
                try {
                    Intent intent = params.createIntent();
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST);
                } catch (Exception e) {
                    // Returning false after clearing the field tells the WebView this callback
                    // will not be invoked.
                    filePathCallback = null;
                    Toast.makeText(MainActivity.this, "无法打开文件选择器", Toast.LENGTH_SHORT).show();
                    return false;
                }
                return true;
            }
        });

        // 系统下载完成 → 记入下载记录
        IntentFilter done = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 the receiver export flag is passed explicitly; exported lets the system
        // download service deliver its completion broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(downloadDone, done, RECEIVER_EXPORTED);
        else registerReceiver(downloadDone, done);

        // The first probe round starts only after both clients are installed, so its load errors
        // and page finishes are seen.
        probeAndLoad();
    }

    // ---------------- 域名探测 ----------------

    private void probeAndLoad() {
        // A call made while a round runs is dropped, not queued; the flag is cleared on the UI
        // thread when the round ends.
        if (probing) return;
        probing = true;
        domainsRefreshed = false;       // 本轮探测重新允许后台更新域名
        // 仅探测缓存的域名清单中尚未失败的域名
        final List<String> list = new ArrayList<String>();
        // Keeps candidate order: candidates [A, B, C] with B failed gives list [A, C] and total 2.
        for (String d : resolver.candidates()) if (!failed.contains(d)) list.add(d);

        final int total = list.size();
        // With nothing left to try the error page shows at once and no thread is started.
        if (total == 0) {
            // 没有可尝试的域名，直接显示失败页
            probing = false;
            currentOrigin = null;
            showErrorPage();
            return;
        }

        // The loading page is requested before the probe starts; early progress calls are skipped
        // by the window.__p guard until it has loaded.
        showLoadingPage(total);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String hit = null;
                // Probes one origin at a time in list order and stops at the first that answers.
                for (int i = 0; i < total; i++) {
                    String d = list.get(i);
                    // Progress is posted before each probe, so the page shows "1/2" while the
                    // first origin is being checked.
                    postProgress(i + 1, total);
                    boolean ok = DomainResolver.isAlive(d);

                    // 主域名健康状态记录 / 复位
                    if (resolver.isMain(d)) {
                        if (ok) resolver.clearMainFailed();
                        else resolver.markMainFailed();
                    }

                    if (ok) { hit = d; break; }
                    // Dead origins stay in failed, so later rounds skip them until retry() clears
                    // the set.
                    failed.add(d);
                }
                final String chosen = hit;
                // Results are applied on the UI thread because the WebView and the page-state
                // fields are used there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        probing = false;
                        if (chosen != null) {
                            // currentOrigin and pendingClearHistory are set before loadUrl so
                            // onPageFinished and onReceivedError see the new round's values.
                            currentOrigin = chosen;
                            resolver.saveLastOk(chosen);
                            // 历史在首页加载完成后的 onPageFinished 中清空
                            pendingClearHistory = true;
                            webView.loadUrl(chosen);
                        } else {
                            // 全部不可用，显示失败页
                            currentOrigin = null;
                            showErrorPage();
                        }
                    }
                });
            }
        }, "domain-probe").start();
    }

    /** 在 UI 线程通过 JS 把进度回传给加载页 */
    private void postProgress(final int cur, final int total) {
        // When progress is off the page's __p is a no-op anyway; this check also skips posting the
        // call.
        if (!progressEnabled) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The window.__p guard makes the call a no-op on any page that has not defined
                    // the hook; the two numbers are ints, so no escaping is needed.
                    webView.evaluateJavascript(
                            "window.__p && window.__p(" + cur + "," + total + ")", null);
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void retry() {
        // Clearing failed lets every candidate be tried again; if a round is already running,
        // probeAndLoad returns early and only the clearing takes effect.
        failed.clear();
        probeAndLoad();
    }

    /** 主机名是否属于“本站”：候选域名清单，外加当前落地域名 */
    private boolean isInSiteHost(String host) {
        if (host == null) return false;
        // Copies the list so adding currentOrigin does not change the resolver's own list.
        List<String> origins = new ArrayList<String>(resolver.candidates());
        String cur = currentOrigin;
        if (cur != null) origins.add(cur);
        for (String d : origins) {
            // Exact host equality: a subdomain of a candidate's host does not count as in-site.
            if (host.equals(DomainResolver.hostOf(d))) return true;
        }
        return false;
    }

    // ---------------- 文件下载 ----------------

    /** WebView 下载回调：先校验协议，再交给系统下载管理器保存到 Downloads */
    private void startDownload(String url, String userAgent, String contentDisposition, String mimeType) {
        if (url == null || url.isEmpty()) return;
        // Schemes other than http and https go to openExternally instead of DownloadManager.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // data:/blob:/intent: 等特殊协议，系统 DownloadManager 无法保存，尝试交给其它应用打开
            openExternally(url, "该链接暂不支持直接下载，已尝试用其他应用打开");
            return;
        }

        // Android 9 及以下写外部公共目录需要动态申请存储写权限
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingDownload = new String[]{url, userAgent, contentDisposition, mimeType};
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            return;
        }

        String fileName;
        try {
            fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        } catch (Exception e) {
            // If the name cannot be guessed, a timestamped name such as "download_" plus the
            // current ms is used.
            fileName = "download_" + System.currentTimeMillis();
        }
        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setMimeType(mimeType);
            if (userAgent != null) req.addRequestHeader("User-Agent", userAgent);
            // Forwards the WebView's cookies for that URL so the download manager sends the same
            // session as the page.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) req.addRequestHeader("Cookie", cookie);
            req.setTitle(fileName);
            req.setDescription("正在下载…");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // Throwing here sends a missing service into the same fallback as any other enqueue
            // failure.
            if (dm == null) throw new IllegalStateException("DownloadManager unavailable");
            dm.enqueue(req);
            Toast.makeText(this, "已开始下载：" + fileName, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // 系统下载不可用时，交给其它应用（浏览器/下载器）兜底打开
            openExternally(url, "无法使用系统下载，已尝试用浏览器打开");
        }
    }

    /** 下载成功：文件名 / 本地路径 / 远程地址 / 大小 写入 DownloadRecords */
    private final BroadcastReceiver downloadDone = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing id extra yields -1, which the next check rejects.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (id < 0 || dm == null) return;
            Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
            if (c == null) return;
            try {
                // Only downloads whose status is successful are recorded; failed ones are ignored.
                if (c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        == DownloadManager.STATUS_SUCCESSFUL) {
                    // The local URI is turned into a file path; a null URI is recorded as a null
                    // path.
                    String local = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    DownloadRecords.add(MainActivity.this,
                            c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)),
                            local == null ? null : Uri.parse(local).getPath(),
                            c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)),
                            c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
                }
            } finally {
                // The cursor is closed whether or not a record was written.
                c.close();
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_STORAGE) {
            String[] p = pendingDownload;
            // Cleared before resuming so one answer replays the parked download at most once.
            pendingDownload = null;
            // An empty grantResults array is treated as a denial.
            if (p != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload(p[0], p[1], p[2], p[3]);
            } else if (p != null) {
                Toast.makeText(this, "未授予存储权限，无法保存文件", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** 系统下载管理器无法处理时，交给浏览器/其它应用打开兜底 */
    private void openExternally(String url, String toast) {
        try {
            // The toast shows only if an activity accepted the intent; otherwise the generic
            // failure toast shows.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "无法打开该链接", Toast.LENGTH_SHORT).show();
        }
    }

    // ---------------- 返回键处理 ----------------

    private boolean isSitePage(String url) {
        // Empty, data: and about: URLs never count as site pages, whatever hostOf returns for
        // them.
        if (url == null || url.isEmpty() || url.startsWith("data:") || url.startsWith("about:")) return false;
        return isInSiteHost(DomainResolver.hostOf(url));
    }

    private boolean canGoBackToSite() {
        if (webView == null || !webView.canGoBack()) return false;
        try {
            WebBackForwardList h = webView.copyBackForwardList();
            if (h == null) return false;
            int i = h.getCurrentIndex();
            // Index 0 means there is no earlier entry to go back to.
            if (i <= 0) return false;
            // Looks one entry back only: history [loading page, site home] at index 1 gives false,
            // so back never lands on the loading page.
            WebHistoryItem prev = h.getItemAtIndex(i - 1);
            return prev != null && isSitePage(prev.getUrl());
        } catch (Exception e) {
            return false;
        }
    }

    private boolean handleBack() {
        // In-site back navigation only applies while an origin is live; on the error page back
        // goes straight to the exit check.
        if (currentOrigin != null && canGoBackToSite()) {
            webView.goBack();
            return true;
        }
        long now = System.currentTimeMillis();
        // With last press at 10000 ms, a press at 11500 returns false and exits, while one at
        // 12500 shows the toast again and becomes the new reference.
        if (now - lastBackPressed > 2000L) {
            lastBackPressed = now;
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A false result changes no state, so the later onBackPressed call in the same press also
        // returns false and the activity closes.
        if (keyCode == KeyEvent.KEYCODE_BACK && handleBack()) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (handleBack()) return;
        super.onBackPressed();
    }

    // ---------------- 本地页面（logo + 文案 + 进度条） ----------------

    private void showLoadingPage(int total) {
        DomainResolver.UiConfig cfg = resolver.getUiConfig();
        progressEnabled = cfg.progress;
        boolean hasLogo = cfg.logoDataUrl != null && !cfg.logoDataUrl.isEmpty();
        // Guards against dividing by zero; total 3 gives an initial width of Math.round(33.33) =
        // 33%.
        int t = Math.max(1, total);
        int initPct = Math.round(100f / t);

        StringBuilder sb = new StringBuilder(4096);
        sb.append(head()).append(baseCss());
        if (cfg.splashAnim) {
            sb.append("@keyframes hlRise{from{opacity:0;transform:translateY(10px)}to{opacity:1;transform:translateY(0)}}")
              .append("@keyframes hlBreathe{0%{transform:scale(1)}50%{transform:scale(1.04)}100%{transform:scale(1)}}")
              .append("@keyframes hlFade{from{opacity:0}to{opacity:1}}")
              .append(".logo{animation:hlRise .5s ease-out both,hlBreathe 2.4s ease-in-out .5s infinite}")
              .append(".tip{animation:hlFade .45s ease-out .15s both}");
        }
        sb.append("</style></head><body><div class=\"box\">");
        // The logo data URL is escaped because it sits inside a double-quoted attribute.
        if (hasLogo) sb.append("<img class=\"logo\" alt=\"\" src=\"").append(esc(cfg.logoDataUrl)).append("\">");
        sb.append("<div class=\"tip\">").append(esc(cfg.loadingText)).append("</div>");
        if (cfg.progress) {
            sb.append("<div class=\"bar\"><span id=\"hlPf\" style=\"width:").append(initPct)
              .append("%\"></span></div>")
              .append("<div class=\"step\" id=\"hlPs\">正在尝试第 1/").append(t).append(" 条线路</div>");
        }
        sb.append("</div><script>");
        if (cfg.progress) {
            // The page-side hook clamps c into 1..n and sets the width with two decimals: c=2, n=3
            // gives "66.67%".
            sb.append("window.__p=function(c,n){")
              .append("try{c=parseInt(c,10);n=parseInt(n,10);if(!n||n<1)return;")
              .append("if(!c||c<1)c=1;if(c>n)c=n;")
              .append("var f=document.getElementById('hlPf'),s=document.getElementById('hlPs');")
              .append("if(f)f.style.width=(c/n*100).toFixed(2)+'%';")
              .append("if(s)s.textContent='正在尝试第 '+c+'/'+n+' 条线路';")
              .append("}catch(e){}};");
        } else {
            // A no-op hook keeps postProgress calls harmless when the bar is off.
            sb.append("window.__p=function(){};");
        }
        sb.append("</script></body></html>");
        loadHtml(sb.toString());
    }

    private void showErrorPage() {
        DomainResolver.UiConfig cfg = resolver.getUiConfig();
        boolean hasLogo = cfg.logoDataUrl != null && !cfg.logoDataUrl.isEmpty();
        StringBuilder sb = new StringBuilder(2048);
        sb.append(head()).append(baseCss())
          .append(".msg{margin-top:24px;font-size:16px;line-height:1.6;color:#333;text-align:center;max-width:280px}")
          .append(".btn{margin-top:28px;display:inline-block;padding:11px 40px;background:#2b6cf6;")
          .append("color:#fff;border-radius:24px;text-decoration:none;font-size:16px;box-shadow:0 6px 16px rgba(43,108,246,.24)}")
          .append(".btn:active{background:#245ad2}</style></head><body><div class=\"box\">");
        if (hasLogo) sb.append("<img class=\"logo\" alt=\"\" src=\"").append(esc(cfg.logoDataUrl)).append("\">");
        sb.append("<div class=\"msg\">无法连接服务器，请检查网络后重试</div>")
          .append("<a class=\"btn\" href=\"").append(RETRY_SCHEME).append("://retry\">重 试</a>")
          .append("</div></body></html>");
        loadHtml(sb.toString());
    }

    private static String head() {
        // Leaves the style element open; callers append their CSS and then close it with </style>.
        return "<!doctype html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\">"
             + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,"
             + "maximum-scale=1,user-scalable=no,viewport-fit=cover\"><style>";
    }

    private static String baseCss() {
        // Shared by both pages; the .bar and .step rules are used only by the loading page.
        return "*{box-sizing:border-box}html,body{margin:0;padding:0}"
             + "body{min-height:100vh;display:flex;align-items:center;justify-content:center;"
             + "background:#f7f8fa;color:#333;font-family:system-ui,-apple-system,'Segoe UI',Roboto,'Helvetica Neue',sans-serif;"
             + "-webkit-user-select:none;user-select:none;-webkit-tap-highlight-color:transparent}"
             + ".box{display:flex;flex-direction:column;align-items:center;padding:24px 32px 48px}"
             + ".logo{width:88px;height:88px;border-radius:20px;object-fit:cover;display:block;box-shadow:0 6px 20px rgba(17,24,39,.08)}"
             + ".tip{margin-top:24px;font-size:15px;line-height:1.6;color:#555;text-align:center;"
             + "max-width:260px;word-break:break-word}"
             + ".bar{margin-top:28px;width:200px;height:4px;border-radius:2px;background:#e6e8eb;overflow:hidden}"
             + ".bar>span{display:block;height:100%;border-radius:2px;background:#2b6cf6;transition:width .3s ease}"
             + ".step{margin-top:10px;font-size:12px;line-height:1.5;color:#999}";
    }

    /** HTML 转义，避免文案中的特殊字符破坏结构 */
    private static String esc(String s) {
        // Null becomes empty text; the five HTML-special characters are replaced, so a"b becomes
        // a&quot;b.
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(ch); break;
            }
        }
        return b.toString();
    }

    private void loadHtml(String html) {
        // Loaded with no base URL and no history URL.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    // ---------------- 网页内置浏览器入口（打开浏览器） ----------------

    /** 网页通过 JS 唤起内置 WebView 的桥接入口 */
    private class AppBridge {
        /**
         * Called on a WebView background thread, so the activity start is posted to the UI thread.
         */
        @JavascriptInterface
        public void openBrowser(final String url) {
            if (url == null) return;
            // Non-http(s) URLs are ignored without any message.
            if (!url.startsWith("http://") && !url.startsWith("https://")) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent i = new Intent(MainActivity.this, BrowserActivity.class);
                        // BrowserActivity receives the address in the "url" extra.
                        i.putExtra("url", url);
                        startActivity(i);
                    } catch (Exception e) {
                        // 内置浏览器无法启动时，交给系统浏览器兜底
                        openExternally(url, "无法打开内置浏览器，已转交系统浏览器");
                    }
                }
            });
        }
    }

    // ---------------- 文件选择回传 ----------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST && filePathCallback != null) {
            // parseResult gives null when the user cancels, and the page receives that null.
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            filePathCallback.onReceiveValue(results);
            // Cleared so a later chooser request does not answer this callback a second time.
            filePathCallback = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(downloadDone);
        webView.destroy();
        super.onDestroy();
    }
}
