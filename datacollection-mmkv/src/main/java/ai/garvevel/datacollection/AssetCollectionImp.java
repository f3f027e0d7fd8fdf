/*
 * Buffers location points in numbered MMKV tables and hands each finished table to a reporting
 * callback. The fields currentTableIndex and currentTabDataCount mirror the stored table index and
 * its entry count, so init must run first to start MMKV and load them. Each write first runs
 * checkCacheData, which moves to the next table when the current one reaches getCacheCount() and
 * trims the oldest listed table against getMaxCacheCount(), and then saves the point through
 * MMKVUtils.
 */
package ai.garvevel.datacollection;

import ai.garvevel.datacollection.api.IAssetCollect;
import ai.garvevel.datacollection.mmkv.utils.MMKVUtils;
import ai.garvevel.datacollection.model.LocationData;
import ai.garvevel.datacollection.model.UnReportLocationData;

import android.content.Context;

import com.tencent.mmkv.MMKV;

import java.util.List;

public class AssetCollectionImp extends IAssetCollect {

    private static final String TAG = "AssetMMKVCollection";
    /**
     * Numeric name of the MMKV table receiving writes; each table is opened as String.valueOf of
     * this value.
     */
    private long currentTableIndex;
    /**
     * Entries counted in the current table, including the one the pending write is about to add;
     * it is compared with getCacheCount() to decide when to roll over.
     */
    private long currentTabDataCount;

    @Override
    public void init(Context context) {
        MMKV.initialize(context.getApplicationContext());
        // Resumes the table index and count stored by an earlier run; both read as 0 when nothing
        // is stored.
        currentTableIndex = MMKVUtils.getCurrentRecordTableName();
        currentTabDataCount = MMKVUtils.getCurrentTableDataCount(currentTableIndex);
        // Passing true lets a table left full by an earlier run roll over now, without counting a
        // write that has not happened.
        checkCacheData(true);
    }

    @Override
    public void write(LocationData locationModel) {
        // Must run before the save so that currentTableIndex already names the table this point
        // belongs to.
        checkCacheData(false);
        MMKVUtils.saveAssetData(currentTableIndex, locationModel);
    }

    private void checkCacheData(boolean initData) {
        // Example: with getCacheCount() of 100 and a count of 100, a write moves from table 5 to
        // table 6 and the count becomes 1; with a count of 40 the count just becomes 41.
        if (currentTabDataCount >= getCacheCount()) { //current table is full
            // A full table not yet in the record list is only registered there; a table already
            // listed is left for reporting and the index moves on.
            if (!MMKVUtils.isContainCurrentTab(String.valueOf(currentTableIndex))) {
                MMKVUtils.insertRecord(currentTableIndex);
            } else {
                currentTableIndex = currentTableIndex + 1;
            }
            // The write that follows stores its point in the new table, so it is counted here.
            currentTabDataCount = initData ? 0 : 1;
            //check the MaxCacheCount
            MMKVUtils.deleteOldestDataIfNeeded(getMaxCacheCount());
        } else {
            // On init nothing is written, so the loaded count stays unchanged.
            if(!initData) {
                currentTabDataCount = currentTabDataCount + 1;
            }
        }
    }

    @Override
    public void delete(String recordName) {
        MMKVUtils.deleteData(recordName);
    }

    @Override
    public void deleteAll() {
        MMKVUtils.deleteAll();
        // Reset to match the cleared store, whose stored index now reads back as 0.
        currentTableIndex = 0;
        currentTabDataCount = 0;
    }

    @Override
    public void shouldReport(String recordName, List<LocationData> locationDataList) {
        // A null or empty list is dropped without calling the callback.
        if (locationDataList == null || locationDataList.size() == 0) {
            return;
        }
        if (getShouldReportCallback() != null) {
            getShouldReportCallback().shouldReport(recordName, locationDataList);
        }
    }

    @Override
    public int getUnUploadedDataSize() {
        return MMKVUtils.getUnUploadedDataSize();
    }

    @Override
    public void forceReport(boolean isReporting) {
        // Closes the current table if it holds data, so later writes open a fresh table and the
        // closed one is listed for reporting.
        if (currentTabDataCount > 0) {
            //add to the record list
            if (!MMKVUtils.isContainCurrentTab(String.valueOf(currentTableIndex))) {
                MMKVUtils.insertRecord(currentTableIndex);
            } else {
                currentTableIndex = currentTableIndex + 1;
            }
            currentTabDataCount = 0;
        }
        // With isReporting set, only the table switch happens and nothing is sent.
        if (isReporting) {
            return;
        }
        // The listed table with the smallest index, which is the oldest, is the one reported.
        UnReportLocationData uploadData = getLastUnUploadRecordData();
        if (uploadData == null) {
            return;
        }
        // A listed table with no data is cleared and unlisted instead of being reported.
        if (uploadData.getLocationData() == null || uploadData.getLocationData().isEmpty()) {
            if (uploadData.getRecordName() != null) {
                MMKVUtils.deleteData(uploadData.getRecordName());
            }
            return;
        }
        if (getDataReporting() != null) {
            getDataReporting().onDataReporting();
        }
        shouldReport(uploadData.getRecordName(), uploadData.getLocationData());
    }

    @Override
    public UnReportLocationData getLastUnUploadRecordData() {
        return MMKVUtils.getLastUnUploadRecordData();
    }


}
