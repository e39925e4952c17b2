/*
 * Stores motion samples in a SQLite table and reads them back, grouped by the created_at string.
 * open() must run before any other call, since every query and write uses the static mDB it
 * assigns, and all instances share whichever connection was opened last. Every write stamps
 * created_at with DBUtils.getCurrDateTime(). Reads, deletes and updates match that column by
 * string equality, so a day's rows are found only by passing the same string. A static buffer
 * fills through appendSamples and is emptied by refreshSamples or clearSampleInfos.
 */
package m.client.library.plugin.motion.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import m.client.library.plugin.motion.db.DataBases.CreateDB;
import m.client.library.plugin.motion.util.DBUtils;

/**
 * DB Manager class
 */
@SuppressLint("UseSparseArrays")
public class DatabaseManager{

	private static final String DATABASE_NAME = "motion.db";
	/**
	 * Starts as a path on external storage, but each constructor call replaces it with the
	 * context's database path; being static, the latest value is seen by every instance.
	 */
	public static String DATABASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+DATABASE_NAME;
	private static final int DATABASE_VERSION = 1;

	/**
	 * Static and shared: close() or a new open() on any instance affects all of them.
	 */
	public static SQLiteDatabase mDB;
	private DatabaseHelper mDBHelper;
	private Context mContext = null;

	protected String mDBPath = null;

	private class DatabaseHelper extends SQLiteOpenHelper {
		// Create database.
		public DatabaseHelper(Context context, String name,
				CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		// Create new table.
		public void onCreate(SQLiteDatabase db) {
			// SAMPLES TABLE Create
			db.execSQL(CreateDB.SAMPLES_CREATE);

		}

		// Drop table if version will be upgraded.
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Runs only when DATABASE_VERSION is raised above the stored version, and it discards
			// every stored sample before recreating the empty table.
			db.execSQL("DROP TABLE IF EXISTS " + CreateDB.SAMPLES_TABLENAME);

			onCreate(db);
		}
	}

