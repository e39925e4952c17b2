/*
 * Runs the plug-in end to end under Robolectric and prints what each call returns and which
 * javascript URL it last loaded into the WebView; it asserts nothing. The order matters. The
 * shadow step detector must exist before the service's start command, or no listener is
 * registered. Five steps are then sent and the current total is queried. The service is stopped
 * and destroyed so the minute is written. Only after that do the history-table and today's-history
 * calls find a row.
 */
package m.client.library.plugin.motion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.webkit.WebView;

import m.client.android.library.core.view.AbstractActivity;
import m.client.library.plugin.motion.service.MotionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The example: plays the host's part under Robolectric. Run with: mvn -q test -Dtest=MotionExample
 */
@RunWith(RobolectricTestRunner.class)
public class MotionExample {

    @Test
    public void run() {
        AbstractActivity activity = Robolectric.buildActivity(AbstractActivity.class).setup().get();
        WebView webView = new WebView(activity);
        WNInterfaceMotion plugin = new WNInterfaceMotion(activity, webView);
        plugin.onPluginCreate(activity);

        // The device's step detector, and the service started from the intent the plug-in asked for.
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor stepDetector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        sensors.addSensor(stepDetector);
        // This is the start intent the plug-in queued during onPluginCreate; the plug-in tests
        // check that its action is START_SERVICE.
        Intent start = shadowOf(activity).getNextStartedService();
        ServiceController<MotionService> service = Robolectric.buildService(MotionService.class, start).create().startCommand(0, 1);

        int steps = 5;
        for (int i = 0; i < steps; i++) {
            // The service ignores the event's value; each delivered event counts as one step.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepDetector, new float[] {1f}).build());
        }
        System.out.println("sent steps: " + steps);

        show(webView, "wn2PluginMotionCurrent", plugin.wn2PluginMotionCurrent("{\"callback\":\"onCurrent\"}"));
        plugin.wn2PluginMotionStop();
        // Robolectric only records the stop request, so the service is not destroyed by it.
        System.out.println("stopService: " + shadowOf(activity).getNextStoppedService());
        // Destroying the service runs onDestroy, whose saveMinute stores the five steps as one
        // row.
        service.destroy();
        show(webView, "wn2PluginMotionHistoryTable", plugin.wn2PluginMotionHistoryTable("{\"callback\":\"onTable\"}"));
        show(webView, "wn2PluginMotionHistory", plugin.wn2PluginMotionHistory("{\"callback\":\"onHistory\",\"date\":\"TODAY\"}"));
    }

    /**
     * Prints the call's immediate return value, then the script that delivered its result to the
     * page.
     */
    private static void show(WebView webView, String call, String returned) {
        System.out.println(call + " returned " + returned);
        System.out.println("  loaded: " + shadowOf(webView).getLastLoadedUrl());
    }
}
