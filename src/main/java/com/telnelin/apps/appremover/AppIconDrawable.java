/*
 * A BitmapDrawable for the icons that the list shows from the cache file.
 */
package com.telnelin.apps.appremover;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Drawable of an app icon bitmap
 */
public final class AppIconDrawable extends BitmapDrawable {
    /**
     * The BitmapDrawable(Bitmap) constructor is deprecated, so the density is set in the
     * constructor body instead.
     */
    @SuppressWarnings("deprecation")
    public AppIconDrawable(Bitmap bitmap) {
        super(bitmap);
        // Keeps the bitmap's own pixel size as the intrinsic size.
        setTargetDensity(bitmap.getDensity());
    }
}