	public DatabaseManager(Context context) {
		this.mContext = context;
		try{
			// If the lookup throws, the previous static path stays in use.
			DATABASE_PATH = mContext.getDatabasePath(DATABASE_NAME).getPath();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public DatabaseManager open() {
		try{
			mDBHelper = new DatabaseHelper(mContext, DATABASE_PATH, null, DATABASE_VERSION);
			// A failure is only printed: mDB keeps its previous value and open() still returns
			// this, so later calls can fail with a null connection.
			mDB = mDBHelper.getWritableDatabase(); 
		}catch(Exception e){
			e.printStackTrace();
		}

		return this;
	}

	public void close() {
		// Closes the connection shared by all instances, not one owned by this object.
		mDB.close();
	}
	
	public boolean dropDb() {
		return mContext.deleteDatabase(DATABASE_PATH);
	}
	
	/**
	 * Insert a sample.
	 * 
	 * @param info Sample information
	 * @return Row id of the inserted sample, or -1 on failure
	 */
	public long insertSamples(SamplesInfo info) {
		// SQLiteDatabase.insert reports errors by returning -1 rather than throwing, so -1 covers
		// both paths.
		long insertedId = -1;

		try {
			ContentValues values = new ContentValues();
			values.put(CreateDB.COL_HOUR, info.getHour());
			values.put(CreateDB.COL_TIME, info.getTime());
			values.put(CreateDB.COL_VALUE, info.getValue());
			values.put(CreateDB.COL_TYPE, info.getType());
			values.put(CreateDB.COL_ACTIVE, info.getActive());
			values.put(CreateDB.COL_SYNCED, info.getSynced());
			// created_at comes from the current time, not from info.getCreatedAt().
			values.put(CreateDB.COL_CREATED_AT, DBUtils.getCurrDateTime());

			insertedId = mDB.insert(CreateDB.SAMPLES_TABLENAME, null, values);

		} catch (Exception e) {
			e.printStackTrace();
			insertedId = -1;
		}

		return insertedId;
	}
	
	public boolean insertSamples(ArrayList<SamplesInfo> infos) {
		long insertedId = -1;		
		try {
			// All rows commit together or none do.
			mDB.beginTransaction();
			
			// A null or empty list commits an empty transaction and returns false, because
			// insertedId stays -1.
			if (!(infos == null || infos.size() <= 0)){
				for (SamplesInfo info : infos){
					ContentValues values = new ContentValues();
					values.put(CreateDB.COL_HOUR, info.getHour());
					values.put(CreateDB.COL_TIME, info.getTime());
					values.put(CreateDB.COL_VALUE, info.getValue());
					values.put(CreateDB.COL_TYPE, info.getType());
					values.put(CreateDB.COL_ACTIVE, info.getActive());
					values.put(CreateDB.COL_SYNCED, info.getSynced());
					values.put(CreateDB.COL_CREATED_AT, DBUtils.getCurrDateTime());
					
					// insertOrThrow throws on a failed row, which skips setTransactionSuccessful
					// so that endTransaction rolls back every row inserted so far.
					insertedId = mDB.insertOrThrow(CreateDB.SAMPLES_TABLENAME, null, values);
				}
			}
			
			mDB.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
			insertedId = -1;
		} finally{
			mDB.endTransaction();
		}
		// Only the last row id is checked: three rows stored with ids 4, 5 and 6 leave 6, giving
		// true.
		return insertedId > 0;
	}

	public boolean refreshSamples(ArrayList<SamplesInfo> infos) {
		long insertedId = -1;		
		try {
			mDB.beginTransaction();
			if (!(infos == null || infos.size() <= 0)){
				// The delete runs inside the same transaction, so a failed insert restores the old
				// rows; with a null or empty list nothing is deleted and false is returned.
				deleteSamplesAll(); // Delete All Items.
				for (SamplesInfo info : infos){
					ContentValues values = new ContentValues();
					values.put(CreateDB.COL_HOUR, info.getHour());
					values.put(CreateDB.COL_TIME, info.getTime());
					values.put(CreateDB.COL_VALUE, info.getValue());
					values.put(CreateDB.COL_TYPE, info.getType());
					values.put(CreateDB.COL_ACTIVE, info.getActive());
					values.put(CreateDB.COL_SYNCED, info.getSynced());
					values.put(CreateDB.COL_CREATED_AT, DBUtils.getCurrDateTime());
					
					insertedId = mDB.insertOrThrow(CreateDB.SAMPLES_TABLENAME, null, values);
				}
			}
			
			mDB.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
			insertedId = -1;
		} finally{
			mDB.endTransaction();
			// The static buffer is emptied in every outcome, whether the write committed or rolled
			// back.
			if (sInfos != null) {
				sInfos.clear();
				sInfos = null;
			}
		}
		return insertedId > 0;
	}
	
	// Insert temp.
	private static ArrayList<SamplesInfo> sInfos = null;
	
	/**
	 * The buffer is created on the first append; it lives in a static field, so all instances add
	 * to the same list.
	 */
	public void appendSamples(SamplesInfo info){
		if (sInfos == null) sInfos = new ArrayList<SamplesInfo>();
		sInfos.add(info);		
	}
	
	/**
	 * Returns the buffer list itself, or null if nothing was appended since the last clear.
	 */
	public ArrayList<SamplesInfo> getSampleInfos(){
		return sInfos;
	}
	
	public void clearSampleInfos(){
		if (sInfos != null) {
			sInfos.clear();
			sInfos = null;
		}
	}

	/**
	 * Update today's sample matching hour and time.
	 * 
	 * @param info Sample information
	 * @return Number of updated rows, or -1 on failure
	 */
	public int updateSamples(SamplesInfo info) {
		// -1 marks an exception; 0 means no row matched.
		int updatedId = -1;
		try {
			ContentValues values = new ContentValues();
			values.put(CreateDB.COL_HOUR, info.getHour());
			values.put(CreateDB.COL_TIME, info.getTime());
			values.put(CreateDB.COL_VALUE, info.getValue());
			values.put(CreateDB.COL_TYPE, info.getType());
			values.put(CreateDB.COL_ACTIVE, info.getActive());
			values.put(CreateDB.COL_SYNCED, info.getSynced());
			values.put(CreateDB.COL_CREATED_AT, DBUtils.getCurrDateTime());
			
			// Updates today's row with this hour and time; earlier days keep theirs.
			String whereClause = "hour = ? and time = ? and created_at = ? ";
			// The created_at argument is read back from values, so the SET and the WHERE use the
			// same stamp; calling getCurrDateTime() a second time could produce a different
			// string.
			String[] whereArgs = new String[]{String.valueOf(info.getHour()), String.valueOf(info.getTime()), values.getAsString(CreateDB.COL_CREATED_AT)};
			updatedId = mDB.update(CreateDB.SAMPLES_TABLENAME, values, whereClause, whereArgs);

		} catch (Exception e) {
			e.printStackTrace();
			updatedId = -1;
		}

		return updatedId;
	}

	/**
	 * Get all samples.
	 * 
	 * @return Samples
	 */
	public List<SamplesInfo> getAllSamples() {
		// null counts as empty in getSamples, so this returns every row.
		return getSamples(null);
	}

	/**
	 * Get samples depending on sampleDate.
	 * 
	 * @param sampleDate Created date; empty returns all samples
	 * @return Samples, empty if none
	 */
	public List<SamplesInfo> getSamples(String sampleDate) {
		List<SamplesInfo> samples = new ArrayList<SamplesInfo>();
		Cursor cursor = null;
		
		// Both null and "" select every row; the query runs outside the try, so an exception from
		// it reaches the caller.
		if (TextUtils.isEmpty(sampleDate)){
			cursor = mDB.query(CreateDB.SAMPLES_TABLENAME, null, null, null,
					null, null, null);
		}else{
			cursor = mDB.query(CreateDB.SAMPLES_TABLENAME, null, CreateDB.COL_CREATED_AT + " = ?", new String[]{sampleDate},
					null, null, null);

		}
		try {
			// moveToFirst is false for an empty result, which leaves the returned list empty.
			if (cursor != null && cursor.moveToFirst()) {
				do {
					SamplesInfo si = new SamplesInfo();
					si.setHour(cursor.getInt(cursor.getColumnIndex(CreateDB.COL_HOUR)));
					si.setTime(cursor.getInt(cursor.getColumnIndex(CreateDB.COL_TIME)));
					si.setValue(cursor.getInt(cursor.getColumnIndex(CreateDB.COL_VALUE)));
					si.setType(cursor.getString(cursor.getColumnIndex(CreateDB.COL_TYPE)));
					si.setActive(cursor.getString(cursor.getColumnIndex(CreateDB.COL_ACTIVE)));
					si.setSynced(cursor.getInt(cursor.getColumnIndex(CreateDB.COL_SYNCED)));
					si.setCreatedAt(cursor.getString(cursor.getColumnIndex(CreateDB.COL_CREATED_AT)));
					
					samples.add(si);
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		return samples;
	}

	/**
	 * Delete samples depending on sampleDate.
	 * 
	 * @param sampleDate Created date
	 */
	public void deleteSamples(String sampleDate) {
		// String.valueOf turns a null argument into the text "null", so, unlike in getSamples,
		// null does not select all rows here.
		mDB.delete(CreateDB.SAMPLES_TABLENAME, CreateDB.COL_CREATED_AT + " = ?", new String[]{String.valueOf(sampleDate)});
	}

	/**
	 * Delete all samples.
	 */
	public void deleteSamplesAll() {
		// A null where clause deletes every row in the table.
		mDB.delete(CreateDB.SAMPLES_TABLENAME, null, null);
	}	

	public ArrayList<String> getHistoryDates(){
		ArrayList<String> temp = new ArrayList<String>();

		Cursor cursor = null;
		try{

			// One row per distinct created_at value, including one for NULL if any row has it;
			// without ORDER BY, SQL gives no fixed order, so callers sort.
			cursor = mDB.rawQuery("SELECT distinct created_at FROM SAMPLES_MOTION", null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					temp.add(cursor.getString(cursor.getColumnIndex(CreateDB.COL_CREATED_AT)));
				} while (cursor.moveToNext());
			}
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		return temp;
	}
	
	public int getTodayStep(){
		int step = 0;
		// Today's rows are matched by the same getCurrDateTime() string that writes store in
		// created_at.
		String today = DBUtils.getCurrDateTime();
		Cursor cursor = null;
		try{
			// SUM without GROUP BY always returns exactly one row, so moveToFirst succeeds even
			// when no samples match.
			cursor = mDB.rawQuery("SELECT SUM(value) FROM SAMPLES_MOTION WHERE created_at=?", new String[]{today});
			if (cursor != null && cursor.moveToFirst()) {
				step = cursor.getInt(0);
			}
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		return step;
	}

	/**
	 * Close cursor
	 * 
	 * @param cursor Cursor to close, may be null
	 */
	private void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}


}
