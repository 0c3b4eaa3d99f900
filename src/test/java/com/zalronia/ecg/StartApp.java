/*
 * Drives StartActivity under Robolectric and prints its status text and the title and description
 * of each discovered device row.
 */
package com.zalronia.ecg;

import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalronia.ecg.activities.StartActivity;
import com.zalronia.stubs.ContactsProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric as Android would (the launcher activity through create,
 * start and resume), lets its Wi-Fi setup run for a few seconds, and prints what the start
 * screen shows. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// Queries to the contacts authority go to ContactsProviderStandIn instead of a platform
		// provider.
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		// setup runs create, start, postCreate and resume, and makes the activity visible.
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		StartActivity activity = controller.get();
		// Advances the main looper's clock by 5 s, running the tasks posted within that time.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		TextView status = (TextView) activity.findViewById(R.id.wifiConnAndDiscDecsStatusTextView);
		ListView devices = (ListView) activity.findViewById(R.id.listOfDiscoveredDevices);
		System.out.println("Status: " + status.getText());
		for (int i = 0; i < devices.getAdapter().getCount(); i++) {
			// Each row is built from the adapter with no view to reuse.
			View row = devices.getAdapter().getView(i, null, devices);
			System.out.println("Device: " + ((TextView) row.findViewById(R.id.deviceListItemTitle)).getText()
					+ " | " + ((TextView) row.findViewById(R.id.deviceListItemDescription)).getText());
		}
		// Runs the rest of the lifecycle so the activity's teardown code runs too.
		controller.pause().stop().destroy();
	}
}
