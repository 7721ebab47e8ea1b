/*
 * Wraps the platform cookie store: the static a(Context) keeps the first context and creates the
 * CookieSyncManager, the two-argument a stores a cookie and syncs it at once, and a() drops
 * expired cookies. Call a(Context) first, since the write relies on
 * CookieSyncManager.getInstance().
 */
package com.baidu.mobads.openad.b;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class b implements a {
    public static Context a;

    public b() throws ClassNotFoundException {
        Class.forName("android.webkit.CookieManager", true, com.baidu.mobads.openad.e.a.class.getClassLoader());
    }

    public static void a(Context context) {
        if (a == null) {
            a = context;
            CookieSyncManager.createInstance(a);
            if (Build.VERSION.SDK_INT < 21) {
                new Thread(new c()).start();
            }
        }
    }

    @Override
    public void a(String url, String value) {
        CookieManager.getInstance().setCookie(url, value);
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public String a(String url) {
        return "";
    }

    @Override
    public void a() {
        CookieManager.getInstance().removeExpiredCookie();
    }
}
