/*
 * Static helpers that read and write single values in two private preference files: "settings" for
 * getSettings and setSettings, and "app" for all the others. Writes use apply, so the new value is
 * visible to reads at once and reaches disk asynchronously. Reads return fixed defaults for absent
 * keys.
 */
package com.garvetra.games;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesManager {

    public static void set(Activity ctx, String key, String value){
        SharedPreferences sharedPref = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String get(Activity ctx, String key){
        SharedPreferences sharedPref = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
        // An absent key returns the four-letter string "null", not a Java null, so callers must
        // compare against that text.
        return sharedPref.getString(key,"null");
    }

    /**
     * Reads from the separate settings file, so a key saved with set is not visible here and the
     * reverse also holds.
     */
    public static String getSettings(Activity ctx, String key){
        SharedPreferences sharedPref = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return sharedPref.getString(key,"null");
    }

    public static void setSettings(Activity ctx, String key, String value){
        SharedPreferences sharedPref = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setLong(Activity ctx, String key, long value){
        SharedPreferences sharedPref = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static long getLong(Activity ctx, String key){
        SharedPreferences sharedPref = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
        // An absent key reads as 0, which cannot be told apart from a stored 0.
        return sharedPref.getLong(key,0);
    }

    public static void setInt(Activity ctx, String key, int value){
        SharedPreferences sharedPref = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * An absent key gives 0; a key stored with another type makes getInt throw ClassCastException.
     */
    public static int getInt(Activity ctx, String key){
        SharedPreferences sharedPref = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
        boolean existe = sharedPref.contains(key);
        int value = 0;

        if(existe) {
            value = sharedPref.getInt(key, 0);
        }

        return value;
    }

    public static void setBoolean(Activity ctx, String key, boolean value){
        SharedPreferences sharedPref = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean(Activity ctx, String key){
        SharedPreferences sharedPref = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
        // An absent key reads as false.
        return sharedPref.getBoolean(key,false);
    }

    /**
     * Removes the key only from the app file; entries in the settings file are untouched.
     */
    public static void remove(Activity ctx, String key){
        SharedPreferences sharedPref = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        editor.apply();
    }
}
