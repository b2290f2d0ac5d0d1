/*
 * Reads and writes int, long and String values in one SharedPreferences file. Every key is passed
 * through KeyEncoder.encode along with the Context, so the file stores the encoded key, never the
 * raw one. Each getter and each putter looks up the preferences through getPrefs, and every write
 * is committed at once.
 */
package com.a.c.a.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class PrefsStore {

    /**
     * Overwritten on every getPrefs call, so it holds only the most recently resolved preferences.
     */
    private static SharedPreferences sharedPrefs = null;

    public static int getInt2(Context context, String key, int default_) {
        // Concatenating with "" turns a null key into the text "null" before encoding, so a null
        // key reads and writes the same slot as the key "null".
        String finalKey = KeyEncoder.encode(context,key+"");
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt(finalKey, default_);
    }

    public static long getLong2(Context context, String key, long default_) {
        String finalKey = KeyEncoder.encode(context,key+"");
        SharedPreferences prefs = getPrefs(context);
        return prefs.getLong(finalKey, default_);
    }

    static synchronized SharedPreferences getPrefs(Context context) {
        // Looked up again on each call instead of reusing the field; if this lookup returns null,
        // the check below falls back to the default preferences file.
        sharedPrefs = context.getSharedPreferences("", Context.MODE_PRIVATE);
        if(sharedPrefs==null){
            sharedPrefs= android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sharedPrefs;
    }

    public static String getString2(Context context, String key, String default_) {
        String finalKey = KeyEncoder.encode(context,key+"");
        SharedPreferences sharedPrefs = getPrefs(context);
        return sharedPrefs.getString(finalKey, default_);
    }

    public static void putInt(Context context, String key, int value) {
        String finalKey = KeyEncoder.encode(context,key+"");
        SharedPreferences prefs = getPrefs(context);
        Editor editor = prefs.edit();
        editor.putInt(finalKey, value);
        // commit writes synchronously, so the value has been persisted by the time putInt returns.
        editor.commit();
    }

    public static void putString(Context context, String key, String value) {
        String finalKey = KeyEncoder.encode(context,key+"");
        SharedPreferences prefs = getPrefs(context);
        Editor editor = prefs.edit();
        editor.putString(finalKey, value);
        editor.commit();
    }

    public static void putLong(Context context, String key, long value) {
        String finalKey = KeyEncoder.encode(context,key+"");
        SharedPreferences prefs = getPrefs(context);
        Editor editor = prefs.edit();
        editor.putLong(finalKey, value);
        editor.commit();
    }

}
