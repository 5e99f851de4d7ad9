package com.obdetia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Shows the settings of R.xml.setting, stored in the default SharedPreferences. android.preference
 * offers no support Fragment, so its manager is made and the screen inflated by reflection.
 */
public class ObdeTiaFragmentSetting extends Fragment {

	private static final String TAG = "ObdeTiaFragmentSetting";
	private static final int FIRST_REQUEST_CODE = 100;

	/** The activity gets the inflated root, or null when it could not be inflated. */
	public interface OnPreferenceAttachedListener {
		void onPreferenceAttached(PreferenceScreen root, int xmlId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.preference_list_content, container, false);
		PreferenceScreen root = null;
		try {
			Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class,
					int.class);
			constructor.setAccessible(true);
			PreferenceManager manager = constructor.newInstance(getActivity(), FIRST_REQUEST_CODE);

			Method inflate = PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class, int.class,
					PreferenceScreen.class);
			inflate.setAccessible(true);
			root = (PreferenceScreen) inflate.invoke(manager, getActivity(), R.xml.setting, null);
			root.bind((ListView) v.findViewById(android.R.id.list));
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		((OnPreferenceAttachedListener) getActivity()).onPreferenceAttached(root, R.xml.setting);
		return v;
	}
}
