package ai.garvevel.datacollection.mmkv.utils;

import ai.garvevel.datacollection.model.LocationData;
import ai.garvevel.datacollection.model.UnReportLocationData;

import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * MMKV utility class for managing location data cache.
 * <p>
 * This class provides static methods for storing, retrieving, and managing
 * location data in MMKV storage. It handles:
 * - Saving location data to tables
 * - Retrieving data from tables
 * - Managing table metadata (current table index, record list)
 * - Cache size management
 * </p>
 *
 */
public class MMKVUtils {
    private static final String TAG = "MMKVUtils";
    
    /**
     * MMKV table name for storing current table index.
     */
    public static final String CURRENT_RECORD_TAB_NAME = "current_record_table";

    /**
     * MMKV table name for storing the list of all cache tables.
     */
    public static final String RECORD_LIST = "record_list";

    /**
     * Save location data to a specific table.
     *
     * @param tableIndex Table index
     * @param locationData LocationData object to save
     */
    public static void saveAssetData(long tableIndex, LocationData locationData) {
        // Each table is its own MMKV instance, with the table index as its ID.
        MMKV mmkv = MMKV.mmkvWithID(String.valueOf(tableIndex), MMKV.MULTI_PROCESS_MODE);
        // Keys are the running count "0", "1", and so on, which getAssetData reads back by
        // position. Removing one key would make count() skip the highest key and make the next
        // write overwrite an existing one.
        mmkv.encode(String.valueOf(mmkv.count()), locationData);
        
        // Update current table index if changed
        MMKV currentRecord = MMKV.mmkvWithID(CURRENT_RECORD_TAB_NAME, MMKV.MULTI_PROCESS_MODE);
        // Persisting the index lets init resume in the same table after a restart.
        long tableRecordIndex = currentRecord.decodeLong("currentIndex", 0);
        if (tableRecordIndex != tableIndex) {
            insertCurrentRecordTableName(tableIndex);
        }
        // Registering the table puts it in the queue read by getLastUnUploadRecordData.
        if (!isContainCurrentTab(String.valueOf(tableIndex))) {
            insertRecord(tableIndex);
        }
    }

    /**
     * Retrieve location data from a specific table.
     *
     * @param tableName Table name (table index as string)
     * @return List of LocationData objects, or null if table is empty
     */
    public static List<LocationData> getAssetData(String tableName) {
        MMKV mmkv = MMKV.mmkvWithID(tableName, MMKV.MULTI_PROCESS_MODE);
        // An empty table gives null rather than an empty list.
        if (mmkv.count() == 0) {
            return null;
        }
        List<LocationData> dataList = new ArrayList<>();
        for (int i = 0; i < mmkv.count(); i++) {
            LocationData data = mmkv.decodeParcelable(String.valueOf(i), LocationData.class);
            dataList.add(data);
        }
        return dataList;
    }

    /**
     * Get current table index from MMKV.
     *
     * @return Current table index
     */
    public static long getCurrentRecordTableName() {
        MMKV mmkv = MMKV.mmkvWithID(CURRENT_RECORD_TAB_NAME, MMKV.MULTI_PROCESS_MODE);
        return mmkv.decodeLong("currentIndex", 0);
    }

    /**
     * Save current table index to MMKV.
     *
     * @param value Table index
     */
    private static void insertCurrentRecordTableName(long value) {
        MMKV mmkv = MMKV.mmkvWithID(CURRENT_RECORD_TAB_NAME, MMKV.MULTI_PROCESS_MODE);
        mmkv.encode("currentIndex", value);
    }

    /**
     * Get the number of data points in a table.
     *
     * @param tableIndex Table index
     * @return Number of data points in the table
     */
    public static long getCurrentTableDataCount(long tableIndex) {
        MMKV mmkv = MMKV.mmkvWithID(String.valueOf(tableIndex), MMKV.MULTI_PROCESS_MODE);
        return mmkv.count();
    }

    /**
     * Delete a table and remove it from the record list.
     *
     * @param tableIndex Table name (table index as string)
     */
    public static void deleteData(String tableIndex) {
        MMKV mmkv = MMKV.mmkvWithID(tableIndex, MMKV.MULTI_PROCESS_MODE);
        // The table is cleared before it is unlisted. If its index is reused, keys restart at "0".
        mmkv.clearAll();
        deleteFromRecordList(tableIndex);
    }

    /**
     * Add a table to the record list.
     *
     * @param tableIndex Table index
     */
    public static void insertRecord(long tableIndex) {
        MMKV mmkv = MMKV.mmkvWithID(RECORD_LIST, MMKV.MULTI_PROCESS_MODE);
        // Key and value are both the index, but only the key is read. It must parse as a long for
        // the sorts below.
        mmkv.encode(String.valueOf(tableIndex), tableIndex);
    }

    /**
     * Remove a table from the record list.
     *
     * @param recordName Table name (table index as string)
     */
    public static void deleteFromRecordList(String recordName) {
        MMKV mmkv = MMKV.mmkvWithID(RECORD_LIST, MMKV.MULTI_PROCESS_MODE);
        mmkv.remove(recordName);
    }

    /**
     * Get the number of unuploaded data records.
     *
     * @return Number of unuploaded data records
     */
    public synchronized static int getUnUploadedDataSize() {
        // Counts listed tables, including any registered while still empty.
        MMKV mmkv = MMKV.mmkvWithID(RECORD_LIST, MMKV.MULTI_PROCESS_MODE);
        String[] allKeys = mmkv.allKeys();
        if (allKeys == null) return 0;
        return allKeys.length;
    }

