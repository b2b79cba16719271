/*
 * Tests of AppUninstaller on the four-package phone of AppUninstallerTestBase. Each test drives
 * the activity by clicks, keys, text or broadcasts, then reads the list through its adapter. Most
 * tests begin with start(), so the load task has run and its results have reached the main thread
 * before any check. Tests that call leave() and then start() again see only what the activity
 * saved when it was destroyed, which is how settings and the icon cache are checked.
 */
package com.telnelin.apps.appremover;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.internal.ads.asq;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.time.Duration;
import java.util.List;

/** One test for each thing the app does. */
public class AppUninstallerTest extends AppUninstallerTestBase {

    @Test
    public void launchListsTheUserAppsWithTheirSizeAndDate() {
        launch();
        // launch() leaves the load task queued in the paused executor, so the loading text is
        // still shown here.
        assertTrue(shown(R.id.tvLoading));
        finishLoad();
        assertFalse(shown(R.id.tvLoading));
        // The FLAG_SYSTEM package is left out, and the rows start in A-Z name order.
        assertEquals(asList(ALPHA, BETA, GAMMA, OWN), titles());
        View rowView = list().getAdapter().getView(0, null, list());
        assertEquals(ALPHA, ((TextView) rowView.findViewById(R.id.tvTitle)).getText().toString());
        // 1,000,000 bytes / 1024 = 976.5625 KB, printed with one decimal place. The date is the
        // modification time that install() set on the APK file.
        assertEquals("976.6 KB\nMar 1, 2024", ((TextView) rowView.findViewById(R.id.tvMemory)).getText().toString());
    }

    @Test
    public void sortButtonsSortFlipAndNameTheirDirection() {
        start();
        Button size = activity.findViewById(R.id.btnSize);
        Button date = activity.findViewById(R.id.btnDate);
        click(R.id.btnSize);
        // Ascending size: beta's 100 bytes, then Uninstaller's own APK, then gamma's 50,000 and
        // alpha's 1,000,000.
        assertEquals(asList(BETA, OWN, GAMMA, ALPHA), titles());
        assertEquals("Size\n[0-9]", size.getText().toString());
        // The active sort button gets the btn_active background and the others get btn_back.
        assertEquals(R.drawable.btn_active, shadowOf(size.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.btn_back, shadowOf(date.getBackground()).getCreatedFromResId());
        // A second click on the active sort flips both its direction and its label.
        click(R.id.btnSize);
        assertEquals(asList(ALPHA, GAMMA, OWN, BETA), titles());
        assertEquals("Size\n[9-0]", size.getText().toString());
        click(R.id.btnDate);
        // Oldest first: beta 2023-05-10, alpha 2024-03-01, gamma 2024-12-24, then Uninstaller,
        // whose APK has the latest date.
        assertEquals(asList(BETA, ALPHA, GAMMA, OWN), titles());
        assertEquals("Date\n[Old-New]", date.getText().toString());
        assertEquals(R.drawable.btn_active, shadowOf(date.getBackground()).getCreatedFromResId());
        click(R.id.btnName);
        // Name has not been flipped in this test, so it comes back as A-Z.
        assertEquals(asList(ALPHA, BETA, GAMMA, OWN), titles());
        assertEquals("Name\n[A-Z]", ((Button) activity.findViewById(R.id.btnName)).getText().toString());
    }

    @Test
    public void filterPanelFiltersByLabelAndClears() {
        start();
        assertFalse(shown(R.id.llFilter));
        click(R.id.cbFilter);
        assertTrue(shown(R.id.llFilter));
        EditText filter = activity.findViewById(R.id.etFilter);
        // Matching ignores case, so TOOL finds "beta Tool".
        filter.setText("TOOL");
        assertEquals(asList(BETA), titles());
        click(R.id.btnClear);
        assertEquals("", filter.getText().toString());
        assertEquals(4, titles().size());
        filter.setText("alp");
        // Closing the panel also empties the filter text, so every row is back.
        click(R.id.cbFilter);
        assertFalse(shown(R.id.llFilter));
        assertEquals("", filter.getText().toString());
        assertEquals(4, titles().size());
    }

    @Test
    public void tappingARowAsksToUninstallIt() {
        start();
        // Position 1 is beta in the default A-Z order, and a plain tap starts one ACTION_DELETE
        // for it.
        list().performItemClick(list().getAdapter().getView(1, null, list()), 1, 1);
        assertEquals(asList(Intent.ACTION_DELETE + " package:com.example.beta"), uninstallRequests());
    }

    @Test
    public void checkedRowsAreUninstalledInListOrder() {
        start();
        assertFalse(shown(R.id.llUninstall));
        click(R.id.cbCheckboxes);
        assertTrue(shown(R.id.llUninstall));
        // Gamma is ticked before alpha, yet the requests below follow list order, not the order of
        // ticking.
        for (int position : new int[] {2, 0}) {
            CheckBox checkBox = list().getAdapter().getView(position, null, list()).findViewById(R.id.cbChecked);
            assertEquals(View.VISIBLE, checkBox.getVisibility());
            checkBox.performClick();
        }
        click(R.id.btnUninstall);
        assertEquals(asList(Intent.ACTION_DELETE + " package:com.example.alpha",
                Intent.ACTION_DELETE + " package:com.example.gamma"), uninstallRequests());
    }

    @Test
    public void statusBarIconOpensTheAppAndCanBeRemoved() {
        start();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        // FLAG_ONGOING_EVENT stops the user from swiping the notification away, so unchecking
        // cbIcon is what removes it.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(AppUninstaller.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        click(R.id.cbIcon);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void menuKeySlidesThePanelBackAndFocusCloseIt() {
        start();
        assertFalse(shown(R.id.llMenu));
        pressKey(KeyEvent.KEYCODE_MENU);
        assertTrue(shown(R.id.llMenu));
        pressKey(KeyEvent.KEYCODE_MENU);
        assertFalse(shown(R.id.llMenu));
        pressKey(KeyEvent.KEYCODE_MENU);
        // Back closes the open panel.
        pressKey(KeyEvent.KEYCODE_BACK);
        assertFalse(shown(R.id.llMenu));
        pressKey(KeyEvent.KEYCODE_MENU);
        click(R.id.cbFilter);
        // Focusing the filter field closes the open panel once the looper runs.
        activity.findViewById(R.id.etFilter).requestFocus();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shown(R.id.llMenu));
    }

