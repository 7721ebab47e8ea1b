/*
 * Builds a banner ad area for an activity from the ad configuration, shows one ad network's banner
 * in it, and keeps refreshing that banner on a timer. createAdView drives the flow: loadAdNetWorks
 * turns the config's banner network list into Network entries, and createContentView attaches an
 * empty RelativeLayout to the top of the activity. The first entry then decides whether the Baidu,
 * Google or Leqing loader runs. Each loader adds its view to the shared adLayout, records
 * analytics events and calls scheduleSwitchAd, which reloads on the UI thread after the entry's
 * duration and then schedules again. Baidu readiness or a Leqing impression triggers
 * animateShowAd, and clear stops the timer and destroys the current view.
 */
package com.garsavik.foundation.ads;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.garsavik.foundation.ConfigManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerAgent {

    /**
     * Container handed back to the caller and attached to the activity; every network's banner
     * view is added to it, and the tada effect animates it as a whole.
     */
    private RelativeLayout adLayout     = null;
    /**
     * Only the field matching the active network type gets set; animateShowAd and clear pick which
     * one to use from the networkList entry at networkIndex.
     */
    private AdView baiduAdView          = null;
    private com.google.android.gms.ads.AdView googleAdView = null;

    private LeqingAdView leqingAdView   = null;

    /**
     * Filled by loadAdNetWorks in config order with the usable entries only; entries with an
     * unrecognised platform or a parse error are left out.
     */
    private ArrayList<Network>  networkList   = new ArrayList<>();
    /**
     * Fixed at 0, so only the first usable entry is ever loaded, animated or cleared; nothing here
     * moves on to later entries.
     */
    private final int           networkIndex  = 0;
    /**
     * At most one timer is live, because scheduleSwitchAd cancels the previous one before creating
     * a new one, and clear cancels it and drops it.
     */
    private Timer               adSwitchTimer = null;

    /**
     * Order matters: the network list must be loaded and adLayout created before any loader runs,
     * because every loader adds its view to adLayout. The layout is returned right away, and the
     * network callbacks fill it later.
     */
    public RelativeLayout createAdView(final Activity activity) {

        // 初始化广告网路配置
        loadAdNetWorks(activity);

        createContentView(activity);

        // 判断是否有广告需要展现
        if(networkList.size() < 1) {
            // An empty config or a failed parse ends here, leaving the layout attached but with no
            // ad view and no timer started.
            return adLayout;
        }

        Network adNetwork = networkList.get(networkIndex);

        // load banner
        if(adNetwork.networkType == NetworkType.NetworkBaidu) {
            loadBaiduBanner(activity, adNetwork);
        } else if(adNetwork.networkType == NetworkType.NetworkGoogle) {
            loadGoogleBanner(activity, adNetwork);
        } else if(adNetwork.networkType == NetworkType.NetworkLeqing) {
            loadLeqingBanner(activity, adNetwork);
        }

        return adLayout;
    }

    /**
     * Must run before any loader, since loaders add their views to the adLayout created here; the
     * layout wraps its content and is pinned top-centre over the activity's existing content.
     */
    public void createContentView(final Activity activity) {

        // create ad layout
        adLayout = new RelativeLayout(activity);
        // 添加到 activity 中去
        FrameLayout.LayoutParams flp       = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.topMargin                      = 0;
        flp.gravity                        = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        activity.addContentView(adLayout, flp);

    }

    /**
     * Reads banner.network from the config as an array of objects, each holding p, appid,
     * placementid and duration. Any exception, such as a missing banner key or a non-object
     * element, ends the loop, and entries added before it stay in networkList. It appends rather
     * than replaces, so each call adds to what earlier calls loaded.
     */
    public void loadAdNetWorks(Activity activity) {

        JSONObject adConfig = ConfigManager.getInstance(activity).getAdConfig();
        try {

            JSONArray  networkArray = adConfig.getJSONObject("banner").getJSONArray("network");
            for(int i = 0; i < networkArray.length(); ++i) {
                JSONObject iObj     = networkArray.getJSONObject(i);
                Network    network  = new Network(iObj);
                // Network sets networkType to NetworkUnknown both on any parse failure and for an
                // unrecognised platform, so this single check drops both cases.
                if(network.networkType != NetworkType.NetworkUnknown) { networkList.add(network); }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Detaches the listener from any previous Leqing view, so late bridge callbacks from it no
     * longer record events or animate, then builds a new view, starts its request and adds it to
     * adLayout with default layout params. These listener callbacks arrive from the WebView's
     * JavaScript bridge rather than the UI thread, which is why animateShowAd posts its work to
     * the UI thread.
     */
    public void loadLeqingBanner(final Activity activity, Network adNetwork) {

        if(leqingAdView != null) {
            leqingAdView.setAdListener(null);
        }

        leqingAdView = new LeqingAdView(activity, adNetwork.placementId, adNetwork.appId);
        leqingAdView.setAdListener(new LeqingAdListener() {
            @Override
            public void onAdReady() {
                super.onAdReady();

            }

            @Override
            public void onAdFailed(int errCode) {
                super.onAdFailed(errCode);
            }

            @Override
            public void onAdImpressed() {
                super.onAdImpressed();
                // The Leqing view only becomes visible on impression, so the impression, not
                // readiness, is counted and triggers the entrance animation.
                MobclickAgent.onEvent(activity, "BannerImp", "leqing");
                animateShowAd(activity);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                MobclickAgent.onEvent(activity, "BannerClick", "leqing");
            }
        });
        leqingAdView.request();
        MobclickAgent.onEvent(activity, "BannerRequest", "leqing");

        // 添加到广告布局中去
        adLayout.addView(leqingAdView);
        // Later refreshes reuse this view: the timer calls request on it again instead of building
        // a new one.
        scheduleSwitchAd(activity, adNetwork);
    }

    /**
     * Builds a standard-size banner for the entry's placement, requests it and adds it to
     * adLayout. The listener only logs and records analytics: a load counts as an impression and
     * an opened ad as a click, and no Google callback calls animateShowAd.
     */
    public void loadGoogleBanner(final Activity activity, final Network adNetwork) {

        googleAdView = new com.google.android.gms.ads.AdView(activity);
        googleAdView.setAdUnitId(adNetwork.placementId);
        googleAdView.setAdSize(AdSize.BANNER);
        googleAdView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.w("GAD", "onAdLoaded ");
                MobclickAgent.onEvent(activity, "BannerImp", "google");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Log.w("GAD", "onAdOpened ");
                MobclickAgent.onEvent(activity, "BannerClick", "google");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Log.w("GAD", "onAdLeftApplication ");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.w("GAD", "onAdFailedToLoad ");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.w("GAD", "onAdClosed ");
            }

        });

        // 请求广告
        googleAdView.loadAd(new AdRequest.Builder().build());
        // Recorded as soon as the request is sent, whether or not it later fills.
        MobclickAgent.onEvent(activity, "BannerRequest", "google");


        // 添加到广告布局中去
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rllp.addRule(RelativeLayout.CENTER_IN_PARENT);
        adLayout.addView(googleAdView, rllp);

        // Google refreshes reuse this view: the timer calls loadAd on it again.
        scheduleSwitchAd(activity, adNetwork);

    }

    /**
     * Unlike the other loaders, this is also the refresh path. Each timer tick calls it again,
     * destroying and removing the previous Baidu view and building a new one, so only one Baidu
     * view sits in adLayout at a time.
     */
    public void loadBaiduBanner(final Activity activity, Network adNetwork) {

        AdView.setAppSid(activity, adNetwork.appId);
        if (baiduAdView != null) {
            // remove the view if we are switching
            baiduAdView.destroy();
            adLayout.removeView(baiduAdView);
        }
        baiduAdView = new AdView(activity, adNetwork.placementId);
        baiduAdView.setListener(new AdViewListener() {
            public void onAdSwitch() {
                Log.w("BDAD", "onAdSwitch");
            }

            @Override
            public void onAdShow(JSONObject jsonObject) {
                MobclickAgent.onEvent(activity, "BannerImp", "baidu");
                Log.w("BDAD", "onAdShow " + jsonObject.toString());
            }

            @Override
            public void onAdClose(JSONObject jsonObject) {

            }

            @Override
            public void onAdReady(AdView adView) {
                Log.w("BDAD", "onAdReady "+adView);
                // Baidu's ready callback, not its show callback, drives the entrance animation.
                animateShowAd(activity);
            }

            @Override
            public void onAdFailed(String reason) {
                Log.w("BDAD", "onAdFailed "+ reason);
            }

            @Override
            public void onAdClick(JSONObject jsonObject) {
                Log.w("BDAD", "onAdClick "+jsonObject.toString());
                MobclickAgent.onEvent(activity, "BannerClick", "baidu");
            }
        });

        // 添加到广告布局中去
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rllp.addRule(RelativeLayout.CENTER_IN_PARENT);
        adLayout.addView(baiduAdView, rllp);
        MobclickAgent.onEvent(activity, "BannerRequest", "baidu");

        // Re-arms the timer, and because the timer calls back into this method, the Baidu cycle
        // repeats every duration seconds until clear cancels it.
        scheduleSwitchAd(activity, adNetwork);
    }


    /**
     * Cancels any pending timer, then after duration seconds reloads the same network on the UI
     * thread, since TimerTask runs on the Timer's own background thread and views must be touched
     * on the UI thread. Every path schedules the next tick: Baidu through loadBaiduBanner, Google
     * and Leqing directly but only while their view field is non-null. Example: duration 30 gives
     * a delay of 30 * 1000 = 30000 ms.
     */
    public void scheduleSwitchAd(final Activity activity, final Network adNetwork) {
        if(adSwitchTimer != null) { adSwitchTimer.cancel(); }
        adSwitchTimer = new Timer();
        adSwitchTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(adNetwork.networkType == NetworkType.NetworkBaidu) {
                            loadBaiduBanner(activity, adNetwork);
                        } else if(adNetwork.networkType == NetworkType.NetworkGoogle) {
                            if(googleAdView != null) {
                                googleAdView.loadAd(new AdRequest.Builder().build());
                                MobclickAgent.onEvent(activity, "BannerRequest", "google");
                                scheduleSwitchAd(activity, adNetwork);
                            }
                        } else if(adNetwork.networkType == NetworkType.NetworkLeqing) {
                            if(leqingAdView != null) {
                                leqingAdView.request();
                                MobclickAgent.onEvent(activity, "BannerRequest", "leqing");
                                scheduleSwitchAd(activity, adNetwork);
                            }
                        }
                    }
                });

            }
        }, adNetwork.duration * 1000);
    }

    /**
     * Picks the view of the current network type and plays one of three entrance effects at
     * random, each lasting 1500 ms. Posting to the UI thread lets it be called from the Leqing
     * JavaScript bridge thread as well as from Baidu callbacks.
     */
    public void animateShowAd(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View targetView = null;
                Network network = networkList.get(networkIndex);

                if(network.networkType == NetworkType.NetworkBaidu) {
                    targetView = baiduAdView;
                } else if(network.networkType == NetworkType.NetworkGoogle) {
                    targetView = googleAdView;
                } else if(network.networkType == NetworkType.NetworkLeqing) {
                    targetView = leqingAdView;
                }

                if(targetView != null) {
                    Random r = new Random();
                    // nextInt(3) yields 0, 1 or 2, so each effect has a one-in-three chance.
                    int animationType = r.nextInt(3);
                    if(animationType == 0) {

                        // Fades from 10% to full opacity; fill-after on the set keeps the view
                        // opaque when the animation ends instead of snapping back.
                        AnimationSet as = new AnimationSet(true);
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
                        alphaAnimation.setDuration(1500);
                        alphaAnimation.setFillAfter(true);
                        as.addAnimation(alphaAnimation);
                        as.setFillAfter(true);
                        targetView.startAnimation(as);
                    } else if(animationType == 1) {
                        AnimationSet as = new AnimationSet(true);
                        // X starts at -1.0 times the view's own width and ends at 0, so the banner
                        // slides in from one full width to the left; Y stays fixed.
                        TranslateAnimation ta = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                        ta.setDuration(1500);
                        ta.setFillAfter(true);
                        as.addAnimation(ta);
                        as.setFillAfter(true);
                        targetView.startAnimation(as);
                    } else if(animationType == 2) {
                        // Unlike the other two effects, this shakes the whole adLayout rather than
                        // the banner view.
                        tada(adLayout).start();
                    }
                }
            }
        });
    }

    /**
     * Stops the refresh timer and destroys only the view of the current network type, then nulls
     * that field so a pending Google or Leqing refresh finds no view and stops rescheduling. When
     * networkList is empty nothing was loaded, so there is nothing to stop.
     */
    public void clear() {
        if(networkList.size() > 0) {

            if(adSwitchTimer != null) { adSwitchTimer.cancel(); adSwitchTimer = null; }

            Network adNetwork = networkList.get(networkIndex);
            if(adNetwork.networkType == NetworkType.NetworkBaidu && baiduAdView != null) {
                baiduAdView.destroy();
                baiduAdView = null;
            } else if(adNetwork.networkType == NetworkType.NetworkGoogle && googleAdView != null) {
                googleAdView.destroy();
                googleAdView = null;
            } else if(adNetwork.networkType == NetworkType.NetworkLeqing && leqingAdView != null) {
                leqingAdView.destroy();
                leqingAdView = null;
            }

        }
    }

    /**
     * Uses the default strength of 1, which gives rotation swings of ±3 degrees.
     */
    public static ObjectAnimator tada(View view) {
        return tada(view, 1f);
    }

    /**
     * Builds, but does not start, a 1500 ms animator on scale and rotation. Scale drops to 0.9 by
     * 10%, rises to 1.1 by 30%, holds there until 90% and returns to 1. Rotation holds at -3
     * degrees times shakeFactor for the first 20%, then flips sign every tenth and ends at 0.
     * Example: shakeFactor 2 swings ±6 degrees.
     */
    public static ObjectAnimator tada(View view, float shakeFactor) {

        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(.1f, .9f),
                Keyframe.ofFloat(.2f, .9f),
                Keyframe.ofFloat(.3f, 1.1f),
                Keyframe.ofFloat(.4f, 1.1f),
                Keyframe.ofFloat(.5f, 1.1f),
                Keyframe.ofFloat(.6f, 1.1f),
                Keyframe.ofFloat(.7f, 1.1f),
                Keyframe.ofFloat(.8f, 1.1f),
                Keyframe.ofFloat(.9f, 1.1f),
                Keyframe.ofFloat(1f, 1f)
        );
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(.1f, .9f),
                Keyframe.ofFloat(.2f, .9f),
                Keyframe.ofFloat(.3f, 1.1f),
                Keyframe.ofFloat(.4f, 1.1f),
                Keyframe.ofFloat(.5f, 1.1f),
                Keyframe.ofFloat(.6f, 1.1f),
                Keyframe.ofFloat(.7f, 1.1f),
                Keyframe.ofFloat(.8f, 1.1f),
                Keyframe.ofFloat(.9f, 1.1f),
                Keyframe.ofFloat(1f, 1f)
        );
        PropertyValuesHolder pvhRotate = PropertyValuesHolder.ofKeyframe(View.ROTATION,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(.1f, -3f * shakeFactor),
                Keyframe.ofFloat(.2f, -3f * shakeFactor),
                Keyframe.ofFloat(.3f, 3f * shakeFactor),
                Keyframe.ofFloat(.4f, -3f * shakeFactor),
                Keyframe.ofFloat(.5f, 3f * shakeFactor),
                Keyframe.ofFloat(.6f, -3f * shakeFactor),
                Keyframe.ofFloat(.7f, 3f * shakeFactor),
                Keyframe.ofFloat(.8f, -3f * shakeFactor),
                Keyframe.ofFloat(.9f, 3f * shakeFactor),
                Keyframe.ofFloat(1f, 0)
        );

        return ObjectAnimator.ofPropertyValuesHolder(
                view, pvhScaleX, pvhScaleY, pvhRotate).setDuration(1500);
    }

    /**
     * NetworkUnknown marks entries that Network could not parse or match; loadAdNetWorks drops
     * them.
     */
    enum NetworkType {
        NetworkBaidu,
        NetworkGoogle,
        NetworkGDT,
        NetworkLeqing,
        NetworkUnknown
    }

    /**
     * One configured banner source parsed from a JSON object; its fields are public and read
     * directly by BannerAgent.
     */
    class Network {
        public NetworkType  networkType;
        public String       appId;
        public String       placementId;
        public int          duration;

        /**
         * Reads p, appid, placementid and duration in that order. A missing or mistyped key
         * throws, and reset then overwrites every field, including those already read, so no
         * partly parsed entry survives. duration is in seconds, since scheduleSwitchAd multiplies
         * it by 1000.
         */
        public Network(JSONObject jsonObject) {
            try {
                String platform = jsonObject.getString("p");
                networkType     = getNetworkType(platform);
                appId           = jsonObject.getString("appid");
                placementId     = jsonObject.getString("placementid");
                duration        = jsonObject.getInt("duration");
            } catch (JSONException e) {
                e.printStackTrace();
                reset();
            }
        }

        private NetworkType getNetworkType(String platformStr) {
            // Matches are exact and case-sensitive, so for example "Baidu" or " baidu" fall
            // through to NetworkUnknown.
            return platformStr.contentEquals("baidu")   ? NetworkType.NetworkBaidu
                    : platformStr.contentEquals("google") ? NetworkType.NetworkGoogle
                    : platformStr.contentEquals("gdt")  ? NetworkType.NetworkGDT
                    : platformStr.contentEquals("leqing") ? NetworkType.NetworkLeqing
                    : NetworkType.NetworkUnknown;
        }

        /**
         * Setting NetworkUnknown makes loadAdNetWorks discard the entry, so the loaders never read
         * the other default values.
         */
        private void reset() {
            networkType = NetworkType.NetworkUnknown;
            appId       = "";
            placementId = "";
            duration    = 30000;
        }

    }
}
