/*
 * Drives WebViewActivity under Robolectric. Each test starts the activity with a url and an
 * optional title in the intent. It then plays the page's lifecycle by calling the WebViewClient
 * and WebChromeClient that the activity set on its ProgressWebView, read back through the shadow.
 * Finally it checks the progress bar, the title text, the close button and back handling. The
 * shadow web view only records loads and history, so no page is fetched.
 */
package com.garsavik.foundation.widget.web;

import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsavik.blhvideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Puts the url and title extras the activity reads, where a null title is stored as a null
     * extra, and runs it through create, start and resume with setup(); an exception from onCreate
     * leaves through this call.
     */
    private static WebViewActivity start(String url, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.WEBVIEW_ACTIVITY_KEY, url).putExtra(WebViewActivity.WEBVIEW_ACTIVITY_TITLE, title);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void loadsThePageTakesItsTitleShowsCloseOnASecondPageAndStepsBack() {
        WebViewActivity a = start("http://127.0.0.1:9/a", null);
        ProgressWebView web = a.findViewById(R.id.webview);
        TextView title = a.findViewById(R.id.title);
        View close = a.findViewById(R.id.close);
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        assertEquals("http://127.0.0.1:9/a", shadowOf(web).getLastLoadedUrl());

        client.onPageStarted(web, "http://127.0.0.1:9/a", null);
        // Takes the progress bar as the web view's first child. It shows at 40 with value 40, and
        // after progress 100 and onPageFinished it must be GONE.
        ProgressBar progress = (ProgressBar) web.getChildAt(0);
        chrome.onProgressChanged(web, 40);
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        chrome.onReceivedTitle(web, "Page A");
        chrome.onProgressChanged(web, 100);
        client.onPageFinished(web, "http://127.0.0.1:9/a");
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("Page A", title.getText().toString());
        assertEquals(View.GONE, close.getVisibility());

        // a link opens inside, and the second page brings the close button
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:9/b"));
        assertEquals("http://127.0.0.1:9/b", shadowOf(web).getLastLoadedUrl());
        // Close was GONE on the first page; starting a second page is what must show it.
        client.onPageStarted(web, "http://127.0.0.1:9/b", null);
        assertEquals(View.VISIBLE, close.getVisibility());

        // back steps through the history (the host's engine keeps it), then closes
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:9/a");
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:9/b");
        a.findViewById(R.id.back).performClick();
        // One goBack and the activity stays open; the second press must find nothing left to go
        // back to and finish.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void givenTitleStaysAndCloseFinishes() {
        WebViewActivity a = start("http://127.0.0.1:9/a", "Help");
        ProgressWebView web = a.findViewById(R.id.webview);
        // A title given in the intent must win over the one the page reports.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Page A");
        assertEquals("Help", ((TextView) a.findViewById(R.id.title)).getText().toString());
        a.findViewById(R.id.close).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void missingOrEmptyUrlThrows() {
        // A null url and an empty url must both make start fail with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> start(null, "Help"));
        assertThrows(IllegalArgumentException.class, () -> start("", null));
    }
}
