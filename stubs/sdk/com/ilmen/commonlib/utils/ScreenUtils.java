/*
 * Stand-in for com.ilmen.commonlib.utils.ScreenUtils, a library that no registry serves: written
 * from the app's calls.
 */
package com.ilmen.commonlib.utils;

import android.content.Context;

public class ScreenUtils {
	public static float dpToPx(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
