/*
 * Downloads episode videos into a "videos" folder and lists the cached episodes. Each episode is
 * saved as <id>.json metadata plus <id>.mp4, which downloads to <id>.mp4.tmp and is renamed on
 * success. Running downloads are tracked by task id in two maps: one holds the handlers that mark
 * a task active, and the other holds the caller's listener, which the internal callback forwards
 * to; finishTask clears both. allCaches rebuilds the list from the .json files, newest first.
 */
package com.garsavik.foundation;

import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.garsavik.foundation.model.CREpisodeObject;
import com.garsavik.foundation.util.LFFileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONObject;

public class CacheManager {
    final String TAG = "CacheManager";
    final String DL_FILE_TMP_EXT = ".tmp";

    /**
     * Null until allCaches first runs; reused until a forced refresh, so it does not pick up later
     * downloads or removals on its own.
     */
    private ArrayList<CREpisodeObject> mCacheEpisodes;
    /**
     * A key present here is what isDownloading treats as a running task.
     */
    private HashMap<String, HttpHandler> mDownloadingMap = new HashMap<>();
    /**
     * One listener per task; a later observeDownload replaces the earlier one.
     */
    private HashMap<String, RequestCallBack<File>> mRequestCallbacks = new HashMap<>();

    public CacheManager() {
    }

    /**
     * The holder class creates the single instance when this is first called.
     */
    public static final CacheManager sharedManager() {
        return SingletonHolder.instance;
    }

    public String getVideoDir() {
        String videoDir = LFFileUtil.getBasePath() + "videos";
        // Creates the directory on every call, so the path helpers work before any download has
        // run.
        LFFileUtil.createPath(videoDir);
        return videoDir;
    }

    public String getVideoObjectPath(String eid) {
        String cacheDir = getVideoDir();
        return cacheDir + "/" + eid + ".json";
    }

    public String getVideoCachePath(String eid) {
        String cacheDir = getVideoDir();
        return cacheDir + "/" + eid + ".mp4";
    }

    public void observeDownload(String taskId, RequestCallBack<File> cb) {
        // Ignored unless the task is running, so listeners can only attach to an active download.
        if (isDownloading(taskId)) {
            mRequestCallbacks.put(taskId, cb);
            Log.v(TAG, "add cb - " + cb.toString());
        }
    }

    public HttpHandler downloadFile(final String taskId, String urlString,  final String filePath,
                                    final RequestCallBack<File> dCallBack) {
        if (isDownloading(taskId)) {
            // A second request for a running task starts nothing and its callback is not
            // registered; use observeDownload to follow the existing one.
            return null;
        }
        RequestCallBack<File> cb = new RequestCallBack<File>() {
            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                Log.e(TAG, "success - " + taskId + ":" + filePath);
                File f = new File(filePath + DL_FILE_TMP_EXT);
                f.renameTo(new File(filePath));
                // The listener is looked up at each event, so one swapped in by observeDownload
                // receives all later events.
                RequestCallBack<File> taskCB = mRequestCallbacks.get(taskId);
                if (taskCB != null) {
                    taskCB.onSuccess(responseInfo);
                }
                // Clears both maps so isDownloading turns false and a new download for this id can
                // start.
                finishTask(taskId);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                RequestCallBack<File> taskCB = mRequestCallbacks.get(taskId);
                if (taskCB != null) {
                    taskCB.onLoading(total, current, isUploading);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.e(TAG, "fail - " + s);
                RequestCallBack<File> taskCB = mRequestCallbacks.get(taskId);
                if (taskCB != null) {
                    taskCB.onFailure(e, s);
                }
                finishTask(taskId);
            }

        };
        cb.setUserTag(taskId);
        cb.setRate(200);
        // Registered before the request starts so the earliest events already find the caller's
        // listener.
        mRequestCallbacks.put(taskId, dCallBack);
        HttpUtils http = new HttpUtils();
        // The request writes to the .tmp path; the final path is only produced by the rename in
        // onSuccess.
        HttpHandler handler = http.download(urlString, filePath + DL_FILE_TMP_EXT, true, false, cb);
        mDownloadingMap.put(taskId, handler);
        return handler;
    }

