/*
 * Wraps one private SharedPreferences file with typed getters and setters for the floating button
 * position, the storage path, a first-open flag and a paused flag. Each setter writes
 * synchronously through commit.
 */
package com.dorvetro.quick.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

public class Preferences {
    public static final String FILE_NAME = "preferences";
    public static final String BUTTON_X = "button_x";
    public static final String BUTTON_Y = "button_y";
    public static final String PAUSED = "paused";
    public static final String STORAGE = "storage";
    public static final String NOT_NEW = "not_new";

    private SharedPreferences preferences;

    public Preferences(Context context) {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor() {
        return preferences.edit();
    }

    /**
     * X and Y go through two separate editors and commits, so a read between them sees the new X
     * with the old Y; coordinates needs at least two elements.
     */
    public void setButtonCoordinates(int[] coordinates) {
        getEditor().putInt(BUTTON_X, coordinates[0]).commit();
        getEditor().putInt(BUTTON_Y, coordinates[1]).commit();
    }

    /**
     * Defaults to (200, 200) when nothing is stored.
     */
    public int[] geButtonCoordinates() {
        return new int[] {
                preferences.getInt(BUTTON_X, 200),
                preferences.getInt(BUTTON_Y, 200)};
    }

    public String getSTORAGE() {
        // The default is the external storage root plus "/Quick", e.g. "<root>/Quick"; any stored
        // value takes precedence.
        String default_path = Environment.getExternalStorageDirectory() + "/" + Constants.DEFAULT_DIRECTORY;
        return preferences.getString(STORAGE, default_path);
    }

    public void setStorage(String storagePath) {
        getEditor().putString(STORAGE, storagePath).commit();
    }

    /**
     * Stays false until setNotFirstOpen(true) has been committed.
     */
    public boolean getNotFirstOpen() {
        return preferences.getBoolean(NOT_NEW, false);
    }

    public void setNotFirstOpen(boolean notFirstOpenStatus) {
        getEditor().putBoolean(NOT_NEW, notFirstOpenStatus).commit();
    }

    /**
     * Reads the flag that setPaused writes; false when it was never set.
     */
    public boolean isEverPaused() {
        return preferences.getBoolean(PAUSED, false);
    }

    public void setPaused(boolean paused) {
        getEditor().putBoolean(PAUSED, paused).commit();
    }
}
