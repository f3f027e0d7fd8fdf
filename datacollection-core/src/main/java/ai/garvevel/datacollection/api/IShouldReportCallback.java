package ai.garvevel.datacollection.api;

import ai.garvevel.datacollection.model.LocationData;

import java.util.List;

/**
 * Handed from AssetCollectConfig.Builder to the collector. It is null if the builder never
 * received one.
 */
public interface IShouldReportCallback {

    /**
     * 告知当前需要上传的文件名，同时告知当前需要上传的位置
     *
     * @param recordName       文件名
     * @param locationDataList 将要上传的位置信息
     */
    void shouldReport(String recordName, List<LocationData> locationDataList);
}
