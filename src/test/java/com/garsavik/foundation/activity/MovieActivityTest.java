/*
 * Runs MovieActivity under Robolectric on categories built by TestData and checks what it shows
 * and plays. That covers the chosen episode and its history entry, the player controls and their
 * timers, episode changes by row click and on completion with wrap-around, and caching of the
 * video on Wi-Fi but not on a mobile network. Each test opens the screen through start(), and the
 * controller kept there lets destroy() tear the screen down after the test.
 */
package com.garsavik.foundation.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.garsavik.foundation.CacheManager;
import com.garsavik.foundation.TestData;

import com.garsavik.blhvideo.R;
import com.garsavik.foundation.model.CRCategoryObject;
import com.garsavik.foundation.model.CRHistoryObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.TimerTask;

import static com.garsavik.foundation.TestData.category;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MovieActivityTest {
    private ActivityController<MovieActivity> controller;

    /**
     * Passes the category and start index as the "Cate" and "index" extras. setup() runs create,
     * start and resume, so the screen is playing when this returns.
     */
    private MovieActivity start(CRCategoryObject cate, int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieActivity.class)
                .putExtra("Cate", cate).putExtra("index", index);
        controller = Robolectric.buildActivity(MovieActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void destroy() {
        if (controller != null) {
            // Runs only if the test left a live controller; tests that destroy it themselves set
            // it to null.
            controller.pause().stop().destroy();
        }
    }

    private static int playIcon(ListView list, int row) {
        // Builds a fresh row with no view to reuse, so the visibility reflects the adapter's
        // current playing index.
        View item = list.getAdapter().getView(row, null, list);
        return item.findViewById(R.id.playIcon).getVisibility();
    }

    @Test
    public void watchCategoryShowsAndPlaysTheChosenEpisode() throws Exception {
        // Index 1 picks the second episode, 102.
        MovieActivity activity = start(category("http://127.0.0.1:9", 101, 102), 1);

        assertEquals("Episode 102", ((TextView) activity.findViewById(R.id.titleView)).getText().toString());
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.INVISIBLE, playIcon(list, 0));
        assertEquals(View.VISIBLE, playIcon(list, 1));
        VideoView video = activity.findViewById(R.id.movieVideoView);
        assertEquals("http://127.0.0.1:9/v102.mp4", shadowOf(video).getVideoPath());
        // Opening an episode records one history entry for it.
        List<CRHistoryObject> history = CRHistoryObject.getHistory();
        assertEquals(1, history.size());
        assertEquals("102", history.get(0).episodeObject.episodeId);
        // The activity has set this result code by the time setup returns.
        assertEquals(54321, shadowOf(activity).getResultCode());
    }

    private static void animate() {
        // Advances the main looper by 600 ms, so show and hide animations run to their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static int drawable(View v) {
        // Tells the play and pause pictures apart by the resource the background was created from.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private static void tap(MovieActivity a) {
        a.findViewById(R.id.functionButton).performClick();
        animate();
    }

    @Test
    public void playerControlsShowHidePauseSeekLockAndBack() throws Exception {
        MovieActivity a = start(category("http://127.0.0.1:9", 101, 102), 0);
        View controls = a.findViewById(R.id.playControl);
        View progress = a.findViewById(R.id.playProgress);
        View list = a.findViewById(R.id.listContentView);
        // Controls start hidden; each tap toggles the controls, the progress bar and the list
        // together.
        assertEquals(View.INVISIBLE, controls.getVisibility());
        tap(a);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        tap(a);
        assertEquals(View.INVISIBLE, controls.getVisibility());
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, list.getVisibility());

        // pause and resume swap the button's picture
        VideoView video = a.findViewById(R.id.movieVideoView);
        Button pause = a.findViewById(R.id.pauseButton);
        // Each press toggles the video between paused and started and swaps the button background
        // to match.
        pause.performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        assertEquals(R.drawable.player_play, drawable(pause));
        pause.performClick();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(R.drawable.player_pause, drawable(pause));

        // the seek bar seeks only when the drag ends
        SeekBar seekBar = a.findViewById(R.id.seekBar);
        // With max 100000 and progress 4000, the position stays 0 until the drag-end callback,
        // then becomes 4000 ms.
        seekBar.setMax(100000);
        seekBar.setProgress(4000);
        assertEquals(0, video.getCurrentPosition());
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(4000, video.getCurrentPosition());

        // lock: controls go, taps do nothing, a long press on unlock brings them back
        tap(a);
        a.findViewById(R.id.lockButton).performClick();
        animate();
        View unlock = a.findViewById(R.id.unlockButton);
        assertEquals(View.VISIBLE, unlock.getVisibility());
        assertEquals(View.INVISIBLE, controls.getVisibility());
        tap(a);
        assertEquals(View.INVISIBLE, controls.getVisibility());
        unlock.performLongClick();
        animate();
        // The unlock button ends up GONE, not INVISIBLE, once the controls return.
        assertEquals(View.GONE, unlock.getVisibility());
        assertEquals(View.VISIBLE, controls.getVisibility());

        // pausing and resuming the screen keeps the position, and the wake lock is held only while shown
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // seekTo(0) moves the player off 4000 while the screen is paused, so reading 4000 after
        // resume shows that the saved position was restored.
        video.seekTo(0);
        controller.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(4000, video.getCurrentPosition());

        // after an episode change from the paused state, one tap pauses
        pause.performClick();
        ((ListView) a.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        // Sequence: pause, choose row 1, then press once; the video ends up paused, showing the
        // play picture.
        pause.performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        assertEquals(R.drawable.player_play, drawable(pause));

        a.findViewById(R.id.backButton).performClick();
        assertTrue(a.isFinishing());

        // once destroyed, its progress and auto-hide timers are cancelled
        controller.pause().stop().destroy();
        // Cleared so the @After method does not destroy the screen a second time.
        controller = null;
        TimerTask none = new TimerTask() { public void run() { } };
        // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, which
        // shows both timers were stopped.
        assertThrows(IllegalStateException.class, () -> a.seekbarTimer.schedule(none, 1));
        assertThrows(IllegalStateException.class, () -> a.playControlTimer.schedule(none, 1));
    }

    @Test
    public void controlsHideByThemselvesAfterFiveSeconds() throws Exception {
        MovieActivity a = start(category("http://127.0.0.1:9", 101), 0);
        tap(a);
        // Four seconds of real time pass with the controls still up. The wait below then keeps
        // animating until they hide, failing after ten seconds.
        Thread.sleep(4000);
        animate();
        View controls = a.findViewById(R.id.playControl);
        assertEquals(View.VISIBLE, controls.getVisibility());
        TestData.waitFor(() -> {
            animate();
            return controls.getVisibility() == View.INVISIBLE;
        });
    }

    @Test
    public void changeEpisodeByRowClickAndOnCompletionWrapping() throws Exception {
        MovieActivity a = start(category("http://127.0.0.1:9", 101, 102, 103), 1);
        ListView list = a.findViewById(R.id.listView);
        TextView title = a.findViewById(R.id.titleView);
        VideoView video = a.findViewById(R.id.movieVideoView);

        // Row position 2 switches to 103 and adds a second history entry after the starting 102.
        list.performItemClick(null, 2, 2);
        assertEquals("Episode 103", title.getText().toString());
        assertEquals("http://127.0.0.1:9/v103.mp4", shadowOf(video).getVideoPath());
        assertEquals(View.VISIBLE, playIcon(list, 2));
        assertEquals(View.INVISIBLE, playIcon(list, 1));
        assertEquals(2, CRHistoryObject.getHistory().size());

        // the last episode ends: the first plays
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // When the last episode, index 2, completes, playback wraps to index 0 and starts; the
        // next completion moves on to 102.
        assertEquals("Episode 101", title.getText().toString());
        assertEquals("http://127.0.0.1:9/v101.mp4", shadowOf(video).getVideoPath());
        assertEquals(View.VISIBLE, playIcon(list, 0));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals("Episode 102", title.getText().toString());
    }

    private static void network(int type) {
        // Makes the shadow ConnectivityManager report a connected network of the given type, for
        // example TYPE_WIFI.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void onWifiAnUncachedEpisodeDownloadsAndNextPlayUsesTheFile() throws Exception {
        TestData.Server server = new TestData.Server();
        try {
            server.files.put("/v201.mp4", new byte[5000]);
            network(ConnectivityManager.TYPE_WIFI);
            CRCategoryObject cate = category(server.url(), 201);
            start(cate, 0);
            File mp4 = new File(CacheManager.sharedManager().getVideoCachePath("201"));
            // Waits until all 5000 bytes are in the cache file; the episode JSON is stored as
            // well.
            TestData.waitFor(() -> mp4.length() == 5000);
            assertTrue(new File(CacheManager.sharedManager().getVideoObjectPath("201")).exists());
            assertFalse(CacheManager.sharedManager().isDownloading("201"));

            controller.pause().stop().destroy();
            // The restarted screen plays the local file, and the server saw just one video request
            // in total.
            VideoView video = start(cate, 0).findViewById(R.id.movieVideoView);
            assertEquals(mp4.getPath(), shadowOf(video).getVideoPath());
            assertEquals(1, server.count(".mp4"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void onMobileNetworkNothingDownloads() throws Exception {
        TestData.Server server = new TestData.Server();
        try {
            server.files.put("/v202.mp4", new byte[10]);
            network(ConnectivityManager.TYPE_MOBILE);
            start(category(server.url(), 202), 0);
            // The sleep and one looper pass give a download time to start before the check that
            // none did.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(CacheManager.sharedManager().isDownloading("202"));
            assertEquals(0, server.count(".mp4"));
        } finally {
            server.stop();
        }
    }
}
