package ai.garvevel.datacollection.mmkv;

final public class BuildConfig {

    public final static boolean DEBUG = false;

    public final static String LIBRARY_PACKAGE_NAME = "ai.garvevel.datacollection.mmkv";

    public final static String BUILD_TYPE = "release";
}
