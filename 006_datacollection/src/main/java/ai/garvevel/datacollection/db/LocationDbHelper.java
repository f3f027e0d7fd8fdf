/*
 * Caches location fixes in a local SQLite database, grouping rows into batches keyed by table_id,
 * and keeps a single persisted counter in a key/value meta table. Rows are appended with
 * saveLocationData. deleteOldestIfNeeded trims the batch with the lowest table_id once the batch
 * count reaches a limit. getUnUploadRecordData gathers whole batches in ascending table_id order,
 * and batches can be removed one at a time with deleteTableData. One process-wide instance is
 * shared through getInstance, so every caller works on the same SQLiteOpenHelper.
 */
package ai.garvevel.datacollection.db;

import ai.garvevel.datacollection.model.LocationData;
import ai.garvevel.datacollection.model.UnReportLocationData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite 定位数据缓存。
 */
public class LocationDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "nb_location_cache.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade, which drops every cached row and
     * the stored counter.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE_LOCATIONS = "location_records";
    private static final String TABLE_META = "record_meta";

    private static final String COL_ID = "_id";
    private static final String COL_TABLE_ID = "table_id";
    private static final String COL_LAT = "lat";
    private static final String COL_LON = "lon";
    private static final String COL_TIMESTAMP = "timestamp";
    private static final String COL_ACCURACY = "accuracy";
    private static final String COL_SPEED = "speed";
    private static final String COL_BEARING = "bearing";
    private static final String COL_ALTITUDE = "altitude";
    private static final String COL_BATTERY = "battery";
    private static final String COL_MODE = "mode";

    private static final String COL_KEY = "key";
    private static final String COL_VALUE = "value";
    private static final String META_CURRENT_INDEX = "currentIndex";

    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a reference to a partially constructed helper.
     */
    private static volatile LocationDbHelper sInstance;

    public static LocationDbHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LocationDbHelper.class) {
                if (sInstance == null) {
                    // The application context is kept so the long-lived singleton does not hold on
                    // to whatever shorter-lived context the first caller passed.
                    sInstance = new LocationDbHelper(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    private LocationDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_LOCATIONS + " (" +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL_TABLE_ID + " INTEGER NOT NULL, " +
                COL_LAT + " REAL NOT NULL, " +
                COL_LON + " REAL NOT NULL, " +
                COL_TIMESTAMP + " INTEGER NOT NULL, " +
                COL_ACCURACY + " REAL NOT NULL, " +
                COL_SPEED + " REAL NOT NULL, " +
                COL_BEARING + " REAL NOT NULL, " +
                COL_ALTITUDE + " REAL NOT NULL, " +
                COL_BATTERY + " REAL NOT NULL, " +
                COL_MODE + " TEXT" +
                ")");
        // This composite index serves the per-batch lookups (WHERE table_id=? ORDER BY _id) and
        // the DISTINCT and COUNT queries on table_id.
        db.execSQL("CREATE INDEX idx_table_id_id ON " + TABLE_LOCATIONS +
                " (" + COL_TABLE_ID + ", " + COL_ID + ")");

        // key is the primary key, so the CONFLICT_REPLACE insert in setCurrentIndex works as an
        // upsert and keeps one row per key.
        db.execSQL("CREATE TABLE " + TABLE_META + " (" +
                COL_KEY + " TEXT PRIMARY KEY, " +
                COL_VALUE + " INTEGER NOT NULL" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades do not migrate anything: both tables are dropped and recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_META);
        onCreate(db);
    }

    /**
     * 添加一条定位记录
     */
    public long saveLocationData(long tableId, LocationData data) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues(11);
        values.put(COL_TABLE_ID, tableId);
        // lat and lon are NOT NULL, so a missing location is stored as 0.0/0.0. Reading it back
        // yields a SimpleLocation(0, 0) rather than null.
        final LocationData.SimpleLocation location = data.getLocation();
        values.put(COL_LAT, location != null ? location.getLat() : 0.0);
        values.put(COL_LON, location != null ? location.getLon() : 0.0);
        values.put(COL_TIMESTAMP, data.getTimeStamp());
        values.put(COL_ACCURACY, data.getAccuracy());
        values.put(COL_SPEED, data.getSpeed());
        values.put(COL_BEARING, data.getBearing());
        values.put(COL_ALTITUDE, data.getAltitude());
        values.put(COL_BATTERY, data.getBatteryRemaining());
        // mode is the only nullable column, so a null tracking mode is stored as SQL NULL and read
        // back as null.
        values.put(COL_MODE, data.getTrackingMode());
        // Returns the new row's _id, or -1 if the insert failed.
        return db.insert(TABLE_LOCATIONS, null, values);
    }

    /**
     * 按批次 ID 查询所有定位记录（按 _id 升序）
     */
    public List<LocationData> getLocationsByTableId(long tableId) {
        List<LocationData> result = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // With AUTOINCREMENT, ascending _id is insertion order, so records come back in the order
        // they were saved.
        Cursor cursor = db.query(
                TABLE_LOCATIONS,
                null,
                COL_TABLE_ID + "=?",
                new String[]{String.valueOf(tableId)},
                null, null,
                COL_ID + " ASC");
        try {
            // Column indices are resolved once, outside the row loop. getColumnIndexOrThrow throws
            // IllegalArgumentException if a column is absent.
            int latIdx = cursor.getColumnIndexOrThrow(COL_LAT);
            int lonIdx = cursor.getColumnIndexOrThrow(COL_LON);
            int tsIdx = cursor.getColumnIndexOrThrow(COL_TIMESTAMP);
            int accIdx = cursor.getColumnIndexOrThrow(COL_ACCURACY);
            int spdIdx = cursor.getColumnIndexOrThrow(COL_SPEED);
            int bearIdx = cursor.getColumnIndexOrThrow(COL_BEARING);
            int altIdx = cursor.getColumnIndexOrThrow(COL_ALTITUDE);
            int batIdx = cursor.getColumnIndexOrThrow(COL_BATTERY);
            int modIdx = cursor.getColumnIndexOrThrow(COL_MODE);

            while (cursor.moveToNext()) {
                LocationData ld = new LocationData.Builder()
                        .setLocation(new LocationData.SimpleLocation(
                                cursor.getDouble(latIdx),
                                cursor.getDouble(lonIdx)))
                        .setTimeStamp(cursor.getLong(tsIdx))
                        .setAccuracy(cursor.getFloat(accIdx))
                        .setSpeed(cursor.getFloat(spdIdx))
                        .setBearing(cursor.getFloat(bearIdx))
                        .setAltitude(cursor.getDouble(altIdx))
                        .setBatteryRemaining(cursor.getFloat(batIdx))
                        .setTrackingMode(cursor.getString(modIdx))
                        .build();
                result.add(ld);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * 获取某批次数据条数
     */
    public long getTableDataCount(long tableId) {
        SQLiteDatabase db = getReadableDatabase();
        SQLiteStatement stmt = db.compileStatement(
                "SELECT COUNT(*) FROM " + TABLE_LOCATIONS + " WHERE " + COL_TABLE_ID + "=?");
        try {
            stmt.bindLong(1, tableId);
            // COUNT(*) always yields one row, so an unknown tableId returns 0 instead of throwing.
            return stmt.simpleQueryForLong();
        } finally {
            stmt.close();
        }
    }

    /**
     * 获取所有 distinct 批次 ID（table_id 升序）
     */
    public List<Long> getAllTableIds() {
        List<Long> ids = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT DISTINCT " + COL_TABLE_ID + " FROM " + TABLE_LOCATIONS +
                        " ORDER BY " + COL_TABLE_ID + " ASC", null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /**
     * 获取缓存批次数（distinct table_id 数）
     */
    public int getRecordCount() {
        SQLiteDatabase db = getReadableDatabase();
        SQLiteStatement stmt = db.compileStatement(
                "SELECT COUNT(DISTINCT " + COL_TABLE_ID + ") FROM " + TABLE_LOCATIONS);
        try {
            // COUNT(DISTINCT table_id) ignores how many rows each batch holds. Three batches of
            // any size give 3.
            return (int) stmt.simpleQueryForLong();
        } finally {
            stmt.close();
        }
    }

    /**
     * 获取所有缓存定位条数（跨批次总条数）
     */
    public int getTotalLocationCount() {
        SQLiteDatabase db = getReadableDatabase();
        SQLiteStatement stmt = db.compileStatement("SELECT COUNT(*) FROM " + TABLE_LOCATIONS);
        try {
            return (int) stmt.simpleQueryForLong();
        } finally {
            stmt.close();
        }
    }

    /**
     * 某批次是否有数据
     */
    public boolean hasTableData(long tableId) {
        // Counts every matching row just to compare with zero.
        return getTableDataCount(tableId) > 0;
    }

    /**
     * 获取待上传的批次数据
     *
     * @param maxLocations 已取定位条数达到该值后不再取新批次，<=0 表示全部
     */
    public UnReportLocationData getUnUploadRecordData(int maxLocations) {
        // The limit is checked before each batch is added, so a batch is never split and the total
        // can exceed maxLocations. For example, with batches of 30, 50 and 40 rows and
        // maxLocations 60: 30 < 60 adds the second batch (total 80), then 80 >= 60 stops. The
        // result holds 80 rows from the two lowest ids.
        List<Long> tableIds = getAllTableIds();
        if (tableIds.isEmpty()) return null;

        List<LocationData> allLocations = new ArrayList<>();
        List<String> usedTableIds = new ArrayList<>();

        for (Long tableId : tableIds) {
            if (maxLocations > 0 && allLocations.size() >= maxLocations) break;
            List<LocationData> locations = getLocationsByTableId(tableId);
            // Batches that return no rows are skipped, so usedTableIds lists only ids that
            // actually contributed locations.
            if (!locations.isEmpty()) {
                allLocations.addAll(locations);
                usedTableIds.add(String.valueOf(tableId));
            }
        }

        // Returns null instead of an empty object when nothing was found, including when every
        // listed batch came back empty.
        if (allLocations.isEmpty()) return null;
        return new UnReportLocationData(usedTableIds, allLocations);
    }

    /**
     * 删除某批次数据
     */
    public int deleteTableData(long tableId) {
        SQLiteDatabase db = getWritableDatabase();
        // Returns the number of rows deleted, which is 0 for an unknown batch id.
        return db.delete(TABLE_LOCATIONS, COL_TABLE_ID + "=?",
                new String[]{String.valueOf(tableId)});
    }

    /**
     * 删除所有缓存数据（保留表结构）
     */
    public void deleteAll() {
        SQLiteDatabase db = getWritableDatabase();
        // Wrapping both deletes in one transaction clears the locations and the stored counter
        // together, or neither if a delete throws.
        db.beginTransaction();
        try {
            db.delete(TABLE_LOCATIONS, null, null);
            db.delete(TABLE_META, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 批次数达到指定值时删除最早批次
     */
    public void deleteOldestIfNeeded(int maxBatches) {
        int count = getRecordCount();
        // A call removes at most one batch. With maxBatches 10 and 10 batches, the lowest table_id
        // goes and 9 remain. With 12 batches, one call leaves 11.
        if (count < maxBatches) return;

        List<Long> tableIds = getAllTableIds();
        if (!tableIds.isEmpty()) {
            // getAllTableIds sorts ascending, so index 0 is the smallest table_id.
            deleteTableData(tableIds.get(0));
        }
    }

    // ---- 持久化 currentIndex ----

    public long getCurrentIndex() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_META,
                new String[]{COL_VALUE},
                COL_KEY + "=?",
                new String[]{META_CURRENT_INDEX},
                null, null, null);
        try {
            // moveToFirst is false when the key has never been written. The finally block closes
            // the cursor and the method falls through to return 0.
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        return 0;
    }

    public void setCurrentIndex(long value) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues(2);
        values.put(COL_KEY, META_CURRENT_INDEX);
        values.put(COL_VALUE, value);
        // CONFLICT_REPLACE replaces any existing currentIndex row, so repeated calls overwrite the
        // value instead of failing on the primary key.
        db.insertWithOnConflict(TABLE_META, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
