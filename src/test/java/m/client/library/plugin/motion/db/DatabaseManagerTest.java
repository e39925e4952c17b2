/*
 * Tests DatabaseManager on the static connection that DBUtils.getDbOpenHelper opens: single and
 * batch inserts, reads of all rows or one date, today's sum, distinct dates, deletes, a pending
 * in-memory list with append and refresh, batch rollback, and updates by hour and time. @Before
 * opens the connection and @After closes mDB, so each test starts by reopening it. Samples stored
 * through insertSamples read back with today's created_at, while row() writes raw SQL under any
 * date.
 */
package m.client.library.plugin.motion.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import m.client.library.plugin.motion.util.DBUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The sample store, reached as the plug-in and the service reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

	private DatabaseManager store;
	private String today;

	@Before
	public void open() {
		store = DBUtils.getDbOpenHelper(RuntimeEnvironment.getApplication());
		today = DBUtils.getCurrDateTime();
	}

	@After
	public void close() {
		DatabaseManager.mDB.close();
	}

	private static SamplesInfo sample(int hour, int time, int value, String type) {
		SamplesInfo info = new SamplesInfo();
		info.setHour(hour);
		info.setTime(time);
		info.setValue(value);
		info.setType(type);
		// synced is left at its default of 0.
		info.setActive("WALK");
		return info;
	}

	private static ArrayList<SamplesInfo> samples(SamplesInfo... infos) {
		return new ArrayList<SamplesInfo>(Arrays.asList(infos));
	}

	private void row(String date, int hour, int time, int value) {
		DatabaseManager.mDB.execSQL("INSERT INTO SAMPLES_MOTION (hour, time, value, type, active, created_at) VALUES (?, ?, ?, 'STEP', 'WALK', ?)",
				new Object[] {hour, time, value, date});
	}

	private String values(List<SamplesInfo> infos) {
		StringBuilder text = new StringBuilder();
		// Renders each sample as hour:time=value, such as "9:5=10", so order and contents are
		// compared in one string.
		for (SamplesInfo info : infos) text.append(info.getHour()).append(':').append(info.getTime()).append('=').append(info.getValue()).append(' ');
		return text.toString().trim();
	}

	@Test
	public void storeKeepsReadsAndDeletesSamples() {
		// A single insert returns a positive number, while a batch insert returns a boolean.
		assertTrue(store.insertSamples(sample(9, 5, 10, "STEP")) > 0);
		assertTrue(store.insertSamples(samples(sample(9, 6, 20, "STEP"), sample(9, 7, 30, "STEP"))));
		List<SamplesInfo> all = store.getAllSamples();
		assertEquals("9:5=10 9:6=20 9:7=30", values(all));
		assertEquals(today, all.get(0).getCreatedAt());
		assertEquals("STEP", all.get(0).getType());
		assertEquals(3, store.getSamples(today).size());
		assertEquals(Arrays.asList(today), store.getHistoryDates());
		// 10 + 20 + 30 = 60 steps for today.
		assertEquals(60, store.getTodayStep());

		store.deleteSamples(today);
		assertTrue(store.getAllSamples().isEmpty());
		store.insertSamples(sample(1, 1, 1, "STEP"));
		store.deleteSamplesAll();
		assertTrue(store.getAllSamples().isEmpty());

		assertTrue(store.dropDb());
		// dropDb is expected to remove the motion.db file itself.
		assertFalse(RuntimeEnvironment.getApplication().getDatabasePath("motion.db").exists());
	}

	@Test
	public void pendingSamplesAreKeptUntilClearedOrRefreshed() {
		// Before any append, the pending list is null, not empty.
		assertNull(store.getSampleInfos());
		store.appendSamples(sample(1, 1, 1, "STEP"));
		store.appendSamples(sample(1, 2, 2, "STEP"));
		assertEquals("1:1=1 1:2=2", values(store.getSampleInfos()));
		store.clearSampleInfos();
		assertNull(store.getSampleInfos());

		store.insertSamples(sample(1, 1, 1, "STEP"));
		store.appendSamples(sample(1, 2, 2, "STEP"));
		// Refresh replaces the stored rows with the pending list and then clears it. Row 1:1
		// disappears and 1:2 remains.
		assertTrue(store.refreshSamples(store.getSampleInfos()));
		assertEquals("1:2=2", values(store.getAllSamples()));
		assertNull(store.getSampleInfos());
		// Empty input keeps the rows.
		assertFalse(store.refreshSamples(new ArrayList<SamplesInfo>()));
		assertFalse(store.refreshSamples(null));
		assertEquals("1:2=2", values(store.getAllSamples()));
	}

	@Test
	public void failedInsertRollsBackTheWholeBatch() {
		store.insertSamples(samples(sample(1, 1, 1, "STEP"), sample(1, 2, 2, "STEP")));
		// The middle sample has a null type and the refresh fails. The earlier rows are expected
		// to survive, so the delete and the inserts act as one unit.
		assertFalse(store.refreshSamples(samples(sample(2, 1, 1, "STEP"), sample(2, 2, 2, null), sample(2, 3, 3, "STEP"))));
		assertEquals("1:1=1 1:2=2", values(store.getAllSamples()));
		// After the failed batch, even the valid first sample 3:1 is absent.
		assertFalse(store.insertSamples(samples(sample(3, 1, 1, "STEP"), sample(3, 2, 2, null))));
		assertEquals("1:1=1 1:2=2", values(store.getAllSamples()));
	}

	@Test
	public void datesSelectTheirOwnRows() {
		row("2015-10-20", 8, 0, 100);
		row("2015-10-20", 9, 0, 200);
		row(today, 8, 0, 5);
		// Only today's 5 steps count, not the 300 stored under the past date.
		assertEquals(5, store.getTodayStep());
		assertEquals("8:0=100 9:0=200", values(store.getSamples("2015-10-20")));
		store.deleteSamples("2015-10-20");
		assertEquals("8:0=5", values(store.getAllSamples()));
		// Update matches hour and time on today's date alone.
		row("2015-10-21", 8, 0, 50);
		// One row changes. The 2015-10-21 row with the same hour and time keeps its value of 50.
		assertEquals(1, store.updateSamples(sample(8, 0, 7, "STEP")));
		assertEquals("8:0=7", values(store.getSamples(today)));
		assertEquals("8:0=50", values(store.getSamples("2015-10-21")));
	}
}
