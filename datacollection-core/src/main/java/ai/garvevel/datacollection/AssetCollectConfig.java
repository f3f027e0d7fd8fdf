/*
 * Holds the collection settings (cache counts, an upload interval in milliseconds and an optional
 * report callback). Through its Builder, it also creates the IAssetCollect implementation by
 * reflection. build copies the Builder values into a new config and loads the implementation class
 * by its fixed name. If an instance is obtained, build pushes cacheCount, maxCacheCount and the
 * callback into it. When the class is absent or cannot be created, build still returns a config
 * whose assetCollect is null, so callers must check getAssetCollect before use.
 */
package ai.garvevel.datacollection;

import ai.garvevel.datacollection.api.IAssetCollect;
import ai.garvevel.datacollection.api.IShouldReportCallback;
import ai.garvevel.datacollection.utils.NBAssetLogUtil;

public class AssetCollectConfig {

    public static final String TAG = "AssetCollectConfig";
    public static final String VER = "1.0";
    //相应的实现类assetCollectionImplClassName 通过反射加载，不能被混淆

    public static final String assetCollectionImplClassName = "ai.garvevel.datacollection.AssetCollectionImp";

    public int cacheCount = AssetCollectConfig.defaultCacheCount;
    public int maxCacheCount = AssetCollectConfig.defaultMaxCacheCount;

    /**
     * Milliseconds.
     */
    public int interval = AssetCollectConfig.defaultInterval;
    /**
     * Passed on to assetCollect by build; null when the Builder never set one.
     */
    public IShouldReportCallback shouldReportCallback;


    /**
     * Null whenever build could not load or instantiate the implementation class.
     */
    public IAssetCollect assetCollect;

    /**
     * 判断类是否存在于ClassPath下
     *
     * @param className 类名
     * @return 类存在时返回true
     */
    public static boolean isOnClasspath(String className) {
        boolean isOnCP = true;
        try {
            // Class.forName also runs the class's static initializers. Only ClassNotFoundException
            // maps to false; other errors, such as an initializer failure, propagate to the
            // caller.
            Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            isOnCP = false;
        }
        return isOnCP;
    }

    /**
     * Private so that instances come only from Builder.build.
     */
    private AssetCollectConfig() {


    }

    public int getCacheCount() {
        return cacheCount;
    }

    public int getMaxCacheCount() {
        return maxCacheCount;
    }

    public int getInterval() {
        return interval;
    }

    public IShouldReportCallback getShouldReportCallback() {
        return shouldReportCallback;
    }

    public IAssetCollect getAssetCollect() {
        return assetCollect;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final int defaultCacheCount = 30;
    public static final int defaultMaxCacheCount = 5000;
    /**
     * 20000 ms, the same milliseconds unit that Builder.interval produces from seconds.
     */
    public static final int defaultInterval = 20 * 1000;

    public static class Builder {
        /**
         * 配置缓存条数
         */
        public int cacheCount = defaultCacheCount;
        public int maxCacheCount = defaultMaxCacheCount;
        public int interval = defaultInterval;
        public IShouldReportCallback shouldReportCallback;


        public Builder() {
        }


        public Builder cacheCount(int cacheCount) {
            this.cacheCount = cacheCount;
            return this;
        }

        public Builder maxCacheCount(int maxCacheCount) {
            this.maxCacheCount = maxCacheCount;
            return this;
        }

        public Builder interval(int interval) {
            // Takes seconds and stores milliseconds, e.g. interval(30) stores 30000; any argument
            // above 2147483 overflows int.
            this.interval = interval * 1000;
            return this;
        }

        public Builder shouldReportCallback(IShouldReportCallback shouldReportCallback) {
            this.shouldReportCallback = shouldReportCallback;
            return this;
        }

        public AssetCollectConfig build() {
            AssetCollectConfig assetCollectConfig = new AssetCollectConfig();
            assetCollectConfig.cacheCount = this.cacheCount;
            assetCollectConfig.maxCacheCount = this.maxCacheCount;
            assetCollectConfig.interval = this.interval;
            assetCollectConfig.shouldReportCallback = this.shouldReportCallback;

            // The check and the instantiation use the same name, so the class needs a public
            // no-argument constructor and must extend IAssetCollect. A missing class takes the
            // else branch, while a failure in newInstance or the cast is caught below. Both paths
            // log the same message, which appears only when NBAssetLogUtil.SHOW_LOG is on.
            if (AssetCollectConfig.isOnClasspath(AssetCollectConfig.assetCollectionImplClassName)) {
                try {
                    //通过反射获取位置上传的assetCollect
                    assetCollectConfig.assetCollect = (IAssetCollect) Class.forName(assetCollectionImplClassName).newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                    NBAssetLogUtil.e(TAG, "please apply collection data library");
                }
            } else {
                NBAssetLogUtil.e(TAG, "please apply collection data library");
            }
            // Without an implementation there is nothing to configure, so the config is returned
            // with assetCollect still null.
            if (assetCollectConfig.assetCollect == null) {
                return assetCollectConfig;
            }
            // Copies the Builder values (30 and 5000 unless changed) into the implementation,
            // whose own fields start at zero; interval is not part of IAssetCollect and is kept
            // only on this config.
            assetCollectConfig.assetCollect.setCacheCount(this.cacheCount);
            assetCollectConfig.assetCollect.setMaxCacheCount(this.maxCacheCount);
            assetCollectConfig.assetCollect.setShouldReportCallback(shouldReportCallback);

            return assetCollectConfig;
        }
    }
}
