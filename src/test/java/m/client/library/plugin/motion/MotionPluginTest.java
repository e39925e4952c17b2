/*
 * Drives WNInterfaceMotion the way the host does. Each test builds an activity and a WebView,
 * creates the plug-in, and starts MotionService from the intent the plug-in queued. Helpers feed
 * events to the shadow step detector, insert rows with raw SQL under a chosen date, and parse the
 * callback's JSON argument out of the last javascript URL loaded. Plug-in calls are expected to
 * return PROCESSING at once and deliver the real result through the WebView, while malformed input
 * is expected to return FAIL and load nothing. The @After closes the static connection, so the
 * next test reopens it.
 */
package m.client.library.plugin.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.webkit.WebView;

import java.util.Calendar;

import m.client.android.library.core.view.AbstractActivity;
import m.client.library.plugin.motion.db.DatabaseManager;
import m.client.library.plugin.motion.service.MotionService;
import m.client.library.plugin.motion.util.DBUtils;
import m.client.library.plugin.motion.util.MotionUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The plug-in as the host joins it: activity, WebView, the service started from the intent the
 * plug-in asked for, steps from the shadow step detector, results read from the loaded script.
 */
@RunWith(RobolectricTestRunner.class)
public class MotionPluginTest {

    private AbstractActivity activity;
    private WebView webView;
    private WNInterfaceMotion plugin;
    private ShadowSensorManager sensors;
    private Sensor stepDetector;
    private String today;

    @Before
    public void load() {
        activity = Robolectric.buildActivity(AbstractActivity.class).setup().get();
        webView = new WebView(activity);
        plugin = new WNInterfaceMotion(activity, webView);
        plugin.onPluginCreate(activity);
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        stepDetector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        // This is the date string rows are stored under; tests use it as created_at for direct
        // inserts and to compare returned dates.
        today = DBUtils.getCurrDateTime();
    }

    /** The shared connection outlives a test's application: close it as the process's end would. */
    @After
    public void closeStore() {
        // mDB stays null if nothing opened the store during the test.
        if (DatabaseManager.mDB != null) DatabaseManager.mDB.close();
    }

    private ServiceController<MotionService> startService(Intent intent) {
        return Robolectric.buildService(MotionService.class, intent).create().startCommand(0, 1);
    }

    private ServiceController<MotionService> startServiceWithSensor() {
        // Adding the sensor first lets onStartCommand find a step detector; the no-detector test
        // calls startService directly instead.
        sensors.addSensor(stepDetector);
        // This consumes the oldest queued start intent. After a test discards the one from
        // onPluginCreate, the helper gets the one queued by wn2PluginMotionStart.
        return startService(shadowOf(activity).getNextStartedService());
    }

