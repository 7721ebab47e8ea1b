/*
 * Checks the episode cache against a local HTTP server. A download stores the episode JSON and the
 * video, reports progress and then ends; an observer can take over a download's callbacks; a
 * stopped or failed download leaves no cache; the cache list is sorted and can be emptied. Each
 * test gets its own server holding one 300000-byte video, and the server is stopped afterwards.
 */
package com.garsavik.foundation;

import com.garsavik.foundation.model.CRCategoryObject;
import com.garsavik.foundation.model.CREpisodeObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
    private final CacheManager cache = CacheManager.sharedManager();
    private TestData.Server server;

    /** Records what a download reports. */
    static class Recorder extends RequestCallBack<File> {
        /**
         * Starts at -1, so a positive value proves that onLoading reported bytes.
         */
        long loaded = -1;
        File result;
        String failure;

        public void onSuccess(ResponseInfo<File> info) { result = info.result; }
        public void onFailure(HttpException e, String msg) { failure = msg; }
        @Override
        public void onLoading(long total, long current, boolean isUploading) { loaded = current; }
    }

    @Before
    public void setUp() throws Exception {
        server = new TestData.Server();
        server.files.put("/v301.mp4", new byte[300000]);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private CREpisodeObject episode(int vid) throws Exception {
        // Builds an episode whose URLs point at this test's server; for example, vid 301 gives
        // <server>/v301.mp4, the file set up above.
        return CREpisodeObject.episodeFromJSONData(TestData.episodeJson(vid, server.url()));
    }

    @Test
    public void downloadEpisodeKeepsJsonAndVideoAndReportsProgress() throws Exception {
        CREpisodeObject ep = episode(301);
        Recorder cb = new Recorder();
        cache.downloadEpisode(ep, cb);
        // Checked right after the call, before the main looper runs, so the episode counts as
        // downloading at once.
        assertTrue(cache.isDownloading("301"));
        assertEquals(CREpisodeObject.State.Downloading, ep.updateCacheState());
        TestData.waitFor(() -> cb.result != null);

        assertTrue(cb.loaded > 0);
        assertFalse(cache.isDownloading("301"));
        assertEquals(CREpisodeObject.State.Cached, ep.updateCacheState());
        assertEquals(300000, new File(ep.getVideoCachedPath()).length());
        // No partial .tmp file may remain beside the finished video.
        assertFalse(new File(ep.getVideoCachedPath() + ".tmp").exists());
        // Passing true rereads the caches, and the stored JSON supplies the episode's name.
        ArrayList<CREpisodeObject> all = cache.allCaches(true);
        assertEquals(1, all.size());
        assertEquals("Episode 301", all.get(0).episodeName);
    }

    @Test
    public void observerTakesOverAndAStoppedDownloadReportsNothing() throws Exception {
        Recorder caller = new Recorder(), observer = new Recorder();
        cache.downloadEpisode(episode(301), caller);
        // A second request for an id that is already downloading is refused with null.
        assertNull(cache.downloadFile("301", server.url() + "/v301.mp4", "/tmp/never", caller));
        cache.observeDownload("301", observer);
        TestData.waitFor(() -> observer.result != null);
        // Once an observer is set, the original callback gets no result.
        assertNull(caller.result);

        CREpisodeObject other = episode(302);
        server.files.put("/v302.mp4", new byte[10]);
        cache.downloadEpisode(other, caller);
        cache.stopDownloadEpisode(other);
        assertFalse(cache.isDownloading("302"));
        // The sleep and one looper pass give any late callback time to arrive before the check
        // that none did.
        Thread.sleep(300);
        TestData.waitFor(() -> true);
        assertNull(caller.result);
        assertEquals(CREpisodeObject.State.NoCache, other.updateCacheState());
    }

    @Test
    public void aFailedDownloadReportsTheFailure() throws Exception {
        Recorder cb = new Recorder();
        cache.downloadEpisode(episode(404), cb);
        // The server has no file for vid 404, so it answers 404 and the download reports
        // onFailure.
        TestData.waitFor(() -> cb.failure != null);
        assertFalse(cache.isDownloading("404"));
        assertEquals(CREpisodeObject.State.NoCache, episode(404).updateCacheState());
    }

    /**
     * Fakes a finished cache: the episode's JSON with a chosen modification time, plus empty video
     * and .tmp files, so removal can be checked for all three.
     */
    private void cached(CREpisodeObject ep, long modified) throws Exception {
        File json = new File(cache.getVideoObjectPath(ep.episodeId));
        FileOutputStream out = new FileOutputStream(json);
        out.write(ep.toJSONObject().toString().getBytes());
        out.close();
        json.setLastModified(modified);
        new FileOutputStream(cache.getVideoCachePath(ep.episodeId)).close();
        new FileOutputStream(cache.getVideoCachePath(ep.episodeId) + ".tmp").close();
    }

    @Test
    public void cachesListNewestFirstAndRemoveDeletesJsonVideoAndTmp() throws Exception {
        CRCategoryObject cate = TestData.category(server.url(), 501, 502, 503);
        cached(cate.episodeItems.get(0), 1000000000000L);
        cached(cate.episodeItems.get(1), 1500000000000L);
        // The list is newest first by JSON modification time: 502 (1500000000000) comes before 501
        // (1000000000000), and that time becomes episodeDownloadDate.
        ArrayList<CREpisodeObject> all = cache.allCaches(true);
        assertEquals("502", all.get(0).episodeId);
        assertEquals("501", all.get(1).episodeId);
        assertEquals(1500000000000L, all.get(0).episodeDownloadDate);
        cached(cate.episodeItems.get(2), 1600000000000L);
        // With false, the held list is returned as it is, so the third cache, written after the
        // last reread, is not in it.
        assertSame(all, cache.allCaches(false));
        assertEquals(2, cache.allCaches(false).size());

        // Removing the category's first episode also drops 501's cache. 502 is then removed
        // through the episode and 503 through the manager, leaving no caches and an empty video
        // folder.
        cate.removeEpisode(0);
        assertEquals(2, cate.episodeItems.size());
        cate.episodeItems.get(0).removeCache();
        assertEquals(CREpisodeObject.State.NoCache, cate.episodeItems.get(0).getState());
        cache.removeCache(cate.episodeItems.get(1));
        assertEquals(0, cache.allCaches(true).size());
        assertEquals(0, new File(cache.getVideoDir()).list().length);
    }
}
