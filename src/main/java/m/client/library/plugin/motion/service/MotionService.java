/*
 * Counts step-detector events once a START_SERVICE intent arrives, keeps today's running total in
 * shared storage and groups steps into per-minute rows. onStartCommand seeds the total from the
 * database's sum for today, then registers the listener. onSensorChanged flushes the previous
 * minute through saveMinute whenever the date, hour or minute changes, and it resets the total
 * when the date changes. onDestroy flushes the last minute and unregisters the listener. Only
 * minutes with at least one step become rows.
 */
package m.client.library.plugin.motion.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import java.util.Calendar;

import m.client.library.plugin.motion.db.SamplesInfo;
import m.client.library.plugin.motion.util.DBUtils;
import m.client.library.plugin.motion.util.MotionUtils;

/**
 * Counts steps from the device's step detector, keeps today's total under STEP_NOW_STEPS and
 * stores each minute that had steps as one row of SAMPLES_MOTION.
 */
public class MotionService extends Service implements SensorEventListener {

	private static final String STEP_NOW_STEPS = "STEP_NOW_STEPS";
	private static final String TYPE_STEP = "STEP";
	private static final String ACTIVE_WALK = "WALK";

	private SensorManager mSensorManager;
	private boolean mRegistered = false;

	private int mTodaySteps = 0;
	// The minute in progress and its steps.
	private String mDate;
	private int mHour;
	private int mMinute;
	private int mMinuteSteps = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The mRegistered check keeps a repeated start command from re-seeding the total or
		// registering a second listener.
		if (intent != null && "START_SERVICE".equals(intent.getAction()) && !mRegistered) {
			// mHour and mMinute start at 0, so the first step at, for example, 10:15 takes the
			// change branch. There saveMinute sees zero steps and writes nothing.
			mDate = DBUtils.getCurrDateTime();
			mTodaySteps = DBUtils.getDbOpenHelper(this).getTodayStep();
			MotionUtils.setStringToStorage(STEP_NOW_STEPS, String.valueOf(mTodaySteps), this);

			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
			// A device without a step detector counts nothing.
			if (sensor != null) {
				mRegistered = mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		// If the process is killed, the system redelivers the START_SERVICE intent, so counting
		// resumes.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		Calendar now = Calendar.getInstance();
		String date = DBUtils.getCurrDateTime();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);

		// If the last step came at 09:59 and the next comes at 10:00, the hour differs. The 09:59
		// minute is stored before the new step is counted.
		if (!date.equals(mDate) || hour != mHour || minute != mMinute) {
			saveMinute();
			if (!date.equals(mDate)) mTodaySteps = 0;
			mDate = date;
			mHour = hour;
			mMinute = minute;
		}
		mMinuteSteps++;
		mTodaySteps++;
		// Writing the total on every step lets readers of STEP_NOW_STEPS get it without querying
		// the database.
		MotionUtils.setStringToStorage(STEP_NOW_STEPS, String.valueOf(mTodaySteps), this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onDestroy() {
		saveMinute();
		if (mRegistered) {
			mSensorManager.unregisterListener(this);
			mRegistered = false;
		}
		super.onDestroy();
	}

	private void saveMinute() {
		// A minute with no steps writes no row, which also makes a second call in a row harmless.
		if (mMinuteSteps <= 0) return;
		SamplesInfo info = new SamplesInfo();
		info.setHour(mHour);
		info.setTime(mMinute);
		info.setValue(mMinuteSteps);
		info.setType(TYPE_STEP);
		info.setActive(ACTIVE_WALK);
		info.setSynced(0);
		DBUtils.getDbOpenHelper(this).insertSamples(info);
		// The count is reset so the same steps are never stored twice.
		mMinuteSteps = 0;
	}
}
