/*
 * Static helpers for an Android app: MD5 hex hashing, building URL query fragments from device and
 * package info, blocking or fire-and-forget HTTP GETs, launching share, browser and custom-scheme
 * intents, and small SharedPreferences accessors. Shared static state links the methods:
 * getMeteDataByKey caches the "app_channel" manifest value in channel, which getCommonParam reads
 * through it; getDisplayMetrics caches the first metrics it sees; setUserAgent feeds
 * getCurrentUserAgent. The "util_info" preferences file is shared by isFirst, setFirst,
 * setPrefValue and getPrefValue. DEBUG is read by Log.isLoggable, so setting it logs every level.
 */
package com.garsavik.foundation.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtil {
	public static boolean DEBUG = false;
	/**
	 * Empty means the channel has not been loaded yet, so getMeteDataByKey reads the manifest;
	 * once non-empty it is returned for "app_channel" without reading the manifest again.
	 */
	public static String channel = "";
	/**
	 * Filled on the first getDisplayMetrics call and never refreshed, so later calls get that same
	 * object whatever context they pass.
	 */
	private static DisplayMetrics dm = null;

	private static String userAgent = "";

	/**
	 * 获取一个字条串的md5加密字符串，可重复使用，比如
	 * 
	 * getMD5(getMD5("124test") + System.currentTimeMillis()/60000+"wetest");
	 * getMD5((getMD5("124test") + System.currentTimeMillis/60000 +
	 * "wetest")+"asdfhj");
	 * 
	 * @param s 原字符串
	 * @return 小写十六进制的md5字符串，不支持MD5时为null
	 */

	public static String getMD5(String s) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		// getBytes uses the platform default charset, which is UTF-8 on Android; a null s throws
		// here, outside the try.
		byte[] btInput = s.getBytes();
		// 获得MD5摘要算法的 MessageDigest 对象
		String md5Str = null;
		try {
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			// 使用指定的字节更新摘要
			mdInst.update(btInput);
			// 获得密文
			byte[] md = mdInst.digest();
			// 把密文转换成十六进制的字符串形式
			int j = md.length;
			// Each digest byte becomes two hex chars, high nibble first, so MD5's 16 bytes give 32
			// chars.
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// The byte is promoted to a sign-extended int before shifting; the & 0xf drops
				// those extra bits. For byte 0xA7 (-89) this gives index 10 ('a'), and the next
				// line gives 7, so "a7".
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			md5Str = new String(str);

		} catch (NoSuchAlgorithmException e) {
		}
		return md5Str;
	}

	/**
	 * Parses the JSON text stored under "dlList" in the "dl_info" preferences; a missing key falls
	 * back to "[]" and malformed text to a new empty array, so the caller always gets a non-null
	 * array.
	 */
	public static JSONArray getDlList(Context context) {
		SharedPreferences settings = context.getSharedPreferences("dl_info",
				Context.MODE_PRIVATE);
		JSONArray jarray;
		try {
			jarray = new JSONArray(settings.getString("dlList", "[]"));
		} catch (Exception e) {
			jarray = new JSONArray();
		}
		return jarray;
	}

	/**
	 * Any exception from the lookup is swallowed and leaves the result as "".
	 */
	public static String getAndroidId(Context mContext) {
		String androidId = "";
		try {
			androidId = Settings.Secure.getString(mContext.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return androidId;

	}

	/**
	 * The fragment starts with "&" so it can be appended to a URL that already has a query. params
	 * is assigned only after every lookup succeeds, so a failure yields "" rather than a partial
	 * string. versionName and the Android ID are appended without URL encoding.
	 */
	public static String getCommonString(Context mContext) {
		String params = "";

		try {
			PackageManager manager = mContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(mContext.getPackageName(),
					0);
			String osv = URLEncoder.encode(android.os.Build.VERSION.RELEASE,
					"UTF-8");
			String model = URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
			String brand = URLEncoder.encode(android.os.Build.BRAND, "UTF-8");

			String did = CommonUtil.getAndroidId(mContext);

			params = "&model=" + model + "&brand=" + brand + "&osv=" + osv
					+ "&ver=" + info.versionName + "&did=" + did;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return params;
	}



	/**
	 * Off the main thread the GET runs on the caller's thread and the result is false if anything
	 * throws. On the main thread the request moves to a new thread and true is returned at once,
	 * before any outcome is known. Only the status code is read; the body is not.
	 */
	static public boolean httpPing(final Context context, final String reqUrl) {
		boolean result = true;
		// Android rejects network calls on the main thread, so this check picks between running
		// inline and spawning a thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			try {
				URL url = new URL(reqUrl); // 声明一个URL

				HttpURLConnection huc = (HttpURLConnection) url
						.openConnection(); // 打开该URL连接
				// Only this connection stops following redirects; others in the process keep theirs.
				huc.setInstanceFollowRedirects(false); // 设置连接属性
				huc.setConnectTimeout(30000); // 设置连接超时时间
				// Connect may take up to 30 s and waiting for data up to 300 s, so an inline call
				// can block for several minutes.
				huc.setReadTimeout(300000); // 设置读取流的等待时间,必须设置该参数
				huc.setRequestMethod("GET"); // 设置提交方法
				huc.connect(); // 连接,连正式连，只是和HttpURLConnection打个招呼，并没有传输内容
				// Reading the response code is what makes the connection send the request and wait
				// for the server's status line.
				Log.d("httpPing_url_main:" + reqUrl + " status:"
						+ huc.getResponseCode());
				huc.disconnect(); // 断开连接

			} catch (Exception e) {
				Log.w("httpPing_url_main:" + reqUrl + "  exception:" + e);
				result = false;
			}

		} else {
			// 主线程中不能访问网络，另开线程
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						URL url = new URL(reqUrl); // 声明一个URL

						HttpURLConnection huc = (HttpURLConnection) url
								.openConnection(); // 打开该URL连接
						huc.setInstanceFollowRedirects(false); // 设置连接属性
						huc.setConnectTimeout(30000); // 设置连接超时时间
						huc.setReadTimeout(300000); // 设置读取流的等待时间,必须设置该参数
						huc.setRequestMethod("GET"); // 设置提交方法
						huc.connect(); // 连接,连正式连，只是和HttpURLConnection打个招呼，并没有传输内容
						Log.d("httpPing_url_new:" + reqUrl + " status:"
								+ huc.getResponseCode());

						huc.disconnect(); // 断开连接
					} catch (Exception e) {
						Log.w("httpPing_url_new:" + reqUrl + "  exception:" + e);
					}

				}
			});
			// The thread is neither joined nor tracked, so its success or failure reaches only the
			// log.
			t.start();
		}

		return result;
	}
	
	/**
	 * Runs the same GET on whichever thread calls it and returns false on any exception; the
	 * context argument is not used.
	 */
	static public boolean httpPingForceInMain(final Context context, final String reqUrl) {
		boolean result = true;
			try {
				URL url = new URL(reqUrl); // 声明一个URL

				HttpURLConnection huc = (HttpURLConnection) url
						.openConnection(); // 打开该URL连接
				huc.setInstanceFollowRedirects(false); // 设置连接属性
				huc.setConnectTimeout(30000); // 设置连接超时时间
				huc.setReadTimeout(300000); // 设置读取流的等待时间,必须设置该参数
				huc.setRequestMethod("GET"); // 设置提交方法
				huc.connect(); // 连接,连正式连，只是和HttpURLConnection打个招呼，并没有传输内容
				Log.d("httpPing_url_main:" + reqUrl + " status:"
						+ huc.getResponseCode());
				huc.disconnect(); // 断开连接

			} catch (Exception e) {
				result = false;
				Log.d("httpPing_url:" + reqUrl + "  exception:" + e);
			}
		
		return result;
	}

	/**
	 * Uses the connection defaults (GET, redirects followed) and buffers the whole body in memory
	 * before decoding it as UTF-8. Any exception, including getInputStream failing on an error
	 * status, returns "".
	 */
	static public String getHttpData(String reqUrl) {
		try {
			URL url = new URL(reqUrl); // 声明一个URL

			HttpURLConnection huc = (HttpURLConnection) url.openConnection(); // 打开该URL连接
			huc.connect(); // 连接,连正式连，只是和HttpURLConnection打个招呼，并没有传输内容
			InputStream is = huc.getInputStream();

			int numread = 0;
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];

			// read returns -1 at end of stream, which ends the loop.
			while ((numread = is.read(buf)) > 0) {
				body.write(buf, 0, numread);
			}

			is.close();
			String content = body.toString("UTF-8");
			Log.d("getHttpData:" + content);
			return content;
		} catch (Exception e) {
			Log.d("getHttpData:" + e);
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Unlike getCommonString, the result starts with "aid=" with no leading "&". If any step
	 * throws, the result is "".
	 */
	public static String getCommonParam(Context mContext) {

		String params = "";

		try {
			PackageManager manager = mContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(mContext.getPackageName(),
					0);
			double localVer;

			// versionName must parse as a double: "2" becomes 2.0 in the output, while "1.2.3"
			// throws NumberFormatException and empties the whole result.
			localVer = Double.parseDouble(info.versionName);

			String model = URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
			String osv = URLEncoder.encode(android.os.Build.VERSION.RELEASE,
					"UTF-8");

			TelephonyManager telephonyManager = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			// This is the telephony network-type integer code, not a name.
			int network = telephonyManager.getNetworkType();

			params = "aid=" + getAndroidId(mContext) + "&network=" + network
					+ "&model=" + model + "&osv=" + osv + "&ver=" + localVer
					+ "&tz=" + TimeZone.getDefault().getID() + "&lang="
					+ mContext.getResources().getConfiguration().locale
							.getLanguage() + "&iswifi="
					+ isWifi(mContext) + "&ch="
					+ getMeteDataByKey(mContext, "app_channel") + "&ts="
					+ System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return params;
	}

	public static boolean isWifi(Context mContext) {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// No active network counts as not Wi-Fi.
		if (activeNetInfo != null
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}
	
	/**
	 * The "title" value (default "Share") is used both as the subject and as the chooser title.
	 * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the chooser.
	 */
	public static void share(Context context, JSONObject jo){
		Intent newIntent = new Intent(Intent.ACTION_SEND);
    	newIntent.setType("text/plain");  
    	newIntent.putExtra(Intent.EXTRA_SUBJECT, jo.optString("title", "Share"));
    	newIntent.putExtra(Intent.EXTRA_TEXT, jo.optString("desc", "A wanted app 'X-Tube' you will love."));
		context.startActivity(Intent.createChooser(newIntent, jo.optString("title", "Share")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}


	/**
	 * Returns the manifest meta-data value for key as a string, or "" when there is no meta-data
	 * or no such key. A leading "<a>" is removed, so "<a>123" yields "123". For "app_channel" a
	 * found value is also stored in channel; a missing one is not cached, so the manifest is read
	 * again on every call.
	 */
	static public String getMeteDataByKey(Context mContext, String key) {
		String value = "";

		if ("app_channel".equals(key) && !TextUtils.isEmpty(channel)) {
			value = channel;
		} else {
			try {
				ApplicationInfo ai = mContext.getApplicationContext()
						.getPackageManager()
						.getApplicationInfo(mContext.getPackageName(),
								PackageManager.GET_META_DATA);
				Object resultObj = null;
				if (ai.metaData != null) {
					resultObj = ai.metaData.get(key);
					if (null != resultObj) {
						// toString also covers non-string meta-data, for example an integer 123
						// becomes "123".
						value = resultObj.toString();
						// 去掉"<a>"前缀
						if (value.startsWith("<a>")) {
							value = value.substring(3);
							if ("app_channel".equals(key)) {
								channel = value;
							}
							return value;
						} else {

							if ("app_channel".equals(key)) {
								channel = value;
							}
							return value;
						}
					}
				}

			} catch (PackageManager.NameNotFoundException e) {

				Log.d("e:" + e);
			}
		}

		return value;
	}
	
	/**
	 * Bitmap按PNG格式压缩后转为InputStream
	 * 
	 * @param bm 需要转换的Bitmap
	 * @param quality 压缩质量
	 * @return InputStream
	 */
	public static InputStream Bitmap2InputStream(Bitmap bm, int quality) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so Bitmap.compress ignores quality for this format.
		bm.compress(Bitmap.CompressFormat.PNG, quality, baos);
		return new ByteArrayInputStream(baos.toByteArray());
	}
	
	/**
	 * uri is a package name. It counts as installed only when PackageManager finds it;
	 * NameNotFoundException gives false.
	 */
	public static boolean isInstalled(Context context, String uri) {
		boolean res = false;
		try {
			ApplicationInfo app = context.getPackageManager()
					.getApplicationInfo(uri, 0);
			if (app == null)
				return false;
			if (uri.equals(app.packageName)) {
				res = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			res = false;
		}
		return res;
	}
    
	/****************
     *
     * 发起添加群流程。
     * @param key 群的key
     * ****************/
	public static boolean joinQQGroup(Activity activity, String key) {
		
		Intent intent = new Intent();
		// key is appended unencoded at the end of an already percent-encoded URL value.
		intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        
        try {
        	// Returns false when no installed app handles this custom scheme and startActivity
        	// throws.
        	activity.startActivity(intent);
            return true;
       } catch (Exception e) {
        // 未安装手Q或安装的版本不支持
             return false;
        }
	}
	
	public static void openBrowser(Context context, String url){
		try{
			Intent browserIntent = new Intent();
			// Packages are tried in this order and the first installed one wins; its launch intent
			// is reused with the data and action replaced. If none is installed, the plain
			// ACTION_VIEW intent lets the system choose a handler. Any exception is only printed.
			if (isInstalled(context, "com.google.android.browser"))
				browserIntent = context.getPackageManager()
						.getLaunchIntentForPackage("com.google.android.browser");
			else if (isInstalled(context, "com.android.browser"))
				browserIntent = context.getPackageManager()
						.getLaunchIntentForPackage("com.android.browser");
			else if (isInstalled(context, "com.UCMobile"))
				browserIntent = context.getPackageManager()
						.getLaunchIntentForPackage("com.UCMobile");
			else if (isInstalled(context, "com.tencent.mtt"))
				browserIntent = context.getPackageManager()
						.getLaunchIntentForPackage("com.tencent.mtt");
			else if (isInstalled(context, "com.baidu.browser.apps"))
				browserIntent = context.getPackageManager()
						.getLaunchIntentForPackage("com.baidu.browser.apps");
			else if (isInstalled(context, "com.opera.browser"))
				browserIntent = context.getPackageManager()
						.getLaunchIntentForPackage("com.opera.browser");
			else if (isInstalled(context, "com.mx.browser"))
				browserIntent = context.getPackageManager()
						.getLaunchIntentForPackage("com.mx.browser");
	
			browserIntent.setData(Uri.parse(url));
			browserIntent.setAction(Intent.ACTION_VIEW);
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(browserIntent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static DisplayMetrics getDisplayMetrics(Context cx) {
		if (dm == null) {
			dm = cx.getApplicationContext().getResources().getDisplayMetrics();
		}
		return dm;
	}

	/**
	 * 设置UserAgent
	 * @param ua
	 */
	public static void setUserAgent(String ua) {
		userAgent = ua;
	}
	
	/**
	 * 获取当前设置的UserAgent，未设置时返回空字符串
	 */
	public static String getCurrentUserAgent() {
		// setUserAgent(null) stores null, and this check turns that into "" as well.
		if(TextUtils.isEmpty(userAgent)) {
			return "";
		} else {
			return userAgent;
		}
	}
	
	/**
	 *  @用途:  获取util_info中的first字段
	 *  @param  context
	 *  @return 布尔型
	 */
	public static boolean isFirst(Context context){
		// Reports true until setFirst runs. A missing key defaults to true, and a non-boolean
		// value under "first" makes getBoolean throw, which also gives true.
		SharedPreferences preferences = context.getSharedPreferences("util_info", Context.MODE_PRIVATE);
		try {
			return preferences.getBoolean("first", true);
        } catch (Exception e) {
            return true;
        }
	}
	/**
	 *  @用途:  设置util_info中的first为false
	 *  @param  context
	 */
	public static void setFirst(Context context){
		SharedPreferences settings = context.getSharedPreferences("util_info", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("first", false);
	    // commit writes synchronously on the calling thread; its boolean result is ignored.
	    editor.commit();
	}
	
	/**
	 * This writes into the same "util_info" file that holds the "first" flag, so storing a string
	 * under "first" makes isFirst return true.
	 */
	public static void setPrefValue(Context mCons, String key, String value) {
		SharedPreferences settings = mCons.getSharedPreferences("util_info", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	   
    	editor.putString(key, value);
	   
	    editor.commit();
	}
	
	public static String getPrefValue(Context mCons, String key) {
		SharedPreferences preferences = mCons.getSharedPreferences("util_info", Context.MODE_PRIVATE);
		try {
			return preferences.getString(key, "");
        } catch (Exception e) {
            return "";
        }
	}
	
	/**
	 * dp转px
	 * @param context
	 * @param dpValue
	 * @return
	 */
	public static int dp2px(Context context, float dpValue) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    // Adding 0.5 before truncating rounds positive results to the nearest pixel: 10 dp at
	    // density 2.75 gives 27.5 + 0.5 = 28. Negative values truncate toward zero instead.
	    return (int) (dpValue * scale + 0.5f);
	}
	
}