    /**
     * Get total number of unuploaded location points (sum of all points from all records).
     *
     * @return Total number of unuploaded location points
     */
    public synchronized static int getUnUploadedLocationCount() {
        // Decodes every stored point, so the cost grows with the whole backlog.
        MMKV mmkv = MMKV.mmkvWithID(RECORD_LIST, MMKV.MULTI_PROCESS_MODE);
        String[] allKeys = mmkv.allKeys();
        if (allKeys == null || allKeys.length == 0) return 0;
        
        int totalCount = 0;
        for (String key : allKeys) {
            List<LocationData> dataList = getAssetData(key);
            if (dataList != null) {
                totalCount += dataList.size();
            }
        }
        return totalCount;
    }

    /**
     * Get the last unuploaded record data (unlimited).
     * Combines all unuploaded records in ascending table index order.
     *
     * @return UnReportLocationData containing all records, or null if no data
     */
    public synchronized static UnReportLocationData getLastUnUploadRecordData() {
        return getLastUnUploadRecordData(-1);
    }

    /**
     * Get the last unuploaded record data with limit.
     * Combines unuploaded records in ascending table index order.
     *
     * @param limit Maximum number of points to return. -1 means no limit (get all data),
     *              positive number means limit to that many points
     * @return UnReportLocationData containing records up to the limit, or null if no data
     */
    public synchronized static UnReportLocationData getLastUnUploadRecordData(int limit) {
        // Any limit of 0 or below means no limit, since only limit > 0 is checked.
        MMKV mmkv = MMKV.mmkvWithID(RECORD_LIST, MMKV.MULTI_PROCESS_MODE);
        String[] allKeys = mmkv.allKeys();
        if (allKeys == null || allKeys.length == 0) return null;

        List<String> sortedKeys = Arrays.asList(allKeys);
        // Numeric rather than string order, so "10" sorts after "9". Ascending index puts the
        // oldest table first. A non-numeric key makes Long.parseLong throw.
        Collections.sort(sortedKeys, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                if (s2 == null) {
                    return 0;
                }
                return Long.compare(Long.parseLong(s1), Long.parseLong(s2));
            }
        });
        List<LocationData> combinedList = new ArrayList<>();
        // Holds only tables whose points were all added, so deleting these names after upload
        // removes exactly the points returned.
        List<String> combinedListName = new ArrayList<>();
        for (String tableName : sortedKeys) {
            List<LocationData> dataList = getAssetData(tableName);
            if (dataList == null || dataList.isEmpty()) {
                continue;
            }
            int currentSize = combinedList.size();
            if (limit > 0 && currentSize >= limit) {
                // Already have enough data, stop adding more
                break;
            }
            // Add all points from this record (no truncation)
            combinedList.addAll(dataList);
            combinedListName.add(tableName);
            if (limit > 0 && combinedList.size() >= limit) {
                // Check if we've reached the limit
                break;
            }
        }
        // If every listed table is empty, the result is null too.
        if (combinedList.isEmpty()) {
            return null;
        }
        return new UnReportLocationData(combinedListName, combinedList);
    }

    /**
     * Delete all data from all tables and cache table list.
     */
    public static void deleteAll() {
        MMKV mmkv = MMKV.mmkvWithID(CURRENT_RECORD_TAB_NAME, MMKV.MULTI_PROCESS_MODE);
        // Clearing the index makes getCurrentRecordTableName return 0 afterwards.
        mmkv.clearAll();
        MMKV recordList = MMKV.mmkvWithID(RECORD_LIST, MMKV.MULTI_PROCESS_MODE);
        String[] allKeys = recordList.allKeys();
        if (allKeys == null || allKeys.length == 0) {
            return;
        }
        for (String key : allKeys) {
            MMKV mmkv1 = MMKV.mmkvWithID(key, MMKV.MULTI_PROCESS_MODE);
            mmkv1.clearAll();
        }
        // The list is cleared last because its keys name the tables to clear.
        recordList.clearAll();
    }

    /**
     * Delete oldest table if total table count exceeds the limit.
     * Uses FIFO (First In First Out) strategy.
     *
     * @param maxCount Maximum number of cache tables allowed
     */
    public static void deleteOldestDataIfNeeded(int maxCount) {

        MMKV mmkv = MMKV.mmkvWithID(RECORD_LIST, MMKV.MULTI_PROCESS_MODE);
        long count = mmkv.count();
        String[] allKeys = mmkv.allKeys();
        if (allKeys == null || allKeys.length == 0) return;

        // Only one table is removed per call. For example, with maxCount 5 and five listed tables,
        // the lowest index is deleted, leaving four. A newly advanced table is listed on its first
        // write, bringing the count back to five.
        if (count < maxCount) {
            return;
        }

        List<String> list = Arrays.asList(allKeys);
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                if (s2 == null) {
                    return 0;
                }
                return Long.compare(Long.parseLong(s1), Long.parseLong(s2));
            }
        });
        String oldTableName = list.get(0);
        deleteData(oldTableName);
    }

    /**
     * Check if record list contains a specific table name.
     *
     * @param recordName Table name to check
     * @return true if table exists, false otherwise
     */
    public static boolean isContainCurrentTab(String recordName) {
        MMKV mmkv = MMKV.mmkvWithID(RECORD_LIST, MMKV.MULTI_PROCESS_MODE);
        // Checks membership of the record list only. A listed table may still hold no points.
        return mmkv.containsKey(recordName);
    }
}
