/*
 * Opens the signed-in screen: every creation starts the reminder service, and the settings
 * fragment fills the content area on a first creation only.
 */
package com.rk.turbobutton.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.rk.turbobutton.fragments.SettingsFragment;
import com.rk.turbobutton.utills.NotificationService;

/**
 * Start of the signed-in app: shows the settings and starts the reminders.
 */
public class HomeActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, NotificationService.class));
		// On recreation the fragment manager restores the earlier fragment, so adding it again
		// would stack a second copy.
		if (null == savedInstanceState) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, SettingsFragment.newInstance()).commit();
		}
	}
}
