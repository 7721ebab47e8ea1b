// Stand-in for xUtils 2's HttpHandler: one request of the HttpUtils stand-in, run on a worker
// thread. After cancel() no callback comes.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes one GET, or downloads into target, and posts onLoading, onSuccess or onFailure to the main
 * looper. A download resumes with a Range header from the file's length, but restarts from zero
 * unless the server answers 206. Progress goes out at most once per the callback's rate, and each
 * post reads the current callback, so setRequestCallBack redirects later calls.
 */
public class HttpHandler implements Runnable {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String method;
    private final String url;
    private final File target;
    private final boolean autoResume;
    private volatile RequestCallBack callBack;
    private volatile boolean cancelled = false;

    public HttpHandler(String method, String url, File target, boolean autoResume, RequestCallBack callBack) {
        this.method = method;
        this.url = url;
        this.target = target;
        this.autoResume = autoResume;
        this.callBack = callBack;
    }

    public void cancel() {
        cancelled = true;
    }

    public void setRequestCallBack(RequestCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            long done = 0;
            if (target != null && autoResume && target.exists()) {
                done = target.length();
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            if (code >= 300) {
                throw new HttpException(code, conn.getResponseMessage());
            }
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                done = 0;
            }
            InputStream in = conn.getInputStream();
            OutputStream out;
            if (target == null) {
                out = new ByteArrayOutputStream();
            } else {
                target.getParentFile().mkdirs();
                out = new FileOutputStream(target, done > 0);
            }
            long total = done + conn.getContentLengthLong();
            long lastReport = 0;
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1 && !cancelled) {
                out.write(buf, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (target != null && now - lastReport >= callBackRate()) {
                    lastReport = now;
                    final long current = done, length = total;
                    deliver(new Delivery() {
                        public void to(RequestCallBack cb) { cb.onLoading(length, current, false); }
                    });
                }
            }
            in.close();
            out.close();
            final Object result = target == null ? ((ByteArrayOutputStream) out).toString("UTF-8") : target;
            deliver(new Delivery() {
                public void to(RequestCallBack cb) { cb.onSuccess(new ResponseInfo<Object>(result)); }
            });
        } catch (final Exception e) {
            final HttpException error = e instanceof HttpException ? (HttpException) e : new HttpException(e);
            deliver(new Delivery() {
                public void to(RequestCallBack cb) { cb.onFailure(error, error.getMessage()); }
            });
        }
    }

    private int callBackRate() {
        RequestCallBack cb = callBack;
        return cb == null ? 0 : cb.getRate();
    }

    private interface Delivery {
        void to(RequestCallBack cb);
    }

    private void deliver(final Delivery delivery) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestCallBack cb = callBack;
                if (!cancelled && cb != null) {
                    delivery.to(cb);
                }
            }
        });
    }
}
