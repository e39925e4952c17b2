// Stand-in for the hybrid-app framework's plug-in base class: only the members that the motion plug-in uses.
package m.client.android.library.core.control;

import android.app.Activity;
import android.webkit.WebView;

import m.client.android.library.core.view.AbstractActivity;

public abstract class PluginInterface {

    protected AbstractActivity callerObject;
    protected WebView webView;

    public PluginInterface(AbstractActivity activity, WebView webView) {
        this.callerObject = activity;
        this.webView = webView;
    }

    public void onPluginCreate(Activity activity) {
    }

    public void onPluginActivityResult(int requestCode, int resultCode, String intentJsonString) {
    }
}
