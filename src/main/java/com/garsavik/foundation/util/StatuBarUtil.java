/*
 * Sets an activity window's status bar to a given colour.
 */
package com.garsavik.foundation.util;

import android.app.Activity;
import android.view.WindowManager;

public class StatuBarUtil {

	/**
	 * Colours the status bar.
	 */
	public static void compat(Activity activity, int color) {
		// The window has to draw the system bar backgrounds itself, or the colour does not show.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		activity.getWindow().setStatusBarColor(color);
	}
}
