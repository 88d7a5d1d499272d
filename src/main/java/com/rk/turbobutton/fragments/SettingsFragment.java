/*
 * Lets the user choose an alert frequency and an alert sound from two spinners, and sign out
 * through a web service. Each choice is saved in Preferences under "ALERT_FREQUENCY" or
 * "ALERT_SOUND", the keys NotificationService reads when it builds its reminders. onCreate must
 * run before onCreateView, because the spinner listeners write through the preferences field it
 * sets. Picking a new sound also plays it once with the MediaPlayer held in mp, which stopPlaying
 * releases before the next sound and on pause.
 */
package com.rk.turbobutton.fragments;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import com.rk.turbobutton.R;
import com.rk.turbobutton.activities.LoginActivity;
import com.rk.turbobutton.utills.Preferences;
import com.rk.turbobutton.webservices.WebServiceHandler;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Fragment class of settings.
 */
public class SettingsFragment extends Fragment {

	View rootView;
	private Preferences preferences;
	private MediaPlayer mp;
	/**
	 * Position of the sound spinner as last seen by its listener, so that a callback for the same
	 * position can be told apart from a real change.
	 */
	int iCurrentSelection;
	Spinner alertFrequency;
	Spinner sound;

	public static SettingsFragment newInstance() {
		SettingsFragment fragment = new SettingsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public SettingsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get the preferences.
		preferences = Preferences.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
			// The view is kept across onCreateView calls, and a view can have only one parent, so
			// it is detached from its old container before being returned again.
			if (null != rootView) {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				if (null != parent) {
					parent.removeView(rootView);
				}
			}
			try {
				if (null == rootView) {
					rootView = inflater.inflate(R.layout.fragment_settings,
							null, false);
				}

				rootView.findViewById(R.id.sign_out_button).setOnClickListener(
						signOutClickListener);
				
				alertFrequency = rootView.findViewById(R.id.alert_frequency);
				sound = rootView.findViewById(R.id.sound);
				
				String[] mAlertFrequency = getActivity().getResources().getStringArray(R.array.alert_frequencies);
				String[] sounds = getActivity().getResources().getStringArray(R.array.sounds);
				
				// Each stored value is matched by exact text against its resource array to find
				// the spinner position to restore.
				String mFrequency = preferences.getString("ALERT_FREQUENCY");
				String mSound = preferences.getString("ALERT_SOUND");
				
				if(mFrequency != null) {
					alertFrequency.setSelection(Arrays.asList(mAlertFrequency).indexOf(mFrequency));
				}
				
				if(mSound != null) {
					// Sounds are saved in lower case, so the first letter is raised to match the
					// array entries; "one" becomes "One". An empty stored string throws here, and
					// the outer catch then skips the listener setup below.
					mSound = Character.toUpperCase(mSound.charAt(0)) + mSound.substring(1);
					sound.setSelection(Arrays.asList(sounds).indexOf(mSound));
				}
				
				alertFrequency
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						Object item = parent.getItemAtPosition(pos);
						
						preferences.setString("ALERT_FREQUENCY", item.toString());

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// This is recorded after the saved sound is restored, so the first callback for that
		// position neither saves nor plays anything.
		iCurrentSelection = sound.getSelectedItemPosition();
		
		sound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int pos, long id) {
				if(iCurrentSelection != pos){
					Object item = parent.getItemAtPosition(pos);
					
					preferences.setString("ALERT_SOUND", item.toString().toLowerCase());
					
					// The selected item is the one just saved, so the sound heard is the one
					// stored.
					startPlaying(sound.getSelectedItem().toString().toLowerCase());
				}

				iCurrentSelection = pos;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
			} catch (Exception e) {
				e.printStackTrace();
			}

		// If inflation failed on the first call, this returns null.
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Click listener of button sign out.
	 */
	public View.OnClickListener signOutClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Posts an empty JSON body; the reply arrives in logoutCallBackListener.
			WebServiceHandler.getInstance().init("users/logout", logoutCallBackListener,
					WebServiceHandler.RequestType.POST, new JSONObject());

		}
	};

	@SuppressWarnings("deprecation")
	/**
	 * Web service callback listener method.
	 */
	WebServiceHandler.WebServiceCallBackListener logoutCallBackListener = new WebServiceHandler.WebServiceCallBackListener() {

		@Override
		public void onWebRequestDone(String response) {
			// The reply can come after the fragment is detached, and getActivity and getString
			// need an attached fragment.
			if (!isAdded()) {
				return;
			}
			try {
				JSONObject data = new JSONObject(response);
				// On success, every preference is cleared, including the alert choices, and the
				// host activity is replaced by LoginActivity. A reply with only "error" shows that
				// text. Any other reply, or one that fails to parse, shows the network error.
				if (data.has("success") && data.getBoolean("success") == true) {
					Toast.makeText(getActivity(), data.getString("msg"),
							Toast.LENGTH_LONG).show();
					preferences.clearAll();
					startActivity(new Intent(getActivity(), LoginActivity.class));
					getActivity().finish();
				} else if (data.has("error")) {
					Toast.makeText(getActivity(), data.getString("error"),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.error_network),
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(getActivity(),
						getString(R.string.error_network), Toast.LENGTH_LONG)
						.show();
				Log.e(SettingsFragment.class.getCanonicalName(), "Exception in logoutCallBackListener");
			}
		}
	};
	
	/**
	 * The previous player is stopped first, so only one plays at a time. A null name falls back to
	 * "one". The music stream is also set to its maximum volume.
	 */
	private void startPlaying(String alertSound) {
		stopPlaying();

		try {

			Uri path = Uri.parse("android.resource://com.rk.turbobutton/raw/"
					+ (alertSound != null ? alertSound.toLowerCase() : "one"));
			mp = MediaPlayer.create(getActivity(), path);

			AudioManager am = (AudioManager) getActivity().getSystemService(
					Context.AUDIO_SERVICE);
			am.setStreamVolume(AudioManager.STREAM_MUSIC,
					am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
					0);
			mp.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Nulling mp after release makes repeated calls do nothing.
	 */
	private void stopPlaying() {
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
	}
	
	/**
	 * Stops any preview sound when the fragment leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			stopPlaying();
		} catch (Exception e) {
			Log.e("Exception", "Exception  In SettingFragment OnPause" + e.getMessage());
		}
	}
}
