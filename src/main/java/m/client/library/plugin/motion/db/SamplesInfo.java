/*
 * Holds one sample row as a plain mutable bean: the hour and minute it covers, a step count, type
 * and active labels, a synced flag and a created_at date string. MotionService fills one for each
 * minute that had steps, and the store's tests write and read it back.
 */
package m.client.library.plugin.motion.db;

/**
 * One row of the SAMPLES_MOTION table.
 */
public class SamplesInfo {

	private int hour;
	/**
	 * Minute within the hour, which MotionService takes from Calendar.MINUTE; the plug-in tests
	 * expect hour 9 and time 5 to be shown as "09:05".
	 */
	private int time;
	private int value;
	private String type;
	private String active;
	/**
	 * MotionService sets 0 on every row it creates.
	 */
	private int synced;
	/**
	 * Date string in the DBUtils.getCurrDateTime format; the store tests expect a freshly inserted
	 * sample to read back with today's value.
	 */
	private String createdAt;

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public int getSynced() {
		return synced;
	}

	public void setSynced(int synced) {
		this.synced = synced;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}
}
