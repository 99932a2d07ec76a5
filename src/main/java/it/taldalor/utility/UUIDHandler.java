/*
 * Looks up the identifier in the private preferences named after the package, and creates and
 * stores a random UUID when none is there.
 */
package it.taldalor.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One random identifier per install, made at the first call and kept in the app's preferences; it
 * is the deviceid of every login and purchase call.
 */
public class UUIDHandler {

	private static final String KEY = "UUID";

	/**
	 * synchronized, so two first calls made at the same time cannot store different identifiers.
	 */
	public static synchronized String getIdentifier(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		String identifier = preferences.getString(KEY, null);
		if (identifier == null) {
			identifier = UUID.randomUUID().toString();
			// commit writes at once, so the value is on disk before it is returned.
			preferences.edit().putString(KEY, identifier).commit();
		}
		return identifier;
	}
}
