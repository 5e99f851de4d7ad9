/*
 * Shows a grid of launchable apps, each with a checkbox, and stores the checked package names as
 * rows in an "exceptions" table. onCreateView starts loadThread, which runs loadApps: it reads the
 * stored names, queries launcher activities, builds one AppInfo per package with its checked
 * state, builds the adapter and sorts the list by label. The thread then posts to the UI thread to
 * attach the adapter and hide the progress bar. Tapping a cell toggles its checkbox, updates the
 * AppInfo and inserts or deletes the row through saveChangeState, unless ObdeTiaMain reports a
 * running state, in which case a ban dialog is shown. onStop interrupts a load that is still
 * running.
 */
package com.obdetia;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdetia.db.ExceptionDataHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ObdeTiaFragmentException extends Fragment {
	private static final String TAG = ObdeTiaFragmentException.class.getSimpleName();
	private static final String PACKAGE_NAME = "com.obdetia";

	ListAdapter listAdapter;
	LayoutInflater layoutInflater;
	PackageManager packageManager;

	ProgressBar progressBar;

	// Null-checked before closing in closeDB().
	SQLiteDatabase db = null;
	Cursor cursor = null;

	GridView mGrid;
	ExceptionDataHelper exceptionDataHelper;
	private List<ResolveInfo> mApps;
	private ArrayList<AppInfo> mIcons;

	Button buttonAddException;

	Thread loadThread;
	/**
	 * Volatile because the load thread and onStop write it while the UI thread reads it; it
	 * becomes true when loadApps finishes or aborts.
	 */
	volatile boolean isLoaded = false;
	// The activity that loadThread works for; getActivity() is null once the fragment is detached.
	Activity activity;

	public ObdeTiaFragmentException() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_exception, container,
				false);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		mGrid = (GridView) rootView.findViewById(R.id.grid_app_list);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// If on running state, banned to modify exception list
				if (ObdeTiaMain.isRunningAndExceptionState(getActivity())) {
					ObdeTiaFragmentTimeSet.showBanDialog(getActivity());
				} else {
					CheckBox cb_check = (CheckBox) view.findViewById(R.id.icon_checkbox);
					cb_check.toggle();
					
					// Position indexes mIcons directly, which lines up with the cells because
					// getView and getItem read the same sorted list.
					AppInfo programInfo = mIcons.get(position);
					programInfo.setChecked(cb_check.isChecked());
					
					// The new state is written to the table at once, so after each accepted tap
					// the stored rows match the ticks in the grid.
					saveChangeState(programInfo.getPackageName(), cb_check.isChecked());
					mIcons.set(position, programInfo);
				}
			}
		});
		
		// Init thread
		activity = getActivity();
		loadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				isLoaded = false;
				loadApps();
				
				// Attaching the adapter and hiding the progress bar are view calls, so they run on
				// the UI thread rather than in loadThread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						while(!isLoaded);
						mGrid.setAdapter(listAdapter);
						progressBar.setVisibility(View.INVISIBLE);
					}
				});
			}
		});
		
		loadThread.start();
		return rootView;
	}

	/**
	 * A true state inserts a row holding the package name, and a false state deletes every row
	 * with that name. Nothing happens until loadApps has created exceptionDataHelper.
	 */
	public void saveChangeState(String strName, boolean bState) {
		if (exceptionDataHelper != null) {
			SQLiteDatabase db = exceptionDataHelper.getWritableDatabase();
			if (bState) {
				ContentValues values = new ContentValues();
				values.put("name", strName);
				db.insert("exceptions", null, values);
			} else {
				db.delete("exceptions",
						"name=?", new String[] { strName });
			}
			db.close();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// isLoaded is set before the interrupt so the UI-thread runnable stops waiting. loadApps
		// notices the interrupt at its next app and closes the database.
		if(loadThread != null && loadThread.isAlive()) {
			Log.d(TAG, "loadThread Alive!");
			isLoaded = true;
			loadThread.interrupt();
		}
	}
	
	public class AppsAdapter extends BaseAdapter {
		public AppsAdapter() {
			// The adapter is built inside loadApps on the load thread, so it uses the captured
			// activity. It fills the fragment's layoutInflater and packageManager fields, which
			// getView uses.
			layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			packageManager = activity.getPackageManager();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View aView = convertView;
			ImageView imageViewIcon;
			TextView textViewName;
			CheckBox checkBox;

			// convertView is a recycled cell offered by the grid, and a new one is inflated only
			// when none is offered.
			if (aView == null) {
				aView = layoutInflater.inflate(R.layout.app_list_item, parent, false);
			}

			imageViewIcon = (ImageView) aView.findViewById(R.id.icon_image);
			textViewName = (TextView) aView.findViewById(R.id.icon_name);
			checkBox = (CheckBox) aView.findViewById(R.id.icon_checkbox);

			AppInfo item = mIcons.get(position);
			imageViewIcon.setImageDrawable(item.getIconDrawable());
			textViewName.setText(item.getName());
			// The checkbox is set from AppInfo on every bind, so a recycled cell never keeps
			// another app's tick.
			checkBox.setChecked(item.isChecked());

			return aView;
		}

		public final int getCount() {
			return mIcons.size();
		}

		public final Object getItem(int position) {
			return mIcons.get(position);
		}

		public final long getItemId(int position) {
			return position;
		}
	}

	public void closeDB() {
		if (cursor != null)
			cursor.close();
		if (db != null)
			db.close();
		if (exceptionDataHelper != null)
			exceptionDataHelper.close();
	}

	public void loadApps() {
		exceptionDataHelper = new ExceptionDataHelper(activity);
		db = exceptionDataHelper.getReadableDatabase();
		// The cursor stays open through the loop so loadCheckedState can scan it for each package.
		cursor = db.query("exceptions", new String[] { "name" }, null, null, null, null, null);

		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pm = activity.getPackageManager();
		// An app may have several launcher activities, so the same package can appear more than
		// once here.
		mApps = pm.queryIntentActivities(mainIntent, 0);
		mIcons = new ArrayList<AppInfo>();

		/* Skip repeated entries of the same package and this app itself */
		Set<String> prevPackages = new HashSet<String>();
		for (ResolveInfo appInfo : mApps) {
			// Thread.interrupted() clears the flag as it reads it. On interrupt, isLoaded is
			// raised and the database is closed before returning, leaving mIcons partly filled.
			if (Thread.interrupted()) {
				isLoaded = true;
				closeDB();
				return;
			}
			String packageName = appInfo.activityInfo.packageName;
			// A package is added once, however many launcher activities it has. This app's own
			// package is always left out.
			if (!prevPackages.contains(packageName)
					&& !packageName.equals(activity.getPackageName())) {
				prevPackages.add(packageName);
				Drawable icon = appInfo.activityInfo.loadIcon(activity.getPackageManager());
				String name = appInfo.loadLabel(pm).toString();
				mIcons.add(new AppInfo(loadCheckedState(packageName), icon, name, packageName));
			} else {
				prevPackages.add(packageName);
			}
		}
		// end of apps load

		listAdapter = new AppsAdapter();

		cursor.close();
		db.close();

		Collections.sort(mIcons, new Comparator<AppInfo>() {
			@Override
			public int compare(AppInfo lhs, AppInfo rhs) {
				// String.compareTo is case-sensitive, so "Zebra" sorts before "apple" because 'Z'
				// (90) is less than 'a' (97).
				return lhs.name.compareTo(rhs.name);
			}
		});
		
		isLoaded = true;
	}

	/**
	 * Scans the whole cursor from its first row for an exact match. On an empty table moveToFirst
	 * fails and isAfterLast is true, so the method returns false.
	 */
	public boolean loadCheckedState(String name) {
		boolean ret = false;

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (name.equals(cursor.getString(0))) {
				ret = true;
				break;
			}
			cursor.moveToNext();
		}

		return ret;
	}

	/**
	 * Holds the data for one grid cell. isChecked is the only field changed after construction,
	 * through setChecked on a tap.
	 */
	class AppInfo {
		private boolean isChecked;
		private Drawable iconDrawable;
		private String name;
		private String packageName;

		AppInfo() {
			isChecked = false;
			iconDrawable = null;
			name = null;
			packageName = null;
		}

		AppInfo(boolean _isChecked, Drawable _iconDrawable, String _name, String _packageName) {
			isChecked = _isChecked;
			iconDrawable = _iconDrawable;
			name = _name;
			packageName = _packageName;
		}

		void setChecked(boolean _isChecked) {
			isChecked = _isChecked;
		}

		boolean isChecked() {
			return isChecked;
		}

		Drawable getIconDrawable() {
			return iconDrawable;
		}

		String getName() {
			return name;
		}

		String getPackageName() {
			return packageName;
		}
	}
}
