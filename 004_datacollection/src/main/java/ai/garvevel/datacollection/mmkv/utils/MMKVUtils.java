/*
 * Stores location records in numbered MMKV tables shared across processes, with two bookkeeping
 * stores: one holding the index of the table being written, and a record list whose keys name
 * every table that still holds unreported data. Writers append to a table and register it; readers
 * take the record list, order it numerically and read each table's entries by their sequential
 * keys. Deleting a table clears its entries and unregisters it, so the record list and the table
 * contents are meant to change together.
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

public class MMKVUtils {
  private static final String TAG = "MMKVUtils";
  public static final String CURRENT_RECORD_TAB_NAME = "current_record_table";
  public static final String RECORD_LIST = "record_list";
  /**
   * 存入本地存储
   *
   * @param tableName 表名
   * @param locationData bo实体
   */
  public static void saveAssetData(long tableName, LocationData locationData) {
    NBAssetLogUtil.i(TAG, "saveAssetData: assetName:" + tableName + " :" + locationData.toString());
    MMKV mmkv = MMKV.mmkvWithID(String.valueOf(tableName), MMKV.MULTI_PROCESS_MODE);
    // The key is the table's entry count before the write, so keys run "0", "1", "2" with no gaps;
    // getAssetData depends on this to read every entry back.
    mmkv.encode(String.valueOf(mmkv.count()), locationData);
    MMKV currentTab = MMKV.mmkvWithID(CURRENT_RECORD_TAB_NAME, MMKV.MULTI_PROCESS_MODE);
    long current = currentTab.decodeLong("currentIndex", 0L);
    // Saving also makes this table the current one and registers it, so a write to a new index
    // needs no separate setup call.
    if (current != tableName) {
      insertCurrentRecordTableName(tableName);
    }
    if (!isContainCurrentTab(String.valueOf(tableName))) {
      insertRecord(tableName);
    }
  }

  /**
   * 获取
   *
   * @param tableName 表名
   */
  public static List<LocationData> getAssetData(String tableName) {
    MMKV mmkv = MMKV.mmkvWithID(tableName, MMKV.MULTI_PROCESS_MODE);
    // An empty table gives null rather than an empty list; callers test for null before adding.
    if (mmkv.count() == 0) {
      return null;
    }
    List<LocationData> bos = new ArrayList<>();
    for (int i = 0; i < mmkv.count(); i++) {
      LocationData parcelable = mmkv.decodeParcelable(String.valueOf(i), LocationData.class);
      bos.add(parcelable);
    }
    return bos;
  }

  /**
   * 获取
   */
  public static long getCurrentRecordTableName() {
    MMKV mmkv = MMKV.mmkvWithID(CURRENT_RECORD_TAB_NAME, MMKV.MULTI_PROCESS_MODE);
    // With no stored index, writing starts at table 0.
    return mmkv.decodeLong("currentIndex", 0L);
  }

  private static void insertCurrentRecordTableName(long tableName) {
    MMKV mmkv = MMKV.mmkvWithID(CURRENT_RECORD_TAB_NAME, MMKV.MULTI_PROCESS_MODE);
    mmkv.encode("currentIndex", tableName);
  }

  public static long getCurrentTableDataCount(long tableName) {
    MMKV mmkv = MMKV.mmkvWithID(String.valueOf(tableName), MMKV.MULTI_PROCESS_MODE);
    return mmkv.count();
  }

  /**
   * 删除
   */
  public static void deleteData(String recordName) {
    NBAssetLogUtil.d(TAG, "clean recordName:" + recordName);
    MMKV mmkv = MMKV.mmkvWithID(recordName, MMKV.MULTI_PROCESS_MODE);
    mmkv.clearAll();
    deleteFromRecordList(recordName);
  }


  public static void insertRecord(long tableName) {
    MMKV recordListMMKV = MMKV.mmkvWithID(RECORD_LIST, MMKV.MULTI_PROCESS_MODE);
    // The table number is both key and value; only the key is read, by allKeys, containsKey and
    // remove.
    recordListMMKV.encode(String.valueOf(tableName), tableName);
  }

  public static void deleteFromRecordList(String recordName) {
    NBAssetLogUtil.d(TAG, "deleteFromRecordList:" + recordName);
    MMKV recordListMMKV = MMKV.mmkvWithID(RECORD_LIST, MMKV.MULTI_PROCESS_MODE);
    recordListMMKV.remove(recordName);

  }

  public synchronized static int getUnUploadedDataSize() {
    MMKV recordListMMKV = MMKV.mmkvWithID(RECORD_LIST, MMKV.MULTI_PROCESS_MODE);
    String[] strings = recordListMMKV.allKeys();
    // This counts registered tables, not stored entries.
    return strings == null ? 0 : strings.length;
  }

  public synchronized static UnReportLocationData getLastUnUploadRecordData() {
    MMKV recordListMMKV = MMKV.mmkvWithID(RECORD_LIST, MMKV.MULTI_PROCESS_MODE);
    String[] strings = recordListMMKV.allKeys();
    if (strings == null || strings.length == 0) {
      return null;
    }
    List<String> all = Arrays.asList(strings);
    NBAssetLogUtil.d(TAG, "lastNotReportRecordName all keys:" + all);
    // Keys are compared as numbers, not text: keys "10", "9" and "2" sort as 2, 9, 10, whereas
    // string order would put "10" first.
    Collections.sort(all, new Comparator<String>() {
      @Override
      public int compare(String o1, String o2) {
        if (o2 == null) {
          return 0;
        }
        return Long.compare(Long.parseLong(o1), Long.parseLong(o2));
      }
    });
    List<LocationData> listData = new ArrayList<>();
    // Entries from all tables are joined oldest table first, and the returned names cover every
    // registered table, including any that are empty.
    for (String recordName : all) {
      List<LocationData> assetData = getAssetData(recordName);
      if (assetData != null) {
        listData.addAll(assetData);
      }
    }
    // This value is only used for the log line that follows.
    String recordName = all.get(0);
    NBAssetLogUtil.d(TAG, "lastNotReportRecordName:" + recordName);
    return new UnReportLocationData(all, listData);
  }

  public static void deleteAll() {
    MMKV currentMMKV = MMKV.mmkvWithID(CURRENT_RECORD_TAB_NAME, MMKV.MULTI_PROCESS_MODE);
    currentMMKV.clearAll();
    MMKV recordListMMKV = MMKV.mmkvWithID(RECORD_LIST, MMKV.MULTI_PROCESS_MODE);
    // Only tables listed in the record list are cleared here, and the list itself is cleared last,
    // after its keys have been read.
    String[] strings = recordListMMKV.allKeys();
    if (strings == null || strings.length == 0) {
      return;
    }
    for (String s : strings) {
      MMKV mmkv = MMKV.mmkvWithID(s, MMKV.MULTI_PROCESS_MODE);
      mmkv.clearAll();
    }
    recordListMMKV.clearAll();
  }

  public static void deleteOldestDataIfNeeded(int maxCacheCount) {
    MMKV recordListMMKV = MMKV.mmkvWithID(RECORD_LIST, MMKV.MULTI_PROCESS_MODE);
    String[] strings = recordListMMKV.allKeys();
    if (strings == null || strings.length == 0) {
      return;
    }
    long count = recordListMMKV.count();
    // Example with a limit of 3: tables 4, 5 and 6 give a count of 3, so the next step deletes
    // table 4; each call removes at most one table.
    if (count < maxCacheCount) {
      return;
    }
    List<String> temp = new ArrayList<>();
    for (String string : strings) {
      temp.add(string);
    }
    Collections.sort(temp, new Comparator<String>() {
      @Override
      public int compare(String o1, String o2) {
        if (o2 == null) {
          return 0;
        }
        return Long.compare(Long.parseLong(o1), Long.parseLong(o2));
      }
    });
    deleteData(temp.get(0));
  }

  public static boolean isContainCurrentTab(String tableName) {
    return MMKV.mmkvWithID(RECORD_LIST, MMKV.MULTI_PROCESS_MODE).containsKey(tableName);

  }
}
