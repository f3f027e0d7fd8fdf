/*
 * Collects location records through a configured collector and drives their reporting from static
 * state. init stores the context and config, wires the collector with a callback that marks a
 * report as in progress, and schedules a retry if unsent records remain. Two handler timers run
 * the work: forceReportTask repeats at the config interval between startTracking and stopTracking,
 * and failedDataReportTask retries the unsent record after RETRY_INTERVAL_MS. The shared
 * isReporting flag blocks overlapping reports and is cleared by onDataReportSuccess,
 * onDataReportFailed or onReportFailedByLogOut. Calls made before init, or without a collector,
 * log and return.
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

public class NBAssetData {
  public static Context context;
  public static AssetCollectConfig assetCollectConfig;
  public static Handler forceReportHandler = new Handler();
  public static Handler failedReportHandler = new Handler();
  public static volatile boolean isReporting = false;
  /**
   * Each run passes the current isReporting state to forceReport and then posts itself again, so
   * it repeats every interval; with no config or collector it stops posting and the chain ends.
   */
  public static final Runnable forceReportTask = new Runnable() {
    @Override
    public final void run() {
      if (assetCollectConfig != null && assetCollectConfig.getAssetCollect() != null) {
        assetCollectConfig.getAssetCollect().forceReport(isReporting);
        NBAssetLogUtil.i("NBAssetData", "forceReport");
        scheduleForceReport();
      }
    }
  };

  /**
   * Retries the record from getLastUnUploadedData and clears all pending retries once none is left
   * or the config or callback is missing.
   */
  public static final Runnable failedDataReportTask = new Runnable() {
    @Override
    public final void run() {
      if (assetCollectConfig == null || assetCollectConfig.getShouldReportCallback() == null) {
        failedReportHandler.removeCallbacksAndMessages(null);
        return;
      }

      UnReportLocationData lastData = getLastUnUploadedData();
      if (lastData == null) {
        failedReportHandler.removeCallbacksAndMessages(null);
        return;
      }
      if (!lastData.isValid()) {
        //delete wrong data
        if (lastData.getRecordName() != null) {
          // An invalid record with a name is deleted as if it had been reported, and the task runs
          // again at once to check the next record.
          onDataReportSuccess(lastData.getRecordName());
          //try to find next
          failedDataReportTask.run();
        } else {
          failedReportHandler.removeCallbacksAndMessages(null);
        }
        return;
      }

      // Rescheduling comes before the isReporting check, so the retry chain stays alive while a
      // report is in flight and fires again if no result ever arrives.
      startReportFailedData();

      if (isReporting) {
        return;
      }
      // The flag is set before shouldReport, so later runs return at the check above until a
      // result method clears it.
      isReporting = true;
      assetCollectConfig.getShouldReportCallback()
          .shouldReport(lastData.getRecordName(), lastData.getLocationData());
    }
  };

  /**
   * The collector calls this when it starts a report on its own, so the retry task does not start
   * a second one alongside it.
   */
  public static IDataReporting dataReportingCallback = new IDataReporting(){
    @Override
    public void onDataReporting() {
      isReporting = true;
    }
  };

  private NBAssetData() {}

  public static void init(Context context, AssetCollectConfig config){
    NBAssetData.context = context;
    assetCollectConfig = config;
    if (config.getAssetCollect() != null) {
      config.getAssetCollect().init(context);
      config.getAssetCollect().setDataReporting(dataReportingCallback);
    }
    // Records left unsent from before init get a retry after RETRY_INTERVAL_MS.
    if (getLastUnUploadedData() != null){
      startReportFailedData();
    }
  }

  public static boolean shouldAllowNewAssetIdBind(){
    return getRemainingDataSize() <= DataCollectionConstants.ALLOW_NEW_ASSET_ID_BIND_THRESHOLD;
  }

  /**
   * Any failure, including a missing config or collector, is logged and counted as 0, so
   * shouldAllowNewAssetIdBind then returns true.
   */
  public static int getRemainingDataSize() {
      try {
          return NBAssetData.getAssetCollectConfig().getAssetCollect().getUnUploadedDataSize();
      } catch (Exception e) {
          NBAssetLogUtil.e("NBAssetData", "error while querying not Uploaded data size");
      }
      return 0;
  }

  public static void scheduleForceReport(){
    // A pending run is replaced, so calling startTracking twice still runs one repeating chain.
    if (assetCollectConfig != null) {
      forceReportHandler.removeCallbacks(forceReportTask);
      forceReportHandler.postDelayed(forceReportTask, assetCollectConfig.getInterval());
    } else {
        NBAssetLogUtil.e("NBAssetData", "please set AssetCollectConfig");
    }
  }

  public static void debug(boolean isDebug){
    NBAssetLogUtil.setShowLog(isDebug);
  }


  public static void collect(LocationData data){
    if (!isAssetCollectReady()) {
      return;
    }
    NBAssetLogUtil.d("NBAssetData", "collect:" + data.toString());
    getAssetCollectConfig().getAssetCollect().write(data);
  }

  public static void onDataReportSuccess(String recordName){
    // The flag is cleared before the readiness check, so a finished report always unblocks the
    // next one.
    isReporting = false;
    if (!isAssetCollectReady()) {
      return;
    }
    getAssetCollectConfig().getAssetCollect().delete(recordName);
    NBAssetLogUtil.d("NBAssetData", "onDataReportSuccess:" + recordName);
  }

  public static void onDataReportFailed(){
    isReporting = false;
    // A failed report is retried after RETRY_INTERVAL_MS through the retry timer.
    startReportFailedData();
  }

  public static void cleanCacheData(Context context){
    if (assetCollectConfig == null || assetCollectConfig.getAssetCollect() == null) {
      NBAssetLogUtil.i("NBAssetData", "assetCollectConfig == null || assetCollectConfig.getAssetCollect() == null");
      return;
    }
    // Collector data is wiped first; the mmkv directory under the app files dir is then deleted as
    // well.
    assetCollectConfig.getAssetCollect().deleteAll();
    if (context.getFilesDir() == null) {
      return;
    }
    File dataFile = new File(context.getFilesDir(), "mmkv");
    FileHelper.deleteDirectory(dataFile);
  }

  public static UnReportLocationData getLastUnUploadedData(){
    if (!isAssetCollectReady()) {
        return null;
    }
    NBAssetLogUtil.d("NBAssetData", "getLastUnReportAssetData");

    return getAssetCollectConfig().getAssetCollect().getLastUnUploadRecordData();
  }

  public static boolean isAssetCollectReady(){
    if (getAssetCollectConfig() == null) {
      Log.e("NBAssetData", "AssetCollectConfig not set");
      return false;
    }

    if (getAssetCollectConfig().getAssetCollect() == null) {
      Log.e("NBAssetData", "AssetCollectConfig not set");
      return false;
    }
    return true;
  }

  public static AssetCollectConfig getAssetCollectConfig() {
    return assetCollectConfig;
  }

  public static Context getContext() {
    return context;
  }

  public static void startTracking(){
    scheduleForceReport();
  }

  public static void stopTracking(){
    // Cancels the pending run, which ends the repeating chain because each run only posts the
    // next.
    forceReportHandler.removeCallbacksAndMessages(null);
  }

  public static void onReportFailedByLogOut(){
    isReporting = false;
  }

  public static void startReportFailedData(){
    // Removing first keeps at most one pending retry, so repeated failures do not stack runs.
    failedReportHandler.removeCallbacks(failedDataReportTask);
    failedReportHandler.postDelayed(failedDataReportTask, DataCollectionConstants.RETRY_INTERVAL_MS);
  }

}
