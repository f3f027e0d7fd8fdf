/*
 * Coordinates the collection and upload of location data through a configured collector, using
 * only static state. init stores the config, initializes the collector and installs a listener
 * that raises isReporting. If stored data is already waiting, it also schedules a retry pass.
 * collect writes points. startTracking starts a repeating timer that forces a report once pending
 * points reach the batch limit. unReportData and forceUploadAllData load stored records and pass
 * them to the shouldReport callback. Afterwards the host must call onDataReportSuccess,
 * onDataReportFailed or onReportFailedByLogOut. Until then, isReporting blocks further uploads,
 * and only the success path deletes uploaded records and may start the next batch.
 */
package ai.garvevel.datacollection;

import ai.garvevel.datacollection.api.IDataReporting;
import ai.garvevel.datacollection.model.LocationData;
import ai.garvevel.datacollection.model.UnReportLocationData;
import ai.garvevel.datacollection.utils.NBAssetLogUtil;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.List;

public class NBAssetData {
    private static final String TAG = "NBAssetData";

    // 允许绑定新资产ID时未上传记录数的上限
    private static final int  ALLOW_NEW_ASSET_ID_BIND_THRESHOLD = 0;

    /**
     * A Handler built without a Looper binds to the looper of the thread that first loads this
     * class, so timer runs happen on that thread.
     */
    private static final Handler reportIntervalHandle = new Handler();
    private static AssetCollectConfig assetCollectConfig; //资产采集配置
    private static final Handler unReportDataHandle = new Handler();
    /**
     * Set when a batch goes to the callback, either here or through dataReporting. It is cleared
     * only by the success, failure and logout callbacks, and it is read and written without
     * locking.
     */
    private static volatile boolean isReporting = false; // 标记是否正在上报
    // 增加批量上传状态跟踪
    private static volatile boolean isBatchUploadInProgress = false; // 标记是否有批量上传在进行中
    // 添加上传失败时间戳记录，用于防止过于频繁的重试
    private static volatile long lastFailedTimestamp = 0;
    // 上传重试冷却时间10秒
    private static final long UPLOAD_RETRY_DELAY_MS = 10 * 1000L;

    private NBAssetData() {}

    /**
     * config must be non-null, because the log line reads it first. It is stored before the
     * collector is used, so the getters below already see it.
     */
    public static void init(Context context, AssetCollectConfig config) {
        NBAssetLogUtil.i(TAG, "Initializing NBAssetData with config - BatchSize: " + config.getCacheCount() + 
                        ", Interval: " + config.getInterval() + "ms, MaxCache: " + config.getMaxCacheCount());
        assetCollectConfig = config;
        if (config.getAssetCollect() != null) {
            config.getAssetCollect().init(context);
            // Links the collector's forceReport to isReporting, so uploads the collector starts
            // also block new ones.
            config.getAssetCollect().setDataReporting(dataReporting);
        }

        // 初始化时检查是否有待查询上传的数据
        int existingDataSize = getRemainingDataSize();
        NBAssetLogUtil.i(TAG, "Found " + existingDataSize + " existing pending data records on init");
        
        // Schedules one retry pass 10 s later when at least one stored point can be loaded.
        checkNeedReportUnReportData();
    }

    /**
     * 检查是否允许绑定新的资产ID
     * @return true 允许绑定新的资产ID，false 不允许绑定新的资产ID
     */
    public static boolean shouldAllowNewAssetIdBind() {
        // Example: 0 pending records returns true and 1 returns false. A failed lookup reports 0,
        // so it also returns true.
        return getRemainingDataSize() <= ALLOW_NEW_ASSET_ID_BIND_THRESHOLD;
    }

    /**
     * 获取未上传的位置点剩余数量
     * @return 未上传的位置点剩余数量
     */
    public static int getRemainingLocationsCount() {
        try {
            // With AssetCollectionImp, getLastUnUploadRecordData returns null when no points are
            // stored. The chain then throws and the catch returns 0. Only points of the loaded set
            // are counted, and that set may be limited to one batch.
            return getAssetCollectConfig().getAssetCollect().getLastUnUploadRecordData().getLocationData().size();
        } catch (Exception e) {
            NBAssetLogUtil.e(TAG, "error while querying not Uploaded data size");
            return 0;
        }
    }

