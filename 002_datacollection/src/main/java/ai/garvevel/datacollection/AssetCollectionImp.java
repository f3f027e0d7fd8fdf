package ai.garvevel.datacollection;

import ai.garvevel.datacollection.api.IAssetCollect;
import ai.garvevel.datacollection.mmkv.utils.MMKVUtils;
import ai.garvevel.datacollection.model.LocationData;
import ai.garvevel.datacollection.model.UnReportLocationData;
import ai.garvevel.datacollection.utils.NBAssetLogUtil;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import java.util.List;

/**
 * Writes go into numbered MMKV tables. A table is rotated out once its counter reaches
 * getCacheCount(), and the oldest table is dropped once too many are listed.
 */
public class AssetCollectionImp extends IAssetCollect {


    /**
     * Index of the table new points are written to. It is restored from storage in init and reset
     * to 0 by deleteAll.
     */
    private long currentTableIndex;

    /**
     * Points counted into the current table since it was opened. Rotation compares this against
     * getCacheCount().
     */
    private long currentTabDataCount;
    private static final String TAG = "AssetMMKVCollection";

    public void init(Context context) {

        // MMKV must be initialized before any mmkvWithID call made below.
        MMKV.initialize(context.getApplicationContext());
        currentTableIndex = MMKVUtils.getCurrentRecordTableName();
        currentTabDataCount = MMKVUtils.getCurrentTableDataCount(currentTableIndex);
        // Passing true lets a table that was already full before a restart rotate now, without
        // counting a point that was never written.
        checkCacheData(true);
    }

    /**
     * Saves new location data to the cache and manages cache table creation and rotation.
     * <p>
     * This method automatically:
     * - Creates new cache tables when the current table reaches its limit
     * - Deletes old cached data when the total cache exceeds the maximum threshold
     * </p>
     *
     * @param locationData The location data to cache
     */
    @Override
    public void write(LocationData locationData) {
        // Rotation is checked before saving, so a point never goes into a table whose counter has
        // already reached getCacheCount().
        checkCacheData(false);
        MMKVUtils.saveAssetData(currentTableIndex, locationData);
    }

    @Override
    public void delete(String recordName) {
        MMKVUtils.deleteData(recordName);
    }

    @Override
    public void deleteAll() {
        MMKVUtils.deleteAll();
        currentTableIndex = 0;
        // Matches the persisted index that MMKVUtils.deleteAll clears to 0.
        currentTabDataCount = 0;
    }

    @Override
    public void shouldReport(List<String> recordNames, List<LocationData> locationData) {
        // Null or empty lists never reach the callback.
        if (locationData != null && locationData.size() != 0) {
            if (getShouldReportCallback() != null) {
                getShouldReportCallback().shouldReport(recordNames, locationData);
            }
        }
    }

    @Override
    public int getUnUploadedDataSize() {
        return MMKVUtils.getUnUploadedDataSize();
    }

    @Override
    public int getUnUploadedLocationCount() {
        return MMKVUtils.getUnUploadedLocationCount();
    }

    @Override
    public UnReportLocationData getLastUnUploadRecordData() {
        int totalLocationCount = MMKVUtils.getUnUploadedLocationCount();
        // If no data at all, return null
        if (totalLocationCount == 0) {
            return null;
        }

        // If total data is less than or equal to 300 points, get all data
        if (totalLocationCount <= DataCollectionConstants.MAX_BATCH_UPLOAD_SIZE) {
            return MMKVUtils.getLastUnUploadRecordData();
        } else {
            // If more than 300, use limited retrieval to get only 300 points
            NBAssetLogUtil.i(TAG, "Getting batch data (total pending: " + totalLocationCount + " locations, limit: " + DataCollectionConstants.MAX_BATCH_UPLOAD_SIZE + ")");
            // Whole tables are taken, so the 300 limit can be passed. For example, two 200-point
            // tables give 400 points.
            return MMKVUtils.getLastUnUploadRecordData(DataCollectionConstants.MAX_BATCH_UPLOAD_SIZE);
        }
    }

    @Override
    public void forceReport(boolean isReporting) {
        if (currentTabDataCount > 0) {
            // An unlisted current table was cleared by deleteData. It is re-registered for reuse,
            // with its count reset.
            if (!MMKVUtils.isContainCurrentTab(String.valueOf(currentTableIndex))) {
                MMKVUtils.insertRecord(currentTableIndex);
                currentTabDataCount = 0;
            } else {
                // Moving to a new index keeps later writes out of the table about to be reported
                // and deleted.
                currentTableIndex++;
                currentTabDataCount = 0;
            }
        }
        // With isReporting set, only the table switch above happens; nothing is read or reported.
        if (isReporting) {
            return;
        }
        UnReportLocationData unReportLocationData = getLastUnUploadRecordData();
        if (unReportLocationData == null) {
            return;
        }
        if (unReportLocationData.getLocationData() == null || unReportLocationData.getLocationData().isEmpty()) {
            // Listed tables with no points are removed so they stop counting in
            // getUnUploadedDataSize.
            for (String recordName : unReportLocationData.getRecordNames()) {
                if (!TextUtils.isEmpty(recordName)) {
                    MMKVUtils.deleteData(recordName);
                }
            }
            return;
        }
        if (getDataReporting() != null) {
            getDataReporting().onDataReporting();
        }
        shouldReport(unReportLocationData.getRecordNames(), unReportLocationData.getLocationData());
    }

    /**
     * Check if cache data needs rotation to new table.
     * Creates a new table when current table reaches its limit and old data cleanup when total cache is full.
     *
     * @param isInit If true, assumes location has already been added to cache count, don't increment
     */
    private void checkCacheData(boolean isInit) {
        if (currentTabDataCount >= getCacheCount()) {
            // A table missing from the record list was cleared, so its index is registered again
            // and reused. A listed one is left as is, and writing moves to the next index.
            if (!MMKVUtils.isContainCurrentTab(String.valueOf(currentTableIndex))) {
                MMKVUtils.insertRecord(currentTableIndex);
            } else {
                currentTableIndex++;
            }
            // The write that follows stores its point in the new table, so it is counted here.
            currentTabDataCount = isInit ? 0 : 1;
            // Runs on every rotation, so at most one old table is dropped per new table.
            MMKVUtils.deleteOldestDataIfNeeded(getMaxCacheCount());
        } else {
            if (!isInit) {
                currentTabDataCount++;
            }
        }
    }
}
