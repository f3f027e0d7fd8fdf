/*
 * Callback run after locations are uploaded; held by IAssetCollect.dataReporting.
 */
package ai.garvevel.datacollection.api;

public interface IDataReporting {

    /**
     * 发生位置上传后的回调
     */
    void onDataReporting();

}