    /**
     * 获取未上传的数据剩余数量
     * @return 未上传的数据剩余数量
     */
    public static int getRemainingDataSize() {
        try {
            // A missing config or collector throws here and is reported as 0.
            return getAssetCollectConfig().getAssetCollect().getUnUploadedDataSize();
        } catch (Exception e) {
            NBAssetLogUtil.e(TAG, "error while querying not Uploaded data size");
            return 0;
        }
    }

    /**
     * 获取未上传的位置点数量
     * @return 未上传的位置点数量
     */
    public static int getRemainingLocationCount() {
        try {
            // Only AssetCollectionImp exposes a point count. With any other collector this returns
            // 0, so the timer's auto upload and stopTracking's final upload never start.
            if (getAssetCollectConfig().getAssetCollect() instanceof AssetCollectionImp) {
                return ((AssetCollectionImp) getAssetCollectConfig().getAssetCollect()).getUnUploadedLocationCount();
            }
            return 0;
        } catch (Exception e) {
            NBAssetLogUtil.e(TAG, "error while querying not Uploaded location count");
            return 0;
        }
    }

    private static void checkNeedReportUnReportData() {
        UnReportLocationData data = getLastUnReportAssetData();
        if (data == null) {
            return;
        }
        // With AssetCollectionImp, null means no stored points, so no retry is queued.
        startReportFailedData();
    }

    /**
     * 设置定时上报
     */
    private static void setReportInterval() {
        if (assetCollectConfig != null) {
            // Posts one delayed run, and the run posts the next. A pending run is replaced, so
            // there is only one chain.
            reportIntervalHandle.removeCallbacks(reportInterval);
            // The interval is taken from the config in milliseconds.
            reportIntervalHandle.postDelayed(reportInterval, assetCollectConfig.getInterval());
        } else {
            NBAssetLogUtil.e(TAG, "please set AssetCollectConfig");
        }
    }


    /**
     * 定时上报
     * - 如果 App 中数量大于服务器阈值，那直接上报，否则不上报
     */
    private static final Runnable reportInterval = new Runnable() {
        @Override
        public void run() {
            // Without a config or collector the run does not reschedule itself, which ends the
            // chain.
            if (assetCollectConfig != null && assetCollectConfig.getAssetCollect() != null) {
                // 添加上传冷却检查
                if (lastFailedTimestamp > 0) {
                    long currentTime = System.currentTimeMillis();
                    long timeSinceLastFailure = currentTime - lastFailedTimestamp;
                    
                    if (timeSinceLastFailure < UPLOAD_RETRY_DELAY_MS) {
                        long remainingWaitTime = UPLOAD_RETRY_DELAY_MS - timeSinceLastFailure;
                        NBAssetLogUtil.d(TAG, "⏸️ Skip interval upload - need to wait " + (remainingWaitTime / 1000) + "s after last failure");
                        setReportInterval(); // 继续设置定时器
                        return;
                    }
                }
                
                int pendingCount = getRemainingLocationCount(); // 使用位置点数量检查
                // Below the limit nothing is sent here; smaller amounts wait for stopTracking or a
                // forced upload.
                if (pendingCount >= DataCollectionConstants.MAX_BATCH_UPLOAD_SIZE) {
                    NBAssetLogUtil.i(TAG, "⏰ Auto upload - " + pendingCount + " locations exceed limit");
                    // 上报数据
                    assetCollectConfig.getAssetCollect().forceReport(isReporting);
                }
                setReportInterval(); // 继续设置定时器
            }
        }
    };