    public void finishTask(String taskId) {
        // Unknown ids are ignored; for a known one the handler is cancelled and detached before
        // both entries are removed.
        if (mDownloadingMap.containsKey(taskId)) {
            HttpHandler handler = mDownloadingMap.get(taskId);
            handler.cancel();
            handler.setRequestCallBack(null);
            mDownloadingMap.remove(taskId);
            mRequestCallbacks.remove(taskId);
        }
    }

    public boolean isDownloading(String taskId) {
        return mDownloadingMap.containsKey(taskId);
    }

    public void stopDownloadEpisode(CREpisodeObject epObject) {
        finishTask(epObject.episodeId);
    }

    public void downloadEpisode(CREpisodeObject epObject, RequestCallBack<File> cb) {
        String fileName = this.getVideoObjectPath(epObject.episodeId);
        Log.v(TAG, "download file - " + fileName);

        try {
            // The metadata is written first; if that fails the callback gets onFailure and no
            // download starts.
            try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(fileName))) {
                outputStreamWriter.write(epObject.toJSONObject().toString());
            }
            downloadFile(epObject.episodeId, epObject.episodeVideoURL, this.getVideoCachePath(epObject.episodeId), cb);
        } catch (Exception e) {
            Log.e(TAG, "write json file error - " + fileName);
            if (cb != null) {
                cb.onFailure(new HttpException(e), e.getMessage());
            }
        }
    }

    public ArrayList<CREpisodeObject> allCaches(boolean forceUpdate) {
        // Returns the stored list unless a refresh is forced or none has been built yet.
        if (forceUpdate == false && mCacheEpisodes != null) {
            return mCacheEpisodes;
        }

        try {
            mCacheEpisodes = new ArrayList<CREpisodeObject>();
            String basePath = this.getVideoDir();
            File local = new File(basePath);
            // construct FilenameFilter use json
            File[] epfiles = local.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".json");
                }
            });
            ArrayList<File> epFileList = new ArrayList<File>();
            // listFiles returns null when the folder can't be listed; the exception that follows
            // is caught below and an empty list is returned.
            for (int i = 0; i < epfiles.length; i++) {
                epFileList.add(epfiles[i]);
            }
            // sort epfiles, for the downloading date
            Collections.sort(epFileList, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // Comparing rhs to lhs puts the newest modification time first.
                    return Long.compare(rhs.lastModified(), lhs.lastModified());
                }
            });

            for (int i = 0; i < epFileList.size(); i++) {
                File f = epFileList.get(i);
                String filename = f.getAbsolutePath();
                Log.v(TAG, "has file - " + filename);

                try (InputStream inputStream = new FileInputStream(f)) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                    String receiveString = "";
                    StringBuilder stringBuilder = new StringBuilder();
                    while ((receiveString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(receiveString);
                    }
                    CREpisodeObject ep = CREpisodeObject.json2EpisodeObject(new JSONObject(stringBuilder.toString()));
                    // the download date is taken from the file's modification time
                    ep.episodeDownloadDate = f.lastModified();
                    mCacheEpisodes.add(ep);
                } catch (Exception e) {
                    // a broken file skips only its own episode
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After an outer failure this returns whatever had been added, possibly an empty list.
        return mCacheEpisodes;
    }

    public void removeCache(CREpisodeObject ep) {
        // Deletes the metadata, the finished video and the partial download; missing files are
        // skipped silently, and the running download and the stored list are left as they are.
        String objFile = getVideoObjectPath(ep.episodeId);
        File file = new File(objFile);
        file.delete();
        String mp4File = getVideoCachePath(ep.episodeId);
        file = new File(mp4File);
        file.delete();
        String tmpFile = mp4File + DL_FILE_TMP_EXT;
        file = new File(tmpFile);
        file.delete();

    }

    private static class SingletonHolder {
        private static final CacheManager instance = new CacheManager();
    }
}
