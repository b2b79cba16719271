/*
 * Serialized into the icon cache, except for the transient fields, which live only while the app
 * runs.
 */
package com.telnelin.apps.appremover;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * One installed app: a row of the list and an entry of the icon cache
 */
public final class AppInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    String packageName;
    String label;
    String memoryText;
    int versionCode;
    long sizeBytes;
    long lastModified;
    // The icon is saved as its PNG bytes.
    byte[] iconBytes;
    /**
     * Drawable is not Serializable, so only iconBytes survive a save.
     */
    transient Drawable icon;
    // Both belong to one run, so an entry read back from the cache file has them false.
    transient boolean loaded;
    transient boolean selected;
}
