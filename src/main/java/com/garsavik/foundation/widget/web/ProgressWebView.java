/*
 * Routes page-load events to one listener: the chrome client feeds progress and titles, and the
 * view client feeds page starts and finishes. A child progress bar follows the progress and is
 * removed from layout at 100.
 */
package com.garsavik.foundation.widget.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * A WebView with a thin progress bar along its top. Links open inside it, and the load events go
 * to the OnLoadListener.
 */
public class ProgressWebView extends WebView {
    private final ProgressBar progressBar;
    /**
     * Starts as a plain OnLoadListener, so callbacks have a target before setOnLoadListener is
     * called.
     */
    private OnLoadListener onLoadListener = new OnLoadListener();
    /**
     * Set by the first page start and never cleared, so onStartSecondPage fires on every page
     * start after the first.
     */
    private boolean pageStarted = false;

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // The bar is 6 px tall, full width, and placed at 0,0 in the web view's own coordinates.
        progressBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 6, 0, 0));
        addView(progressBar);
        getSettings().setJavaScriptEnabled(true);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                onLoadListener.onLoading(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                onLoadListener.onGetTitle(title);
            }
        });
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in this view and returning true keeps links from being handed to
                // another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (pageStarted) {
                    onLoadListener.onStartSecondPage();
                }
                pageStarted = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                onLoadListener.onLoadFinished();
            }
        });
    }

    public void setOnLoadListener(OnLoadListener listener) {
        onLoadListener = listener;
    }
}
