/*
 * Stores location points in MMKV instances opened in multi-process mode. Each table is an instance
 * named by the decimal form of a long index and holds points under the keys "0", "1", and so on,
 * in the order they were written. A separate instance keeps the index of the table being written.
 * A record-list instance keeps one key for each table not yet reported. Reporting sorts the
 * record-list keys numerically and reads the smallest, and deleteData clears a table and removes
 * it from the list.
 */
package ai.garvevel.datacollection.mmkv.utils;

import ai.garvevel.datacollection.model.LocationData;
import ai.garvevel.datacollection.model.UnReportLocationData;
import ai.garvevel.datacollection.utils.NBAssetLogUtil;

import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * @description:MMKV use help util
 **/
public class MMKVUtils {
    /**
     * Name of the instance holding the "currentIndex" long of the table being written.
     */
    public static final String CURRENT_RECORD_TAB_NAME = "current_record_table";
    /**
     * Name of the instance whose keys are the indexes of tables awaiting upload; each value
     * repeats its key as a long.
     */
    public static final String RECORD_LIST = "record_list";
    private final static String TAG = "MMKVUtils";



    /**
     * save asset data
     *
     * @param index
     * @param locationData
     */
    public static void saveAssetData(long index, LocationData locationData) {
        NBAssetLogUtil.i(TAG, "saveAssetData: assetName:" + index + " :" + locationData.toString());
        // Example: a table already holding 3 points stores the next one under key "3", which keeps
        // the keys contiguous from "0" as getAssetData expects.
        MMKV kv = MMKV.mmkvWithID(String.valueOf(index),MMKV.MULTI_PROCESS_MODE);
        //this is the count of the asset list
        kv.encode(String.valueOf(kv.count()), locationData);
        //save current table name
        MMKV kv1 = MMKV.mmkvWithID(CURRENT_RECORD_TAB_NAME,MMKV.MULTI_PROCESS_MODE);
        long currentIndex = kv1.decodeLong("currentIndex", 0);
        // Updated only when it differs, so the stored index follows the first write into each new
        // table.
        if (currentIndex != index) {
            //Switch to next table
            insertCurrentRecordTableName(index);
        }
        // Listing the table on its first write makes even a partly filled table visible to
        // reporting and to counting.
        if (!isContainCurrentTab(String.valueOf(index))) {
            insertRecord(index);
        }
    }


    /**
     * get asset data
     *
     * @param index
     * @return
     */
    public static List<LocationData> getAssetData(String index) {
        MMKV kv = MMKV.mmkvWithID(index,MMKV.MULTI_PROCESS_MODE);
        // An empty table yields null rather than an empty list.
        if (kv.count() == 0) {
            return null;
        }
        List<LocationData> locationDataList = new ArrayList<>();
        // Reads keys "0" through count-1 in the order they were written.
        for (int i = 0; i < kv.count(); i++) {
            LocationData locationData = kv.decodeParcelable(String.valueOf(i), LocationData.class);
            locationDataList.add(locationData);
        }
        return locationDataList;
    }

    /**
     * get current table name;
     */
    public static long getCurrentRecordTableName() {
        MMKV kv = MMKV.mmkvWithID(CURRENT_RECORD_TAB_NAME,MMKV.MULTI_PROCESS_MODE);
        // Returns 0 when no index has been stored yet.
        return kv.decodeLong("currentIndex", 0);
    }

    /**
     * insert current table name
     */
    private static void insertCurrentRecordTableName(long name) {
        MMKV kv = MMKV.mmkvWithID(CURRENT_RECORD_TAB_NAME,MMKV.MULTI_PROCESS_MODE);
        kv.encode("currentIndex", name);
    }

    /**
     * get the data count of the current record table
     *
     * @param recordName
     * @return
     */
    public static long getCurrentTableDataCount(long recordName) {
        MMKV kv = MMKV.mmkvWithID(String.valueOf(recordName),MMKV.MULTI_PROCESS_MODE);
        // Each point takes one key, so count() is the number of stored points.
        return kv.count();
    }


    /**
     * delete current table date
     * @param recordName
     */
    public static void deleteData(String recordName) {
        NBAssetLogUtil.d(TAG, "clean recordName:" + recordName);
        MMKV kv = MMKV.mmkvWithID(recordName,MMKV.MULTI_PROCESS_MODE);
        kv.clearAll();
        // Removing the key also lowers getUnUploadedDataSize by one.
        deleteFromRecordList(recordName);
    }

