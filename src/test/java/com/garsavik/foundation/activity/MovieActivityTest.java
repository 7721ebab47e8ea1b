package com.garsavik.foundation.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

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

import java.util.List;

import static com.garsavik.foundation.TestData.category;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MovieActivityTest {
    private ActivityController<MovieActivity> controller;

    private MovieActivity start(CRCategoryObject cate, int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieActivity.class)
                .putExtra("Cate", cate).putExtra("index", index);
        controller = Robolectric.buildActivity(MovieActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void destroy() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static int playIcon(ListView list, int row) {
        View item = list.getAdapter().getView(row, null, list);
        return item.findViewById(R.id.playIcon).getVisibility();
    }

    @Test
    public void watchCategoryShowsAndPlaysTheChosenEpisode() throws Exception {
        MovieActivity activity = start(category("http://127.0.0.1:9", 101, 102), 1);

        assertEquals("Episode 102", ((TextView) activity.findViewById(R.id.titleView)).getText().toString());
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.INVISIBLE, playIcon(list, 0));
        assertEquals(View.VISIBLE, playIcon(list, 1));
        VideoView video = activity.findViewById(R.id.movieVideoView);
        assertEquals("http://127.0.0.1:9/v102.mp4", shadowOf(video).getVideoPath());
        List<CRHistoryObject> history = CRHistoryObject.getHistory();
        assertEquals(1, history.size());
        assertEquals("102", history.get(0).episodeObject.episodeId);
        assertEquals(54321, shadowOf(activity).getResultCode());
    }
}
