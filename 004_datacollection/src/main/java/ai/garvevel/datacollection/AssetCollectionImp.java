package ai.garvevel.datacollection;

import ai.garvevel.datacollection.api.IAssetCollect;
import ai.garvevel.datacollection.mmkv.utils.MMKVUtils;
import ai.garvevel.datacollection.model.LocationData;
import ai.garvevel.datacollection.model.UnReportLocationData;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import java.util.List;

public class AssetCollectionImp extends IAssetCollect {
  private static final String TAG = "AssetMMKVCollection";
  private long currentTableIndex;
  private long currentTabDataCount;

  /**
   * Rotates to a new table once the current one holds getCacheCount() entries, then trims the
   * oldest registered table. With isInit the counter is not bumped, because it was just read from
   * storage.
   */
  private void checkCacheData(boolean isInit) {
    if (currentTabDataCount >= getCacheCount()) {
      if (!MMKVUtils.isContainCurrentTab(String.valueOf(currentTableIndex))) {
        MMKVUtils.insertRecord(currentTableIndex);
      } else {
        currentTableIndex = currentTableIndex + 1L;
      }
      // The write that follows stores its entry in the new table, so it is counted here.
      currentTabDataCount = isInit ? 0L : 1L;
      MMKVUtils.deleteOldestDataIfNeeded(getMaxCacheCount());
    } else {
      // Counts the entry that write() is about to save.
      if (!isInit) currentTabDataCount = currentTabDataCount + 1L;
    }
  }

  @Override
  public void init(Context context) {
    MMKV.initialize(context.getApplicationContext());
    currentTableIndex = MMKVUtils.getCurrentRecordTableName();
    currentTabDataCount = MMKVUtils.getCurrentTableDataCount(currentTableIndex);
    checkCacheData(true);
  }

  @Override
  public void write(LocationData locationData) {
    checkCacheData(false);
    MMKVUtils.saveAssetData(currentTableIndex, locationData);
  }

  @Override
  public void delete(String recordName) {
    MMKVUtils.deleteData(recordName);
  }

  public void deleteAll() {
    MMKVUtils.deleteAll();
    currentTableIndex = 0L;
    currentTabDataCount = 0L;
  }

  public void shouldReport(List<String> recordNames, List<LocationData> locationDatas) {
    if (locationDatas == null || locationDatas.size() == 0) {
      return;
    }
    // 回调给客户，由客户决定如何上报以及是否删除数据
    if (getShouldReportCallback() != null)
      getShouldReportCallback().shouldReport(recordNames, locationDatas);
  }

  public int getUnUploadedDataSize() {
    return MMKVUtils.getUnUploadedDataSize();
  }

  public UnReportLocationData getLastUnUploadRecordData() {
    return MMKVUtils.getLastUnUploadRecordData();
  }


  public void forceReport(boolean isReporting) {
    // A table with data is closed before reporting. If it is not registered, it was cleared by
    // deleteData, so it is registered again for reuse with its count reset. Otherwise writes move
    // to the next index, so the reported table stops growing.
    if (currentTabDataCount > 0) {
      if (!MMKVUtils.isContainCurrentTab(String.valueOf(currentTableIndex))) {
        MMKVUtils.insertRecord(currentTableIndex);
        currentTabDataCount = 0L;
      } else {
        currentTableIndex = currentTableIndex + 1L;
        currentTabDataCount = 0L;
      }
    }
    // With isReporting set, this only closes the current table and reports nothing.
    if (isReporting) {
      return;
    }

    UnReportLocationData lastUnUploadRecordData = getLastUnUploadRecordData();
    if (lastUnUploadRecordData == null) {
      return;
    }
    // Records that yield no entries are removed instead of being passed to the callback.
    if (lastUnUploadRecordData.getLocationData() == null || lastUnUploadRecordData.getLocationData().isEmpty()) {
      // 没有数据，删除空记录
      for (String recordName : lastUnUploadRecordData.getRecordNames()) {
        if (!TextUtils.isEmpty(recordName))
        MMKVUtils.deleteData(recordName);
      }
    } else {
      if (getDataReporting() != null) getDataReporting().onDataReporting();
      shouldReport(lastUnUploadRecordData.getRecordNames(), lastUnUploadRecordData.getLocationData());
    }
  }

}
