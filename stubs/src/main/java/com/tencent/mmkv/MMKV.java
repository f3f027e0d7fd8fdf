/*
 * Stand-in for com.tencent.mmkv.MMKV, used to build and test this library here: the real one loads
 * a native library linked for Android, which cannot run on the JVM. It has only the members that
 * the library calls, with the real signatures. An app ships the real com.tencent:mmkv instead.
 *
 * Each ID is its own key-value store, kept in a file named after the ID in the folder "mmkv" under
 * the app's files dir. Every change is written through to the file, and mmkvWithID reads the file
 * anew, so what was written is still there for a new MMKV object, as after an app restart.
 */
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class MMKV {
    public static final int MULTI_PROCESS_MODE = 2;

    private static File rootDir;

    private final File file;
    private final Map<String, byte[]> values = new LinkedHashMap<>();

    private MMKV(File file) {
        this.file = file;
        if (!file.exists()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                String key = in.readUTF();
                byte[] value = new byte[in.readInt()];
                in.readFully(value);
                values.put(key, value);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    public static String initialize(Context context) {
        rootDir = new File(context.getFilesDir(), "mmkv");
        return rootDir.getAbsolutePath();
    }

    public static MMKV mmkvWithID(String mmapID, int mode) throws RuntimeException {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        return new MMKV(new File(rootDir, mmapID));
    }

    public boolean encode(String key, long value) {
        return put(key, ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(value).array());
    }

    public boolean encode(String key, Parcelable value) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            return put(key, parcel.marshall());
        } finally {
            parcel.recycle();
        }
    }

    public long decodeLong(String key, long defaultValue) {
        byte[] value = values.get(key);
        return value == null ? defaultValue : ByteBuffer.wrap(value).getLong();
    }

    public <T extends Parcelable> T decodeParcelable(String key, Class<T> tClass) {
        byte[] value = values.get(key);
        if (value == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(value, 0, value.length);
            parcel.setDataPosition(0);
            Parcelable.Creator<?> creator = (Parcelable.Creator<?>) tClass.getField("CREATOR").get(null);
            return tClass.cast(creator.createFromParcel(parcel));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException(tClass + " has no public CREATOR", e);
        } finally {
            parcel.recycle();
        }
    }

    public long count() {
        return values.size();
    }

    public String[] allKeys() {
        return values.keySet().toArray(new String[0]);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    /**
     * The real MMKV is its own editor and returns itself; no caller here reads the result.
     */
    public SharedPreferences.Editor remove(String key) {
        values.remove(key);
        save();
        return null;
    }

    public void clearAll() {
        values.clear();
        save();
    }

    private boolean put(String key, byte[] value) {
        values.put(key, value);
        return save();
    }

    private boolean save() {
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(values.size());
            for (Map.Entry<String, byte[]> entry : values.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeInt(entry.getValue().length);
                out.write(entry.getValue());
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
