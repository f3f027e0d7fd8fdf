/*
 * Collects location records into a cache held by the configured asset collector, periodically
 * forces reports, and retries batches that failed to report. init stores the config and registers
 * a callback that marks a report as in progress. startTracking starts a self-rescheduling
 * forced-report loop. The retry loop hands the oldest unreported batch to the shouldReport
 * callback, and success or failure callbacks drive the next step. All state is static and shared:
 * the config and the isReporting flag.
 */
package ai.garvevel.datacollection;

import ai.garvevel.datacollection.api.IDataReporting;
import ai.garvevel.datacollection.model.LocationData;
import ai.garvevel.datacollection.model.UnReportLocationData;
import ai.garvevel.datacollection.util.FileHelper;
import ai.garvevel.datacollection.utils.NBAssetLogUtil;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.List;

/**
 * 用于资产追踪的数据采集、缓存、上报
 *
 */
public class NBAssetData {
    private static final String TAG = "NBAssetData";

    /**
     * Retry delay in milliseconds: 10 * 1000 = 10000 ms between checks for failed data.
     */
    private static final int UN_REPORT_INTERVAL = 10 * 1000;

    /**
     * With a threshold of 0, binding is allowed only when getRemainingDataSize() returns 0 or
     * less, including the 0 returned on error.
     */
    private static final int ALLOW_NEW_ASSET_ID_BIND_THRESHOLD = 0;
    private static AssetCollectConfig assetCollectConfig;

    /**
     * Handlers built without a Looper bind to the Looper of the thread that loads this class, so
     * that thread must have one.
     */
    private static final Handler reportIntervalHandle = new Handler();
    private static final Handler unReportDataHandle = new Handler();
    /**
     * Keeps a second batch from reaching shouldReport while one is still outstanding; set by
     * dataReporting or the retry loop, cleared by success, failure and logout.
     */
    private static volatile boolean isReporting = false;
    /**
     * Each run forces a report and posts itself again after getInterval() ms, so it repeats until
     * stopTracking removes it; a missing config or collector ends the chain.
     */
    private static final Runnable reportInterval = new Runnable() {
        @Override
        public void run() {
            if (assetCollectConfig != null && assetCollectConfig.getAssetCollect() != null) {
                assetCollectConfig.getAssetCollect().forceReport(isReporting);
                NBAssetLogUtil.i(TAG, "forceReport");
                setReportInterval();
            }
        }
    };

    private static final Runnable unReportData = new Runnable() {
        @Override
        public void run() {
            if (assetCollectConfig != null && assetCollectConfig.getShouldReportCallback() != null) {
                UnReportLocationData unReportLocationData = getLastUnReportAssetData();
                // No pending record means nothing to retry, so queued retries are cancelled.
                if (unReportLocationData == null) {
                    unReportDataHandle.removeCallbacksAndMessages(null);
                    return;
                }
                if (unReportLocationData.isValid()) {
                    // The next check is queued before delivery, so a batch whose callback never
                    // answers is looked at again in 10 s while isReporting blocks re-delivery.
                    startReportFailedData();
                    if (!isReporting) {
                        isReporting = true;
                        assetCollectConfig.getShouldReportCallback().shouldReport(unReportLocationData.getRecordNames(), unReportLocationData.getLocationData());
                    }
                } else {
                    // An invalid record without names cannot be deleted, so the loop stops instead
                    // of spinning on it.
                    if (unReportLocationData.getRecordNames() == null || unReportLocationData.getRecordNames().isEmpty()) {
                        unReportDataHandle.removeCallbacksAndMessages(null);
                    } else {
                        // An invalid record is dropped through the success path, then the next one
                        // is examined at once; consecutive invalid records recurse one level each.
                        onDataReportSuccess(unReportLocationData.getRecordNames());
                        unReportData.run();
                    }
                }
            } else {
                unReportDataHandle.removeCallbacksAndMessages(null);
            }

        }
    };

    /**
     * Invoked by the collector when it starts a report, which makes the retry loop skip delivery
     * until a result arrives.
     */
    private static IDataReporting dataReporting = new IDataReporting() {
        @Override
        public void onDataReporting() {
            isReporting = true;
        }
    };

    private NBAssetData() {
    }


    /**
     * 初始化
     *
     * @param context           Context
     * @param assetCollectConfig AssetCollectConfig
     */
    public static void init(Context context, AssetCollectConfig assetCollectConfig) {
        // No null check: a null config throws NullPointerException on the next line.
        NBAssetData.assetCollectConfig = assetCollectConfig;
        if (assetCollectConfig.getAssetCollect() != null) {
            assetCollectConfig.getAssetCollect().init(context);
            assetCollectConfig.getAssetCollect().setDataReporting(dataReporting);
        }
        // Resumes records left from an earlier session, 10 s after init.
        checkNeedReportUnReportData();
    }

    /**
     * 是否允许AssetId 和 AssetName 绑定
     * 设备数据未上报完 将不允许进行绑定操作
     *
     * @return 是否允许绑定
     */
    public static boolean shouldAllowNewAssetIdBind() {
        return getRemainingDataSize() <= ALLOW_NEW_ASSET_ID_BIND_THRESHOLD;
    }

