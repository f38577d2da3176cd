/*
 * Reads and writes string values in private SharedPreferences files chosen by name. The files are
 * reached through the application context from ContextUtil, so callers need no Context.
 */
package com.crystal.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * String settings kept in named SharedPreferences files of the application, e.g. "LoginInfo" and
 * "ServerUrlInfo". Usable from any thread.
 */
public class SharedUtil {

    /** Returns the stored text, or the literal "" when the key is unset. */
    public static String getMessage(String fileName, String key) {
        // Each call looks the preferences file up again by name.
        return getPreferences(fileName).getString(key, "");
    }

    /** Merges the entries into the file; keys not in the map keep their values. */
    public static void saveMessage(String fileName, Map<String, String> map) {
        SharedPreferences.Editor editor = getPreferences(fileName).edit();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // All entries of the map go into a single edit, and commit writes them synchronously,
        // blocking until they are saved.
        editor.commit();
    }

    private static SharedPreferences getPreferences(String fileName) {
        // The Application instance, set in ContextUtil.onCreate, serves as the context.
        return ContextUtil.getInstance().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }
}
