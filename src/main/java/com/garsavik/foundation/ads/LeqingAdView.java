/*
 * Shows a banner ad page in a fixed 320×50 dp WebView and passes ad events from the page's
 * JavaScript back to a LeqingAdListener. request loads the page while it is still invisible; the
 * page then calls the bridge methods, and an impression makes the WebView visible. destroy tears
 * down the WebView and drops the listener.
 */
package com.garsavik.foundation.ads;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.garsavik.blhvideo.R;
import com.garsavik.foundation.util.CommonUtil;

public class LeqingAdView extends FrameLayout {

    private static final String TAG = "LeqingAdView";

    private LeqingAdListener _adListener    = null;
    private WebView           _webView       = null;
    private String            _placementId  = "";
    private String            _appId        = "";

    public LeqingAdView(Context context, String placementId, String appId) {
        super(context);

        _placementId = placementId;
        _appId       = appId;

        setBackgroundResource(R.color.transColor);

        _webView = new WebView(context);
        // JavaScript must be enabled for the page to reach the bridge registered below.
        _webView.getSettings().setJavaScriptEnabled(true);

        _webView.setBackgroundResource(R.color.transColor);

        // The banner size is fixed in dp and converted to pixels for this device; the screen size
        // read below is only logged.
        int w = CommonUtil.dp2px(context, 320);
        int h = CommonUtil.dp2px(context, 50);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height= wm.getDefaultDisplay().getHeight();

        Log.v(TAG, "Screen W " + width + " H " + height);
        Log.v(TAG, "Banner W " + w + " H " + h);

        _webView.setLayoutParams(new ViewGroup.LayoutParams(w, h));

        FrameLayout.LayoutParams frameLP = new FrameLayout.LayoutParams(w, h);
        addView(_webView, frameLP);

        _webView.setWebViewClient(new MyWebViewClient());
        // Exposes this object's @JavascriptInterface methods to page scripts under the name
        // leqingWebBridge.
        _webView.addJavascriptInterface(this, "leqingWebBridge");
    }

    /**
     * After this call the view cannot request again, and clearing the listener makes any bridge
     * calls that still arrive do nothing.
     */
    public void destroy() {
        _webView.stopLoading();
        _webView.destroy();
        _adListener     = null;
    }

    public void request() {
        //  加载广告页
        long ts = System.currentTimeMillis();
        // ts, the current time in milliseconds, makes each request URL different.
        String url = "https://ads.banner-host.example/get/android?appid=" + _appId + "&placementid=" + _placementId + CommonUtil.getCommonString(getContext()) + "&ts=" + ts;
        Log.v(TAG, "request " + url);
        // The WebView stays invisible while the page loads, and stays so if no impression is
        // reported.
        _webView.setAlpha(0.f);
        _webView.loadUrl(url);
    }

    @JavascriptInterface
    public void onAdClicked(String url, String adid) {
        Log.v(TAG, "onAdClicked " + url + " " + adid);
        if(_adListener != null) { _adListener.onAdClicked(); }

        CommonUtil.openBrowser(getContext(), url);
    }

    @JavascriptInterface
    public void onAdImpressed(String adid) {
        Log.v(TAG, "onAdImpressed " + adid);
        // the bridge calls in on its own thread: the view changes on the UI thread
        _webView.post(new Runnable() {
            @Override
            public void run() {
                _webView.setAlpha(1.f);
            }
        });
        // The listener runs on the bridge thread, and at that point the alpha change has only been
        // queued.
        if(_adListener != null) { _adListener.onAdImpressed(); }
    }

    @JavascriptInterface
    public void onAdReady(String adid) {
        Log.v(TAG, "onAdReady " + adid);
        if(_adListener != null) { _adListener.onAdReady(); }
    }

    public void setAdListener(LeqingAdListener _adListener) {
        this._adListener = _adListener;
    }

    class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url); // 所有以跳转形式的url，都在本地webView中打开
            return true;
        }
    }
}
