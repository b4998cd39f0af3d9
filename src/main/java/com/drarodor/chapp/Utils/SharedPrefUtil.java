/*
 * Keeps app settings in a single private SharedPreferences file: a compass radius, a badge count,
 * a view pager position, and arbitrary objects stored as Gson JSON under keys the caller chooses.
 * The int setters write with apply, which returns before the disk write, while putObject uses
 * commit, which waits for it. Every getter falls back to a default when its key is missing.
 */
package com.drarodor.chapp.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

public class SharedPrefUtil {
    private static final String PREFS_NAME = "ChappPrefs";
    public static final String USER = "USER";

    private static final String RADIUS = "RADIUS";
    private static final String BADGE = "BADGE";
    public static final String VIEWPAGER_ITEM = "VIEWPAGER_ITEM";


    public static void setCompassRadius(int radius, Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(RADIUS, radius);
        editor.apply();
    }

    public static int getCompassRadius(Context context){
        // 10 is returned until a radius has been stored.
        int radius = 10;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

        if (prefs.contains(RADIUS)) {
            radius = prefs.getInt(RADIUS, 10);
        }
        return radius;
    }

    public static void setBadgeCount(int count, Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(BADGE, count);
        editor.apply();
    }

    public static int getBadgeCount(Context context){
        int count = 0;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

        if (prefs.contains(BADGE)) {
            count = prefs.getInt(BADGE, 0);
        }
        return count;
    }

    /**
     * Keys share one file with RADIUS, BADGE and VIEWPAGER_ITEM, so reusing one of those names
     * overwrites that setting. The boolean that commit returns is ignored.
     */
    public static <T> void putObject(String key, T tObject, Context referenceContext) {
        SharedPreferences sharedPrefs = referenceContext.getSharedPreferences(PREFS_NAME, 0);

        SharedPreferences.Editor edit = sharedPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(tObject);
        edit.putString(key, json).commit();
    }

    @Nullable
    public static <T> T getObject(String key, Class<T> tClass, Context context) {
        T tObject = null;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, 0);

        if (prefs.contains(key)) {
            Gson gson = new Gson();
            String json = prefs.getString(key, "");
            tObject = gson.fromJson(json, tClass);
        }
        return tObject;
    }


    public static void setViewPagerItem(int item, Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(VIEWPAGER_ITEM, item);
        editor.apply();
    }

    /**
     * A stored 1 is returned once and then reset to 0, so the next call gives 0. Any other value,
     * such as 2, is returned on every call without a reset. A null context, or a value never set,
     * gives 0.
     */
    public static int getViewPagerItem(Context context){
        int item = 0;
        if (context != null){
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

            if (prefs.contains(VIEWPAGER_ITEM)) {
                if (prefs.getInt(VIEWPAGER_ITEM, 0) == 1){
                    setViewPagerItem(0, context);
                    item = 1;
                } else {
                    item = prefs.getInt(VIEWPAGER_ITEM, 0);
                }

            }
        }
        return item;
    }
}
