// Stand-in for the hybrid-app framework's logger: writes to android.util.Log.
package m.client.android.library.core.utils;

import android.util.Log;

public class Logger {
    public static void i(String msg) {
        Log.i("Logger", msg);
    }
}
