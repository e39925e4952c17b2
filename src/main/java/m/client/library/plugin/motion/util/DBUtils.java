package m.client.library.plugin.motion.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

import m.client.library.plugin.motion.WNInterfaceMotion;
import m.client.library.plugin.motion.db.DatabaseManager;

public class DBUtils {

	/**
	 * Returns a DatabaseManager on the shared connection, opening it again when it is not open.
	 */
	public static DatabaseManager getDbOpenHelper(Context context) {
		// Every call makes a new manager, but all of them share the static mDB, which is opened
		// only when it is missing or closed.
		DatabaseManager databaseManager = new DatabaseManager(context);
		if (DatabaseManager.mDB == null || !DatabaseManager.mDB.isOpen()) {
			databaseManager.open();
		}
		return databaseManager;
	}

	/**
	 * The value that created_at is stored under: today's date in WNInterfaceMotion.DATE_FORMAT_NOW.
	 */
	public static String getCurrDateTime() {
		// A new formatter on each call, because SimpleDateFormat is not thread-safe. The value
		// changes at local midnight, which MotionService reads as a new day.
		return new SimpleDateFormat(WNInterfaceMotion.DATE_FORMAT_NOW).format(new Date());
	}
}