    /**
     * 未上传数据上报，不断上报
     * 实现分批上传：每次上传上限的数量，上传成功后删除，再触发下次上传
     */
    private static final Runnable unReportData = new Runnable() {
        @Override
        public void run() {
            // Without a report callback the queue is cleared and nothing is loaded.
            if (assetCollectConfig != null && assetCollectConfig.getShouldReportCallback() != null) {
                int remainingDataSize = getRemainingDataSize();
                if (remainingDataSize == 0) {
                    // 没有任何数据时删除定时任务
                    unReportDataHandle.removeCallbacksAndMessages(null);
                    return;
                }
                
                // 计算本批次上传的位置点数量
                int batchSize;
                // remainingDataSize counts records, not points. batchSize is used only for the log
                // check further down.
                if (remainingDataSize <= DataCollectionConstants.MAX_BATCH_UPLOAD_SIZE) {
                    // 剩余数量 <= 批量阈值，一次性上传所有数据
                    batchSize = -1; // -1 表示上传所有数据
                    NBAssetLogUtil.i(TAG, "📤 Uploading " + remainingDataSize + " records");
                } else {
                    // 剩余数量 > 批量阈值，分批上传，每次最多批量阈值数量的位置点
                    batchSize = DataCollectionConstants.MAX_BATCH_UPLOAD_SIZE;
                    NBAssetLogUtil.i(TAG, "📤 Uploading batch: " + batchSize + "/" + remainingDataSize);
                }
                
                // Called with true, forceReport only closes a non-empty current table, so later
                // writes go to a new table.
                getAssetCollectConfig().getAssetCollect().forceReport(true);
                UnReportLocationData data = getAssetCollectConfig().getAssetCollect().getLastUnUploadRecordData();
                if (data == null) {
                    // 没有任何数据时删除定时任务
                    unReportDataHandle.removeCallbacksAndMessages(null);
                    return;
                }
                List<LocationData> locationDataArrayList = data.getLocationData();
                // 当数据全部为 null 时删除
                if (locationDataArrayList == null || locationDataArrayList.isEmpty()) {
                    if (data.getRecordNames() != null && !data.getRecordNames().isEmpty()) {
                        for (String recordName : data.getRecordNames()) {
                            getAssetCollectConfig().getAssetCollect().delete(recordName);
                        }
                        unReportData.run();
                    } else {
                        unReportDataHandle.removeCallbacksAndMessages(null);
                    }
                    return;
                } else if (batchSize > 0 && locationDataArrayList.size() > batchSize) {
                    // Records are deleted whole on success, so the batch keeps every point of the
                    // records it names. getLastUnUploadRecordData already stops taking records at
                    // the limit.
                    NBAssetLogUtil.i(TAG, "Batch of " + locationDataArrayList.size() + " locations passes " + batchSize);
                }
                // 增量上传，当上次未回调之前，不再继续增加上传
                if (isReporting) {
                    return;
                }
                // Raised before the callback, so a call that re-enters during the callback sees an
                // upload in progress.
                isReporting = true;
                // 上报数据
                assetCollectConfig.getShouldReportCallback().shouldReport(data.getRecordNames(), locationDataArrayList);
            } else {
                unReportDataHandle.removeCallbacksAndMessages(null);
            }
         }
    };

    public static void debug(boolean debug) {
        NBAssetLogUtil.setShowLog(debug);
    }

    /**
     * 采集当前数据
     * - 先检查配置
     * - 写入当前数据
     * @param locationData locationData
     */
    public static void collect(LocationData locationData) {
        // Without a config or collector the point is dropped and only an error is logged.
        if (!checkConfiguration()) {
            return;
        }
        
        getAssetCollectConfig().getAssetCollect().write(locationData);
    }

