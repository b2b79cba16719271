/*
 * Each test changes one setting while another is in force, such as a filter while rows arrive, a
 * sort while filtering or ticking while filtered. Other tests restart the activity with leave()
 * and start() to see what the icon cache file kept.
 */
package com.telnelin.apps.appremover;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The rules under the app's work: filter, sort, selection and the icon cache. */
public class AppUninstallerRulesTest extends AppUninstallerTestBase {

    @Test
    public void filterIgnoresCaseAndKeepsRowsAddedWhileFiltered() throws IOException {
        start();
        click(R.id.cbFilter);
        EditText filter = activity.findViewById(R.id.etFilter);
        filter.setText("ALPHA");
        assertEquals(asList(ALPHA), titles());
        install("com.example.delta", "Delta", "4.0", 4, 10, "2024-01-01", false);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.delta");
        filter.setText("");
        // Delta was added while the filter hid it and now shows between com.example.gamma and
        // Uninstaller. This proves the A-Z order ignores case, since a case-sensitive order would
        // put Delta before beta.
        assertEquals(asList(ALPHA, BETA, GAMMA, "Delta v4.0", OWN), titles());
    }

    @Test
    public void eachSortKeepsItsDirectionAndTheOrderSurvivesFiltering() {
        start();
        click(R.id.btnName);
        assertEquals(asList(OWN, GAMMA, BETA, ALPHA), titles());
        click(R.id.btnSize);
        // Going back to name after size keeps its Z-A. Only a click on the sort that is already
        // active flips its direction.
        click(R.id.btnName);
        assertEquals(asList(OWN, GAMMA, BETA, ALPHA), titles());
        assertEquals("Name\n[Z-A]", ((Button) activity.findViewById(R.id.btnName)).getText().toString());
        click(R.id.btnSize);
        click(R.id.cbFilter);
        ((EditText) activity.findViewById(R.id.etFilter)).setText("e");
        // Only Alpha has no "e". The other rows keep the ascending size order that the first size
        // click set.
        assertEquals(asList(BETA, OWN, GAMMA), titles());
    }

    @Test
    public void selectAllTicksOnlyTheRowsShown() {
        start();
        click(R.id.cbCheckboxes);
        click(R.id.cbFilter);
        EditText filter = activity.findViewById(R.id.etFilter);
        filter.setText("gamma");
        click(R.id.cbAll);
        // Clearing the filter brings the other rows back unticked, so only gamma is sent.
        filter.setText("");
        click(R.id.btnUninstall);
        assertEquals(asList(Intent.ACTION_DELETE + " package:com.example.gamma"), uninstallRequests());
    }

    @Test
    public void anUpdatedAppGetsAFreshCacheEntry() throws IOException {
        start();
        leave();
        // versionCode 2 differs from the cached 1, so the entry is rebuilt and the title shows
        // v1.1.
        install("com.example.alpha", "Alpha", "1.1", 2, 1_000_000, "2024-03-01", false);
        start();
        assertEquals(asList("Alpha v1.1", BETA, GAMMA, OWN), titles());
    }

    @Test
    public void removedAppsLeaveTheCacheOnlyAfterAFullLoad() {
        start();
        leave();
        shadowOf(app.getPackageManager()).deletePackage("com.example.beta");
        // Closed before the load finished: nothing is pruned.
        launch();
        leave();
        assertTrue(cachedPackages().contains("com.example.beta"));
        // This load runs to the end, so leaving drops beta from the cache but keeps alpha.
        start();
        leave();
        assertFalse(cachedPackages().contains("com.example.beta"));
        assertTrue(cachedPackages().contains("com.example.alpha"));
    }

    /**
     * Reads the saved file back through IconUtils.loadIcons and lists the stored package names in
     * their stored order.
     */
    private List<String> cachedPackages() {
        List<String> names = new ArrayList<>();
        for (AppInfo entry : IconUtils.loadIcons(app).entries) {
            names.add(entry.packageName);
        }
        return names;
    }
}
