/*
 * Robolectric tests for the delayed banner in MovieActivity, each started from the shipped config
 * with review mode, banner delay and the first banner network overridden and a one-second refresh
 * duration. start stores the ActivityController so tearDown can destroy the screen and reset the
 * config; a test that destroys the screen itself sets the field to null so tearDown skips it. The
 * banner is found as the second child of the content frame, and tests wait for it in real time
 * because the delay counts in seconds. The WebView's last loaded URL and the log under the
 * MobclickAgent tag show what the ad view requested and reported.
 */
package com.garsavik.foundation.ads;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.garsavik.blhvideo.R;
import com.garsavik.foundation.TestData;
import com.garsavik.foundation.activity.MovieActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import static com.garsavik.foundation.TestData.category;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    /**
     * Shared between start and tearDown; null means there is no live screen left to destroy.
     */
    private ActivityController<MovieActivity> controller;

    /** Starts the player with the shipped config changed by fea and the banner network. */
    private MovieActivity start(String review, String delay, String network) throws Exception {
        JSONObject config = TestData.shippedConfig();
        // Both values are stored as strings, so a test passes "0"/"1" for review mode and a number
        // of seconds for the delay.
        config.getJSONObject("fea").put("LfReview_qihu_1.0", review).put("BannerDelay", delay);
        // Only the first network entry is changed, and a duration of 1 makes the refresh case
        // finish within a few seconds.
        config.getJSONObject("ad").getJSONObject("banner").getJSONArray("network").getJSONObject(0)
                .put("p", network).put("duration", 1);
        TestData.useConfig(config);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieActivity.class)
                .putExtra("Cate", category("http://127.0.0.1:9", 101)).putExtra("index", 0);
        // setup() drives the activity through create, start and resume, so the banner delay is
        // already counting when this returns.
        controller = Robolectric.buildActivity(MovieActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        TestData.resetConfig();
    }

    private static RelativeLayout banner(MovieActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // Child 0 is the activity's own layout; a second child exists only once a banner container
        // has been added, otherwise null lets tests assert absence.
        return content.getChildCount() > 1 ? (RelativeLayout) content.getChildAt(1) : null;
    }

    private static RelativeLayout waitForBanner(MovieActivity a) throws Exception {
        TestData.waitFor(() -> banner(a) != null);
        return banner(a);
    }

    private static void assertNoBannerAfter(MovieActivity a, long millis) throws Exception {
        // Real time must pass for the delay, then idling the main looper runs anything posted
        // meanwhile before the check.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(banner(a));
    }

    private static void animate() {
        // Advances the main looper clock by 600 ms so the fade started by the controls toggle has
        // run before visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** What BannerAgent's listener reported, as the analytics stand-in logged it. */
    private static List<String> events() {
        return ShadowLog.getLogsForTag("MobclickAgent").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static String loaded(LeqingAdView ad) {
        // The ad view's first child is its WebView; the shadow records the last URL handed to it.
        return shadowOf((WebView) ad.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void bannerAfterDelayRequestsLeqingFadesWithControlsAndStopsOnDestroy() throws Exception {
        MovieActivity a = start("0", "1", "leqing");
        assertNull(banner(a));
        RelativeLayout banner = waitForBanner(a);
        LeqingAdView ad = (LeqingAdView) banner.getChildAt(0);
        String url = loaded(ad);
        // The query ends with the same device string CommonUtil.getCommonString produces,
        // "&model=…&ver=1.0&did=…".
        assertTrue(url, url.startsWith("https://ads.banner-host.example/get/android?appid=1&placementid=1&model="));
        assertTrue(url, url.contains("&ver=1.0&did="));

        // it fades out when the controls show, and back in when they hide
        a.findViewById(R.id.functionButton).performClick();
        animate();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        a.findViewById(R.id.functionButton).performClick();
        animate();
        assertEquals(View.VISIBLE, banner.getVisibility());

        // it requests again every duration seconds, and not after the screen is gone
        TestData.waitFor(() -> !url.equals(loaded(ad)));
        controller.pause().stop().destroy();
        // Already destroyed here, so tearDown must not destroy it again.
        controller = null;
        String last = loaded(ad);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(last, loaded(ad));
    }

    @Test
    public void noBannerInReview() throws Exception {
        // Review mode "1" suppresses the banner even with a one-second delay.
        assertNoBannerAfter(start("1", "1", "leqing"), 1500);
    }

    @Test
    public void delayOutsideOneToThirtyMeansTenSeconds() throws Exception {
        MovieActivity a = start("0", "45", "leqing");
        // 45 is outside 1..30, so the banner must still be absent at 9 s and then appear once the
        // 10 s default passes.
        assertNoBannerAfter(a, 9000);
        waitForBanner(a);
    }

    @Test
    public void destroyedBeforeTheDelayAddsNoBanner() throws Exception {
        MovieActivity a = start("0", "1", "leqing");
        // Destroyed right after setup, before the one-second delay runs out.
        controller.pause().stop().destroy();
        controller = null;
        assertNoBannerAfter(a, 1500);
    }

    @Test
    public void baiduAndGoogleBannersRunOnTheirStandIns() throws Exception {
        assertTrue(waitForBanner(start("0", "1", "baidu")).getChildAt(0) instanceof com.baidu.mobads.AdView);
        // The first screen is destroyed here; start then overwrites controller, so tearDown
        // handles only the second one.
        controller.pause().stop().destroy();
        assertTrue(waitForBanner(start("0", "1", "google")).getChildAt(0) instanceof com.google.android.gms.ads.AdView);
    }

    @Test
    public void leqingPageBridgeReachesTheBannerAndOpensClicksInABrowser() throws Exception {
        MovieActivity a = start("0", "1", "leqing");
        LeqingAdView ad = (LeqingAdView) waitForBanner(a).getChildAt(0);
        WebView page = (WebView) ad.getChildAt(0);
        // The page stays transparent until an impression is reported.
        assertEquals(0f, page.getAlpha(), 0f);
        ad.onAdReady("7");
        // the page's bridge calls on its own thread; the view changes on the UI thread
        Thread bridge = new Thread(() -> ad.onAdImpressed("7"));
        bridge.start();
        bridge.join();
        assertEquals(0f, page.getAlpha(), 0f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, page.getAlpha(), 0f);
        assertTrue(events().contains("onEvent BannerImp leqing"));

        // A click starts an ACTION_VIEW intent from the activity for the landing URL and logs a
        // BannerClick event.
        ad.onAdClicked("http://127.0.0.1:9/landing", "7");
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://127.0.0.1:9/landing"), browser.getData());
        assertTrue(events().contains("onEvent BannerClick leqing"));
    }
}
