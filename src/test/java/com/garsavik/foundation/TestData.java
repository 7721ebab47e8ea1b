/*
 * Builds episode and category JSON in the server's shape, with media URLs under a given base, so
 * parsed objects point at a Server instance. The config helpers write a config file where the
 * online update saves it and clear ConfigManager's singleton by reflection, so the next
 * getInstance reads anew. waitFor is how tests let background work post to the main looper and
 * then run it.
 */
package com.garsavik.foundation;

import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.garsavik.foundation.model.CRCategoryObject;
import com.garsavik.foundation.util.LFFileUtil;
import com.garsavik.foundation.model.CREpisodeObject;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared test data: server-shaped JSON, a local HTTP server, and a wait on the main looper. */
public class TestData {

    /**
     * Vid 301 with base B gives the title "Episode 301", the video B/v301.mp4 and the thumbnail
     * B/thumb301.png with its suffix, matching the paths tests serve.
     */
    public static JSONObject episodeJson(int vid, String base) throws Exception {
        return new JSONObject().put("title", "Episode " + vid).put("vid", vid)
                .put("image", base + "/thumb" + vid + ".png@w_200").put("url", base + "/v" + vid + ".mp4")
                .put("viewcount", "7").put("subcateid", 9).put("channelid", "c1").put("desc", "d" + vid);
    }

    public static JSONObject categoryJson(String base, int... vids) throws Exception {
        JSONArray items = new JSONArray();
        for (int vid : vids) {
            items.put(episodeJson(vid, base));
        }
        // count is the number of episodes as a string, for example "3" for three vids.
        return new JSONObject().put("subcateid", 9).put("subcatename", "Songs").put("game", "g")
                .put("catetype", "t").put("icon", base + "/icon.png").put("count", "" + vids.length)
                .put("items", items);
    }

    public static CRCategoryObject category(String base, int... vids) throws Exception {
        return CRCategoryObject.categoryFromJSONData(categoryJson(base, vids));
    }

    /** The config that ships with the app. */
    public static JSONObject shippedConfig() throws Exception {
        // Read from the project's asset folder relative to the working directory, so tests must
        // run from the module root.
        return new JSONObject(new String(Files.readAllBytes(
                Paths.get("src/main/assets/com.garsavik.homecognition.a.config.json")), "UTF-8"));
    }

    /** Saves config where the online update saves it, and starts ConfigManager anew, as a restart would. */
    public static void useConfig(JSONObject config) throws Exception {
        // getResourcePath returns the folder without a trailing slash, hence the added "/".
        FileOutputStream out = new FileOutputStream(LFFileUtil.getResourcePath() + "/com.garsavik.homecognition.a.config.json");
        out.write(config.toString().getBytes("UTF-8"));
        out.close();
        resetConfig();
    }

    public static void resetConfig() throws Exception {
        // Setting the static field to null drops the instance. If no field has that name,
        // getDeclaredField throws NoSuchFieldException.
        Field instance = ConfigManager.class.getDeclaredField("cfgInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static ResolveInfo resolveInfo(String pkg, String activity) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = activity;
        return info;
    }

    /** Runs main-looper tasks until the condition holds, for at most 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs tasks posted to the main looper, such as callbacks from background threads,
            // before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The pause gives background threads time to make progress between passes.
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** An HTTP server on 127.0.0.1 answering each path with its bytes, and 404 otherwise. */
    public static class Server {
        public final Map<String, byte[]> files = new ConcurrentHashMap<>();
        public final ArrayList<String> requests = new ArrayList<>();
        private final HttpServer server;

        public Server() throws Exception {
            // Port 0 takes any free port, which url() reads back; a backlog of 0 uses the system
            // default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String uri = exchange.getRequestURI().toString();
                // The handler runs on the server's thread, so the list is locked while a request
                // is added.
                synchronized (requests) {
                    requests.add(uri);
                }
                // Files are looked up by path alone, while requests are recorded as the full URI,
                // including any query.
                byte[] body = files.get(exchange.getRequestURI().getPath());
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
        }

        /**
         * Counts recorded requests ending in the suffix; for example, ".mp4" counts video fetches.
         */
        public long count(String suffix) {
            synchronized (requests) {
                return requests.stream().filter(r -> r.endsWith(suffix)).count();
            }
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        public void stop() {
            // Stops at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
