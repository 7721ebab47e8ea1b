/*
 * Answers ad and app-behaviour questions from the feature values of ConfigManager, with local
 * fallbacks: empty strings for missing ids and links, and -1 for a missing or non-numeric splash
 * interval. It also throttles splash ads through a flag that setNoSplashAd clears and a timer sets
 * again, and it counts launches in private SharedPreferences. Callers reach it through the lazily
 * created getInstance() singleton.
 */
package com.garsavik.foundation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class AdManager {
    static String TAG = "AdManager";
    final static String LaunchCountKey = "LaunchCountKey";

    /**
     * Created on the first getInstance() call and reused after that.
     */
    private static AdManager instance = null;
    /**
     * Read by shouldSplashAd; false only between a setNoSplashAd call and the firing of its timer.
     */
    private boolean flagShouldSplashAd = true;
    private Timer timerRenewAd = null;

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public String getMeta(Context context, String s) {
        ApplicationInfo appInfo;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Reads a string from the application's manifest meta-data; returns null when the
            // package lookup fails.
            return appInfo.metaData.getString(s);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getVersionName(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean canAppUpdate(Context context) {
        boolean canUpdate = false;

        ConfigManager manager = ConfigManager.getInstance(context);
        String configKey = "UpdateApp";
        String value = manager.getConfigParams(configKey);
        if (value != null) {
            Log.v(TAG, "UpdateApp:" + value);
            // Only the exact value "1" allows updates; a missing key or any other value gives
            // false.
            canUpdate = value.contentEquals("1");
        }
        return canUpdate;
    }

    public boolean InReview(Context ctx) {
        boolean inReview = false;
        String cid = getMeta(ctx, "UMENG_CHANNEL");
        String version = getVersionName(ctx);
        // The key combines channel and version, e.g. channel "store" and version "1.2" give
        // "LfReview_store_1.2"; a null part is concatenated as "null".
        String configKey = "LfReview_" + cid + "_" + version;
        ConfigManager manager = ConfigManager.getInstance(ctx);
        String value = manager.getConfigParams(configKey);

        if (value != null) {
            Log.v(TAG, configKey + ":" + value);
            inReview = value.contentEquals("1");
        }

        return inReview;
    }

    public String getAppId(Context ctx) {
        String configKey = "BaiduAppId";
        ConfigManager manager = ConfigManager.getInstance(ctx);
        String appId = manager.getConfigParams(configKey);
        if (appId == null) {
            appId = "";
        }
        return appId;
    }


    public String getSplashUnitId(Context ctx) {
        String configKey = "BaiduSplashUnitId";
        ConfigManager manager = ConfigManager.getInstance(ctx);
        String unitId = manager.getConfigParams(configKey);
        if (unitId == null) {
            unitId = "";
        }
        return unitId;
    }

    public int getSplashInterval(Context ctx) {
        String configKey = "LfAdSplashInterval";
        ConfigManager manager = ConfigManager.getInstance(ctx);
        String value = manager.getConfigParams(configKey);
        // Returns -1 for a missing key and also, via the caught parse error, for text like "abc";
        // "30" gives 30.
        if (value == null) {
            return -1;
        }
        int time = -1;
        try {
            time = Integer.parseInt(value);
        } catch (Exception e) {
        }
        return time;
    }

    public boolean shouldSplashAd(Context ctx) {
        String appid = getAppId(ctx);
        // An app id of "empty" or an empty string counts as no id, so no splash ad is requested.
        boolean hasAppId = !appid.contentEquals("empty") && !appid.isEmpty();
        Log.v(TAG, "appid=" + appid + " and 可以请求广告" + (flagShouldSplashAd && hasAppId));
        return flagShouldSplashAd && hasAppId;
    }

    public void setNoSplashAd(Context ctx) {
        flagShouldSplashAd = false;
        final AdManager manager = this;
        // Falls back to 60 seconds when the interval is missing or unparsable, so 30 in config
        // waits 30000 ms and no config waits 60000 ms.
        int interval = getSplashInterval(ctx);
        if (interval == -1) {
            interval = 60;
        }
        // Cancelling the old timer means only the latest call decides when splash ads resume.
        if (timerRenewAd != null) {
            timerRenewAd.cancel();
        }
        timerRenewAd = new Timer();
        timerRenewAd.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.v(TAG, "splash可以请求了");
                // Runs on the Timer's background thread, not the caller's.
                manager.flagShouldSplashAd = true;
            }
        }, interval * 1000);

        Log.v(TAG, "setRenewAdTimer:" + interval);
    }

    public int touchAppAtLaunch(Context context) {
        SharedPreferences storagePreferences = context.getSharedPreferences(LaunchCountKey, Context.MODE_PRIVATE);
        // Returned only if reading the stored count throws ClassCastException, in which case
        // nothing is written.
        int launchCount = 100000;
        try {
            SharedPreferences.Editor editor = storagePreferences.edit();
            // Returns the count before incrementing: the first launch returns 0 and stores 1.
            launchCount = storagePreferences.getInt("count", 0);
            editor.putInt("count", launchCount + 1);
            editor.commit();
            Log.v(TAG, "launchcount " + launchCount);
        } catch (ClassCastException e) {

        }
        return launchCount;
    }

    public int getLaunchCount(Context context) {
        SharedPreferences storagePreferences = context.getSharedPreferences(LaunchCountKey, Context.MODE_PRIVATE);
        // Same fallback as touchAppAtLaunch, but the stored count is only read, never incremented.
        int launchCount = 100000;
        try {
            launchCount = storagePreferences.getInt("count", 0);
            Log.v(TAG, "getlaunchcount " + launchCount);
        } catch (ClassCastException e) {

        }
        return launchCount;
    }

    public String getMoreAppsLink(Context context) {
        String configKey = "MoreApps";
        ConfigManager manager = ConfigManager.getInstance(context);
        String link = manager.getConfigParams(configKey);

        if (link == null) {
            link = "";
        }
        return link;
    }

    /**
     * Logs the result of each config-backed lookup for manual checking.
     */
    public void testAll(Context ctx) {
        Log.v(TAG, "TEST InReview: " + InReview(ctx));
        Log.v(TAG, "TEST UpdateApp: " + canAppUpdate(ctx));
        Log.v(TAG, "TEST getAppId: " + getAppId(ctx));
        Log.v(TAG, "TEST getSplashUnitId: " + getSplashUnitId(ctx));
        Log.v(TAG, "TEST getSplashInterval: " + getSplashInterval(ctx));
        Log.v(TAG, "TEST getMoreAppsLink: " + getMoreAppsLink(ctx));

    }
}
