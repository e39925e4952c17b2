// Stand-in for the hybrid-app framework's activity that hosts the WebView and its plug-ins; the framework itself is not part of this project.
package m.client.android.library.core.view;

import android.app.Activity;

public class AbstractActivity extends Activity {
}