    private void steps(int count) {
        for (int i = 0; i < count; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepDetector, new float[] {1f}).build());
        }
    }

    private String storedSteps() {
        return MotionUtils.getStringFromStorage("STEP_NOW_STEPS", activity);
    }

    private DatabaseManager store() {
        return DBUtils.getDbOpenHelper(activity);
    }

    private void row(String date, int hour, int time, int value) {
        // Called only for its side effect of opening the shared connection, because mDB is used
        // directly on the next line.
        store();
        // Bypasses insertSamples so a test can pick created_at, such as a past date.
        DatabaseManager.mDB.execSQL("INSERT INTO SAMPLES_MOTION (hour, time, value, type, active, created_at) VALUES (?, ?, ?, 'STEP', 'WALK', ?)",
                new Object[] {hour, time, value, date});
    }

    /** The callback's argument in the script last loaded into the WebView, after checking the callback's name. */
    private JSONObject result(String callback) throws Exception {
        String script = shadowOf(webView).getLastLoadedUrl();
        // The script is the assertion message, so a failure shows what was actually loaded.
        assertTrue(script, script.startsWith("javascript:" + callback + "("));
        // Takes the text between the first '(' and the last ')'. For example,
        // "javascript:cb({...});" yields "{...}", so the callback name must not contain '('.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    private JSONArray history(String date) throws Exception {
        // The date argument is pasted into the JSON as is, so callers pass either a quoted string
        // or an array literal.
        assertEquals("{\"status\":\"PROCESSING\"}", plugin.wn2PluginMotionHistory("{\"callback\":\"cb\",\"date\":" + date + "}"));
        return result("cb").getJSONArray("list");
    }

    @Test
    public void loadStartsServiceWithStartAction() {
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals("START_SERVICE", intent.getAction());
        assertEquals(MotionService.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void pageStartStartsCounting() {
        // Discards the intent from onPluginCreate so the service is built from the one
        // wn2PluginMotionStart queues.
        shadowOf(activity).getNextStartedService();
        plugin.wn2PluginMotionStart();
        startServiceWithSensor();
        steps(1);
        assertEquals("1", storedSteps());
    }

    @Test
    public void stepsAreCountedWhileTheMinuteIsKept() {
        startServiceWithSensor();
        // "0" comes from onStartCommand seeding the total from the empty store, before any step.
        assertEquals("0", storedSteps());
        steps(3);
        assertEquals("3", storedSteps());
        // No row exists yet, because a minute is stored only when the minute changes or the
        // service is destroyed.
        assertTrue(store().getAllSamples().isEmpty());
    }

    @Test
    public void stopSavesTheMinuteAndEndsCounting() throws Exception {
        ServiceController<MotionService> service = startServiceWithSensor();
        steps(4);
        plugin.wn2PluginMotionStop();
        Intent stop = shadowOf(activity).getNextStoppedService();
        assertEquals(MotionService.class.getName(), stop.getComponent().getClassName());
        // onDestroy writes the four-step minute and unregisters the listener.
        service.destroy();
        assertTrue(sensors.getListeners().isEmpty());

        Calendar now = Calendar.getInstance();
        JSONObject minute = history("\"TODAY\"").getJSONObject(0);
        // The expected time is zero-padded HH:MM from the current clock, matching the minute the
        // service saved.
        assertEquals(String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)), minute.getString("time"));
        assertEquals(4, minute.getInt("value"));
        assertEquals(today, minute.getString("date"));
    }

    @Test
    public void serviceGoesOnFromStoredStepsAndRegistersOnce() {
        // This stores 7 steps today. The service seeds its total with 7, the second start command
        // neither re-seeds nor registers again, and one more step gives 8.
        row(today, 8, 0, 7);
        ServiceController<MotionService> service = startServiceWithSensor();
        assertEquals("7", storedSteps());
        service.startCommand(0, 2);
        assertEquals(1, sensors.getListeners().size());
        steps(1);
        assertEquals("8", storedSteps());
    }

    @Test
    public void deviceWithoutStepDetectorCountsNothing() {
        // No sensor was added, so nothing registers. On destroy, saveMinute sees zero steps and
        // writes nothing.
        startService(shadowOf(activity).getNextStartedService()).destroy();
        assertTrue(sensors.getListeners().isEmpty());
        // Seeding from the empty store still writes "0" to storage.
        assertEquals("0", storedSteps());
    }

    @Test
    public void currentReportsTodaysSteps() throws Exception {
        startServiceWithSensor();
        steps(2);
        assertEquals("{\"status\":\"PROCESSING\"}", plugin.wn2PluginMotionCurrent("{\"callback\":\"onStep\"}"));
        // The step count arrives as the string "2", the same text kept in storage.
        assertEquals("{\"status\":\"SUCCESS\",\"step\":\"2\"}", result("onStep").toString());
    }

    @Test
    public void historyTableListsDatesAscending() throws Exception {
        // Rows are inserted out of order and one date appears twice; the table is expected to list
        // each date once, in ascending order.
        row("2015-10-21", 1, 0, 1);
        row("2015-10-20", 1, 0, 1);
        row("2015-10-21", 2, 0, 1);
        plugin.wn2PluginMotionHistoryTable("{\"callback\":\"cb\"}");
        assertEquals("[\"2015-10-20\",\"2015-10-21\"]", result("cb").getJSONArray("list").toString());
    }

    @Test
    public void historyFindsTheRowsOfTheAskedDate() throws Exception {
        row("2015-10-20", 9, 5, 12);
        row("2015-10-21", 10, 30, 3);
        row(today, 23, 59, 1);

        JSONObject first = history("\"2015-10-20\"").getJSONObject(0);
        assertEquals("2015-10-20", first.getString("date"));
        assertEquals("09:05", first.getString("time"));
        assertEquals("WALK", first.getString("active"));
        assertEquals(12, first.getInt("value"));
        assertEquals(1, history("\"2015-10-20\"").length());
        // "TODAY" selects rows created under today's date.
        assertEquals("23:59", history("\"TODAY\"").getJSONObject(0).getString("time"));
        // A time part after the date is dropped, in the plain form as in the array form.
        assertEquals("09:05", history("\"2015-10-20 21:30:50\"").getJSONObject(0).getString("time"));
        assertEquals("10:30", history("[\"2015-10-21 21:30:50\", \"TODAY\"]").getJSONObject(0).getString("time"));
        // An array too short to hold a date falls back to today.
        assertEquals("23:59", history("[1]").getJSONObject(0).getString("time"));
    }

    @Test
    public void historyWithoutCallbackCallsAnEmptyName() throws Exception {
        row(today, 1, 2, 3);
        // With no callback given, the name is empty, so the loaded script begins "javascript:(".
        plugin.wn2PluginMotionHistory("{}");
        assertEquals("01:02", result("").getJSONArray("list").getJSONObject(0).getString("time"));
    }

    @Test
    public void malformedJsonFails() throws Exception {
        for (String returned : new String[] {plugin.wn2PluginMotionCurrent("{"),
                plugin.wn2PluginMotionHistoryTable("not json"), plugin.wn2PluginMotionHistory(null)}) {
            JSONObject value = new JSONObject(returned);
            assertEquals("FAIL", value.getString("status"));
            assertTrue(value.getString("error").startsWith("error occurred: "));
        }
        // None of the failing calls may have loaded a script.
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }
}
