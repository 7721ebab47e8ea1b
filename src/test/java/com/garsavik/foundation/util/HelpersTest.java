/*
 * Tests the app's Log wrapper, ImageViewUtil height helpers, the font of YouYuanTextView and a
 * cookie-store class from the ads library. Log calls return UNLOGGABLE when filtered by LOG_LEVEL,
 * and CommonUtil.DEBUG lets every level through; both are static, so tearDown restores them after
 * each test. Messages are read back from ShadowLog under Log.TAG.
 */
package com.garsavik.foundation.util;

import android.content.Context;
import android.graphics.Typeface;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.mobads.openad.b.b;
import com.garsavik.foundation.view.YouYuanTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Static fields survive between tests, so these defaults must be restored or later tests
        // inherit the changed level.
        CommonUtil.DEBUG = false;
        Log.LOG_LEVEL = Log.INFO;
    }

    private static String lastLog() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Log.TAG);
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void logLevelsFilterAndDebugOpensAll() {
        assertEquals(Log.UNLOGGABLE, Log.v("hidden"));
        assertEquals(Log.UNLOGGABLE, Log.d("a", 3));
        assertNotEquals(Log.UNLOGGABLE, Log.i("a", null, 3));
        // Arguments are joined with a space after each and null as empty: "a" + " " + "" + " " +
        // "3" + " " gives "a  3 ".
        assertEquals("a  3 ", lastLog());
        assertNotEquals(Log.UNLOGGABLE, Log.e("failed", new RuntimeException("x")));
        // The exception's message is not added to the logged text.
        assertEquals("failed", lastLog());
        Log.LOG_LEVEL = Log.ASSERT;
        // At ASSERT level even an error call is filtered.
        assertEquals(Log.UNLOGGABLE, Log.e((String) null));
        CommonUtil.DEBUG = true;
        // DEBUG overrides the level, and a null message is logged as "".
        assertNotEquals(Log.UNLOGGABLE, Log.v((String) null));
        assertEquals("", lastLog());
        assertTrue(Log.isLoggable(Log.VERBOSE));
    }

    @Test
    public void imageHeightsFollowTheWidth() {
        ImageView image = new ImageView(ctx);
        // The layout gives a width of 1600 px, which the helpers scale: 16:9 gives 900, 1:1 gives
        // 1600, and a factor of 0.5 gives 800.
        image.layout(0, 0, 1600, 10);
        assertEquals(900, ImageViewUtil.setHeightWith16x9(image).getLayoutParams().height);
        assertEquals(1600, ImageViewUtil.setHeightWith1x1(image).getLayoutParams().height);
        assertEquals(800, ImageViewUtil.setHeight(image, 0.5).getLayoutParams().height);
        assertEquals(1600, image.getLayoutParams().width);
        // in a layout the parent's own params are kept, so it still measures
        LinearLayout parent = new LinearLayout(ctx);
        parent.addView(image);
        ImageViewUtil.setHeight(image, 0.25);
        parent.measure(0, 0);
        // The width is still 1600 from the earlier layout, so 0.25 gives 400, and measuring inside
        // the parent keeps that height.
        assertEquals(400, image.getMeasuredHeight());
    }

    @Test
    public void youYuanTextViewUsesTheAppFont() {
        Typeface font = new YouYuanTextView(ctx).getTypeface();
        // The typeface is loaded from the fonts/shaoer.ttf asset.
        assertEquals("fonts/shaoer.ttf", shadowOf(font).getFontDescription().getFamilyName());
    }

    @Test
    public void baiduCookieStoreSetsCookiesInCookieManager() throws Exception {
        // The static field is cleared first, so the assertion below shows which of the two
        // contexts passed in ends up stored.
        b.a = null;
        b.a(ctx);
        b.a(RuntimeEnvironment.getApplication().getBaseContext());
        assertSame(ctx, b.a);
        b store = new b();
        store.a("http://127.0.0.1:9/", "uid=7");
        // The value passed to the store must be readable from the platform CookieManager for that
        // URL.
        assertEquals("uid=7", CookieManager.getInstance().getCookie("http://127.0.0.1:9/"));
        assertEquals("", store.a("http://127.0.0.1:9/"));
        store.a();
        // The cookie is still in CookieManager after the no-argument call.
        assertEquals("uid=7", CookieManager.getInstance().getCookie("http://127.0.0.1:9/"));
    }
}