    /**
     * inset new record to recordList
     * @param recordName
     */
    public static void insertRecord(long recordName) {
        MMKV kv = MMKV.mmkvWithID(RECORD_LIST,MMKV.MULTI_PROCESS_MODE);
        // Inserting an index again overwrites its entry, so the list never holds duplicates.
        kv.encode(String.valueOf(recordName), recordName);
    }


    /**
     * delete table from the unuploaded  list
     * @param recordName
     */
    public static void deleteFromRecordList(String recordName) {
        NBAssetLogUtil.d(TAG, "deleteFromRecordList:" + recordName);
        MMKV kv = MMKV.mmkvWithID(RECORD_LIST,MMKV.MULTI_PROCESS_MODE);
        kv.remove(recordName);

    }

    /**
     *
     * @return unUploaded  data size
     */
    public static synchronized int getUnUploadedDataSize() {
        MMKV kv = MMKV.mmkvWithID(RECORD_LIST,MMKV.MULTI_PROCESS_MODE);
        // The result counts listed tables, not points.
        String[] allKeys = kv.allKeys();
        if (allKeys == null) {
            return 0;
        }
        return allKeys.length;
    }

    /**
     * get the oldest un-uploaded record data
     * @return
     */
    public static synchronized UnReportLocationData getLastUnUploadRecordData() {
        MMKV kv = MMKV.mmkvWithID(RECORD_LIST,MMKV.MULTI_PROCESS_MODE);
        String[] allKeys = kv.allKeys();
        if (allKeys == null || allKeys.length == 0) {
            return null;
        }
        // Arrays.asList wraps the array, so sorting the list reorders allKeys as well.
        List<String> allKeyList = Arrays.asList(allKeys);
        NBAssetLogUtil.d(TAG, "lastNotReportRecordName all keys:" + allKeyList);
        Collections.sort(allKeyList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                if (o2 == null) {
                    return 0;
                }
                // Keys compare as numbers, so "10" sorts after "9"; a key that is not a decimal
                // long makes Long.parseLong throw NumberFormatException.
                return Long.compare(Long.parseLong(o1), Long.parseLong(o2));
            }
        });
        // After the ascending sort, position 0 holds the smallest and oldest table; for example,
        // keys 3, 12 and 7 give 3.
        String lastNotReportRecordName = allKeyList.get(0);
        NBAssetLogUtil.d(TAG, "lastNotReportRecordName:" + lastNotReportRecordName);
        // The data list is null when that table is empty.
        return new UnReportLocationData(lastNotReportRecordName, getAssetData(lastNotReportRecordName));
    }

    /**
     * clear All data
     */
    public static void deleteAll() {
        MMKV kv = MMKV.mmkvWithID(CURRENT_RECORD_TAB_NAME,MMKV.MULTI_PROCESS_MODE);
        // Clearing this instance drops the stored currentIndex, which then reads back as 0.
        kv.clearAll();

        MMKV kv1 = MMKV.mmkvWithID(RECORD_LIST,MMKV.MULTI_PROCESS_MODE);
        String[] allKeys = kv1.allKeys();
        if (allKeys == null || allKeys.length == 0) {
            return;
        }

        // Each listed table is cleared by name before the list itself is emptied; tables that are
        // not listed stay as they are.
        for (String key : allKeys) {
            MMKV ks = MMKV.mmkvWithID(key,MMKV.MULTI_PROCESS_MODE);
            ks.clearAll();
        }
        kv1.clearAll();
    }

    /**
     * delete old date of the list.It is invoke when the data count is reach MaxCacheCount
     * @param maxCacheCount
     */
    public static void deleteOldestDataIfNeeded(int maxCacheCount) {
        MMKV kv = MMKV.mmkvWithID(RECORD_LIST,MMKV.MULTI_PROCESS_MODE);
        String[] allKeys = kv.allKeys();
        if (allKeys == null || allKeys.length == 0) {
            return;
        }
        // count() here is the number of listed tables; for example, with maxCacheCount 10 and 10
        // tables listed, the oldest is dropped and 9 remain.
        if (kv.count() < maxCacheCount) {
            return;
        }
        List<String> allKeyList = Arrays.asList(allKeys);
        Collections.sort(allKeyList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                if (o2 == null) {
                    return 0;
                }
                return Long.compare(Long.parseLong(o1), Long.parseLong(o2));
            }
        });
        // Each call removes one table at most, the one with the smallest index.
        deleteData(allKeyList.get(0));
    }


    /**
     * The key must be the decimal form of the index, as insertRecord writes it.
     */
    public static boolean isContainCurrentTab(String key){
        // Checks only the record list, not whether the table instance holds any data.
        MMKV kv = MMKV.mmkvWithID(RECORD_LIST,MMKV.MULTI_PROCESS_MODE);
        return kv.containsKey(key);
    }

}
