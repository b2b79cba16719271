/*
 * Wraps the AppInfo list in one Serializable object, so the whole cache is written and read in one
 * go.
 */
package com.telnelin.apps.appremover;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The icon cache saved to the file "iconsfile"
 */
public final class AppCache implements Serializable {
    private static final long serialVersionUID = 1L;

    ArrayList<AppInfo> entries;
}
