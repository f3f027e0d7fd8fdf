/*
 * Base class for the collection implementation that AssetCollectConfig.Builder.build creates by
 * reflection. It writes locations to local records, tracks those not yet uploaded and hands
 * batches to the report callback. build sets cacheCount, maxCacheCount and shouldReportCallback on
 * it but does not call init, which takes the Context.
 */
package ai.garvevel.datacollection.api;

import ai.garvevel.datacollection.model.LocationData;
import ai.garvevel.datacollection.model.UnReportLocationData;

import android.content.Context;

import java.util.List;

public abstract class IAssetCollect {
    public IShouldReportCallback shouldReportCallback;
    //TODO default cacheCount and max Cache Count
    public int cacheCount;
    /**
     * Both cache counts start at zero until AssetCollectConfig.build or a caller sets them.
     */
    public int maxCacheCount;

    /**
     * Set separately through setDataReporting; AssetCollectConfig.build leaves it null.
     */
    public IDataReporting dataReporting;

    public IAssetCollect(){
    }

    public abstract void init(Context context);

    public void setShouldReportCallback(IShouldReportCallback shouldReportCallback) {
        this.shouldReportCallback = shouldReportCallback;
    }

    public IShouldReportCallback getShouldReportCallback() {
        return shouldReportCallback;
    }

    public int getCacheCount() {
        return cacheCount;
    }

    public void setCacheCount(int cacheCount) {
        this.cacheCount = cacheCount;
    }

    public int getMaxCacheCount() {
        return maxCacheCount;
    }

    public void setMaxCacheCount(int maxCacheCount) {
        this.maxCacheCount = maxCacheCount;
    }

    /**
     * 写位置到本地
     * @param locationData 将要写的位置信息
     */
    public abstract void write(LocationData locationData);

    /**
     * 删除上传完成的数据
     * @param recordName 本地文件名
     */
    public abstract void delete(String recordName);
    /**
     * 删除上传完成的所有数据
     */
    public abstract void deleteAll();
    /**
     * Takes the same record name and batch as IShouldReportCallback.shouldReport.
     */
    public abstract void shouldReport(String recordName, List<LocationData> locationDataList);
    public abstract int getUnUploadedDataSize();
    public abstract UnReportLocationData getLastUnUploadRecordData();
    public abstract void forceReport(boolean isReporting);

    public void setDataReporting(IDataReporting dataReporting){
       this.dataReporting = dataReporting;
    }

    public IDataReporting getDataReporting() {
        return dataReporting;
    }
}
