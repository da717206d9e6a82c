/*
 * Produces a persistent device identifier by keeping the same value in the default shared
 * preferences and in a hidden file under a fixed directory. getDeviceId prefers the preference
 * value and falls back to the file. Only when both are empty does it create a new id from a random
 * UUID hashed to 32 lowercase hex characters, and it then writes that id to whichever stores lack
 * it. The file lives on external storage when that is mounted and otherwise in the app's private
 * files directory. Read and write failures are logged and swallowed rather than thrown.
 */
package com.galritec.wlinuo2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.UUID;

public class GetStarryId {

    /** 存储device id的base目录 */
    private static final String CACHE_DEVICES_DIR = "starry/cache/devices";
    private static final String DEVICES_FILE_NAME = ".DEVICES";
    private static final String PREFERENCE_KEY = "starry_uuid";

    /**
     * 获取本机的Id
     */
    public static String getDeviceId(Context ctx) {
        // An absent key yields the empty default, so the length check below treats a missing value
        // and an empty one alike.
        String uuid = PreferenceManager.getDefaultSharedPreferences(ctx).getString(
                PREFERENCE_KEY, "");
        if (uuid != null && uuid.length() > 0) {
            // Restores the file copy if it is missing, so the id can be recovered from the file if
            // preferences are later cleared.
            saveDeviceIDFileIfNotExist(uuid, ctx);
            return uuid;
        } else {
            // readDeviceID returns null when the file is missing or unreadable; null and empty
            // both fall through to generating a new id.
            uuid = readDeviceID(ctx);
            if (uuid != null && uuid.length() > 0) {
                // 把文件中记录的id放到preferenceManager中
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx)
                        .edit();
                editor.putString(PREFERENCE_KEY, uuid);
                // commit writes synchronously before returning; its boolean result is not checked.
                editor.commit();
            } else {
                uuid = UUID.randomUUID().toString();
                // Hashing the 36-character UUID text gives a 32-character lowercase hex id.
                uuid = getMD5(uuid, false);

                // 把新生成的id放到preference和文件中
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx)
                        .edit();
                editor.putString(PREFERENCE_KEY, uuid);
                editor.commit();

                // saveDeviceID overwrites any existing file, so the new id replaces whatever was
                // stored there.
                saveDeviceID(uuid, ctx);
            }
        }
        return uuid;
    }

    /**
     * 读取文件中的DeviceId, 可能没有这个值
     */
    public static String readDeviceID(Context context) {
        // A missing file makes FileInputStream throw FileNotFoundException, an IOException, so the
        // method returns null.
        File file = getDevicesFile(context);

        StringBuffer buffer = new StringBuffer();
        InputStream in;
        try {
            in = new FileInputStream(file);

            Reader reader = new InputStreamReader(in, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(reader);

            int ch;
            // Reads every character as UTF-8 with no trimming, so any whitespace in the file
            // becomes part of the id.
            while ((ch = bufferedReader.read()) > -1) {
                buffer.append((char) ch);
            }
            bufferedReader.close();

            return buffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 把Device ID存到文件中去
     */
    public static void saveDeviceID(String id, Context context) {
        File file = getDevicesFile(context);

        FileOutputStream out;
        try {
            // FileOutputStream truncates an existing file; errors such as an unwritable directory
            // are only logged.
            out = new FileOutputStream(file);
            Writer writer = new OutputStreamWriter(out, "UTF-8");
            writer.write(id);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 如果device ID file不存在, 就保存
     */
    public static void saveDeviceIDFileIfNotExist(String id, Context context) {
        File file = getDevicesFile(context);
        // Only existence is checked, not content, so an existing file holding a different id is
        // left unchanged.
        if (!file.exists()) {
            saveDeviceID(id, context);
        }
    }

    // MD5 摘要
    public static String getMD5(String string, boolean upper) {
        byte[] hash;
        try {
            // getBytes uses the platform default charset; for ASCII input such as UUID text the
            // bytes match UTF-8.
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
            return bytesToHex(hash, upper);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty string is returned when the digest cannot be computed.
        return "";
    }

    // 字节转换
    public static String bytesToHex(byte[] bytes, boolean upper) {
        StringBuffer md5str = new StringBuffer();
        // 把数组每一字节换成16进制连成md5字符串
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            // Java bytes are signed, so 0xAB arrives as -85; adding 256 restores 171, which prints
            // as "ab".
            digital = bytes[i];
            if (digital < 0) {
                digital += 256;
            }
            // Values below 16 need a leading zero: 0x0F prints as "f" and is padded to "0f", so
            // each byte yields exactly two digits.
            if (digital < 16) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital));
        }
        // Integer.toHexString already produces lowercase, so only the upper case changes the text.
        if (upper) {
            return md5str.toString().toUpperCase();
        } else {
            return md5str.toString().toLowerCase();
        }
    }

    private static File getDevicesFile(Context context) {
        File file;
        // The location is chosen on every call, so if the storage state changes between calls,
        // reads and writes target a different file.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File base = Environment.getExternalStorageDirectory();
            File dir = new File(base, CACHE_DEVICES_DIR);
            if (!dir.exists()) {
                // The result of mkdirs is ignored; if it fails, the later open throws and the
                // caller's handler catches it.
                dir.mkdirs();
            }
            file = new File(dir, DEVICES_FILE_NAME);
        } else {
            File base = context.getFilesDir();
            File dir = new File(base, CACHE_DEVICES_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            file = new File(dir, DEVICES_FILE_NAME);
        }

        return file;
    }
}
