package com.ixdelin.mobile.module.common.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.R;

/**
 * Shows a page under a title: the HTML of extra intent_key_content when present, else the URL of
 * intent_key_url. The title comes from intent_key_title.
 */
public class WebViewActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mcommon_activity_web_view);
        String title = getIntent().getStringExtra("intent_key_title");
        String url = getIntent().getStringExtra("intent_key_url");
        String content = getIntent().getStringExtra("intent_key_content");

        TextView titleView = findViewById(R.id.mcommon_web_title);
        titleView.setText(title);
        setTitle(title);

        webView = findViewById(R.id.mcommon_web_view);
        // Links open inside this view instead of an outside browser.
        webView.setWebViewClient(new WebViewClient());
        if (!TextUtils.isEmpty(content)) {
            webView.loadDataWithBaseURL(url, content, "text/html", "utf-8", null);
        } else if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
