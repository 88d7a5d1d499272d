/*
 * Drives the app under Robolectric against a local sign-in server. It covers sign-in and sign-out
 * over real HTTP, spinner settings saved and shown again by a fresh home screen, and reminders
 * triggered by moving the default time zone. Replies arrive on a background thread and are posted
 * to the main looper, so the helpers idle that looper until a toast or a finish shows the reply
 * was handled.
 */
package com.rk.turbobutton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ComponentName;
import android.content.Intent;
import android.media.*;
import android.net.Uri;
import android.widget.*;

import com.rk.turbobutton.activities.*;
import com.rk.turbobutton.utills.*;
import com.rk.turbobutton.webservices.WebServiceHandler;

import java.util.*;
import java.util.concurrent.TimeUnit;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import stubs.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private static final Uri TWO = Uri.parse("android.resource://com.rk.turbobutton/raw/two");
	private final Application app = RuntimeEnvironment.getApplication();
	private final Preferences preferences = Preferences.getInstance(app);
	private SignInServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which is then written into serverUrl so every
		// request in the test reaches this server.
		server = new SignInServer(0);
		WebServiceHandler.serverUrl = "http://localhost:" + server.port() + "/";
		// The Preferences singleton lasts across tests, so settings saved by one test would
		// otherwise carry into the next.
		preferences.clearAll();
	}

	@After
	public void tearDown() {
		server.stop();
		TimeZone.setDefault(null);
	}

	// Waits for the server's reply: a toast, or the activity finishing.
	private static <T extends Activity> T click(T activity, int button) throws Exception {
		activity.findViewById(button).performClick();
		// Polls up to 500 times at 10 ms, about five seconds, and each idle runs any posted reply.
		// An old toast would end the wait at once, which is why ShadowToast.reset comes before a
		// second sign-in.
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		return activity;
	}

	private LoginActivity signIn(String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.email)).setText("a@b.c");
		((EditText) login.findViewById(R.id.password)).setText(password);
		return click(login, R.id.sign_in_button);
	}

	private static ActivityController<HomeActivity> openHome() {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// commit is asynchronous, so idling makes the settings views exist before the test looks
		// them up.
		ShadowLooper.idleMainLooper();
		return home;
	}

	private static Spinner spinner(ActivityController<HomeActivity> home, int id, int select) {
		Spinner spinner = home.get().findViewById(id);
		// A negative position only reads the spinner; otherwise idling lets queued main-thread
		// work, such as the selection callback, finish before the caller checks.
		if (select >= 0) {
			spinner.setSelection(select);
			ShadowLooper.idleMainLooper();
		}
		return spinner;
	}

	@Test
	public void signInOpensSettingsAndStartsReminders() throws Exception {
		assertEquals(new ComponentName(app, LoginActivity.class),
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent());
		LoginActivity login = signIn("secret");
		assertTrue(login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(new ComponentName(app, HomeActivity.class), next.getComponent());
		// recreate passes a saved state, so this checks that the settings still show on the branch
		// that skips adding the fragment.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().recreate().get();
		assertTrue(home.findViewById(R.id.alert_frequency).isShown());
		assertEquals(new ComponentName(app, NotificationService.class),
				shadowOf(home).getNextStartedService().getComponent());
	}

	@Test
	public void signInErrorsShowInToast() throws Exception {
		assertNull(shadowOf(signIn("")).getNextStartedActivity());
		assertEquals("Email and password are required", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// With the server stopped the connection fails, the handler returns "", and sign-in falls
		// back to the network error string.
		server.stop();
		signIn("secret");
		assertEquals(app.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alertFrequencyIsSavedAndShownAgain() {
		spinner(openHome(), R.id.alert_frequency, 2);
		assertEquals("Everyday", preferences.getString("ALERT_FREQUENCY"));
		assertEquals(2, spinner(openHome(), R.id.alert_frequency, -1).getSelectedItemPosition());
	}

	@Test
	public void alertSoundIsSavedPlayedAndStopped() {
		// Registers the raw resource so the shadow player can prepare it, and the listener keeps
		// the player the app creates so its state can be checked.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, TWO), new ShadowMediaPlayer.MediaInfo());
		final MediaPlayer[] played = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				played[0] = player;
			}
		});
		ActivityController<HomeActivity> home = openHome();
		spinner(home, R.id.sound, 1);
		assertEquals("two", preferences.getString("ALERT_SOUND"));
		assertTrue(played[0].isPlaying());
		AudioManager am = app.getSystemService(AudioManager.class);
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
		home.pause();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(played[0]).getState());
		assertEquals(1, spinner(openHome(), R.id.sound, -1).getSelectedItemPosition());
	}

	@Test
	public void signOutEndsTheSessionAndOpensLogin() throws Exception {
		signIn("secret");
		preferences.setString("ALERT_SOUND", "two");
		HomeActivity home = click(openHome().get(), R.id.sign_out_button);
		assertEquals("Signed out", ShadowToast.getTextOfLatestToast());
		assertNull(preferences.getString("ALERT_SOUND"));
		assertEquals(new ComponentName(app, LoginActivity.class), shadowOf(home).getNextStartedActivity().getComponent());
		assertTrue(home.isFinishing());
	}

	@Test
	public void signOutWithNoSessionShowsError() throws Exception {
		ActivityController<HomeActivity> home = openHome();
		// This sign-out is not waited for before its screen is destroyed, so its reply may arrive
		// late and run during the next wait's idling.
		home.get().findViewById(R.id.sign_out_button).performClick();
		home.destroy();
		assertFalse(click(openHome().get(), R.id.sign_out_button).isFinishing());
		assertEquals("No session is open", ShadowToast.getTextOfLatestToast());
	}

	private void startReminders() {
		Intent service = shadowOf(openHome().get()).getNextStartedService();
		Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 1);
	}

	// Puts the JVM's clock at 10:00:00.1 of the day, lets the countdown tick and returns the reminder.
	private Notification remindAt(int day) {
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		manager.cancelAll();
		// Day numbers count from 1970-01-01, a Thursday; 36000100 ms is 10:00:00.1.
		long now = System.currentTimeMillis(), today = now / 86400000;
		// Example: on a Thursday, (today + 4) % 7 is 4, the Sunday-based weekday; for
		// Calendar.WEDNESDAY (4) this gives today + 4 - 4 - 1, which is yesterday. The shift stays
		// within about a week, so target - now fits in an int.
		long target = (today + day - (today + 4) % 7 - 1) * 86400000 + 36000100;
		// The zone's offset is target - now, so local time in this zone reads exactly target.
		TimeZone.setDefault(new SimpleTimeZone((int) (target - now), "T"));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		return shadowOf(manager).getNotification(12345);
	}

	@Test
	public void remindsAtTenOnTheChosenDays() {
		startReminders();
		// Cleared after the service starts, so the checks below run with no saved frequency: a
		// Wednesday then reminds and a Tuesday does not.
		preferences.clearAll();
		preferences.setString("ALERT_SOUND", "two");
		Notification reminder = remindAt(Calendar.WEDNESDAY);
		assertEquals(TWO, reminder.sound);
		assertEquals(new ComponentName(app, LoginActivity.class),
				shadowOf(reminder.contentIntent).getSavedIntent().getComponent());
		assertNull(remindAt(Calendar.TUESDAY));
		preferences.setString("ALERT_FREQUENCY", "Tuesday, Thursday");
		assertNotNull(remindAt(Calendar.TUESDAY));
		preferences.setString("ALERT_FREQUENCY", "Everyday");
		assertNotNull(remindAt(Calendar.SUNDAY));
	}

	@Test
	public void remindsAgainAfterACountdownRunsOut() {
		startReminders();
		assertNull(remindAt(Calendar.TUESDAY));
		// A full day of looper time lets a pending countdown run out before the next check.
		ShadowLooper.idleMainLooper(1, TimeUnit.DAYS);
		assertNotNull(remindAt(Calendar.WEDNESDAY));
	}
}
