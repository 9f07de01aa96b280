/*
 * Hosts the app on Robolectric and drives it as a user would. launch registers a service binder,
 * starts the launcher activity and calls settle; step performs one action, such as a tap, a GPS
 * location, a GPS provider change or a relaunch, and then calls settle as well. settle starts,
 * creates and destroys the service as the app asks and idles the main looper until nothing is
 * pending. report prints only the toasts, sounds and started activities that are new since the
 * last report, so the steps must run in order on one instance. The tests reuse these methods and
 * fields directly.
 */
package com.midarix.safetycameraloc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the Android host, on Robolectric. It launches the app from the manifest's launcher
 * entry and does the host's part that Robolectric leaves out: it creates the service the app starts
 * and runs its onStartCommand, hands its binder to bindService, destroys it when the app stops it,
 * lets media players be made for the raw sounds, and idles the main looper until the app is still.
 * It then runs the steps given in -Dsteps (separated by spaces) and prints what a person would see
 * and hear after each:
 *   mvn test -Dtest=RunApp -Dsteps="butok butcheckdb"
 * Steps: a button's id name (butok, butstart, butstop, butview, butalert, butcheckdb),
 * fix:LAT,LON (a GPS fix), gps:off, gps:on, relaunch.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	/**
	 * Each simulated GPS location is stamped 15 s of elapsed time after the previous one.
	 */
	private static final long FIX_INTERVAL_NANOS = 15000000000L;

	/**
	 * These package-visible fields are read by the tests: the service controller, whether its
	 * instance is created, and the last start id passed to it.
	 */
	Application app;
	private ShadowApplication host;
	private Intent launchIntent;
	private Class<? extends Activity> activityClass;
	ActivityController<? extends Activity> activity;
	ServiceController<SafetyCameraLocService> service;
	boolean serviceCreated;
	/**
	 * Counts onStartCommand calls over the whole run; a test sees whether a step started the
	 * service by comparing it.
	 */
	int startId = 0;
	/**
	 * Elapsed-realtime stamp of the last GPS location; 0 before the first, so the first is stamped
	 * 15 s.
	 */
	private long fixNanos = 0;
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * Indexes into the toast and sound lists up to which report has already printed.
	 */
	private int toastsSeen = 0;
	private int soundsSeen = 0;

	@Test
	public void run() throws Exception {
		launch();
		report("launch");
		// With no steps given, the split yields one empty string, which is skipped.
		for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
			if (step.length() > 0) {
				step(step);
				report(step);
			}
		}
	}

	void launch() throws Exception {
		app = RuntimeEnvironment.getApplication();
		host = shadowOf(app);
		// Every media source reports a duration of 1000 ms and no preparation delay, so a player
		// can be prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Records each player the app creates so that soundsPlayed can inspect it later.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		activityClass = Class.forName(launchIntent.getComponent().getClassName()).asSubclass(Activity.class);
		// Must come before the activity is set up, since the app may bind during launch.
		prepareService();
		activity = Robolectric.buildActivity(activityClass, launchIntent).setup();
		settle();
	}

	/**
	 * Robolectric hands a connection the binder registered when bindService is called, and the app
	 * binds in the same tap that starts the service, so the next instance is made and its binder
	 * registered ahead. It is created when the app starts it.
	 */
	private void prepareService() {
		Intent intent = new Intent(app, SafetyCameraLocService.class);
		service = Robolectric.buildService(SafetyCameraLocService.class, intent);
		serviceCreated = false;
		// onBind is called on the not-yet-created instance only to obtain the binder that
		// bindService will hand out.
		host.setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
	}

	void step(String step) {
		if (step.startsWith("fix:")) {
			// "fix:53.28,-6.47" gives latitude 53.28 and longitude -6.47.
			String[] latLon = step.substring(4).split(",");
			fix(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
		} else if (step.startsWith("gps:")) {
			shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, step.equals("gps:on"));
		} else if (step.equals("relaunch")) {
			Bundle saved = new Bundle();
			// Runs the full teardown and saves state, then a new activity restores from that
			// Bundle, as on a configuration change.
			activity.pause().saveInstanceState(saved).stop().destroy();
			activity = Robolectric.buildActivity(activityClass, launchIntent).setup(saved);
		} else {
			// The step is taken as a view id name; a name that matches no view on the current
			// screen throws.
			View button = activity.get().findViewById(app.getResources().getIdentifier(step, "id", app.getPackageName()));
			if (button == null) {
				throw new IllegalArgumentException("no button " + step + " on the screen");
			}
			button.performClick();
		}
		settle();
	}

	/** A GPS fix, stamped 15 s after the one before it. */
	void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		// Elapsed time rises by 15 s per call, so successive calls are stamped 15 s, 30 s, 45 s
		// after boot.
		fixNanos += FIX_INTERVAL_NANOS;
		location.setElapsedRealtimeNanos(fixNanos);
		shadowOf(locationManager()).simulateLocation(location);
		settle();
	}

	LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Does the host's part until the app is still: services, the main looper, the install thread. */
	void settle() {
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			// Start requests are handled before stop requests, so a start and a stop in the same
			// pass leave the service destroyed.
			while (host.getNextStartedService() != null) {
				// The service is created only on its first start; later starts just run
				// onStartCommand with the next id.
				if (!serviceCreated) {
					service.create();
					serviceCreated = true;
				}
				service.startCommand(0, ++startId);
			}
			while (host.getNextStoppedService() != null) {
				if (serviceCreated) {
					service.destroy();
					// A destroyed instance cannot be reused, so a new one is made and its binder
					// registered for the next bind.
					prepareService();
				}
			}
			// Idling can post new start requests, which the peek below catches for another pass.
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A showing progress dialog means the install is still running, so the loop waits in
			// 10 ms sleeps, up to 60 s.
			boolean installing = dialog instanceof ProgressDialog && dialog.isShowing();
			if (!installing && host.peekNextStartedService() == null) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the app did not settle");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Prints what a person would see and hear now. */
	void report(String step) {
		System.out.println("== " + step);
		StringBuilder screen = new StringBuilder("screen:");
		// Lists shown buttons in depth-first view order, e.g. "screen: [Start] [Stop]".
		addButtons(activity.get().getWindow().getDecorView(), screen);
		System.out.println(screen);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
		}
		List<String> toasts = toasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			System.out.println("toast: " + toasts.get(toastsSeen));
		}
		// Unlike toasts and sounds, every active notification is printed again at each report.
		for (StatusBarNotification posted : notifications().getActiveNotifications()) {
			Bundle extras = posted.getNotification().extras;
			System.out.println("notification " + posted.getId() + ": " + extras.getCharSequence("android.title") + " / " + extras.getCharSequence("android.text"));
		}
		List<String> sounds = soundsPlayed();
		for (; soundsSeen < sounds.size(); soundsSeen++) {
			System.out.println("sound: " + sounds.get(soundsSeen));
		}
		Intent started;
		// getNextStartedActivity removes each intent, so each started activity is printed once.
		while ((started = host.getNextStartedActivity()) != null) {
			System.out.println("activity: " + started.getAction() + " " + started.getDataString());
		}
	}

	ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The texts of the toasts shown since the launch, in order. */
	List<String> toasts() {
		List<String> texts = new ArrayList<String>();
		for (Toast toast : host.getShownToasts()) {
			// The toast's text is read from a field of its Robolectric shadow by reflection.
			texts.add(ReflectionHelpers.<String>getField(Shadow.extract(toast), "text"));
		}
		return texts;
	}

	/** The raw sounds that the app's media players played since the launch, in order. */
	List<String> soundsPlayed() {
		List<String> sounds = new ArrayList<String>();
		for (MediaPlayer player : players) {
			// A player still in PREPARED was never started, so only the others count as played;
			// the name is the raw resource entry, such as "siren1a".
			if (shadowOf(player).getState() != ShadowMediaPlayer.State.PREPARED) {
				sounds.add(app.getResources().getResourceEntryName(shadowOf(player).getSourceResId()));
			}
		}
		return sounds;
	}

	private static void addButtons(View view, StringBuilder out) {
		// A hidden button is skipped, and a Button is not a ViewGroup, so the walk stops at it.
		if (view instanceof Button && view.isShown()) {
			out.append(" [").append(((Button) view).getText()).append(']');
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				addButtons(group.getChildAt(i), out);
			}
		}
	}
}
