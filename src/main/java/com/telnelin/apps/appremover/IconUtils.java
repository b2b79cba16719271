/*
 * Resizes app icons to fit a target square, saves and loads the app cache as a serialized object
 * in a private file, shows or clears a status-bar notification, and turns drawables into PNG
 * bytes. fitIcon draws through a static canvas and bounds rectangle shared by all calls, so it
 * relies on one call running at a time. loadIcons and saveIcons use the same file name, and
 * loadIcons falls back to an empty cache. Every method closes streams and logs through the two
 * private helpers.
 */
package com.telnelin.apps.appremover;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Class collecting icon related utility methods
 */
public final class IconUtils {

    /**
     * Reused by every fitIcon render; each render points it at a freshly created bitmap.
     */
    private static Canvas scratchCanvas = new Canvas();
    /**
     * Holds an icon's own bounds while fitIcon draws it at temporary bounds.
     */
    private static final Rect tmpBounds = new Rect();
    /**
     * Target size written by fitIcon on each call; stays -1 until the first call.
     */
    private static int iconWidth = -1;
    private static int iconHeight = -1;

    /**
     * Smaller icons are centred unscaled on a transparent bitmap. Larger ones are scaled down with
     * their aspect ratio kept, then centred. An icon equal to the target on one side and no larger
     * on the other is returned as is. A PaintDrawable also has its intrinsic size set to the
     * target.
     */
    static Drawable fitIcon(Drawable icon, Context context, int size) {
        PaintDrawable drawable;
        int width = icon.getIntrinsicWidth();
        int height = icon.getIntrinsicHeight();

        // A zero size means the system app icon size. Each call overwrites the shared static
        // target size and reuses the shared canvas.
        if (size == 0) {
            iconHeight = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
            iconWidth = iconHeight;
        } else {
            iconHeight = size;
            iconWidth = size;
        }

        if (icon instanceof PaintDrawable) {
            drawable = (PaintDrawable) icon;
            drawable.setIntrinsicWidth(iconWidth);
            drawable.setIntrinsicHeight(iconHeight);
        }

        // A non-positive target skips rendering and returns the icon as given.
        if (iconWidth > 0 && iconHeight > 0) {
            final Canvas canvas = scratchCanvas;

            // Example: a 32x32 icon with target 48 gets left and top of (48-32)/2 = 8, giving an 8
            // pixel transparent border.
            if (iconWidth >= width && iconHeight >= height) {
                if (width < iconWidth && height < iconHeight) {
                    Bitmap.Config config = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = Bitmap.createBitmap(iconWidth, iconHeight, config);
                    canvas.setBitmap(bitmap);

                    // Bounds are saved and restored around drawing so the caller's drawable keeps
                    // its own layout after the copy is made.
                    tmpBounds.set(icon.getBounds());
                    final int left = (iconWidth - width) / 2;
                    final int top = (iconHeight - height) / 2;

                    icon.setBounds(left, top, left + width, top + height);
                    icon.draw(canvas);
                    icon.setBounds(tmpBounds);

                    icon = new AppIconDrawable(bitmap);
                }
            } else {
                // Example: a 96x48 icon with target 48 has ratio 2.0, so scaledHeight is 48/2 =
                // 24, scaledWidth is 48 and top is (48-24)/2 = 12. A square icon keeps both scaled
                // sides at the target.
                float ratio = width / (float) height;
                int scaledWidth = iconWidth;
                int scaledHeight = iconHeight;

                if (width > height) {
                    scaledHeight = (int) (iconWidth / ratio);
                    scaledWidth = iconWidth;
                } else if (height > width) {
                    scaledWidth = (int) (iconHeight * ratio);
                    scaledHeight = iconHeight;
                }

                // Opaque square icons fill the whole bitmap, so RGB_565 is used to halve the
                // bitmap memory. Other icons keep alpha so the areas beside them stay transparent.
                Bitmap.Config config = icon.getOpacity() != PixelFormat.OPAQUE || width != height ?
                        Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                final Bitmap bitmap = Bitmap.createBitmap(iconWidth, iconHeight, config);
                canvas.setBitmap(bitmap);

                tmpBounds.set(icon.getBounds());
                final int left = (iconWidth - scaledWidth) / 2;
                final int top = (iconHeight - scaledHeight) / 2;

                icon.setBounds(left, top, left + scaledWidth, top + scaledHeight);
                icon.draw(canvas);
                icon.setBounds(tmpBounds);

                icon = new AppIconDrawable(bitmap);
            }
        }

        return icon;
    }

