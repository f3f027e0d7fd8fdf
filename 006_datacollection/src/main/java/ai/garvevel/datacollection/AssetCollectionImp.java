/*
 * Buffers location points in numbered database tables and passes stored records to a report
 * callback. Writes go to the table at currentTableIndex. Once that table holds getCacheCount rows,
 * the index moves on and is persisted, and old data is pruned against getMaxCacheCount.
 * forceReport closes the current table and loads unuploaded records. It deletes records that have
 * no points and passes the rest, as record names and points, to the callback. Record names are
 * table indexes, so delete parses them back to numbers.
 */
package ai.garvevel.datacollection;

import ai.garvevel.datacollection.api.IAssetCollect;
import ai.garvevel.datacollection.db.LocationDbHelper;
import ai.garvevel.datacollection.model.LocationData;
import ai.garvevel.datacollection.model.UnReportLocationData;
import ai.garvevel.datacollection.utils.NBAssetLogUtil;

import android.content.Context;

import java.util.List;

public class AssetCollectionImp extends IAssetCollect {

    private LocationDbHelper db;
    /**
     * The table that receives writes, persisted through setCurrentIndex; this field and the row
     * count change only under stateLock.
     */
    private long currentTableIndex;
    private long currentTabDataCount;
    private static final String TAG = "AssetCollection";
    private final Object stateLock = new Object();

    /**
     * Moves to a new table when the current one is full. Example with getCacheCount 100: at 99
     * rows a write raises the count to 100 and stays in the same table. The next write sees 100,
     * moves to the next index and counts 1 for its own row.
     */
    private void checkCacheDataLocked(boolean init) {
        if (currentTabDataCount >= getCacheCount()) {
            currentTableIndex++;
            // The write that follows stores its row in the new table, so it is counted here.
            currentTabDataCount = init ? 0 : 1;
            db.setCurrentIndex(currentTableIndex);
            db.deleteOldestIfNeeded(getMaxCacheCount());
            return;
        }
        if (!init) {
            currentTabDataCount++;
        }
    }

    @Override
    public void init(Context context) {
        db = LocationDbHelper.getInstance(context);
        synchronized (stateLock) {
            currentTableIndex = db.getCurrentIndex();
            currentTabDataCount = db.getTableDataCount(currentTableIndex);
            // With init true a full table is closed without counting a row, because no write
            // follows.
            checkCacheDataLocked(true);
        }
    }

    @Override
    public void write(LocationData data) {
        synchronized (stateLock) {
            // The count and the save share the lock, so the row always lands in the table that was
            // counted.
            checkCacheDataLocked(false);
            db.saveLocationData(currentTableIndex, data);
        }
    }

    @Override
    public void delete(String name) {
        try {
            // Record names are table indexes written in decimal; any other name is logged and
            // skipped.
            long index = Long.parseLong(name);
            db.deleteTableData(index);
        } catch (NumberFormatException e) {
            NBAssetLogUtil.e(TAG, "Invalid record name: " + name);
        }
    }

    @Override
    public void deleteAll() {
        synchronized (stateLock) {
            db.deleteAll();
            currentTableIndex = 0;
            currentTabDataCount = 0;
        }
    }

    public void shouldReport(List<String> recordNames, List<LocationData> datum) {
        if (datum == null || datum.isEmpty()) {
            return;
        }
        if (this.getShouldReportCallback() != null) {
            this.getShouldReportCallback().shouldReport(recordNames, datum);
        }
    }

    /**
     * 获取未上传的数据记录数
     * @return 未上传的数据记录数
     */
    @Override
    public int getUnUploadedDataSize() {
        return db.getRecordCount();
    }

    /**
     * 获取未上传的位置点数量
     * @return 未上传的位置点数量
     */
    public int getUnUploadedLocationCount() {
        return db.getTotalLocationCount();
    }

    @Override
    public UnReportLocationData getLastUnUploadRecordData() {
        // 先检查有多少条位置点
        int totalLocationCount = db.getTotalLocationCount();
        if (totalLocationCount == 0) {
            return null;
        }
        // 如果超过了服务器限制，则分批次上传，否则一次性上传所有数据
        int batchLimit = totalLocationCount > DataCollectionConstants.MAX_BATCH_UPLOAD_SIZE
                ? DataCollectionConstants.MAX_BATCH_UPLOAD_SIZE : -1;
        return db.getUnUploadRecordData(batchLimit);
    }

    @Override
    public void forceReport(boolean isReporting) {
        synchronized (stateLock) {
            // Only a table that has rows is closed, so repeated calls leave no empty tables
            // behind.
            if (currentTabDataCount > 0) {
                currentTableIndex++;
                currentTabDataCount = 0;
                db.setCurrentIndex(currentTableIndex);
            }
        }
        // With isReporting set, only the table switch happens and nothing is reported.
        if (isReporting) {
            return;
        }
        UnReportLocationData unReportLocationData = getLastUnUploadRecordData();
        if (unReportLocationData == null) {
            return;
        }
        List<LocationData> locations = unReportLocationData.getLocationData();
        // Records holding no points are deleted here instead of being reported.
        if (locations == null || locations.isEmpty()) {
            List<String> recordNames = unReportLocationData.getRecordNames();
            for (String name : recordNames) {
                if (name != null && !name.isEmpty()) {
                    delete(name);
                }
            }
            return;
        }
        if (getDataReporting() != null) {
            getDataReporting().onDataReporting();
        }
        shouldReport(unReportLocationData.getRecordNames(), locations);
    }
}
