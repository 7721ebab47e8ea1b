/*
 * Records watch history in the "history_info" SharedPreferences file, with one entry per episodeId
 * that holds a view count, a timestamp and the episode's JSON. saveHistory reads the stored count
 * through getTimes, toJSONObject adds one to it, and the entry is then overwritten. getHistory and
 * json2HistoryObject rebuild objects from the stored entries, and clearAll deletes them all.
 */
package com.garsavik.foundation.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.garsavik.beilehu.MyApplication;
import com.garsavik.foundation.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CRHistoryObject implements Serializable{
	public CREpisodeObject episodeObject;
	public int times;
	public long historyts;
	public CRHistoryObject(CREpisodeObject episodeObject) {
		super();
		this.episodeObject = episodeObject;
	}
	
	private JSONObject toJSONObject() throws JSONException{
		// For example, a stored times of 2 is saved as 3; a first save finds no entry, so 0
		// becomes 1.
		int times  = this.getTimes();
		times += 1;
		// historyts is the time of this save, not the value held in the field.
		return new JSONObject().put("times",times).put("historyts",System.currentTimeMillis()).put("episodeObject",episodeObject.toJSONObject());
		
	}

	public void saveHistory(){
		if(episodeObject == null){
			Log.e("Can't saveHistory because episodeObject is not initialized");
		}
		try{
			SharedPreferences settings = MyApplication.instance()
					.getSharedPreferences("history_info", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			JSONObject json = toJSONObject();
		
			// Keyed by episodeId, so repeated views replace the single entry instead of adding new
			// ones.
			editor.putString(episodeObject.episodeId, json.toString());
			editor.commit();
			Log.d("saveHistory:"+json.toString());
		}catch(Exception e){

		}
	}
	
	private int getTimes(){
		int times = 0;
		
		SharedPreferences settings = MyApplication.instance()
				.getSharedPreferences("history_info", Context.MODE_PRIVATE);
		try {
		
			// A missing entry yields "", which makes the JSONObject constructor throw; the catch
			// leaves times at 0.
			JSONObject historyObj = new JSONObject(settings.getString(
					episodeObject.episodeId, ""));
			times = historyObj.optInt("times");
		} catch (Exception e) {

		}
		
		return times;
	}
	
	public static CRHistoryObject json2HistoryObject(JSONObject json){
		// The object starts with a null episode; if "episodeObject" is absent, the exception skips
		// the remaining lines, so episodeObject stays null and times and historyts stay 0.
		CRHistoryObject historyObject = new CRHistoryObject(null);
		try {
			historyObject.episodeObject =  CREpisodeObject.json2EpisodeObject(json.getJSONObject("episodeObject"));
			historyObject.times = json.optInt("times",0);
			historyObject.historyts = json.optLong("historyts");
		} catch (Exception e) {

		}
		return historyObject;
	}
	
	public static List<CRHistoryObject> getHistory(){
		List<CRHistoryObject> historyList = new ArrayList<CRHistoryObject>();
		SharedPreferences settings = MyApplication.instance()
				.getSharedPreferences("history_info", Context.MODE_PRIVATE);
		try {
			Map<String, ?> map = settings.getAll();
			Set<String> set = map.keySet();
			for (Iterator<String> it = set.iterator(); it.hasNext();) {
				String key = it.next();
				Log.d("getHistory "+key);
				// The list follows map iteration order, not historyts, and one unparsable value
				// ends the loop with the earlier entries kept.
				historyList.add(json2HistoryObject(new JSONObject(map.get(key).toString())));
			}
			Log.d("getHistory "+historyList);
		} catch (Exception e) {
		}
		return historyList;
	}
	
	public static void clearAll(){
		SharedPreferences settings = MyApplication.instance()
				.getSharedPreferences("history_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Only the history file is emptied; favorites in "favorite_info" are untouched.
		editor.clear();
		editor.commit();
	}
	
}
