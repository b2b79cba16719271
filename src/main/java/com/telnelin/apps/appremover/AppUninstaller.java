/*
 * Lists the apps installed on the device that lack the system flag, sorts and filters them, and
 * opens the platform uninstall screen for one tapped app or for every checked app. onCreate
 * restores preferences, wires the views, loads the saved icon cache and starts LoadAppsTask. On a
 * worker thread, that task matches each installed package to a cache entry by package name and
 * version code, or builds a new entry, and hands the list to AppAdapter on the UI thread. The
 * adapter shows a list that the filter may narrow and keeps a full unfiltered copy; the
 * comparators take their direction from currentSort. packageReceiver keeps both lists in step with
 * installs and removals, and onDestroy prunes and saves the cache and stores the sort and checkbox
 * settings.
 */
package com.telnelin.apps.appremover;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.internal.ads.apy;
import com.google.android.gms.internal.ads.aqe;
import com.google.android.gms.internal.ads.aqi;
import com.google.android.gms.internal.ads.arr;
import com.google.android.gms.internal.ads.asq;
import com.google.android.gms.internal.ads.bdx;
import com.google.android.gms.internal.ads.ber;
import com.google.android.gms.internal.ads.nq;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Uninstaller main activity
 * 
 */
public class AppUninstaller extends Activity
{
	/**
	 * Tag for every message written by log().
	 */
	private static final String TAG = AppUninstaller.class.getSimpleName();
	/**
	 * Value used for the "show_notification" preference when it has never been stored.
	 */
	public static boolean notificationsByDefault = true;
	/**
	 * Gates log(); while false, every debug message is dropped.
	 */
	public static boolean debugEnabled = false;

	// UI elements
	private ListView listView;
	/**
	 * Shown with a loading message only when the icon cache starts empty, and hidden once
	 * LoadAppsTask delivers its list.
	 */
	private TextView loadingText;

	// Adapter
	private AppAdapter adapter;

	// Sort options
	private SortOption sortByName;
	/**
	 * SortOption does not override equals, so the code compares these options by identity, and
	 * currentSort always refers to one of these three instances.
	 */
	private SortOption sortBySize;
	private SortOption sortByDate;
	/**
	 * The option in use. All three comparators read its ascending flag, so it must be assigned
	 * before any sort runs.
	 */
	private SortOption currentSort;
	/**
	 * Second-line texts for the sort buttons, chosen by each option's ascending flag in
	 * updateSortButton.
	 */
	private String nameAscLabel, nameDescLabel;
	private String dateNewOldLabel, dateOldNewLabel;
	/**
	 * Set by LoadAppsTask when it adds a new cache entry; onDestroy then writes the cache even if
	 * nothing was pruned.
	 */
	private boolean appsChanged = false;

	// Tools
	private InputMethodManager inputMethodManager;
	private PackageManager packageManager;
	/**
	 * Kept so that onDestroy can check the task's status before it prunes and saves the cache.
	 */
	private AsyncTask<Void, String, ArrayList<AppInfo>> loadTask;
	/**
	 * Replaced in onCreate before the load task starts; buildAppInfo scales every new icon to this
	 * many pixels.
	 */
	private int iconSize = 40;
	/**
	 * Left padding of the title; getView uses the first value while checkboxes show and the second
	 * otherwise. Both are read from dimension resources in onCreate.
	 */
	private int paddingWithCheckbox = 0;
	private int paddingDefault = 0;

	/**
	 * Only the hiding animation has animationListener, which makes the menu invisible when the
	 * slide ends.
	 */
	private Animation showMenuAnimation, hideMenuAnimation;

	// Settings
	private SharedPreferences prefs;
	/**
	 * A single editor shared by all preference writes; each caller commits right after putting its
	 * values.
	 */
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Read by getView on every bind, so a change only shows after the adapter rebinds its rows.
	 */
	private boolean checkboxesVisible;

	// Icon cache
	private AppCache appCache;

	// Filter layout
	private EditText filterEdit;

	// Menu
	private LinearLayout menuLayout;
	private LinearLayout filterLayout;
	private LinearLayout uninstallLayout;

	// Filter and menu checkboxes
	private CheckBox showIconCheckBox;
	private CheckBox showFilterCheckBox;
	private CheckBox showCheckboxesCheckBox;
	private CheckBox selectAllCheckBox;

	// Buttons
	private Button nameButton, sizeButton, dateButton, uninstallButton;

	// Ad banner
	private AdView adView;

