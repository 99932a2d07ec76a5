/*
 * Reads the size bits of the screen layout and splits devices at the normal/large boundary, so
 * exactly one of isNormal and isLarge is true.
 */
package it.taldalor.utility;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size class of the device: phones are "normal" (or small), tablets "large" or "xlarge".
 */
public class ScreenUtility {

	public static boolean isNormal(Context context) {
		return getSize(context) <= Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}

	public static boolean isLarge(Context context) {
		return getSize(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private static int getSize(Context context) {
		// An undefined size, value 0, counts as normal.
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}
}