    /**
     * Calls onKeyDown directly rather than through a view. It then runs a second of main-looper
     * time so that posted or delayed panel changes finish before the check.
     */
    private void pressKey(int keyCode) {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void addedAndRemovedPackagesChangeTheList() throws IOException {
        start();
        install("com.example.delta", "Delta", "4.0", 4, 10, "2024-01-01", false);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.delta");
        assertEquals(asList(ALPHA, BETA, GAMMA, "Delta v4.0", OWN), titles());
        shadowOf(app.getPackageManager()).deletePackage("com.example.beta");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.beta");
        assertEquals(asList(ALPHA, GAMMA, "Delta v4.0", OWN), titles());
        EditText filter = activity.findViewById(R.id.etFilter);
        // The filter applies even with its panel closed. Beta was the only "tool" match, so no
        // rows are left.
        filter.setText("tool");
        assertEquals(asList(), titles());
        filter.setText("");
        // Clearing the filter does not bring back the removed beta.
        assertEquals(asList(ALPHA, GAMMA, "Delta v4.0", OWN), titles());
    }

    @Test
    public void settingsComeBackOnTheNextLaunch() {
        start();
        // Two date clicks leave date at New-Old. The size click then makes size the active sort in
        // its first, ascending direction.
        click(R.id.btnDate);
        click(R.id.btnDate);
        click(R.id.btnSize);
        click(R.id.cbCheckboxes);
        click(R.id.cbFilter);
        click(R.id.cbIcon);
        leave();
        start();
        // After the restart the list is in ascending size order again, and each panel and the icon
        // setting come back as they were left.
        assertEquals(asList(BETA, OWN, GAMMA, ALPHA), titles());
        assertEquals("Date\n[New-Old]", ((Button) activity.findViewById(R.id.btnDate)).getText().toString());
        assertEquals(R.drawable.btn_active,
                shadowOf(activity.findViewById(R.id.btnSize).getBackground()).getCreatedFromResId());
        assertTrue(shown(R.id.llUninstall));
        assertTrue(shown(R.id.llFilter));
        assertFalse(((CheckBox) activity.findViewById(R.id.cbIcon)).isChecked());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void iconCacheIsSavedAndReused() throws IOException {
        start();
        leave();
        // leave() destroyed the activity, which wrote the cache to the private file iconsfile.
        assertTrue(app.getFileStreamPath("iconsfile").exists());
        // Same versionCode, new label: the saved entry is reused.
        install("com.example.alpha", "Renamed", "1.0", 1, 1_000_000, "2024-03-01", false);
        launch();
        // With a saved cache, the loading text stays hidden even before the load task runs.
        assertFalse(shown(R.id.tvLoading));
        finishLoad();
        // Alpha keeps its cached title rather than "Renamed", because its versionCode is
        // unchanged.
        assertEquals(asList(ALPHA, BETA, GAMMA, OWN), titles());
        // Cached icons come back as AppIconDrawable, built from the saved PNG bytes.
        assertTrue(row(0).icon instanceof AppIconDrawable);
    }

    @Test
    public void adsAreSetUpWithoutMeasurementAndTheBannerShowsOnceLoaded() {
        // The settings are set up once per process: start over as a new process would.
        asq.a().b = null;
        start();
        // Only the measurement log line ends in ": false", which shows the app turned measurement
        // off. The settings line ends with the package name instead.
        assertTrue(ShadowLog.getLogsForTag("Ads").get(0).msg.endsWith(": false"));
        ViewGroup adLayout = activity.findViewById(R.id.adLayout);
        // AdView reports a load only when both a unit id and a size were set, so a visible banner
        // shows the app set both.
        assertEquals(1, adLayout.getChildCount());
        assertTrue(adLayout.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, adLayout.getChildAt(0).getVisibility());
    }

    @Test
    public void caughtExceptionsAreReportedAndTheAppGoesOn() throws IOException {
        // These bytes lack the Java serialization stream header, so reading the cache fails with
        // StreamCorruptedException, which is the first report.
        try (FileOutputStream out = app.openFileOutput("iconsfile", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }
        start();
        // The load goes on without the cache, so all four rows still appear.
        assertEquals(asList(ALPHA, BETA, GAMMA, OWN), titles());
        // com.example.gone is not installed, so handling this broadcast fails. That is the second
        // report, and no row is added.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.gone");
        assertEquals(4, titles().size());
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("Crashlytics");
        assertEquals(2, reports.size());
        assertTrue(reports.get(0).throwable instanceof StreamCorruptedException);
    }
}