	/**
	 * Checkbox listener
	 */
	CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			// Dispatches on the checkbox's id, so one listener serves all four menu checkboxes.
			switch(buttonView.getId()) {
				case R.id.cbAll:
					// Selects or clears only the rows in the displayed list, so with a filter
					// active the apps hidden by the filter keep their state.
					for (int i = 0, count = adapter.getCount(); i < count; i++) {
						adapter.getItemAt(i).selected = isChecked;
					}
					adapter.notifyDataSetChanged();
					break;
				case R.id.cbCheckboxes:
					checkboxesVisible = isChecked;
					// Invalidation makes every row bind again, so padding and checkbox visibility
					// follow the new flag.
					adapter.notifyDataSetInvalidated();
					uninstallLayout.setVisibility(checkboxesVisible ? View.VISIBLE : View.GONE);
					break;
				case R.id.cbFilter:
					setFilterVisible(isChecked);
					break;
				case R.id.cbIcon:
					// The notification is applied at once and the choice is committed, so onCreate
					// restores it next time.
					IconUtils.showNotification(AppUninstaller.this, isChecked);
					prefsEditor.putBoolean("show_notification", isChecked);
					prefsEditor.commit();
					break;
			}
		}
	};

	/**
	 * Click listener
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public final void onClick(final View v) {
			switch(v.getId()) {
				case R.id.btnName:
					// Tapping the active sort button reverses its direction, while tapping another
					// only switches to it and keeps that option's stored direction. For example,
					// with name ascending, a tap on name gives name descending and a tap on size
					// gives size in whatever direction it last had.
					if (currentSort.equals(sortByName)) {
						currentSort.ascending = !currentSort.ascending;
					} else {
						currentSort = sortByName;
					}
					// The label is updated after the flip so its second line shows the new
					// direction.
					updateSortButton(R.id.btnName);
					adapter.sortBy(currentSort);
					nameButton.setBackgroundResource(R.drawable.btn_active);
					sizeButton.setBackgroundResource(R.drawable.btn_back);
					dateButton.setBackgroundResource(R.drawable.btn_back);
					break;
				case R.id.btnSize:
					if (currentSort.equals(sortBySize)) {
						currentSort.ascending = !currentSort.ascending;
					} else {
						currentSort = sortBySize;
					}
					updateSortButton(R.id.btnSize);
					adapter.sortBy(currentSort);
					nameButton.setBackgroundResource(R.drawable.btn_back);
					sizeButton.setBackgroundResource(R.drawable.btn_active);
					dateButton.setBackgroundResource(R.drawable.btn_back);
					break;
				case R.id.btnDate:
					if (currentSort.equals(sortByDate)) {
						currentSort.ascending = !currentSort.ascending;
					} else {
						currentSort = sortByDate;
					}
					updateSortButton(R.id.btnDate);
					adapter.sortBy(currentSort);
					nameButton.setBackgroundResource(R.drawable.btn_back);
					sizeButton.setBackgroundResource(R.drawable.btn_back);
					dateButton.setBackgroundResource(R.drawable.btn_active);					
					break;
				case R.id.btnUninstall:
					// Starts one ACTION_DELETE activity for each checked app in the displayed
					// list, so the platform shows one uninstall screen per app.
					final int count = adapter.getCount();
					for (int i = 0; i < count; i++) {
						AppInfo appInfo = adapter.getItemAt(i);
						if (appInfo.selected) {
							// Package broadcasts and the delete intent both identify an app by a
							// "package:" URI.
							Uri packageURI = Uri.parse("package:" + appInfo.packageName);
							Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
							AppUninstaller.this.startActivity(uninstallIntent);
						}
					}
					break;
				case R.id.btnClear:
					// Emptying the text makes the TextWatcher run the filter with an empty query,
					// which brings back the whole list.
					filterEdit.setText("");
					break;
				case R.id.etFilter:
					// A tap on the filter field while it has input focus slides an open menu away
					// so it does not cover the list.
					if (filterEdit.isInputMethodTarget() && menuLayout.getVisibility() == View.VISIBLE) {
						menuLayout.startAnimation(hideMenuAnimation);
					}
					break;
			}
		}
	};

	/**
	 * Sort option
	 *
	 */
	final class SortOption {
		/**
		 * Its label is the first line of the matching sort button's text.
		 */
		String label;
		Comparator<AppInfo> comparator;
		/**
		 * Starts true and is overwritten from preferences in onCreate before any sort.
		 */
		boolean ascending = true;
		SortOption(Comparator<AppInfo> comparator, String label) {
			this.comparator = comparator;
			this.ascending = true;
			this.label = label;
		}
	}

	/**
	 * Application adapter
	 * 
	 */
	final class AppAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener, Filterable {
		/**
		 * Binds the displayed app list to rows, handles row taps and checkbox taps, and filters by
		 * label text.
		 */
		protected final LayoutInflater inflater;
		/**
		 * The displayed list; filter results replace it, and the package receiver edits it
		 * directly.
		 */
		protected List<AppInfo> items;
		/**
		 * The unfiltered list that every filter pass reads, so items a filter has hidden can come
		 * back.
		 */
		private ArrayList<AppInfo> backupItems; // backup
		private AppFilter filterInstance;
		/**
		 * Guards copies of backupItems, because performFiltering runs on a worker thread while the
		 * UI thread may replace the list.
		 */
		private final Object lock = new Object();

		public AppAdapter(Context context, List<AppInfo> items) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = items;
		}

		/**
		 * Returns null only when there is no list; a position outside the list throws from
		 * List.get.
		 */
		public final AppInfo getItemAt(int position) {
			if (items == null) {
				return null;
			}
			return items.get(position);
		}

		/**
		 * Sorts with the current option's comparator and refreshes the rows; an absent list is
		 * left alone.
		 */
		public final void sortItems() {
			if (items != null) {
				Collections.sort(items, currentSort.comparator);
				notifyDataSetChanged();
			}
		}

		/**
		 * Sorts the items with the comparator of the given sort option.
		 * @param sort
		 */
		public final void sortBy(SortOption sort) {
			if (items != null) {
				Collections.sort(items, sort.comparator);
				notifyDataSetChanged();
			}
		}

		/**
		 * Appends to both lists so a new app survives the next filter pass; it does not sort, so
		 * callers follow it with sortItems.
		 */
		public final void addItem(final AppInfo item) {
			if (items != null) {
				items.add(item);
			}
			if (backupItems != null) {
				backupItems.add(item);	
			}
			notifyDataSetChanged();
		}

		/**
		 * The backup is a copy taken before sorting, so later sorts and filter results never
		 * change it; publishResults sorts again, so the backup's order does not matter.
		 */
		public final void setItems(final List<AppInfo> items) {
			this.items = items;
			synchronized (lock) {
				backupItems = new ArrayList<AppInfo>(this.items); // Store backup
			}
			sortBy(currentSort);
		}

		@Override
		public final int getCount() {
			if (items != null) {
				return items.size();
			}
			return 0;
		}

		@Override
		public final Filter getFilter() {
			if (filterInstance == null) {
				filterInstance = new AppFilter();
			}
			return filterInstance;
		}

		@Override
		public final Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public final long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public final View getView(final int position, View view, final ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// Inflates and caches the child views only for a new row; a recycled row reuses the
			// holder stored in its tag.
			if (view == null) {
				view = inflater.inflate(R.layout.uninstall_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.titleView = view.findViewById(R.id.tvTitle);
				viewHolder.memoryView = view.findViewById(R.id.tvMemory);
				viewHolder.checkBox = view.findViewById(R.id.cbChecked);
				viewHolder.checkBox.setOnClickListener(this);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			final AppInfo appInfo = items.get(position);
			viewHolder.titleView.setText(appInfo.label);
			viewHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(appInfo.icon, null, null, null);
			// The checkbox state is set only while checkboxes show, since a hidden checkbox's
			// state is never read.
			if (AppUninstaller.this.checkboxesVisible) {
				viewHolder.titleView.setPadding(AppUninstaller.this.paddingWithCheckbox, 0, 0, 0);
				viewHolder.checkBox.setVisibility(View.VISIBLE);
				viewHolder.checkBox.setChecked(appInfo.selected);
			} else {
				viewHolder.titleView.setPadding(AppUninstaller.this.paddingDefault, 0, 0, 0);
				viewHolder.checkBox.setVisibility(View.INVISIBLE);
			}
			// Rows are recycled, so the position is written on every bind for onClick to find the
			// right item.
			viewHolder.checkBox.setTag(position); // Store the position to the CheckBox 
			viewHolder.memoryView.setText(appInfo.memoryText);
			return view;
		}

		@Override
		public final void onClick(View view) {
			final CheckBox cb = (CheckBox) view;
			// The tag is the boxed position set in getView.
			AppInfo appInfo = getItemAt((Integer) cb.getTag()); // Get the actual position from the CheckBox tag
			// The flag lives on the AppInfo, so it survives row recycling, sorting and filtering.
			appInfo.selected = cb.isChecked();
		}

		/**
		 * Item click
		 */
		@Override
		public final void onItemClick(AdapterView<?> listView, View view, int position, long id) {
			// A tap on the row itself opens the uninstall screen for that one app, whatever its
			// checkbox state.
			AppUninstaller.log(view.getClass().getSimpleName());
			Uri packageURI = Uri.parse("package:" + getItemAt(position).packageName);
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
			AppUninstaller.this.startActivity(uninstallIntent);			
		}

		final class AppFilter extends Filter {
			@Override
			protected final FilterResults performFiltering(CharSequence charSequence) {
				FilterResults results = new FilterResults();
				// When setItems was never called the backup does not exist yet, so it is made from
				// the current list first.
				if (backupItems == null) {
					synchronized (lock) {
						backupItems = new ArrayList<AppInfo>(items);
					}
				}
				// An empty or null query returns a copy of the whole backup.
				if (charSequence == null || charSequence.length() == 0) {
					ArrayList<AppInfo> list;
					synchronized (lock) {
						list = new ArrayList<AppInfo>(backupItems);
					}
					results.values = list;
					results.count = list.size();
				} else {
					// Query and labels are both lowercased, so matching ignores case. For example,
					// "MAP" lowercases to "map", which "maps v2.1" contains, and because the label
					// carries the version, a query of "v2" matches that app as well.
					String filterSeq = charSequence.toString().toLowerCase();
					ArrayList<AppInfo> filterResultsData = new ArrayList<AppInfo>();
					final ArrayList<AppInfo> list = backupItems;

					int count = list.size();
					for (int i = 0; i < count; i++) {
						AppInfo appInfo = list.get(i);

						String valueText = appInfo.label.toString().toLowerCase();
						if (valueText.contains(filterSeq)) {
							filterResultsData.add(appInfo);
						} else {
							String[] words = valueText.split(" ");
							final int wordCount = words.length;
							for (int k = 0; k < wordCount; k++) {
								if (words[k].contains(filterSeq)) {
									filterResultsData.add(appInfo);
									break;
								}
							}
						}
					}
					results.values = filterResultsData;
					results.count = filterResultsData.size();
				}
				return results;
			}

			@Override
			protected final void publishResults(CharSequence charSequence, FilterResults filterResults) {
				// Runs on the UI thread; the result list becomes the displayed list and is sorted
				// again with the current option.
				items = (List<AppInfo>) filterResults.values;
				sortBy(currentSort);
				// An empty result invalidates the adapter, and any other result only reports
				// changed data.
				if (filterResults.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}		
		}
	}

	/**
	 * Loading task
	 */
	final class LoadAppsTask extends AsyncTask<Void, String, ArrayList<AppInfo>> {
		@Override
		protected final ArrayList<AppInfo> doInBackground(Void... params) {
			// Load package info
			final List<PackageInfo> packageList = packageManager.getInstalledPackages(0);
			final ArrayList<AppInfo> appInfoList = new ArrayList<AppInfo>();
			for (PackageInfo packageInfo : packageList) {
				// Skip if this is a system application
				if (isSystemApp(packageInfo.applicationInfo)) {
					continue;
				}
				// Look up the app information from the appCache
				boolean loaded = false;
				// The search runs through the whole cache for each package. Requiring an unmatched
				// entry means each cache entry serves at most one package, and requiring an equal
				// versionCode means an updated app is built afresh.
				for (AppInfo itemInfo : AppUninstaller.this.appCache.entries) {
					if (!itemInfo.loaded && itemInfo.packageName.equals(packageInfo.packageName) && itemInfo.versionCode == packageInfo.versionCode) {
						// App found in the cache
						itemInfo.icon = new AppIconDrawable(BitmapFactory.decodeByteArray(itemInfo.iconBytes, 0, itemInfo.iconBytes.length));
						// Marks the entry as matched; onDestroy removes entries that stay
						// unmatched, that is, apps no longer installed.
						itemInfo.loaded = true;
						loaded = true;
						appInfoList.add(itemInfo);
						break;
					}
				}
				if (!loaded) {
					// App info not loaded, package not found
					AppInfo appInfo = buildAppInfo(packageInfo);
					// The new entry joins the cache, and appsChanged makes onDestroy save it.
					AppUninstaller.this.appCache.entries.add(appInfo);				
					AppUninstaller.this.appsChanged = true;
					appInfoList.add(appInfo);
				}

			} // for (PackageInfo packageInfo : packageList)

			return appInfoList;
		}

		@Override
		protected final void onPostExecute(ArrayList<AppInfo> appInfoList) {
			super.onPostExecute(appInfoList);
			// When an adapter exists, setItems stores the backup and sorts; otherwise a new
			// adapter wraps the list as it is.
			if (adapter == null) {
				adapter = new AppAdapter(getApplicationContext(), appInfoList);
			} else {
				adapter.setItems(appInfoList);
			}
			if (listView != null) {
				listView.requestFocus();
			}
			// The loading text is hidden however the list turned out, including when it is empty.
			loadingText.setVisibility(View.GONE);
		}

		@Override
		protected final void onProgressUpdate(String... progressText) {
			super.onProgressUpdate(progressText);
			loadingText.setText(progressText[0]);
		}
	}

	/**
	 * One buffer reused for each label that buildAppInfo builds; it is cleared at the start of
	 * each call.
	 */
	private StringBuilder labelBuilder = new StringBuilder(15);

	/**
	 * Builds a cache entry for one package. Its label is the app label plus " v" and the version
	 * name, for example "Notes v2.3", or just "Notes" when the version name is null. Its size is
	 * the APK length plus the dex cache file length, and File.length gives 0 for a missing file,
	 * so an APK of 5,000,000 bytes with no dex file counts 5,000,000.
	 */
	private AppInfo buildAppInfo(PackageInfo packageInfo) {
		// Build the app entry for the cache
		ApplicationInfo appInfo = packageInfo.applicationInfo;
		File apkFile = new File(appInfo.sourceDir);
		File dexCacheFile = new File("/data/dalvik-cache/data@app@" + packageInfo.packageName + "@classes.dex");
		AppInfo appEntry = new AppInfo();
		appEntry.packageName = packageInfo.packageName;
		labelBuilder.setLength(0);
		labelBuilder.append(packageManager.getApplicationLabel(appInfo).toString());
		// An empty label is replaced by the package name before the version suffix is added.
		if (labelBuilder.equals("null") || labelBuilder.length() == 0) {
			labelBuilder.setLength(0);
			labelBuilder.append(packageInfo.packageName);
		}
		labelBuilder.append(packageInfo.versionName != null ? " v" + packageInfo.versionName : "");
		appEntry.label = labelBuilder.toString();
		// The icon is scaled to iconSize and its PNG bytes are kept so the cache can store it.
		appEntry.icon = IconUtils.fitIcon(packageManager.getApplicationIcon(appInfo), AppUninstaller.this, iconSize);
		appEntry.iconBytes = IconUtils.toPngBytes(appEntry.icon);
		appEntry.sizeBytes = apkFile.length() + dexCacheFile.length();
		appEntry.lastModified = apkFile.lastModified();
		// The second row text has two lines: the formatted size, then the APK's modification date.
		appEntry.memoryText = SizeFormatter.format(appEntry.sizeBytes) + "\n" + IconUtils.formatTime(appEntry.lastModified, "MMM d, yyyy");
		appEntry.versionCode = packageInfo.versionCode;
		// Marked loaded so onDestroy does not prune the entry in the session that built it.
		appEntry.loaded = true;
		return appEntry;
	}

	/**
	 * List view item view holder
	 * 
	 */
	final class ViewHolder {
		// Title
		TextView titleView;
		// Memory size TextView
		TextView memoryView;
		// Checkbox
		CheckBox checkBox;
	}

	/**
	 * Package update broadcast handler to reflect application changes.
	 */
	private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			// For a "package:" URI, the scheme-specific part is the package name.
			final String action = intent.getAction();
			final String packageName = intent.getData().getEncodedSchemeSpecificPart();
			log("action: " + action);
			// For an added package, a fresh entry is built, added to both adapter lists, sorted
			// and appended to the cache; a package that cannot be found is reported to
			// Crashlytics.
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
				try {
					log("ACTION_PACKAGE_ADDED: " + packageName);
					final AppInfo item = buildAppInfo(packageManager.getPackageInfo(packageName, 0));
					adapter.addItem(item);
					adapter.sortItems();
					AppUninstaller.this.appCache.entries.add(item);
				} catch (PackageManager.NameNotFoundException e) {
					Crashlytics.logException(e);
				}
			} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				// Removes the first match from the displayed list by index and sorts the rest.
				for (int i = 0, count = adapter.getCount(); i < count; i++) {
					if (adapter.getItemAt(i).packageName.equals(packageName)) {
						adapter.items.remove(i);
						adapter.sortItems();
						break;
					}
				}
				// The app also leaves the unfiltered list, so it does not come back when the filter
				// changes.
				if (adapter.backupItems != null) {
					for (int i = 0, count = adapter.backupItems.size(); i < count; i++) {
						if (adapter.backupItems.get(i).packageName.equals(packageName)) {
							adapter.backupItems.remove(i);
							break;
						}
					}
				}
			} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
				// For a replaced package, the old row is dropped and a new entry is built so that
				// size, date and version reflect the update.
				for (int i = 0, count = adapter.getCount(); i < count; i++) {
					if (adapter.getItemAt(i).packageName.equals(packageName)) {
						adapter.items.remove(i);
						adapter.sortItems();
						break;
					}
				}
				try {
					log("ACTION_PACKAGE_ADDED: " + packageName);
					final AppInfo item = buildAppInfo(packageManager.getPackageInfo(packageName, 0));
					adapter.addItem(item);
					adapter.sortItems();
					AppUninstaller.this.appCache.entries.add(item);
				} catch (PackageManager.NameNotFoundException e) {
					Crashlytics.logException(e);
				}
			}
		}
	};

	/**
	 * Slide in and out listener
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationEnd(final Animation animation) {
			// Only the hiding animation has this listener, so the menu becomes invisible when it
			// ends.
			menuLayout.setVisibility(View.INVISIBLE);
		}
		@Override
		public final void onAnimationRepeat(final Animation animation) {

		}
		@Override
		public final void onAnimationStart(final Animation animation) {

		}
	};

	/**
	 * Menu key hide/show
	 * 
	 */
	private void toggleMenu() {
		if (menuLayout.getVisibility() == View.VISIBLE) {
			// The hiding animation slides the menu out, and its listener then makes it invisible.
			menuLayout.startAnimation(hideMenuAnimation);
		} else {
			// The menu must be visible before the showing animation starts, or it would not be
			// seen. The keyboard is closed so it does not cover the menu.
			menuLayout.setVisibility(View.VISIBLE);
			menuLayout.startAnimation(showMenuAnimation);		
			inputMethodManager.hideSoftInputFromWindow(filterEdit.getWindowToken(), 0);			
		}
	}

	/**
	 * Updates the label text on sort button
	 * @param buttonId
	 */
	private void updateSortButton(final int buttonId) {
		// Sets a button's text to its option label and, on a second line, its direction. For
		// example, size ascending shows the size label over "[0-9]". Date ascending shows the
		// old-to-new label, since smaller lastModified values come first.
		switch(buttonId) {
			case R.id.btnName:
				nameButton.setText(sortByName.label + "\n" + (sortByName.ascending ? nameAscLabel : nameDescLabel));
				break;
			case R.id.btnDate:
				dateButton.setText(sortByDate.label + "\n" + (sortByDate.ascending ? dateOldNewLabel : dateNewOldLabel));
				break;
			case R.id.btnSize:
				sizeButton.setText(sortBySize.label + "\n" + (sortBySize.ascending ? "[0-9]" : "[9-0]"));
				break;
		}
	}

	/**
	 * Hiding the panel also empties the filter text, which restores the full list through the
	 * TextWatcher; the choice is committed at once.
	 */
	private void setFilterVisible(final boolean visible) {
		filterLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (!visible) {
			filterEdit.setText("");
		}
		prefsEditor.putBoolean("show_filter_panel", visible);
		prefsEditor.commit();	
	}

	/**
	 * Returns true if the application is a system application
	 * @param appInfo
	 */
	public static boolean isSystemApp(final ApplicationInfo appInfo) {
		// Tests the FLAG_SYSTEM bit of the application flags.
		return ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	/**
	 * Prints a debug log message
	 * 
	 * @param logText
	 */
	private static void log(String logText) {
		if (debugEnabled) {
			Log.i(TAG, logText);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The steps run in order: views and adapter first, then preferences, checkbox state,
		// animations, the icon cache, the load task, the receiver and the ad banner.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uninstall);

		final Context context = getApplicationContext();
		final String ADMOB_APP_ID = getString(R.string.admob_id);
		// Initialize the mobile ads settings with measurement disabled
		final asq settingManager = asq.a();
		// This runs under a lock and only while that field is still null. A null context is
		// rejected first, and a RemoteException is logged instead of being thrown, so the activity
		// carries on.
		synchronized (asq.a) {
			if (settingManager.b == null) {
				if (context == null) {
					throw new IllegalArgumentException("Context cannot be null.");
				}
				try {
					Bundle options = new Bundle();
					options.putBoolean("measurementEnabled", false);
					bdx.a(context, ADMOB_APP_ID, options);
					apy clientApi = aqi.b();
					settingManager.b = (arr) new aqe(clientApi, context).a(context, false);
					settingManager.b.a();
					settingManager.b.a(new ber());
					if (ADMOB_APP_ID != null) {
						settingManager.b.a(ADMOB_APP_ID, com.google.android.gms.b.b.a((Runnable) () -> settingManager.a(context)));
					}
				} catch (RemoteException e) {
					nq.c("MobileAdsSettingManager initialization failed", e);
				}
			}
		}

		packageManager = getPackageManager();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		sortByName = new SortOption(nameComparator, getString(R.string.sort_by_name));
		sortBySize = new SortOption(sizeComparator, getString(R.string.sort_by_size));
		sortByDate = new SortOption(dateComparator, getString(R.string.sort_by_date));
		nameAscLabel = getString(R.string.name_az);
		nameDescLabel = getString(R.string.name_za);
		dateNewOldLabel = getString(R.string.date_new_old);
		dateOldNewLabel = getString(R.string.date_old_new);

		// The adapter starts with an empty list so the list view can be bound before loading ends;
		// the load task later calls setItems.
		adapter = new AppAdapter(AppUninstaller.this, new ArrayList<AppInfo>());
		listView = findViewById(R.id.lvUninstall);
		listView.setOnItemClickListener(adapter);
		listView.setItemsCanFocus(true);
		listView.setAdapter(adapter);
		loadingText = findViewById(R.id.tvLoading);

		// The icon size is the platform app icon size divided by 1.4 and truncated; for example,
		// 72 pixels gives 51.
		this.iconSize = (int) (this.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size) / 1.4);

		filterEdit = findViewById(R.id.etFilter);
		filterEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public final void onFocusChange(View v, boolean hasFocus) {
				// When the filter field gains focus, an open menu slides away; when it loses
				// focus, the soft keyboard is closed.
				if (hasFocus && menuLayout.getVisibility() == View.VISIBLE) {
					menuLayout.startAnimation(hideMenuAnimation);
				}
				if (!hasFocus) {
					inputMethodManager.hideSoftInputFromWindow(filterEdit.getWindowToken(), 0);
				}
			}
		});
		filterEdit.setOnClickListener(clickListener);
		filterEdit.addTextChangedListener(new TextWatcher() {    				
			public final void afterTextChanged(Editable s) { }
			public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			// Every edit runs the filter; Filter works off the UI thread and delivers the results
			// through publishResults.
			public final void onTextChanged(CharSequence s, int start, int before, int count) {
				adapter.getFilter().filter(s);
			}
		});

		findViewById(R.id.btnClear).setOnClickListener(clickListener);
		nameButton = findViewById(R.id.btnName);
		nameButton.setOnClickListener(clickListener);
		sizeButton = findViewById(R.id.btnSize);
		sizeButton.setOnClickListener(clickListener);
		dateButton = findViewById(R.id.btnDate);
		dateButton.setOnClickListener(clickListener);
		uninstallButton = findViewById(R.id.btnUninstall);
		uninstallButton.setOnClickListener(clickListener);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);	
		prefsEditor = prefs.edit();

		showIconCheckBox = findViewById(R.id.cbIcon);
		showFilterCheckBox = findViewById(R.id.cbFilter);
		// These listeners are attached before their state is restored, so restoring a checked
		// state runs the listener.
		showFilterCheckBox.setOnCheckedChangeListener(checkedChangeListener);
		showCheckboxesCheckBox = findViewById(R.id.cbCheckboxes);
		showCheckboxesCheckBox.setOnCheckedChangeListener(checkedChangeListener);
		selectAllCheckBox = findViewById(R.id.cbAll);
		selectAllCheckBox.setOnCheckedChangeListener(checkedChangeListener);

		menuLayout = findViewById(R.id.llMenu);
		menuLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View v, MotionEvent event) {
				// Avoid events from going through the menu layout
				return true;
			}
		});
		filterLayout = findViewById(R.id.llFilter);
		uninstallLayout = findViewById(R.id.llUninstall);

		// The menu starts hidden; INVISIBLE keeps its layout space, unlike GONE.
		menuLayout.setVisibility(View.INVISIBLE);

		/**
		 * Show Icon -option
		 */

		boolean showNotification = prefs.getBoolean("show_notification", notificationsByDefault);
		showIconCheckBox.setChecked(showNotification);
		IconUtils.showNotification(AppUninstaller.this, showNotification);

		// Sort codes 1, 2 and 3 stand for name, size and date, the same mapping onDestroy writes;
		// name is the default.
		switch (prefs.getInt("default_sort", 1)) {
		case 1:	currentSort = sortByName; nameButton.setBackgroundResource(R.drawable.btn_active); break;
		case 2: currentSort = sortBySize; sizeButton.setBackgroundResource(R.drawable.btn_active); break;
		case 3: currentSort = sortByDate; dateButton.setBackgroundResource(R.drawable.btn_active); break;
		}

		boolean showFilterPanel = prefs.getBoolean("show_filter_panel", false);
		showFilterCheckBox.setChecked(showFilterPanel);
		setFilterVisible(showFilterPanel);

		// Directions are restored before the button labels are drawn and before the first sort.
		sortByName.ascending = prefs.getBoolean("sort_name_asc", true);
		sortBySize.ascending = prefs.getBoolean("sort_size_asc", true);
		sortByDate.ascending = prefs.getBoolean("sort_date_asc", true);
		updateSortButton(R.id.btnName);
		updateSortButton(R.id.btnSize);
		updateSortButton(R.id.btnDate);

		checkboxesVisible = prefs.getBoolean("show_checkboxes", false);
		showCheckboxesCheckBox.setChecked(checkboxesVisible);
		uninstallLayout.setVisibility(checkboxesVisible ? View.VISIBLE : View.GONE);
		paddingWithCheckbox = getResources().getDimensionPixelSize(R.dimen.list_item_padding_left);
		paddingDefault = getResources().getDimensionPixelSize(R.dimen.list_item_padding_left_default);
		// This listener is attached only after the checkbox state is restored, so the restore does
		// not show the notification and commit the preference a second time.
		showIconCheckBox.setOnCheckedChangeListener(this.checkedChangeListener);

		hideMenuAnimation = AnimationUtils.loadAnimation(this, R.anim.to_right);
		showMenuAnimation = AnimationUtils.loadAnimation(this, R.anim.from_right);
		hideMenuAnimation.setAnimationListener(animationListener);

		// Load icon cache
		long t = System.currentTimeMillis();
		// The cache is loaded on the UI thread before the load task starts, because the task reads
		// appCache.entries.
		AppUninstaller.this.appCache = IconUtils.loadIcons(this);
		log("Icon cache loading time: " + (System.currentTimeMillis() - t));

		// Show loading text if the cache is empty
		if (AppUninstaller.this.appCache.entries.size() == 0) {
			loadingText.setVisibility(View.VISIBLE);
			loadingText.setText(R.string.loading_installed_apps_format);
		}

		// Execute the load task
		loadTask = new LoadAppsTask().execute();

		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry "package:" data URIs, and without this scheme the filter would
		// match none of them.
		filter.addDataScheme("package");
		registerReceiver(packageReceiver, filter);   

		// Advertisement
		adView = new AdView(this);
		adView.setAdSize(AdSize.a);
		adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
		// The banner stays GONE until the listener's callback marks it VISIBLE.
		adView.setVisibility(View.GONE);
		adView.setAdListener(new AdListener() {
			@Override
			public final void a() {
				adView.setVisibility(View.VISIBLE);
			}

			@Override
			public final void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
			}
		});

		// Add the AdView to the view hierarchy
		ViewGroup layout = findViewById(R.id.adLayout);
		layout.addView(adView);

		// Create an ad request with the test devices
		AdRequest adRequest = new AdRequest.Builder()
		.a("B3EEABB8EE11C2BE770B684D95219ECB")
		.a("B9BC59630F6C5F141D4AE0921EDE12E2")
		.a();

		adView.loadAd(adRequest);

	}

	@Override
	protected void onDestroy() {
		adView.c();
		unregisterReceiver(packageReceiver);
		// The cache is pruned and saved only after the task has finished; before that, loaded
		// flags are incomplete and pruning would drop entries still valid.
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.FINISHED) {
			boolean modified = false;
			// Remove the cache entries that were not matched to an installed app
			Iterator<AppInfo> iter = appCache.entries.iterator();
			while (iter.hasNext()) {
				AppInfo item = iter.next();
				if (!item.loaded) {
					iter.remove();
					modified = true;
				}
			}
			// The cache file is rewritten only when an entry was pruned or added.
			if (modified || appsChanged) {
				IconUtils.saveIcons(this, appCache);
			}
		}
		// Any option other than name or size is stored as date.
		if (currentSort.equals(sortByName)) {
			prefsEditor.putInt("default_sort", 1);
		} else if (currentSort.equals(sortBySize)) {
			prefsEditor.putInt("default_sort", 2);		
		} else {
			prefsEditor.putInt("default_sort", 3);
		}
		prefsEditor.putBoolean("sort_name_asc", sortByName.ascending);
		prefsEditor.putBoolean("sort_size_asc", sortBySize.ascending);
		prefsEditor.putBoolean("sort_date_asc", sortByDate.ascending);
		prefsEditor.putBoolean("show_checkboxes", checkboxesVisible);
		prefsEditor.commit();	
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The menu key toggles the menu. The back key closes an open menu; with the menu closed,
		// it falls through to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			log("KEYCODE_MENU");
			toggleMenu();
			return true;
		case KeyEvent.KEYCODE_BACK: 
			if (menuLayout.getVisibility() == View.VISIBLE) {
				toggleMenu();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);    
	}

	/**
	 * Name comparator
	 */
	private final Comparator<AppInfo> nameComparator = new Comparator<AppInfo>() {
		// The Collator orders labels by the rules of the default locale, not by raw character
		// codes.
		private final Collator collator = Collator.getInstance();
		@Override
		public final int compare(AppInfo v1, AppInfo v2) {
			String s1 = v1.label;
			String s2 = v2.label;
			// The direction comes from currentSort, not from a SortOption bound to this
			// comparator, so the options must be set before sorting.
			if (AppUninstaller.this.currentSort.ascending) {
				return collator.compare(s1, s2);
			} else {
				return collator.compare(s2, s1);
			}
		}
	};

	/**
	 * Date comparator
	 */
	private final Comparator<AppInfo> dateComparator = new Comparator<AppInfo>() {
		@Override
		public final int compare(final AppInfo v1, final AppInfo v2) {
			// Ascending puts older install dates, that is, smaller lastModified values, first.
			if (AppUninstaller.this.currentSort.ascending) {
				return (Long.valueOf(v1.lastModified)).compareTo(v2.lastModified);
			} else {
				return (Long.valueOf(v2.lastModified)).compareTo(v1.lastModified);
			}
		}
	};

	/**
	 * Size comparator
	 */
	private final Comparator<AppInfo> sizeComparator = new Comparator<AppInfo>() {
		@Override
		public final int compare(final AppInfo v1, final AppInfo v2) {
			// Ascending puts the smallest combined APK and dex size first.
			if (AppUninstaller.this.currentSort.ascending) {
				return (Long.valueOf(v1.sizeBytes)).compareTo(v2.sizeBytes);
			} else {
				return (Long.valueOf(v2.sizeBytes)).compareTo(v1.sizeBytes);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Focus returns to the list on every resume so that key navigation starts there.
		if (listView != null) {
			listView.requestFocus();
		}
	}
}