    /**
     * 获取剩余数据点数量
     *
     * @return "remaining data size": int
     */
    public static int getRemainingLocationsCount() {
        int  count = 0;
        try {
            // Any exception, such as no pending record or no config, leaves the count at 0.
            count =   getAssetCollectConfig().getAssetCollect().getLastUnUploadRecordData().getLocationData().size();
        } catch (Exception e) {
            NBAssetLogUtil.e(TAG,  "error while querying not Uploaded data size");
        }
        return count;
    }

    /**
     * 获取剩余上传失败数据记录量
     *
     * @return "remaining data size": int
     */
    public static int getRemainingDataSize() {
        int size = 0;
        try {
            // Errors here also give 0, which shouldAllowNewAssetIdBind reads as "nothing left".
            size = getAssetCollectConfig().getAssetCollect().getUnUploadedDataSize();
        } catch (Exception e) {
            NBAssetLogUtil.e(TAG,  "error while querying not Uploaded data size");
        }
        return size;
    }

    /**
     * 根据AssetCollectConfig,检测是否需要上报之前上报失败的数据
     */
    private static void checkNeedReportUnReportData() {
        if (getLastUnReportAssetData() == null) {
            return;
        }
        startReportFailedData();
    }

    /**
     * 设置数据上报定时
     */
    private static void setReportInterval() {
        if (assetCollectConfig != null) {
            reportIntervalHandle.postDelayed(reportInterval, assetCollectConfig.getInterval());
        } else {
            NBAssetLogUtil.e(TAG, "please set AssetCollectConfig");
        }
    }

    /**
     * 是否允许打印日志，仅用于调试
     *
     * @param shouldShowLog 是否打印日志
     */
    public static void debug(boolean shouldShowLog) {
        NBAssetLogUtil.setShowLog(shouldShowLog);
    }

    /**
     * 收集数据
     *
     * @param locationData LocationData
     */
    public static void collect(LocationData locationData) {
        // Without a config, collected data is dropped silently apart from a log line.
        if (!checkConfiguration()) {
            return;
        }
        NBAssetLogUtil.d(TAG, "collect:" + locationData.toString());
        getAssetCollectConfig().getAssetCollect().write(locationData);
    }

    /**
     * data report success, deletes the reported records from the cache
     *
     * @param keys report data key
     */
    public static void onDataReportSuccess(List<String> keys) {
        // Cleared before the config check so the flag resets even when nothing can be deleted.
        isReporting = false;
        if (!checkConfiguration()) {
            return;
        }

        for (String key : keys) {
            // Empty keys are skipped; a null list or null key throws.
            if (!key.isEmpty()) {
                getAssetCollectConfig().getAssetCollect().delete(key);
            }
        }
        NBAssetLogUtil.d(TAG, "onDataReportSuccess:" + keys);
    }

    /**
     * data report failed
     */
    public static void onDataReportFailed() {
        isReporting = false;
        startReportFailedData();
    }

    /**
     * clean all data collection cache data and mmkv files
     *
     * @param context Context
     */
    public static void cleanCacheData(Context context) {
        if (assetCollectConfig == null || assetCollectConfig.getAssetCollect() == null) {
            NBAssetLogUtil.i(TAG,"assetCollectConfig == null || assetCollectConfig.getAssetCollect() == null");
            return;
        }
        assetCollectConfig.getAssetCollect().deleteAll();

        if (context.getFilesDir() == null) {
            return;
        }
        // Removes the mmkv directory under the app's files directory after the collector has
        // cleared its records.
        FileHelper.deleteDirectory(new File(context.getFilesDir(), "mmkv"));
    }

    /**
     * get last report failed data from cache，
     *
     * @return UnReportLocationData
     */
    private static UnReportLocationData getLastUnReportAssetData() {
        if (!checkConfiguration()) {
            return null;
        }
        NBAssetLogUtil.d(TAG, "getLastUnReportAssetData");
        return getAssetCollectConfig().getAssetCollect().getLastUnUploadRecordData();
    }


    /**
     * 判断sdk是否完成初始化
     *
     * @return true->完成初始化,false-> 尚未初始化
     */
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

    /**
     * 开始采集数据，设置数据上报间隔
     */
    public static void startTracking() {
        // The first forced report happens one interval later, not immediately.
        setReportInterval();
    }

    /**
     * 停止数据上报，删除上报定时器
     */
    public static void stopTracking() {
        reportIntervalHandle.removeCallbacksAndMessages(null);
    }


    /**
     * User logout, clear data upload data status
     */
    public static void onReportFailedByLogOut() {
        isReporting = false;
    }

    /**
     * 延迟后重新尝试上报缓存中上报失败的数据
     */
    public static void startReportFailedData() {
        // Every call queues another run; the runnable itself stops the chain when nothing is
        // pending.
        unReportDataHandle.postDelayed(unReportData, UN_REPORT_INTERVAL);
    }
}
