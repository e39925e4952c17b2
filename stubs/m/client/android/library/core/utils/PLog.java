// Stand-in for the hybrid-app framework's plug-in logger: writes to android.util.Log.
package m.client.android.library.core.utils;

import android.util.Log;

public class PLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
