package com.obdetia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;

/**
 * Shows the fragment of the selected tab in the container. A tab's fragment is created the first
 * time it is selected, and the one it replaces is detached.
 */
public class ObdeTiaMainTabManager implements TabHost.OnTabChangeListener {
	private final FragmentActivity mActivity;
	private final TabHost mTabHost;
	private final int mContainerId;
	private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
	private TabInfo mLastTab;

	static final class TabInfo {
		private final String tag;
		private final Class<?> clss;
		private final Bundle args;
		private Fragment fragment;

		TabInfo(String tag, Class<?> clss, Bundle args) {
			this.tag = tag;
			this.clss = clss;
			this.args = args;
		}
	}

	public ObdeTiaMainTabManager(FragmentActivity activity, TabHost tabHost, int containerId) {
		mActivity = activity;
		mTabHost = tabHost;
		mContainerId = containerId;
		mTabHost.setOnTabChangedListener(this);
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		// The TabHost only needs an empty view; the fragment itself goes into the container.
		tabSpec.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new View(mActivity);
			}
		});
		String tag = tabSpec.getTag();
		TabInfo info = new TabInfo(tag, clss, args);

		// A fragment restored with the activity is detached, so that only the current tab shows.
		info.fragment = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
		if (info.fragment != null && !info.fragment.isDetached()) {
			mActivity.getSupportFragmentManager().beginTransaction().detach(info.fragment).commit();
		}

		// Put before addTab, which selects the first tab and so calls onTabChanged.
		mTabs.put(tag, info);
		mTabHost.addTab(tabSpec);
		// Where addTab selects no tab (Robolectric's TabHost), the current one is shown here.
		if (mLastTab == null) {
			onTabChanged(mTabHost.getCurrentTabTag());
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		TabInfo newTab = mTabs.get(tabId);
		if (mLastTab != newTab) {
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			if (mLastTab != null && mLastTab.fragment != null) {
				ft.detach(mLastTab.fragment);
			}
			if (newTab.fragment == null) {
				newTab.fragment = Fragment.instantiate(mActivity, newTab.clss.getName(), newTab.args);
				ft.add(mContainerId, newTab.fragment, newTab.tag);
			} else {
				ft.attach(newTab.fragment);
			}
			mLastTab = newTab;
			ft.commit();
			mActivity.getSupportFragmentManager().executePendingTransactions();
		}
	}
}
