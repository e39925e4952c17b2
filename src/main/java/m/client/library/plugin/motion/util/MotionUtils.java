package m.client.library.plugin.motion.util;

import android.content.Context;
import android.content.SharedPreferences;

public class MotionUtils {

	/**
	 * One storage for the plug-in, which reads through the activity, and the service, which writes
	 * through itself.
	 */
	private static final String STORAGE_NAME = "m.client.library.plugin.motion";

	private static SharedPreferences getStorage(Context context) {
		return context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
	}

	public static String getStringFromStorage(String key, Context context) {
		// A key that was never written reads as "".
		return getStorage(context).getString(key, "");
	}

	public static void setStringToStorage(String key, String value, Context context) {
		// apply() writes to disk later, but reads in the same process see the new value at once.
		getStorage(context).edit().putString(key, value).apply();
	}

	/**
	 * The script that calls the page's function named callback with the JSON result.
	 */
	public static String generateResultMessage(String callback, String json) {
		// The callback and the JSON go in as given; an empty callback gives "javascript:({...});".
		return "javascript:" + callback + "(" + json + ");";
	}
}
