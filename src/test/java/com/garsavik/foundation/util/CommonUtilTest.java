/*
 * Tests CommonUtil's preference, device-string, intent and HTTP helpers against the Robolectric
 * application, its shadows and a local TestData.Server. Preference helpers read unset values as
 * empty strings and malformed stored JSON as an empty list. The intent tests check share, browser
 * and group-join intents, and the HTTP tests compare a live server with a port that was just
 * freed, and httpPing on and off the main thread.
 */
package com.garsavik.foundation.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.garsavik.foundation.TestData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {
    /**
     * Each test uses the application as its context.
     */
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Test
    public void deviceAndPreferenceHelpers() throws Exception {
        // Expects the digest as 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CommonUtil.getMD5("abc"));
        assertTrue(CommonUtil.isFirst(ctx));
        CommonUtil.setFirst(ctx);
        assertFalse(CommonUtil.isFirst(ctx));
        // An unset preference reads as "" rather than null.
        assertEquals("", CommonUtil.getPrefValue(ctx, "PromoteTS"));
        CommonUtil.setPrefValue(ctx, "PromoteTS", "12");
        assertEquals("12", CommonUtil.getPrefValue(ctx, "PromoteTS"));
        assertEquals(0, CommonUtil.getDlList(ctx).length());
        // The truncated array "[1," makes getDlList fall back to an empty array instead of
        // throwing.
        ctx.getSharedPreferences("dl_info", Context.MODE_PRIVATE).edit().putString("dlList", "[1,").commit();
        assertEquals(0, CommonUtil.getDlList(ctx).length());
        ctx.getSharedPreferences("dl_info", Context.MODE_PRIVATE).edit().putString("dlList", "[1,2]").commit();
        assertEquals(2, CommonUtil.getDlList(ctx).length());

        assertEquals("qihu", CommonUtil.getMeteDataByKey(ctx, "UMENG_CHANNEL"));
        // A meta-data key absent from the manifest reads as "".
        assertEquals("", CommonUtil.getMeteDataByKey(ctx, "app_channel"));
        String did = CommonUtil.getAndroidId(ctx);
        assertTrue(CommonUtil.getCommonString(ctx).matches("&model=.*&brand=.*&osv=.*&ver=1\\.0&did=" + did));
        String param = CommonUtil.getCommonParam(ctx);
        // iswifi is false because no Wi-Fi network was set in this test, and ch is empty.
        assertTrue(param, param.matches("aid=" + did + "&network=\\d+&model=.*&ver=1\\.0&tz=.*&iswifi=false&ch=&ts=\\d+"));
        assertTrue(CommonUtil.isInstalled(ctx, ctx.getPackageName()));
        assertFalse(CommonUtil.isInstalled(ctx, "com.example.none"));
        assertEquals(ctx.getResources().getDisplayMetrics(), CommonUtil.getDisplayMetrics(ctx));
        // A null user agent is read back as "".
        CommonUtil.setUserAgent(null);
        assertEquals("", CommonUtil.getCurrentUserAgent());
        CommonUtil.setUserAgent("ua");
        assertEquals("ua", CommonUtil.getCurrentUserAgent());
        // Compressing a 2x2 bitmap must yield a non-empty stream.
        assertTrue(CommonUtil.Bitmap2InputStream(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), 100).available() > 0);
    }

    @Test
    public void isWifiFollowsTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(CommonUtil.isWifi(ctx));
        // With no active network at all, isWifi answers false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(CommonUtil.isWifi(ctx));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void dp2pxRoundsToTheNearestPixel() {
        // hdpi density is 1.5: 3 dp gives 4.5, returned as 5, and -3 dp gives -4.5, returned as
        // -4, consistent with Math.round.
        assertEquals(5, CommonUtil.dp2px(ctx, 3));
        assertEquals(-4, CommonUtil.dp2px(ctx, -3));
    }

    @Test
    public void intents() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The share intent wraps an ACTION_SEND text/plain intent in a chooser, with "desc" as the
        // text and "Share" as the subject.
        CommonUtil.share(ctx, new JSONObject().put("desc", "see this"));
        Intent chooser = shadowOf(ctx).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Share", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("see this", share.getStringExtra(Intent.EXTRA_TEXT));

        CommonUtil.openBrowser(activity, "http://127.0.0.1:9/x");
        Intent plain = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("http://127.0.0.1:9/x"), plain.getData());
        // With no browser package installed the VIEW intent has no component, leaving the choice
        // to the system.
        assertEquals(null, plain.getComponent());
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.android.browser";
        // Installing the browser package and resolving its launcher activity makes openBrowser aim
        // the intent at that package.
        shadowOf(ctx.getPackageManager()).installPackage(browser);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.android.browser");
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(launch, TestData.resolveInfo("com.android.browser", "Main"));
        CommonUtil.openBrowser(activity, "http://127.0.0.1:9/y");
        Intent chosen = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.browser", chosen.getComponent().getPackageName());
        assertEquals(Intent.ACTION_VIEW, chosen.getAction());

        // With activity checking on, starting an unresolvable intent throws, so joinQQGroup
        // reports false; with it off the start succeeds and it reports true.
        shadowOf(ctx).checkActivities(true);
        assertFalse(CommonUtil.joinQQGroup(activity, "k"));
        shadowOf(ctx).checkActivities(false);
        assertTrue(CommonUtil.joinQQGroup(activity, "k"));
        // The key is appended URL-encoded, "&k=k" becoming "%26k%3Dk".
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().endsWith("%26k%3Dk"));
    }

    @Test
    public void httpHelpersAgainstALocalServerAndAClosedPort() throws Exception {
        TestData.Server server = new TestData.Server();
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves it refusing connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String closed = "http://127.0.0.1:" + closedPort + "/";
        try {
            server.files.put("/ok", "hello".getBytes());
            assertEquals("hello", CommonUtil.getHttpData(server.url() + "/ok"));
            // 1020 ASCII bytes put the following multibyte UTF-8 characters across the 1024-byte
            // mark, checking the text still decodes intact.
            String text = new String(new char[1020]).replace('\0', 'a') + "小兔子乖乖";
            server.files.put("/zh", text.getBytes("UTF-8"));
            assertEquals(text, CommonUtil.getHttpData(server.url() + "/zh"));
            // A 404 and a refused connection both give "".
            assertEquals("", CommonUtil.getHttpData(server.url() + "/missing"));
            assertEquals("", CommonUtil.getHttpData(closed));
            assertTrue(CommonUtil.httpPingForceInMain(ctx, server.url() + "/ok"));
            assertFalse(CommonUtil.httpPingForceInMain(ctx, closed));
            // on the main thread it pings on a worker and answers true at once
            assertTrue(CommonUtil.httpPing(ctx, closed));
            int before = server.requests.size();
            assertTrue(CommonUtil.httpPing(ctx, server.url() + "/ok"));
            // The request reaching the server later shows the main-thread ping still runs in the
            // background.
            TestData.waitFor(() -> server.requests.size() == before + 1);
            // off it, the answer is the ping's
            AtomicBoolean up = new AtomicBoolean(), down = new AtomicBoolean(true);
            Thread worker = new Thread(() -> {
                up.set(CommonUtil.httpPing(ctx, server.url() + "/ok"));
                down.set(CommonUtil.httpPing(ctx, closed));
            });
            worker.start();
            worker.join();
            assertTrue(up.get());
            assertFalse(down.get());
            // pings leave other connections following redirects
            assertTrue(java.net.HttpURLConnection.getFollowRedirects());
        } finally {
            server.stop();
        }
    }
}
