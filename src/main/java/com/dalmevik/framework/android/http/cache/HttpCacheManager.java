/*
 * Maps a URL-style key to a file under the app's private "cache" folder, with one subfolder per
 * host and the file named by the hex MD5 of the whole key, and can wipe that folder. One manager
 * is kept per application context in a static map, so initialize must run for a context before
 * getInstance is called for it.
 */
package com.dalmevik.framework.android.http.cache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class HttpCacheManager {

    /**
     * Keyed by the application context, so every component of the same app shares one manager, and
     * a repeated initialize replaces the earlier entry.
     */
    private static HashMap<Context, HttpCacheManager> instances;

    public static void initialize(Context context) {
        if (instances == null) {
            instances = new HashMap<Context, HttpCacheManager>();
        }
        HttpCacheManager instance = new HttpCacheManager(context
                .getApplicationContext());
        instances.put(context.getApplicationContext(), instance);
    }

    public static HttpCacheManager getInstance(Context context) {
        return instances.get(context.getApplicationContext());
    }

    private Context context;

    private HttpCacheManager(Context context) {
        this.context = context;
    }

    public File getCacheFile(String key) {
        Uri uri = Uri.parse(key);
        // getFileStreamPath resolves "cache" inside the app's private files directory.
        File folder = context.getFileStreamPath("cache");
        folder = new File(folder, uri.getHost());
        // mkdirs returns false both when the folder already exists and when it cannot be made, so
        // the checks below tell those two cases apart.
        if (folder.mkdirs()) {
            Log.i(getClass().getName(), "Domain folder created: "
                    + folder.getAbsolutePath());
        } else if (folder.exists()) {
            if (folder.isDirectory()) {
                Log.d(getClass().getName(), "Domain folder already exists: "
                        + folder.getAbsolutePath());
            } else {
                Log.w(getClass().getName(),
                        "Domain folder is not a directory: "
                                + folder.getAbsolutePath());
                return null;
            }
        } else {
            Log.w(getClass().getName(), "Domain folder cannot be created: "
                    + folder.getAbsolutePath());
            return null;
        }

        StringBuffer hexString = new StringBuffer();
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        // getBytes uses the platform default charset, so the name depends on that charset for
        // non-ASCII keys.
        digest.update(key.getBytes());
        byte[] messageDigest = digest.digest();
        for (int i = 0; i < messageDigest.length; i++) {
            // ORing with 0x100 forces three hex digits, and substring(1) drops the leading 1, so
            // byte 0x0a becomes "0a" rather than "a"; the 16 digest bytes give a 32-character
            // name.
            hexString.append(Integer.toHexString(0x100 | (0xFF & messageDigest[i])).substring(1));
        }

        return new File(folder, hexString.toString());
    }

    public void clearCache() {
        File folder = context.getFileStreamPath("cache");
        delTree(folder);
    }

    /**
     * Children are deleted before their parent because File.delete removes only empty directories.
     */
    private void delTree(File keyFile) {
        if (keyFile.isDirectory()) {
            for (File file : keyFile.listFiles()) {
                delTree(file);
            }
            keyFile.delete();
        } else {
            keyFile.delete();
        }
    }
}
