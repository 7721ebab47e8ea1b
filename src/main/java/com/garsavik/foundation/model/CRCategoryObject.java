/*
 * Builds category models from server JSON, with each category holding a list of episode models
 * parsed by CREpisodeObject.episodeFromJSONData. categoryFromJSONData reads the category's own
 * fields and then its "items" array, while categoryFromJSONItems reads only the array. Parse
 * failures are logged or printed, and the partly filled object is still returned.
 */
package com.garsavik.foundation.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CRCategoryObject implements Serializable
{
	public String categoryId;
	public String categoryName;
	public String gameType;
	public String categoryType;
	public String categoryImageURL = null;
	public Date categoryLastUpdate;
	public int count;
	public ArrayList<CREpisodeObject> episodeItems;

	public CRCategoryObject()
	{
		super();
	}

	/**
	 * Only episodeItems is set here; if "items" is missing or is not an array, the exception is
	 * caught and episodeItems stays null.
	 */
	public static CRCategoryObject categoryFromJSONItems(JSONObject categoryInfo)
	{
		ArrayList<CREpisodeObject> items = new ArrayList<CREpisodeObject>();
		CRCategoryObject c = new CRCategoryObject();

		try{
			
			JSONArray movieInfos = categoryInfo.getJSONArray("items");
			
			for(int i=0;i<movieInfos.length();i++){
				JSONObject epData = movieInfos.optJSONObject(i);
				CREpisodeObject episode = CREpisodeObject.episodeFromJSONData(epData);
				items.add(episode);
			}
			
			// The list is assigned only after the loop ends, so an exception partway through
			// leaves episodeItems null rather than partly filled.
			c.episodeItems = items;
		}catch(Exception e){
			Log.e("CRCategoryObject", "category parse items error 2");
		}
		

		return c;
	}
	public static CRCategoryObject categoryFromJSONData(JSONObject categoryInfo)
	{

		CRCategoryObject c = new CRCategoryObject();
		try {
			// The numeric id is kept as a string; for example 12 becomes "12".
			c.categoryId = "" + categoryInfo.getInt("subcateid");
			c.categoryName = categoryInfo.getString("subcatename");
			c.gameType = categoryInfo.getString("game");
			c.categoryType = categoryInfo.getString("catetype");
			c.categoryImageURL = categoryInfo.getString("icon");
			// The timestamp is the time of parsing, not a value from the JSON.
			c.categoryLastUpdate = new Date();
			// The count arrives as a JSON string; a non-numeric value throws
			// NumberFormatException, which the JSONException handler below does not catch.
			c.count = Integer.parseInt(categoryInfo.getString("count"));
			

			ArrayList<CREpisodeObject> items = new ArrayList<CREpisodeObject>();
			// The inner try keeps the category fields when "items" fails; a JSONException on any
			// header field above skips this block, leaving episodeItems null.
			try{
				JSONArray movieInfos = categoryInfo.getJSONArray("items");
				for(int i=0;i<movieInfos.length();i++){
					JSONObject epData = movieInfos.optJSONObject(i);
					CREpisodeObject episode = CREpisodeObject.episodeFromJSONData(epData);
					items.add(episode);
				}
				
				c.episodeItems = items;
			}catch(Exception e){
				Log.e("CRCategoryObject", "category parse items error");
			}

			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return c;
	}

	/**
	 * The episode's cached video is removed through removeCache before the entry leaves the list;
	 * position must be a valid index into episodeItems.
	 */
	public void removeEpisode(int position){
		CREpisodeObject ep = this.episodeItems.get(position);
		ep.removeCache();
		
		this.episodeItems.remove(position);
	}
}
