// The start of the app on a phone stand-in (Robolectric, the host): installs the apps of
// stubs/apps.txt (or of the file named by -Dapps=...), starts AppUninstaller as the launcher icon
// does, prints what the screen shows once the first load is done, then leaves the app as the phone
// does (pause, stop, destroy) so that the cache and settings are saved. Not a test.
package com.telnelin.apps.appremover;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread does not end by itself.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("apps", "stubs/apps.txt")))) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] field = line.split(",", -1);
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = field[0];
            packageInfo.versionName = field[2].isEmpty() ? null : field[2];
            packageInfo.versionCode = Integer.parseInt(field[3]);
            ApplicationInfo applicationInfo = new ApplicationInfo();
            applicationInfo.packageName = field[0];
            applicationInfo.nonLocalizedLabel = field[1].isEmpty() ? null : field[1];
            File apk = new File(context.getCacheDir(), field[0] + ".apk");
            try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
                file.setLength(Long.parseLong(field[4]));
            }
            applicationInfo.sourceDir = apk.getPath();
            applicationInfo.flags = Boolean.parseBoolean(field[5]) ? ApplicationInfo.FLAG_SYSTEM : 0;
            packageInfo.applicationInfo = applicationInfo;
            shadowOf(context.getPackageManager()).installPackage(packageInfo);
        }

        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ActivityController<AppUninstaller> controller = Robolectric.buildActivity(AppUninstaller.class).setup();
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        AppUninstaller activity = controller.get();
        ListView list = activity.findViewById(R.id.lvUninstall);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.tvTitle)).getText());
            System.out.println("    " + ((TextView) row.findViewById(R.id.tvMemory)).getText().toString().replace("\n", "\n    "));
        }
        boolean loading = activity.findViewById(R.id.tvLoading).getVisibility() == View.VISIBLE;
        System.out.println("Loading text " + (loading ? "shown" : "hidden"));
        controller.pause().stop().destroy();
    }
}
