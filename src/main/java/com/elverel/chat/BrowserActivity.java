/*
 * Builds a full-screen in-app browser entirely in code: a horizontal bar of three buttons above a
 * WebView that takes the rest of the height, then loads the "url" intent extra if there is one.
 * The buttons close the activity, show a dialog of the records read through DownloadRecords, or
 * reload the page. The WebView is created in onCreate and destroyed in onDestroy, so it lives
 * exactly as long as the activity. Host.webView in the tests relies on this layout, with the bar
 * as child 0 of the root and the WebView as child 1.
 */
package com.elverel.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 内置浏览器：顶栏（关闭 / 下载记录 / 刷新）+ WebView，打开 extra "url"。
 */
public class BrowserActivity extends Activity {

    /**
     * Assigned in onCreate and used afterwards by the refresh button and onDestroy; it is null
     * before onCreate runs.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 纯代码构建，不依赖布局文件
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        // The bar is added before the WebView so it sits on top and has index 0 in the root.
        root.addView(bar);

        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // 链接留在内置浏览器中打开
        webView.setWebViewClient(new WebViewClient());
        // A height of 0 with weight 1 makes the WebView fill whatever vertical space the bar
        // leaves.
        root.addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // Buttons are added in the order close, download, refresh, so their indices in the bar are
        // 0, 1 and 2, which the test helper tap depends on.
        addButton(bar, R.drawable.ic_close, "关闭", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addButton(bar, R.drawable.ic_download, "下载", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDownloads();
            }
        });
        addButton(bar, R.drawable.ic_refresh, "刷新", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        setContentView(root);
        String url = getIntent().getStringExtra("url");
        // With no "url" extra the WebView stays blank, and nothing else is loaded.
        if (url != null) webView.loadUrl(url);
    }

    private void addButton(LinearLayout bar, int icon, String text, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(text);
        // The icon is drawn left of the text at its intrinsic size; 0 for the other sides means no
        // drawable there.
        b.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        b.setOnClickListener(click);
        bar.addView(b);
    }

    /** 下载记录列表（最新在前）：文件名 + 大小；可清空 */
    private void showDownloads() {
        // The records are read fresh each time the dialog opens, so downloads that finish while
        // the browser is open still show up.
        JSONArray list = DownloadRecords.load(this);
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("下载记录");
        // An empty array shows a message instead of rows, but the clear button is still offered.
        if (list.length() == 0) {
            b.setMessage("暂无下载记录");
        } else {
            String[] rows = new String[list.length()];
            for (int i = 0; i < rows.length; i++) {
                JSONObject o = list.optJSONObject(i);
                // A non-object entry becomes an empty row rather than being skipped, so the rows
                // keep the array's length. For example, {"n":"a.zip","s":1536} becomes "a.zip  1.5
                // KB". A size of 0 or less gives humanSize "", which leaves just the name and two
                // spaces.
                rows[i] = o == null ? "" : o.optString("n") + "  " + DownloadRecords.humanSize(o.optLong("s"));
            }
            // Passing null attaches no action to a row, so the rows are display only.
            b.setItems(rows, null);
        }
        b.setPositiveButton("清空", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // This only changes storage; the next time the dialog opens it shows the
                // empty-list message.
                DownloadRecords.clear(BrowserActivity.this);
            }
        });
        b.setNegativeButton("关闭", null);
        b.show();
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView built in onCreate; it must not be used after this call.
        webView.destroy();
        super.onDestroy();
    }
}
