/*
 * Decides when to show a single promotion read from the ad configuration, fetches its image, and
 * shows it in a GifDialog or, for app promotions, first prefetches the APK. Control runs
 * checkPromote, then shouldPromote (a time gate), dealResult, showTips (image cache or download)
 * and doPromote, which records the show time and branches on the "type" field. A click in the
 * dialog then opens a web page or installs the cached APK. Files are downloaded under a ".tmp"
 * name and renamed when complete, so an existing final file counts as a finished download.
 */
package com.garsavik.foundation.promote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.garsavik.foundation.ConfigManager;
import com.garsavik.foundation.util.CommonUtil;
import com.garsavik.foundation.util.LFFileUtil;
import com.garsavik.foundation.util.Log;
import com.garsavik.foundation.widget.web.WebViewActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoteManager {

	private static PromoteManager promoteManager = null;

	private final String TAG = "PromoteManager";
	private static String DL_FILE_TMP_EXT = ".tmp";
	
	public static synchronized PromoteManager getInstance() {
		if (promoteManager == null) {
			promoteManager = new PromoteManager();
		}
		return promoteManager;
	}

	public void checkPromote(final Activity activity) {
		// check if should promote
		if(!shouldPromote(activity)) {
			MobclickAgent.onEvent(activity, "PromoteReady", "NO");
		} else {
			JSONObject adJson = ConfigManager.getInstance(activity).getAdConfig();
			if(adJson != null) {
				try {
					// Only the first entry of the "promote" array is used. A missing array or key
					// throws JSONException, which is printed and ends the check.
					JSONArray promotesJson = adJson.getJSONArray("promote");
					if(promotesJson.length()>0) {
						JSONObject itemJson = promotesJson.getJSONObject(0);
						dealResult(itemJson, activity);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void dealResult(JSONObject promoteBean, final Activity activity) throws JSONException {
		String url	= promoteBean.getString("url");
		if(!TextUtils.isEmpty(url)) {
			MobclickAgent.onEvent(activity, "PromoteShow", "url");
			showTips(promoteBean, activity);
		}
	}
	
	public int getPromoteInterval(Context ctx){
		// The default gap is 24 hours, used when the config has no value or the value is not an
		// integer.
		int interval = 4*6;
		String configKey = "PromoteInterval";
		String param = ConfigManager.getInstance(ctx).getConfigParams(configKey);
		if(param==null){
			interval = 4*6;
		} else {
			try{
				interval = Integer.parseInt(param);
			}
			catch(Exception e){
			}
		}
		return interval;
	}
	
	// check should promote
	public boolean shouldPromote(Context ctx){
		boolean should = true;
		int interval = getPromoteInterval(ctx); // hours
		String timeString = CommonUtil.getPrefValue(ctx, "PromoteTS");
		// An empty stored value means no promotion has been recorded, so promotion is allowed. An
		// unparseable value falls back to 0, which makes the elapsed time equal to the full
		// epoch-seconds clock.
		if(!timeString.contentEquals("")) {
			int time = 0;
			try	{
				time = Integer.parseInt(timeString);
			} catch(Exception ex) {
				time = 0;
			}
			long timeT = System.currentTimeMillis() / 1000;
			// Compares seconds. With the default of 24 the window is 86400 s, so a timestamp
			// stored 3600 s ago gives 3600 <= 86400 and blocks the promotion.
			if(timeT-time <= interval*60*60)
				should = false;
		}
		
		return should;
	}
	
	public void touchPromoteTime(Context ctx){
		Log.e(TAG, "touchPromoteTime");
		long timeT = System.currentTimeMillis() / 1000;
		CommonUtil.setPrefValue(ctx, "PromoteTS", ""+timeT);
	}

	private void showTips(final JSONObject promoteBean, final Activity activity) throws JSONException{
		final String gifUrl = promoteBean.getString("image");
		final String gifPath = LFFileUtil.getPromoteCachePath();
		// The cached image name is the MD5 of its URL, so a changed image URL downloads a new file
		// while the same URL reuses the cache.
		final String imagePath = gifPath+"/"+CommonUtil.getMD5(gifUrl);
		final File imageFile = new File(imagePath);
		if(imageFile.exists()) { // 已有缓存的gif
			doPromote(promoteBean, activity, imagePath);
		}
		else {
			new HttpUtils().download(gifUrl, imagePath+DL_FILE_TMP_EXT, true, false, new RequestCallBack<File>() {

				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							File tempAppFile = new File(imagePath+DL_FILE_TMP_EXT);
							// The rename happens on the UI thread, and the promotion goes ahead
							// only if the activity is still alive to host the dialog.
							tempAppFile.renameTo(imageFile);
							if (!activity.isFinishing() && !activity.isDestroyed()) {
								doPromote(promoteBean, activity, imagePath);
							}
						}
					});
				}

				// Nothing is recorded on failure, so touchPromoteTime is not reached and the next
				// check that passes the time gate tries again.
				@Override
				public void onFailure(HttpException e, String s) {
					
				}
			});
		}
	}
	
	private void doPromote(final JSONObject promoteBean, final Activity activity, String imagePath) {
		try {
			// The time is touched before the type is examined. Even a type-1 promotion that only
			// starts an APK download, or an unknown type, therefore resets the interval.
			touchPromoteTime(activity);
			final String linkUrl = promoteBean.getString("url");
			final int type = promoteBean.getInt("type");
			//-1 单纯显示url
			//1 app下载型
			switch(type){
			case -1:
				showGifDialog(promoteBean, imagePath, activity);
				break;
			case 1:
				final int version = promoteBean.getInt("version");
				final String pkg = promoteBean.getString("pkg");
				
				if(!CommonUtil.isInstalled(activity, pkg)){
					// This path format is repeated in showGifDialog and getDownloadApkRunnable,
					// and all three must match for the cached APK to be found.
					final String apkFile = LFFileUtil.getPromoteCachePath() +"/"+ pkg + "_" + version + ".apk";
					File f = new File(apkFile);
					if(f.exists()){
						showGifDialog(promoteBean, imagePath, activity);
					}
					else if(CommonUtil.isWifi(activity)){
						new Thread(getDownloadApkRunnable(linkUrl, version, pkg, activity)).start();
					}
				}
				break;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}
	
	private void showGifDialog(final JSONObject promoteBean, String imageFilePath, final Activity activity) throws JSONException{
		new GifDialog(activity).Builder().setGifUrl(new File(imageFilePath))
		.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int action = 0;
				try{
					// The type is read again to choose the click action: 1 installs the cached
					// APK, and -1 opens the link in WebViewActivity under the
					// "webview_activity_key" extra.
					action = promoteBean.getInt("type");	
					
					//-1 网页跳转
					//1 安装apk
					switch(action){
					case 1:
						Log.v("promoteclickrrrrr");
						MobclickAgent.onEvent(activity, "PromoteClick", "app");
						String pkg = promoteBean.getString("pkg");
						int version = promoteBean.getInt("version");
						String apkFile = LFFileUtil.getPromoteCachePath() +"/"+ pkg + "_" + version + ".apk";
						installApk(apkFile, activity);
						break;
					case -1:
						MobclickAgent.onEvent(activity, "PromoteClick", "url");
						String linkUrl = promoteBean.getString("url");
						Bundle localBundle = new Bundle();
						localBundle.putString("webview_activity_key", linkUrl);
						Intent intent = new Intent(activity, WebViewActivity.class);
						intent.putExtras(localBundle);
						activity.startActivity(intent);
						break;
					}
				}
				catch(JSONException e){
					e.printStackTrace();
				}
			}
		})
		.show();
	}

	private Runnable getDownloadApkRunnable(final String apkUrl, final int version, final String pkg, final Activity activity){
		return new Runnable(){
			@Override
			public void run() {
				try {
					final String apkFile = LFFileUtil.getPromoteCachePath() +"/"+ pkg + "_" + version + ".apk";
					RequestCallBack<File> cb =new RequestCallBack<File>(){
						@Override
						public void onSuccess(ResponseInfo<File> responseInfo) {
							// Only a successful download is renamed from the .tmp name to the
							// final name that doPromote checks for.
							File tempAppFile = new File(apkFile+DL_FILE_TMP_EXT);
							tempAppFile.renameTo(new File(apkFile));
							android.util.Log.v("下载apk", "success "+apkFile);
						}
						
						@Override
						public void onLoading(long total, long current, boolean isUploading) {
							android.util.Log.v("下载apk", "loading "+apkFile);
						}
						
						@Override
						public void onFailure(HttpException e, String s) {
							android.util.Log.v("下载apk", "fail"+apkFile);
							// Removes the partial file so that nothing is left under the temporary
							// name after a failed download.
							File tempAppFile = new File(apkFile+DL_FILE_TMP_EXT);
							if(tempAppFile.exists())
								tempAppFile.delete();
						}
					};
					HttpUtils http=new HttpUtils();
					http.download(apkUrl, apkFile+DL_FILE_TMP_EXT, true,false, cb);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	private void installApk(String filePath, Activity activity){
		File apkfile = new File(filePath);
		if(apkfile.exists()){
			Intent i = new Intent(Intent.ACTION_VIEW);	
			i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
			activity.startActivity(i); 
		}
	}
}