    /**
     * 上传成功回调
     * - 先删除数据
     * - 然后检查是否需要继续上传剩余数据
     * @param recordNames recordNames
     */
    public static void onDataReportSuccess(List<String> recordNames) {
        // Cleared first, so a later upload can start even when the config check fails.
        isReporting = false;
        // 清除失败时间戳，表示上传成功
        lastFailedTimestamp = 0;
        
        if (!checkConfiguration()) {
            return;
        }
        
        NBAssetLogUtil.i(TAG, "✅ Upload successful - " + recordNames.size() + " records");
        
        // 删除已成功上传的数据
        for (String name : recordNames) {
            // Empty names are skipped. Every other name is passed to delete, which for
            // AssetCollectionImp must be a table index.
            if (!name.isEmpty()) {
                getAssetCollectConfig().getAssetCollect().delete(name);
            }
        }
        
        // 检查是否还有未上传数据需要继续上传
        int remainingCount = getRemainingLocationCount(); // 使用位置点数量检查
        // Example if the limit were 100: with 40 points left nothing starts until the next
        // trigger, and with 150 left forceUploadAllData sends the next batch at once.
        if (remainingCount > 0) {
            if (remainingCount >= DataCollectionConstants.MAX_BATCH_UPLOAD_SIZE) {
                NBAssetLogUtil.i(TAG, "🔄 Continuing upload - " + remainingCount + " locations remaining");
                forceUploadAllData();
            }
        } else {
            NBAssetLogUtil.i(TAG, "✅ All data uploaded successfully");
        }
    }

    /**
     * 上传失败回调
     * - 增量模式下，上传失败时重置标志位，允许重新检测是否需要上传
     */
    public static void onDataReportFailed() {
        // Records are not deleted on failure, so the same data is loaded again on the next
        // attempt.
        isReporting = false;
        isBatchUploadInProgress = false; // 上传失败时也要重置批量上传状态
        // 记录上传失败时间戳，用于上传冷却
        lastFailedTimestamp = System.currentTimeMillis();
        NBAssetLogUtil.w(TAG, "❌ Upload failed - will wait 10s before next attempt");
    }

    public static void cleanCacheData(Context context) {
        if (assetCollectConfig == null || assetCollectConfig.getAssetCollect() == null) {
            NBAssetLogUtil.i(TAG, "assetCollectConfig == null || assetCollectConfig.getAssetCollect() == null");
            return;
        }
        // Only the stored data is cleared; isReporting, the cooldown and the timers keep their
        // state.
        assetCollectConfig.getAssetCollect().deleteAll();
    }

    private static UnReportLocationData getLastUnReportAssetData() {
        if (!checkConfiguration()) {
            return null;
        }
        NBAssetLogUtil.d(TAG, "getLastUnReportAssetData");
        return getAssetCollectConfig().getAssetCollect().getLastUnUploadRecordData();
    }

    private static boolean checkConfiguration() {
        if (getAssetCollectConfig() == null) {
            Log.e(TAG, "AssetCollectConfig not set");
            return false;
        }
        if (getAssetCollectConfig().getAssetCollect() == null) {
            Log.e(TAG, "AssetCollectConfig not set");
            return false;
        }
        return true;
    }

    public static AssetCollectConfig getAssetCollectConfig() {
        return assetCollectConfig;
    }


    public static void startTracking() {
        NBAssetLogUtil.i(TAG, "Starting location data tracking and upload scheduler");
        // Repeated calls restart the delay, because setReportInterval removes the pending run
        // first.
        setReportInterval();
    }

    public static void stopTracking() {
        NBAssetLogUtil.i(TAG, "Stopping location data tracking and upload scheduler");
        // This is a point count, so with any collector other than AssetCollectionImp it is always
        // 0 and tracking simply stops.
        int pendingCount = getRemainingLocationCount(); // 使用位置点数量检查
        if (pendingCount > 0) {
            // 有数据待上传：立即触发一次最终上传批次，然后结束
            NBAssetLogUtil.i(TAG, "🛑 Final upload - " + pendingCount + " locations");
            // Drops earlier queued runs so only one final run is queued, and stops the timer.
            reportIntervalHandle.removeCallbacksAndMessages(null);
            unReportDataHandle.removeCallbacksAndMessages(null);
            // Posted without delay, so it runs on the next turn of the looper. unReportData does
            // not reschedule itself, so any further batches come only from onDataReportSuccess.
            unReportDataHandle.post(unReportData);
        } else {
            // 无数据：直接停止
            reportIntervalHandle.removeCallbacksAndMessages(null);
            unReportDataHandle.removeCallbacksAndMessages(null);
        }
    }

