/*
 * Opens the movie screen from the command line, the way the category list would, using a category
 * JSON file and an episode index given as system properties. The category is parsed into a
 * CRCategoryObject and passed with the index on the intent that starts MovieActivity under
 * Robolectric. Output lists the title, one line per list row with a mark on the row whose play
 * icon is visible, the path given to the video view, and each history entry with its play count.
 */
package com.garsavik.example;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.garsavik.blhvideo.R;
import com.garsavik.foundation.activity.MovieActivity;
import com.garsavik.foundation.model.CRCategoryObject;
import com.garsavik.foundation.model.CRHistoryObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does what the category list screen does (parses a category of the server's shape,
 * puts it and an index on an intent, starts MovieActivity), then prints what the screen shows.
 * Run by the README's start command with -Dcategory=FILE -Dindex=N.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMovie {
    @Test
    public void start() throws Exception {
        // The file is read as UTF-8. Without -Dcategory, the path example/category.json is used,
        // relative to the working directory.
        String json = new String(Files.readAllBytes(Paths.get(System.getProperty("category", "example/category.json"))), "UTF-8");
        CRCategoryObject cate = CRCategoryObject.categoryFromJSONData(new JSONObject(json));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieActivity.class);
        intent.putExtra("Cate", cate);
        // The index picks the starting episode and is 0 when -Dindex is absent. A value that is
        // not a number makes parseInt throw before the screen starts.
        intent.putExtra("index", Integer.parseInt(System.getProperty("index", "0")));
        // setup() runs the activity through create, start and resume, so the views read below are
        // already filled in.
        MovieActivity activity = Robolectric.buildActivity(MovieActivity.class, intent).setup().get();

        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.titleView)).getText());
        ListView list = activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no view to reuse. Row i is named from
            // cate.episodeItems at the same position, so the adapter must list episodes in the
            // category's order.
            View row = list.getAdapter().getView(i, null, list);
            boolean playing = row.findViewById(R.id.playIcon).getVisibility() == View.VISIBLE;
            System.out.println("Row " + i + ": " + cate.episodeItems.get(i).episodeName + (playing ? "  [playing]" : ""));
        }
        // The shadow reports the path last handed to the VideoView: a URL, or a cached file when
        // one exists.
        System.out.println("Plays: " + shadowOf((VideoView) activity.findViewById(R.id.movieVideoView)).getVideoPath());
        for (CRHistoryObject h : CRHistoryObject.getHistory()) {
            System.out.println("History: " + h.episodeObject.episodeId + " " + h.episodeObject.episodeName + ", times " + h.times);
        }
    }
}
