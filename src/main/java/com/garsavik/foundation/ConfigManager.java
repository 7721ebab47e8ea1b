/*
 * Keeps the app's configuration: the first getInstance copies the bundled asset
 * "<package>.config.json" to the resource path and parses it, and updateOnlineConfig may later
 * replace it with a copy fetched from HOST. Feature lookups read the "fea" object and getAdConfig
 * returns "ad". Fetches are throttled by isConfigExpired, which a fetch clears and a timer sets
 * again after configExpireDuration seconds, so calls inside that window return at once.
 */
package com.garsavik.foundation;

import android.content.Context;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.garsavik.foundation.util.LFFileUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class ConfigManager {
    public final static String HOST = "http://appcfg.example";
    final public static String TAG = "ConfigManager";

    /**
     * In seconds: 600, i.e. ten minutes between allowed online fetches.
     */
    private final int configExpireDuration = 60 * 10;
    /**
     * Starts true so the first updateOnlineConfig call fetches.
     */
    private boolean isConfigExpired = true;
    private Timer configExpireTimer = null;
    private static ConfigManager cfgInstance = null;

    private ConfigData mConfigData = null;

    /**
     * The context is only used on the first call, to load the local config.
     */
    public static ConfigManager getInstance(Context context) {
        if (cfgInstance == null) {
            cfgInstance = new ConfigManager();
            cfgInstance.initData(context);
        }
        return cfgInstance;
    }

    public JSONObject getAdConfig() {
        if (mConfigData == null) {
            return null;
        }
        return mConfigData.mAdObject;
    }

    public String getConfigParams(String paramKey) {
        String s = null;
        if (mConfigData != null) {
            try {
                // Returns null when nothing is loaded or when the key is absent, since getString
                // then throws and the exception is caught.
                s = mConfigData.mFeaObject.getString(paramKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    public void initData(Context ctx) {
        String pkgName = ctx.getPackageName();
        String configFileInAsset = pkgName + ".config.json";
        String configFilePath = LFFileUtil.getResourcePath() + "/" + configFileInAsset;

        // Without the asset nothing is loaded, so every lookup returns null until an online fetch
        // succeeds.
        if (LFFileUtil.existAsset(ctx, configFileInAsset) == false) {
            Log.e(TAG, "不存在配置文件 - " + configFileInAsset);
            return;
        }

        boolean isOk = LFFileUtil.copyFile(ctx, configFileInAsset, configFilePath, false);
        Log.v(TAG, isOk + " Copy from asset to " + configFilePath);

        try (FileInputStream fin = new FileInputStream(configFilePath)) {
            // The buffer is sized by available() and filled in one read.
            int length = fin.available();
            byte [] buffer = new byte[length];
            fin.read(buffer);
            String res = EncodingUtils.getString(buffer, "UTF-8");
            // create returns null for bad JSON, which leaves mConfigData null.
            mConfigData = ConfigData.create(res);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void updateOnlineConfig(Context ctx) {
        if (isConfigExpired  == false) {
            Log.v(TAG, "already updateed OnlineConfig");
            return;
        }
        try {
            // Cleared before the request, so further calls return early even if this fetch fails,
            // until the timer fires.
            isConfigExpired = false;

            Log.v(TAG, "start updateOnlineConfig");
            scheduleConfigExpireTimer();
            String pkgName = ctx.getPackageName();
            String configFileName = pkgName + ".config.json";
            // The URL follows HOST/<package>/<package>.config.json.
            String url = HOST + "/" + pkgName + "/" + configFileName;
            final String targetPath = LFFileUtil.getResourcePath() + "/" + configFileName;
            Log.e(TAG, "ConfigUrl " + url);
            HttpUtils http = new HttpUtils();
            http.send(HttpRequest.HttpMethod.GET,
                    url,
                    new RequestCallBack<String>() {
                        @Override
                        public void onFailure(HttpException exception, String message) {
                            Log.e(TAG, "updateOnlineConfig" + " fail");
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> info) {
                            //make sure this is a json
                            ConfigData configData = ConfigData.create(info.result);
                            // Invalid responses leave the current config and the saved file
                            // untouched.
                            if (configData == null) {
                                Log.e(TAG, "updateOnlineConfig error json file");
                                return;
                            }

                            // A failed save is only logged; the parsed config is applied either
                            // way, so memory can be newer than the file.
                            try (FileOutputStream fout = new FileOutputStream(targetPath)) {
                                byte [] bytes = info.result.getBytes();
                                fout.write(bytes);
                                Log.e(TAG, "updateOnlineConfig save to " + targetPath);
                            }
                            catch(Exception e){
                                Log.e(TAG, "updateOnlineConfig failed to save to " + targetPath);
                            }

                            //configData is ok
                            mConfigData = configData;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "updateOnlineConfig fail");
        }
    }

    public void scheduleConfigExpireTimer() {
        if (configExpireTimer != null) {
            // Cancelling any earlier timer means only the latest fetch decides when the next one
            // is allowed.
            configExpireTimer.cancel();
        }
        configExpireTimer = new Timer();

        configExpireTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                isConfigExpired = true;
                Log.e(TAG, "set isConfigExpired true");
            }
        }, configExpireDuration * 1000);
    }
}
