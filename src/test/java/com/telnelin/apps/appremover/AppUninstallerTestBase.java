/*
 * Before each test, this sends AsyncTask work to a paused executor and installs four packages
 * whose APK files have set sizes and dates. Helpers then start the activity, run its load and
 * leave it. Other helpers read back the rows, view visibility and started uninstall intents. Order
 * matters: launch() leaves the load queued until finishLoad() runs the executor and idles the main
 * looper. leave() acts on the controller from the last launch.
 */
package com.telnelin.apps.appremover;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * A phone with three user apps and one system app, and AppUninstaller started as the launcher
 * starts it. The app's own package ("Uninstaller", built now) is listed too, as a phone lists it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppUninstallerTestBase {
    static final String OWN = "Uninstaller";
    /**
     * A row title is the label, then " v", then the versionName, as ALPHA and BETA show.
     */
    static final String ALPHA = "Alpha v1.0";
    static final String BETA = "beta Tool v2.0";
    // No label and no versionName: the package name alone.
    static final String GAMMA = "com.example.gamma";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds AsyncTask work until runAll(), so each test decides when the load finishes.
     */
    final PausedExecutorService executor = new PausedExecutorService();
    ActivityController<AppUninstaller> controller;
    AppUninstaller activity;

    @Before
    public final void installApps() throws IOException {
        // Set again before every test, because each test has its own executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        install("com.example.alpha", "Alpha", "1.0", 1, 1_000_000, "2024-03-01", false);
        install("com.example.beta", "beta Tool", "2.0", 2, 100, "2023-05-10", false);
        install("com.example.gamma", null, null, 3, 50_000, "2024-12-24", false);
        // The system package carries FLAG_SYSTEM and never appears in the list.
        install("com.example.system", "System", "9", 9, 2_000, "2022-01-01", true);
    }

    /** Installs a package whose APK is a file of the given size and date (noon UTC). */
    void install(String name, String label, String versionName, int versionCode, int size, String date,
            boolean system) throws IOException {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = name;
        packageInfo.versionName = versionName;
        packageInfo.versionCode = versionCode;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = name;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        packageInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        // The app takes each row's size and date from the file at sourceDir. So the APK file is
        // given its length with setLength and its date with setLastModified.
        File apk = new File(app.getCacheDir(), name + ".apk");
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.setLength(size);
        }
        // Noon UTC keeps the same calendar day for any zone offset from -12 up to just under +12
        // hours.
        apk.setLastModified(java.time.Instant.parse(date + "T12:00:00Z").toEpochMilli());
        packageInfo.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
    }

    /** Starts the activity; its load task waits for finishLoad(). */
    AppUninstaller launch() {
        // setup() runs create, start and resume and makes the window visible, but the load task is
        // only queued.
        controller = Robolectric.buildActivity(AppUninstaller.class).setup();
        activity = controller.get();
        return activity;
    }

    void finishLoad() {
        // Runs the queued load work, then idles the main looper so that results posted back to the
        // UI thread are applied.
        executor.runAll();
        shadowOf(getMainLooper()).idle();
    }

    AppUninstaller start() {
        launch();
        finishLoad();
        return activity;
    }

    /** Leaves the app as the phone does. */
    void leave() {
        // The app saves its settings and cache during these callbacks, so a later start() sees
        // them.
        controller.pause().stop().destroy();
    }

    ListView list() {
        return activity.findViewById(R.id.lvUninstall);
    }

    AppInfo row(int position) {
        return (AppInfo) list().getAdapter().getItem(position);
    }

    /**
     * Reads each row's AppInfo.label, not the text in the row view.
     */
    List<String> titles() {
        ListAdapter adapter = list().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(row(i).label);
        }
        return titles;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs any work that the click posted to the main thread.
        shadowOf(getMainLooper()).idle();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void broadcast(String action, String packageName) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        // The receiver runs on the main looper, so the list changes only after this idle.
        shadowOf(getMainLooper()).idle();
    }

    /** The uninstall requests the app has started, in order. */
    List<String> uninstallRequests() {
        List<String> requests = new ArrayList<>();
        Intent intent;
        // Each call empties the queue of started activities, so a second call returns only newer
        // requests.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // The most recent comes first.
            requests.add(0, intent.getAction() + " " + intent.getData());
        }
        return requests;
    }
}