    /**
     * time is in milliseconds since the epoch. The pattern is parsed on each call with the default
     * locale.
     */
    public static String formatTime(long time, String format) {
        return new SimpleDateFormat(format).format(new Date(time));
    }

    /**
     * Reads the cache that saveIcons wrote to the app-private file "iconsfile". The listed
     * exceptions are reported to Crashlytics and logged rather than thrown.
     */
    public static AppCache loadIcons(Context context) {
        AppCache icons = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = context.openFileInput("iconsfile");
            ois = new ObjectInputStream(fis);
            icons = (AppCache) ois.readObject();
            logMessage("Load serial icons: OK");
        } catch (FileNotFoundException fnfe) {
            Crashlytics.logException(fnfe);
            logMessage("Load serial icons: Exception FileNotFoundException");
        } catch (StreamCorruptedException sce) {
            Crashlytics.logException(sce);
            logMessage("Load serial icons: Exception StreamCorruptedException");
        } catch (IOException ioe) {
            Crashlytics.logException(ioe);
            logMessage("Load serial icons: Exception IOException");
        } catch (ClassNotFoundException cnfe) {
            Crashlytics.logException(cnfe);
            logMessage("Load serial icons: Exception ClassNotFoundException");
        } finally {
            // Also covers a file that holds null, so callers get an empty cache with a non-null
            // entries list instead of null.
            if (icons == null) {
                logMessage("Load serial icons: Failed. Creating empty list");
                icons = new AppCache();
                icons.entries = new ArrayList<AppInfo>();
            }
            // closeQuietly skips null streams, so this still works when opening the file failed.
            closeQuietly(ois);
            closeQuietly(fis);
        }
        return icons;
    }

    /**
     * Replaces the file loadIcons reads. A null cache leaves the existing file untouched.
     */
    public static void saveIcons(Context context, AppCache icons) {
        if (icons != null) {
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try {
                fos = context.openFileOutput("iconsfile", Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(icons);
                // Flushing pushes buffered object data into the file before the streams are
                // closed.
                oos.flush();
                logMessage("Save serial icons: OK");
            } catch (FileNotFoundException fnfe) {
                Crashlytics.logException(fnfe);
                logMessage("Save serial icons: Exception FileNotFoundException");
            } catch (IOException ioe) {
                Crashlytics.logException(ioe);
                logMessage("Save serial icons: Exception IOException");
            } finally {
                closeQuietly(oos);
                closeQuietly(fos);
            }
        }
    }

    /**
     * Close failures are reported to Crashlytics and not rethrown, so a finally block never
     * replaces the outcome of its try.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            Crashlytics.logException(ioe);
        }
    }

    private static void logMessage(String msg) {
        // Logs only when AppUninstaller.debugEnabled is set, under the tag "IconUtils".
        if (AppUninstaller.debugEnabled) Log.i(IconUtils.class.getSimpleName(), msg);
    }

    /**
     * Tapping the notification opens AppUninstaller.
     */
    public static void showNotification(Context context, boolean show) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (show) {
            final PendingIntent mainActivity = PendingIntent.getActivity(context, 0,
                    new Intent(context, AppUninstaller.class), 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.notification_title))
                    .setContentText(context.getString(R.string.notification))
                    .setSmallIcon(R.drawable.ic_stat_notify_icon);
            builder.setContentIntent(mainActivity);
            builder.setOngoing(true);
            // The fixed id 1 makes repeated calls replace one notification. Ongoing means the user
            // cannot swipe it away.
            notificationManager.notify(1, builder.build());
        } else {
            // Removes every notification this app has posted, not only id 1.
            notificationManager.cancelAll();
        }
    }

    /**
     * Draws the icon at its intrinsic size into an ARGB bitmap and leaves its bounds at that
     * rectangle. A null icon yields an empty array.
     */
    public static byte[] toPngBytes(Drawable icon) {
        byte[] bytes;
        if (icon != null) {
            int bitmapWidth = icon.getIntrinsicWidth();
            int bitmapHeight = icon.getIntrinsicHeight();
            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, bitmapWidth, bitmapHeight);
            icon.draw(canvas);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            bytes = stream.toByteArray();
            closeQuietly(stream);
        } else {
            bytes = new byte[0];
        }
        return bytes;
    }
}
