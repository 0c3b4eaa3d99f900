/*
 * Shows a PreferenceScreen in a support Fragment. onCreate makes the PreferenceManager and
 * onCreateView supplies a plain ListView. The screen is bound to that list in onActivityCreated or
 * at once in addPreferencesFromResource, whichever comes after both exist.
 */
package com.zalronia.util.legacy.android.support.v4.preferencefragment;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Method;

/**
 * A support-v4 Fragment that shows an android.preference screen, for hosts that are
 * FragmentActivities. The screen is handed to the PreferenceManager through its package-private
 * setPreferences, so that getPreferenceManager().findPreference finds what was inflated.
 */
public class PreferenceFragment extends Fragment {

	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager mPreferenceManager;
	private PreferenceScreen mPreferenceScreen;
	private ListView mList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getPreferenceManager and addPreferencesFromResource depend on this manager, so they must
		// not be used before onCreate.
		mPreferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mList = new ListView(getActivity());
		mList.setId(android.R.id.list);
		return mList;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mPreferenceScreen != null)
			mPreferenceScreen.bind(mList);
	}

	public PreferenceManager getPreferenceManager() {
		return mPreferenceManager;
	}

	public void addPreferencesFromResource(int preferencesResId) {
		mPreferenceScreen = mPreferenceManager.inflateFromResource(getActivity(), preferencesResId, mPreferenceScreen);
		try {
			Method setPreferences = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
			setPreferences.setAccessible(true);
			setPreferences.invoke(mPreferenceManager, mPreferenceScreen);
		} catch (Exception e) {
			// Any reflection failure is rethrown unchecked, with its cause attached.
			throw new IllegalStateException("PreferenceManager cannot hold the screen", e);
		}
		// If this runs before onCreateView, mList is still null and onActivityCreated does the
		// binding instead.
		if (mList != null)
			mPreferenceScreen.bind(mList);
	}
}
