package com.garsavik.foundation.util;

import android.content.Context;

import com.garsavik.beilehu.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Paths under the app's own storage folder, and asset copies.
 */
public class LFFileUtil {

	/**
	 * The app's storage folder, ending in "/".
	 */
	public static String getBasePath() {
		return MyApplication.instance().getFilesDir().getAbsolutePath() + "/";
	}

	public static void createPath(String path) {
		new File(path).mkdirs();
	}

	/**
	 * Folder of the config file, made if missing, without a trailing "/".
	 */
	public static String getResourcePath() {
		String path = getBasePath() + "resource";
		createPath(path);
		return path;
	}

	/**
	 * Folder of the promotion images and apks, made if missing, without a trailing "/".
	 */
	public static String getPromoteCachePath() {
		String path = getBasePath() + "promote";
		createPath(path);
		return path;
	}

	public static boolean existAsset(Context ctx, String assetName) {
		try {
			ctx.getAssets().open(assetName).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Copies an asset to destPath. Without overwrite an existing file stays. Returns true when
	 * destPath holds the file afterwards.
	 */
	public static boolean copyFile(Context ctx, String assetName, String destPath, boolean overwrite) {
		File dest = new File(destPath);
		if (dest.exists() && !overwrite) {
			return true;
		}
		try {
			InputStream in = ctx.getAssets().open(assetName);
			OutputStream out = new FileOutputStream(dest);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
