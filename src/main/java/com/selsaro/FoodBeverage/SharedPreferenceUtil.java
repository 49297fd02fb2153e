/*
 * Static wrapper over one private preferences file. init must run before any other method, because
 * every method uses the sharedPreferences or editor field it sets, and would hit null otherwise.
 * All writes share one Editor and call apply, which updates memory at once and writes to disk in
 * the background.
 */
package com.selsaro.FoodBeverage;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtil {
    private static SharedPreferences sharedPreferences;
    private static final String FILE_NAME = "3cfood_cloudshop";
    private static SharedPreferences.Editor editor;

    public static void init(Context context) {
        sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public static void putString(String key, String value) {
        editor.putString(key, value).apply();
    }

    public static String getString(String key) {
        return sharedPreferences.getString(key, "");
    }
    public static String getString(String key,String defautValue) {
        return sharedPreferences.getString(key, defautValue);
    }
    public static void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        // Unlike the other getters, a missing boolean key defaults to true.
        return sharedPreferences.getBoolean(key, true);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        editor.putLong(key, value).apply();
    }

    public static long getLong(String key) {
        // A missing long key reads as 0.
        return sharedPreferences.getLong(key, 0);
    }

    public static void putInt(String key, int value) {
        editor.putInt(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public static void clearValue(String key){
        editor.remove(key).apply();
    }

    public static void clear(){
        // Removes every key in this file, not only the one named in a clearValue call.
        editor.clear().apply();
    }
}