    public static void onReportFailedByLogOut() {
        // Lets the next upload start at once, while the stored data stays in place.
        isReporting = false;
        // 清除失败时间戳
        lastFailedTimestamp = 0;
    }

    /**
     * 开始上报失败的数据
     */
    public static void startReportFailedData() {
        // Earlier posts are not removed, so each call queues one more run 10 s later.
        unReportDataHandle.postDelayed(unReportData, UPLOAD_RETRY_DELAY_MS);
    }


    public static void forceStartReportFailedData() {
        // 添加上传冷却检查
        if (lastFailedTimestamp > 0) {
            long currentTime = System.currentTimeMillis();
            long timeSinceLastFailure = currentTime - lastFailedTimestamp;
            
            if (timeSinceLastFailure < UPLOAD_RETRY_DELAY_MS) {
                long remainingWaitTime = UPLOAD_RETRY_DELAY_MS - timeSinceLastFailure;
                NBAssetLogUtil.d(TAG, "⏸️ Skip upload - need to wait " + (remainingWaitTime / 1000) + "s after last failure");
                return;
            }
        }
        
        int pendingCount = getRemainingLocationCount(); // 使用位置点数量检查
        
        // Queued delayed retries are dropped, because an upload may start right away below.
        unReportDataHandle.removeCallbacks(unReportData);
        
        if (pendingCount > 0) {
            // The mode is only log text; both cases go through forceUploadAllData.
            String uploadMode = pendingCount >= DataCollectionConstants.MAX_BATCH_UPLOAD_SIZE ? "batch threshold reached" : "force upload";
            NBAssetLogUtil.i(TAG, "🔄 Force upload - " + pendingCount + " locations (" + uploadMode + ")");
            forceUploadAllData();
        }
    }

    /**
     * 强制上传所有未上传的数据（不考虑批量阈值限制）
     */
    private static void forceUploadAllData() {
        // With AssetCollectionImp, the batch limit is passed to the store whenever more points
        // than the limit exist. The next batch then follows from onDataReportSuccess.
        if (assetCollectConfig == null || assetCollectConfig.getShouldReportCallback() == null) {
            return;
        }
        
        int remainingDataSize = getRemainingDataSize();
        if (remainingDataSize == 0) {
            NBAssetLogUtil.d(TAG, "No pending data found for force upload");
            return;
        }
        
        // 强制上传所有剩余数据
        NBAssetLogUtil.i(TAG, "💪 Uploading all " + remainingDataSize + " records");
        
        getAssetCollectConfig().getAssetCollect().forceReport(true);
        UnReportLocationData data = getAssetCollectConfig().getAssetCollect().getLastUnUploadRecordData();
        if (data == null) {
            return;
        }
        List<LocationData> locationDataArrayList = data.getLocationData();
        // 当数据全部为 null 时删除
        if (locationDataArrayList == null || locationDataArrayList.isEmpty()) {
            if (data.getRecordNames() != null && !data.getRecordNames().isEmpty()) {
                for (String recordName : data.getRecordNames()) {
                    getAssetCollectConfig().getAssetCollect().delete(recordName);
                }
            }
            return;
        }
        
        // 增量上传，当上次未回调之前，不再继续增加上传
        if (isReporting) {
            return;
        }
        isReporting = true;
        
        // 上报数据
        assetCollectConfig.getShouldReportCallback().shouldReport(data.getRecordNames(), locationDataArrayList);
    }

    /**
     * Installed on the collector by init. forceReport calls it just before handing data to the
     * callback, so uploads started by the timer block others until the host answers.
     */
    private static IDataReporting dataReporting = new IDataReporting() {
        @Override
        public void onDataReporting() {
            isReporting = true;
        }
    };
}
