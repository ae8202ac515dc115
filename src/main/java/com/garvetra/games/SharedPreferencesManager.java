package com.garvetra.games;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helpers over two preference files. "settings" is used only by getSettings and
 * setSettings; every other method reads and writes "app".
 */
public class SharedPreferencesManager {

    public static void set(Activity ctx, String title, String name){
        SharedPreferences sharedPref = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(title, name);
        // apply writes to disk asynchronously. A get right after this already sees the new value
        // from memory.
        editor.apply();
    }

    public static String get(Activity ctx, String title){
        SharedPreferences sharedPref = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
        // A missing key returns the literal string "null", not a Java null. Callers must compare
        // against that text.
        return sharedPref.getString(title,"null");
    }

    public static String getSettings(Activity ctx, String title){
        SharedPreferences sharedPref = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return sharedPref.getString(title,"null");
    }

    public static void setSettings(Activity ctx, String title, String name){
        SharedPreferences sharedPref = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(title, name);
        editor.apply();
    }

    public static void setLong(Activity ctx, String title, long name){
        SharedPreferences sharedPref = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(title, name);
        editor.apply();
    }

    public static long getLong(Activity ctx, String title){
        SharedPreferences sharedPref = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
        // A missing key reads as 0, which cannot be told apart from a stored 0.
        return sharedPref.getLong(title,0);
    }

    public static void setInt(Activity ctx, String title, int name){
        SharedPreferences sharedPref = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(title, name);
        editor.apply();
    }

    public static int getInt(Activity ctx, String title){
        SharedPreferences sharedPref = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
        // The contains check gives the same result as getInt's default of 0. A key stored under
        // another type still throws ClassCastException.
        boolean existe = sharedPref.contains(title);
        int value = 0;

        if(existe) {
            value = sharedPref.getInt(title, 0);
        }

        return value;
    }

    public static void setBoolean(Activity ctx, String title, boolean name){
        SharedPreferences sharedPref = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(title, name);
        editor.apply();
    }

    public static boolean getBoolean(Activity ctx, String title){
        SharedPreferences sharedPref = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
        return sharedPref.getBoolean(title,false);
    }

    public static void remove(Activity ctx, String title){
        SharedPreferences sharedPref = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(title);
        editor.apply();
    }
}
