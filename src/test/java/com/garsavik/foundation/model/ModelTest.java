/*
 * Tests the episode, history and category model classes using JSON built by TestData. Favorites
 * and history are read back through static getters, so the tests check duplicates, per-episode
 * counts and that clearing history leaves favorites. Parsing tests check field mapping, a round
 * trip through toJSONObject and json2EpisodeObject, and that a missing key leaves it and every
 * later field unset while earlier ones are kept.
 */
package com.garsavik.foundation.model;

import com.garsavik.foundation.TestData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /**
     * Used only to build URLs that are compared as strings.
     */
    private static final String BASE = "http://127.0.0.1:9";

    @Test
    public void favoritesAddListAndRemove() throws Exception {
        CREpisodeObject ep = CREpisodeObject.episodeFromJSONData(TestData.episodeJson(11, BASE));
        assertFalse(ep.isFavorited());
        ep.addToFavorite();
        // Adding the same episode twice still yields one favorite, as the size check below shows.
        ep.addToFavorite();
        assertTrue(ep.isFavorited());
        List<CREpisodeObject> favorites = CREpisodeObject.getFavorites();
        assertEquals(1, favorites.size());
        assertEquals("Episode 11", favorites.get(0).episodeName);
        ep.removeFromFavorite();
        assertFalse(ep.isFavorited());
        assertTrue(CREpisodeObject.getFavorites().isEmpty());
    }

    @Test
    public void historyCountsTimesPerEpisodeAndClears() throws Exception {
        CREpisodeObject a = CREpisodeObject.episodeFromJSONData(TestData.episodeJson(21, BASE));
        CREpisodeObject b = CREpisodeObject.episodeFromJSONData(TestData.episodeJson(22, BASE));
        // Two saves for episode 21 and one for 22 give two history entries, with times 2 and 1, so
        // history groups by episode.
        new CRHistoryObject(a).saveHistory();
        new CRHistoryObject(a).saveHistory();
        new CRHistoryObject(b).saveHistory();
        // Set here so the assertion after clearAll shows clearing history leaves favorites alone.
        a.addToFavorite();
        List<CRHistoryObject> history = CRHistoryObject.getHistory();
        assertEquals(2, history.size());
        for (CRHistoryObject h : history) {
            assertEquals(h.episodeObject.episodeId.equals("21") ? 2 : 1, h.times);
            assertTrue(h.historyts > 0);
        }
        CRHistoryObject.clearAll();
        assertTrue(CRHistoryObject.getHistory().isEmpty());
        assertTrue(a.isFavorited());
        // A JSON object with no keys produces a history object whose episodeObject is null instead
        // of an exception.
        assertNull(CRHistoryObject.json2HistoryObject(new JSONObject()).episodeObject);
    }

    @Test
    public void serverDataParsesAndRoundTrips() throws Exception {
        CRCategoryObject c = CRCategoryObject.categoryFromJSONData(TestData.categoryJson(BASE, 31, 32));
        assertEquals("9", c.categoryId);
        assertEquals("Songs", c.categoryName);
        assertEquals(2, c.count);
        CREpisodeObject ep = c.episodeItems.get(1);
        assertEquals("32", ep.episodeId);
        assertEquals(BASE + "/v32.mp4", ep.episodeVideoURL);
        assertEquals("9", ep.cateId);
        assertEquals("d32", ep.episodeDesc);
        // The 16:9 thumbnail URL is the thumb URL with "@w_600,f_png" appended.
        assertEquals(BASE + "/thumb32.png@w_600,f_png", ep.episodeThumbURL16x9());
        assertEquals(com.garsavik.foundation.util.CommonUtil.getMD5(ep.episodeThumbURL), ep.episodeThumbPath());

        CREpisodeObject copy = CREpisodeObject.json2EpisodeObject(ep.toJSONObject());
        assertEquals(ep.episodeName, copy.episodeName);
        assertEquals(ep.episodeThumbURL, copy.episodeThumbURL);
        assertEquals(ep.episodeChannelId, copy.episodeChannelId);
        assertTrue(copy.episodeDate > 0);
        // An empty object gives an empty video URL, while a missing key met during
        // episodeFromJSONData leaves later fields null.
        assertEquals("", CREpisodeObject.json2EpisodeObject(new JSONObject()).episodeVideoURL);
        assertEquals(2, CRCategoryObject.categoryFromJSONItems(TestData.categoryJson(BASE, 33, 34)).episodeItems.size());
    }

    @Test
    public void missingKeysStopParsingWhereTheyAre() throws Exception {
        JSONObject cate = TestData.categoryJson(BASE, 41);
        // Without "items" the name is still parsed but episodeItems stays null from both factory
        // methods.
        cate.remove("items");
        CRCategoryObject c = CRCategoryObject.categoryFromJSONData(cate);
        assertEquals("Songs", c.categoryName);
        assertNull(c.episodeItems);
        assertNull(CRCategoryObject.categoryFromJSONItems(cate).episodeItems);
        // Removing "catetype" keeps gameType, which is read earlier, but leaves categoryType null
        // and count 0, so count is read after catetype.
        cate.remove("catetype");
        c = CRCategoryObject.categoryFromJSONData(cate);
        assertEquals("g", c.gameType);
        assertNull(c.categoryType);
        assertEquals(0, c.count);

        JSONObject epJson = TestData.episodeJson(42, BASE);
        // With "channelid" gone, cateId is set while channel id and description stay null, so
        // description comes after it.
        epJson.remove("channelid");
        CREpisodeObject ep = CREpisodeObject.episodeFromJSONData(epJson);
        assertEquals("9", ep.cateId);
        assertNull(ep.episodeChannelId);
        assertNull(ep.episodeDesc);
    }
}
