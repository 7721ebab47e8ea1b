/*
 * Tests PromoteManager.checkPromote against a local TestData.Server serving a PNG as the promo
 * image and a 300-byte apk, with one promote item placed in the config's ad section. Type -1 items
 * open a page in WebViewActivity; type 1 items offer an install when the apk is cached as
 * pkg_version.apk in the promote cache, or download it on Wi-Fi without showing a dialog. The
 * PromoteTS preference holds the last show time in seconds, and tests move it back 25 hours to get
 * past the show interval. Images are cached under the MD5 of their URL, so a second show reuses
 * the file.
 */
package com.garsavik.foundation.promote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;

import com.garsavik.blhvideo.R;
import com.garsavik.foundation.TestData;
import com.garsavik.foundation.util.CommonUtil;
import com.garsavik.foundation.util.LFFileUtil;
import com.garsavik.foundation.widget.web.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromoteManagerTest {
    private TestData.Server server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new TestData.Server();
        // Real PNG bytes, so the dialog's ImageView gets a decodable drawable.
        server.files.put("/promo.gif", Files.readAllBytes(Paths.get("src/main/res/drawable/player_play.png")));
        // The Wi-Fi test waits for exactly this length to know the download completed.
        server.files.put("/game.apk", new byte[300]);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        TestData.resetConfig();
    }

    private void promote(int type) throws Exception {
        // Type 1 points at the served apk; any other type gets a page URL that is only carried in
        // the intent, never fetched.
        JSONObject item = new JSONObject().put("type", type).put("image", server.url() + "/promo.gif")
                .put("url", type == 1 ? server.url() + "/game.apk" : "http://127.0.0.1:9/promo")
                .put("pkg", "com.example.game").put("version", 3);
        JSONObject config = TestData.shippedConfig();
        config.getJSONObject("ad").put("promote", new JSONArray().put(item));
        TestData.useConfig(config);
    }

    private Dialog waitForDialog() throws Exception {
        TestData.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    private static File apk() {
        // Cache name built from pkg and version: com.example.game plus "_3.apk".
        return new File(LFFileUtil.getPromoteCachePath() + "/com.example.game_3.apk");
    }

    @Test
    public void urlPromotionDownloadsTheImageOnceShowsItAndOpensThePage() throws Exception {
        promote(-1);
        PromoteManager.getInstance().checkPromote(activity);
        Dialog dialog = waitForDialog();
        assertTrue(dialog instanceof GifDialog && dialog.isShowing());
        File image = new File(LFFileUtil.getPromoteCachePath() + "/" + CommonUtil.getMD5(server.url() + "/promo.gif"));
        assertTrue(image.exists());
        long now = System.currentTimeMillis() / 1000;
        // PromoteTS is stored in seconds at show time, so it must be within five seconds of now.
        assertTrue(now - Long.parseLong(CommonUtil.getPrefValue(activity, "PromoteTS")) < 5);
        ImageView gif = dialog.findViewById(R.id.gif_imageview);
        assertNotNull(gif.getDrawable());

        gif.performClick();
        assertFalse(dialog.isShowing());
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/promo", page.getStringExtra("webview_activity_key"));

        // within the interval nothing shows
        ShadowDialog.reset();
        PromoteManager.getInstance().checkPromote(activity);
        // PromoteTS was just written, so this check must show nothing; the pause gives any
        // background work time to post before asserting.
        Thread.sleep(300);
        TestData.waitFor(() -> true);
        assertNull(ShadowDialog.getLatestDialog());

        // past it, the cached image shows again without a download
        CommonUtil.setPrefValue(activity, "PromoteTS", "" + (now - 25 * 3600));
        PromoteManager.getInstance().checkPromote(activity);
        Dialog again = waitForDialog();
        // Still one request for the image, so the cached file was reused.
        assertEquals(1, server.count("/promo.gif"));
        // close and outside taps dismiss
        again.findViewById(R.id.close).performClick();
        assertFalse(again.isShowing());
        assertTrue(shadowOf(again).isCancelableOnTouchOutside());

        // a screen that finishes before a new image arrives shows no dialog
        ShadowDialog.reset();
        // Deleting the image forces a new download, and finishing the activity first means the
        // dialog must not appear when the download ends.
        image.delete();
        CommonUtil.setPrefValue(activity, "PromoteTS", "" + (now - 25 * 3600));
        activity.finish();
        PromoteManager.getInstance().checkPromote(activity);
        // Waiting for the file proves the download completed, so the absence of a dialog is not a
        // timing accident.
        TestData.waitFor(image::exists);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void appPromotionWithTheApkCachedOffersTheInstall() throws Exception {
        promote(1);
        // An empty file at the expected path counts as cached, so the click offers an install
        // instead of a download.
        new FileOutputStream(apk()).close();
        PromoteManager.getInstance().checkPromote(activity);
        Dialog dialog = waitForDialog();
        dialog.findViewById(R.id.gif_imageview).performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk().getPath(), install.getData().getPath());
    }

    @Test
    public void appPromotionWithoutTheApkDownloadsItOnWifi() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is required for the apk download to start.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        promote(1);
        PromoteManager.getInstance().checkPromote(activity);
        // Download done once all 300 bytes are on disk; this path shows no dialog.
        TestData.waitFor(() -> apk().length() == 300);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aTapOutsideTheImageDismisses() throws Exception {
        GifDialog dialog = new GifDialog(activity).Builder();
        dialog.show();
        // The close button's parent is the dialog root; tapping the root outside the image
        // dismisses it.
        View root = ((android.view.ViewGroup) dialog.findViewById(R.id.close).getParent());
        root.performClick();
        assertFalse(dialog.isShowing());
    }
}
