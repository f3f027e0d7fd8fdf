/*
 * Starts MMKV when the app process creates this content provider, which happens early in process
 * startup, so later MMKV calls find it ready. The provider serves no data: query, getType and
 * insert return null, and delete and update return 0.
 */
package ai.garvevel.datacollection.mmkv.provider;

import ai.garvevel.datacollection.utils.NBAssetLogUtil;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.tencent.mmkv.MMKV;

/**
 * @Description ContentProvider for MMKV initialization
 */
public class MMKVProvider extends ContentProvider {
    private static final String TAG = "MMKVProvider";

    @Override
    public boolean onCreate() {
        //start MMKVProvider will auto init MMKV
        MMKV.initialize(getContext());
        NBAssetLogUtil.i(TAG, "onCreate");
        // Returning true tells the system the provider loaded successfully.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }
}
