/*
 * Episode model filled either from server JSON or from its own stored JSON form, with a cache
 * state checked against CacheManager. Favorites live in the "favorite_info" SharedPreferences
 * file, keyed by episodeId with the toJSONObject string as the value, and getFavorites rebuilds
 * each one through json2EpisodeObject. mState changes only in updateCacheState, which
 * episodeFromJSONData, getVideoCachedPath and removeCache call; getState returns whatever value
 * was last computed.
 */
package com.garsavik.foundation.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.garsavik.beilehu.MyApplication;
import com.garsavik.foundation.CacheManager;
import com.garsavik.foundation.util.LFUtil;
import com.garsavik.foundation.util.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CREpisodeObject implements Serializable {
	public String episodeId;
	public String episodeName;
	public String episodeDesc;
	public String episodeThumbURL;
	public String episodeVideoURL;
	public String episodeVideoPath;
	public long episodeDate;
	public long episodeServerDate;
	public long episodeDownloadDate;
	public String episodeChannelId;
	public String viewCount;
	public String cateId;
	
	/**
	 * Stays NoCache until updateCacheState runs.
	 */
	private State mState = State.NoCache;

	public enum State {
		Cached, Downloading, NoCache
	};

	public static CREpisodeObject episodeFromJSONData(JSONObject epInfo) {
		CREpisodeObject episode = new CREpisodeObject();

		try {
			episode.episodeName = epInfo.getString("title");
			episode.episodeId = "" + epInfo.getInt("vid");
			episode.episodeThumbURL = epInfo.getString("image");
			episode.episodeVideoURL = epInfo.getString("url");
			episode.viewCount = epInfo.getString("viewcount");
			episode.cateId = "" + epInfo.getInt("subcateid");
			episode.episodeChannelId = epInfo.getString("channelid");
			episode.episodeDesc = epInfo.getString("desc");

			// The server date is fixed at 0 here rather than read from the JSON.
			episode.episodeServerDate = 0L;
			// The cache check runs only if all eight fields parsed; a missing key jumps to the
			// catch, leaving the later fields null and mState NoCache.
			episode.updateCacheState();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return episode;
	}

	/**
	 * Keeps the text before the first "@" and appends a fixed suffix, so "a.jpg@w_100" becomes
	 * "a.jpg@w_600,f_png", and a URL without "@" gets the suffix on the whole string. The fallback
	 * return is reached only when split yields no parts, as for the URL "@".
	 */
	public String episodeThumbURL16x9() {
		String[] comps = episodeThumbURL.split("@");
		if (comps.length >= 1) {
			return comps[0] + "@w_600,f_png";
		}
		return episodeThumbURL;
	}

	/**
	 * Returns LFUtil.getMD5 of the URL bytes in the platform default charset; no directory is
	 * prepended here.
	 */
	public String episodeThumbPath() {
		return LFUtil.getMD5(this.episodeThumbURL.getBytes());
	}

	/**
	 * The state is refreshed first, so the path is set whenever the cached file exists now. If it
	 * does not exist, the previously held value is returned unchanged.
	 */
	public String getVideoCachedPath() {
		updateCacheState();
		return this.episodeVideoPath;
	}

	public State updateCacheState() {
		CacheManager cacheManager = CacheManager.sharedManager();

		// Downloading is checked first, so an episode in progress reports Downloading even if a
		// file already exists at its cache path.
		if (cacheManager.isDownloading(this.episodeId)) {
			mState = State.Downloading;
		} else {
			String path = cacheManager.getVideoCachePath(this.episodeId);
			File f = new File(path);
			if (f.exists()) {
				// episodeVideoPath is assigned only in this branch; the NoCache branch leaves the
				// old value in place.
				episodeVideoPath = path;
				mState = State.Cached;
			} else {
				mState = State.NoCache;
			}
		}
		return mState;
	}
	
	public void removeCache(){
		CacheManager cacheManager = CacheManager.sharedManager();
		
		cacheManager.removeCache(this);
		// The state is recomputed after removal so that mState reflects whatever file remains.
		updateCacheState();
	}

	public State getState() {
		return mState;
	}

	public static List<CREpisodeObject> getFavorites(){
		List<CREpisodeObject> favList = new ArrayList<CREpisodeObject>();
		SharedPreferences settings = MyApplication.instance()
				.getSharedPreferences("favorite_info", Context.MODE_PRIVATE);
		try{
			// Keys come back in no defined order, and one unparsable value ends the loop,
			// returning the favorites collected so far.
			Map<String, ?> map = settings.getAll();
			Set<String> set = map.keySet();
			for (Iterator<String> it = set.iterator(); it.hasNext();) {
				String key = it.next();
				favList.add(json2EpisodeObject(new JSONObject(map.get(key).toString())));
			}
		Log.d("getFavorites:"+favList);
		}catch(Exception e){
			
		}
		return favList;
	}
	
	public void addToFavorite(){
		try{
			SharedPreferences settings = MyApplication.instance()
					.getSharedPreferences("favorite_info", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			JSONObject json = toJSONObject();
			// Keyed by episodeId, so saving the same episode again overwrites its entry; commit
			// writes synchronously.
			editor.putString(episodeId, json.toString());
			editor.commit();
			Log.d("saveFavorite:"+json.toString());
		}catch(Exception e){
			Log.d("saveFavorite:"+e);
		}
	}

	public boolean isFavorited(){
		boolean re = true;
		try{
			SharedPreferences settings = MyApplication.instance()
					.getSharedPreferences("favorite_info", Context.MODE_PRIVATE);
			// "{}" marks an episode that has no stored favorite entry
			String fav = settings.getString(episodeId, "{}");
			Log.d("isFavorite: id"+fav);
			if("{}".equals(fav)){
				re = false;
			}
		}catch(Exception e){
		}
		return re;
	}
	
	public void removeFromFavorite(){
		try{
			SharedPreferences settings = MyApplication.instance()
					.getSharedPreferences("favorite_info", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove(episodeId);
			editor.commit();
			Log.d("unsetFavorite: id"+episodeId);
		}catch(Exception e){
		}
	}

	public JSONObject toJSONObject() throws JSONException{
		return new JSONObject()
		.put("episodeId", episodeId)
		.put("episodeName", episodeName)
		.put("episodeDesc",episodeDesc)
		.put("episodeThumbURL",episodeThumbURL)
		.put("episodeVideoURL",episodeVideoURL)
		.put("episodeDate", System.currentTimeMillis())
		.put("episodeVideoPath",episodeVideoPath)
		.put("episodeChannelId",episodeChannelId)
		.put("viewCount",viewCount)
		.put("cateId",cateId);

	}

	/**
	 * Missing keys become "" or 0; episodeServerDate and episodeDownloadDate stay 0, and mState
	 * stays NoCache because updateCacheState is not called.
	 */
	public static CREpisodeObject json2EpisodeObject(JSONObject json){
		CREpisodeObject episodeObject = new CREpisodeObject();
		episodeObject.episodeId =  json.optString("episodeId", "");
		episodeObject.episodeName =  json.optString("episodeName", "");
		episodeObject.episodeDesc =  json.optString("episodeDesc", "");
		episodeObject.episodeThumbURL =  json.optString("episodeThumbURL", "");
		episodeObject.episodeVideoURL =  json.optString("episodeVideoURL", "");
		episodeObject.episodeDate =  json.optLong("episodeDate", 0);
		episodeObject.episodeVideoPath =  json.optString("episodeVideoPath", "");
		episodeObject.episodeChannelId =  json.optString("episodeChannelId", "");
		episodeObject.viewCount =  json.optString("viewCount", "");
		episodeObject.cateId =  json.optString("cateId", "");

		return episodeObject;
	}
}
