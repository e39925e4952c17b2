/*
 * Defines the name, columns and CREATE TABLE statement of the single SAMPLES_MOTION table that
 * DatabaseManager creates and queries.
 */
package m.client.library.plugin.motion.db;

import android.provider.BaseColumns;

/**
 * Table and column definitions of the motion database.
 */
public final class DataBases {
    public static final class CreateDB implements BaseColumns {

        /**
         * The same name is hard-coded in the raw SQL of DatabaseManager.getHistoryDates and
         * getTodayStep, so those queries must change with it.
         */
        public static final String SAMPLES_TABLENAME = "SAMPLES_MOTION";

        public static final String COL_HOUR = "hour";
        public static final String COL_TIME = "time";
        /**
         * value and synced default to 0 when an insert omits them; hour, time, type and active are
         * required.
         */
        public static final String COL_VALUE = "value";
        public static final String COL_TYPE = "type";
        public static final String COL_ACTIVE = "active";
        public static final String COL_SYNCED = "synced";
        /**
         * The only column allowed to be NULL; DatabaseManager stamps it on every write and selects
         * rows by exact equality on it.
         */
        public static final String COL_CREATED_AT = "created_at";

        /**
         * 운동모드 정보
         */
        public static final String SAMPLES_CREATE = "CREATE TABLE "
                + SAMPLES_TABLENAME + "(" 
        		+ COL_HOUR + " INTEGER NOT NULL, "
                + COL_TIME + " INTEGER NOT NULL, " 
                + COL_VALUE + " INTEGER NOT NULL DEFAULT 0, "
                + COL_TYPE + " TEXT NOT NULL, "
                + COL_ACTIVE + " TEXT NOT NULL, " 
                + COL_SYNCED + " INTEGER NOT NULL DEFAULT 0, "
                + COL_CREATED_AT + " TEXT "
                + ");";

    }
}
