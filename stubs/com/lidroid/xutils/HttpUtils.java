// Stand-in for xUtils 2's HttpUtils (not served by any registry here): a small working HTTP
// client on HttpURLConnection. Each request runs on its own thread; callbacks come on the main looper.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

public class HttpUtils {

    /** Requests the url and hands the body to the callback as a String. */
    public HttpHandler send(HttpRequest.HttpMethod method, String url, RequestCallBack<String> callBack) {
        return start(new HttpHandler(method.name(), url, null, false, callBack));
    }

    /** Downloads the url into target (continuing a partial file with autoResume) and hands the File. */
    public HttpHandler download(String url, String target, boolean autoResume, boolean autoRename,
                                RequestCallBack<File> callBack) {
        return start(new HttpHandler("GET", url, new File(target), autoResume, callBack));
    }

    private HttpHandler start(HttpHandler handler) {
        new Thread(handler, "HttpUtils").start();
        return handler;
    }
}
