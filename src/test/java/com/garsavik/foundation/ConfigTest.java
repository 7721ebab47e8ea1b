/*
 * Tests ConfigManager's online update and the AdManager settings read from the config. Fetches go
 * to a fixed host name, so setUp routes plain HTTP through a proxy at the local test server. A
 * fetched config must be saved and must survive a freshly built ConfigManager. A body without the
 * config's shape must be ignored, and a second update soon after must make no request.
 */
package com.garsavik.foundation;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * The path requested on the config host; the local server answers it with whatever bytes a
     * test stores under it.
     */
    private static final String PATH = "/com.garsavik.homecognition.a/com.garsavik.homecognition.a.config.json";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private TestData.Server server;

    @Before
    public void setUp() throws Exception {
        // Clearing the singleton before and after each test makes every test start from a newly
        // built ConfigManager.
        TestData.resetConfig();
        server = new TestData.Server();
        // ConfigManager.HOST is a fixed name: the JVM's proxy setting points it at the local server
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.url().replaceAll(".*:", ""));
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
        TestData.resetConfig();
    }

    @Test
    public void onlineConfigIsFetchedSavedAndUsedAfterARestart() throws Exception {
        ConfigManager config = ConfigManager.getInstance(ctx);
        // Before any update, BannerDelay is "10" and the promote list is empty.
        assertEquals("10", config.getConfigParams("BannerDelay"));
        assertEquals(0, config.getAdConfig().getJSONArray("promote").length());
        JSONObject online = TestData.shippedConfig();
        online.getJSONObject("fea").put("MoreApps", "http://127.0.0.1:9/more");
        server.files.put(PATH, online.toString().getBytes("UTF-8"));

        config.updateOnlineConfig(ctx);
        TestData.waitFor(() -> AdManager.getInstance().getMoreAppsLink(ctx).equals("http://127.0.0.1:9/more"));
        // Through a proxy the request line carries the full URL, so the recorded request includes
        // the fixed host.
        assertEquals("http://appcfg.example" + PATH, server.requests.get(0));
        // Rebuilding the manager shows that the fetched value was stored, not just held in memory.
        TestData.resetConfig();
        assertEquals("http://127.0.0.1:9/more", ConfigManager.getInstance(ctx).getConfigParams("MoreApps"));
    }

    @Test
    public void aBodyThatIsNotAConfigIsIgnoredAndASecondCallWithinTenMinutesDoesNothing() throws Exception {
        ConfigManager config = ConfigManager.getInstance(ctx);
        // This body has none of the shipped config's other content, and the test expects it to be
        // ignored, leaving "10".
        server.files.put(PATH, "{\"fea\": {\"BannerDelay\": \"3\"}}".getBytes());
        config.updateOnlineConfig(ctx);
        TestData.waitFor(() -> server.requests.size() == 1);
        // Sleeping and then idling the looper once lets any handling of the response finish before
        // the check.
        Thread.sleep(200);
        TestData.waitFor(() -> true);
        assertEquals("10", config.getConfigParams("BannerDelay"));

        server.files.put(PATH, TestData.shippedConfig().toString().getBytes());
        config.updateOnlineConfig(ctx);
        Thread.sleep(300);
        // The second update made no request, so the count is still one.
        assertEquals(1, server.requests.size());
        TestData.resetConfig();
        // After a restart, "10" still holds, so the ignored body was never saved.
        assertEquals("10", ConfigManager.getInstance(ctx).getConfigParams("BannerDelay"));
    }

    @Test
    public void adAndAppSettings() throws Exception {
        AdManager ads = AdManager.getInstance();
        // Defaults with the shipped config: channel "qihu", version "1.0", no review, no update,
        // app and splash ids "empty", splash off and interval 60; testAll must also run without
        // throwing.
        assertEquals("qihu", ads.getMeta(ctx, "UMENG_CHANNEL"));
        assertEquals("1.0", ads.getVersionName(ctx));
        assertFalse(ads.InReview(ctx));
        assertFalse(ads.canAppUpdate(ctx));
        assertEquals("empty", ads.getAppId(ctx));
        assertEquals("empty", ads.getSplashUnitId(ctx));
        assertFalse(ads.shouldSplashAd(ctx));
        assertEquals(60, ads.getSplashInterval(ctx));
        ads.testAll(ctx);

        JSONObject config = TestData.shippedConfig();
        // The review key carries the channel and version asserted above.
        config.getJSONObject("fea").put("LfReview_qihu_1.0", "1").put("UpdateApp", "1")
                .put("BaiduAppId", "4242").put("LfAdSplashInterval", "1");
        TestData.useConfig(config);
        assertTrue(ads.InReview(ctx));
        assertTrue(ads.canAppUpdate(ctx));
        // no splash again until the interval has passed
        assertTrue(ads.shouldSplashAd(ctx));
        ads.setNoSplashAd(ctx);
        assertFalse(ads.shouldSplashAd(ctx));
        // With the interval at "1", splash is allowed again within waitFor's ten-second limit.
        TestData.waitFor(() -> ads.shouldSplashAd(ctx));

        config.getJSONObject("fea").put("LfAdSplashInterval", "soon").put("BaiduAppId", "");
        TestData.useConfig(config);
        // A non-numeric interval reads as -1, and with it and an empty app id no splash is shown.
        assertEquals(-1, ads.getSplashInterval(ctx));
        assertFalse(ads.shouldSplashAd(ctx));
    }

    @Test
    public void launchCountCountsUp() {
        AdManager ads = AdManager.getInstance();
        assertEquals(0, ads.getLaunchCount(ctx));
        // touchAppAtLaunch returns the count before adding one: 0, then 1, leaving 2.
        assertEquals(0, ads.touchAppAtLaunch(ctx));
        assertEquals(1, ads.touchAppAtLaunch(ctx));
        assertEquals(2, ads.getLaunchCount(ctx));
    }
}
