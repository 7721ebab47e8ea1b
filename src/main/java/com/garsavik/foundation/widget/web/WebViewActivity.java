/*
 * Hosts a web page. It reads a URL and an optional title from the launching intent's extras, loads
 * the URL in a ProgressWebView and reacts to that view's load callbacks. A title passed in the
 * intent takes precedence over page titles reported later, and the close button appears once a
 * second page starts. Back navigation steps through web history before leaving the activity.
 */
package com.garsavik.foundation.widget.web;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavik.blhvideo.R;
import com.garsavik.foundation.base.BaseActivity;
import com.garsavik.foundation.util.StatuBarUtil;

public class WebViewActivity extends BaseActivity {
    public static final String WEBVIEW_ACTIVITY_KEY = "webview_activity_key";
    public static final String WEBVIEW_ACTIVITY_TITLE = "webview_activity_title";
    private ImageView back;
    private ImageView share;
    private ProgressWebView webView;
    private ImageView close;

    /**
     * Set when the intent supplied a non-empty title, which stops onGetTitle from replacing that
     * title with the page's own.
     */
    private boolean hasTitle;

    @Override
    protected int getContentView() {
        return R.layout.activity_webview_layout;
    }

    @Override
    protected void beforeInitView() {
        if (hasStatuBarColor()) {
            StatuBarUtil.compat(this, getResources().getColor(R.color.headerColor));
        }
    }

    @Override
    protected void initView() {
        webView = getViewById(R.id.webview);

        back = getViewById(R.id.back);
        close = getViewById(R.id.close);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes through onBackPressed, so the arrow steps back in web history first,
                // while close finishes the activity outright.
                onBackPressed();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        share = getViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.getUrl();
            }
        });

        titleTV = getViewById(R.id.title);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The launching intent must carry extras and a non-empty URL under WEBVIEW_ACTIVITY_KEY;
        // an empty or absent URL throws IllegalArgumentException.
        String url = bundle.getString(WEBVIEW_ACTIVITY_KEY, null);
        String title = bundle.getString(WEBVIEW_ACTIVITY_TITLE, "");

        if(!TextUtils.isEmpty(title)){
            hasTitle = true;
            titleTV.setText(title);
        }

        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("WebViewAcitivity url is error");
        }

        // The listener is attached before loadUrl, so it is in place for callbacks from this first
        // load.
        webView.setOnLoadListener(onLoadListener);
        webView.loadUrl(url);
    }

    private final String TAG = "WebViewActivity";
    private TextView titleTV;

    private OnLoadListener onLoadListener = new OnLoadListener() {
        @Override
        public void onGetTitle(String title) {
            if(!TextUtils.isEmpty(title)&&!hasTitle){
                titleTV.setText(title);
            }
        }

        @Override
        public void onStartSecondPage() {
            if(close.getVisibility()!= View.VISIBLE){
                close.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Goes back one entry while the web view has history; otherwise the default back handling
        // runs.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
