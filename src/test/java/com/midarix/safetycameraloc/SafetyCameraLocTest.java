/*
 * Drives the activity through RunApp: the install screen and its install button, the main screen's
 * start, stop, view, alert and check-database buttons, and the GPS-disabled dialog on launch.
 * Helpers prepare state before launch, either by setting the installed preference or by creating
 * the table with a chosen number of rows, and read the stored rows straight from the database
 * file.
 */
package com.midarix.safetycameraloc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The install and main screens and their buttons, run through the app as RunApp hosts it. */
@RunWith(RobolectricTestRunner.class)
public class SafetyCameraLocTest {

	private final RunApp run = new RunApp();

	@Test
	public void firstRunInstallsTheCameraDatabase() throws Exception {
		run.launch();
		// Before install, only the install screen's button exists.
		assertNotNull(run.activity.get().findViewById(R.id.butok));
		assertNull(run.activity.get().findViewById(R.id.butstart));

		run.step("butok");

		// The first dialog shown is the install progress dialog, and settle returned only after it
		// stopped showing.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertTrue(shadowOf(progress).hasBeenDismissed());
		assertNotNull(run.activity.get().findViewById(R.id.butstart));
		// One row per Location in file order, so a placemark with two points gives two rows with
		// the same name.
		assertEquals(asList(
				"N7 Naas Road, Rathcoole 53.281,-6.47",
				"N7 Naas Road, Rathcoole 53.286,-6.458",
				"N11 Wexford Road, Kilmacanogue 53.17,-6.135",
				"R132 Swords Road, Lissenhall 53.475,-6.226",
				"R132 Swords Road, Lissenhall 53.479,-6.225",
				"R132 Swords Road, Lissenhall 53.483,-6.224",
				"N4 Lucan Road, Palmerstown 53.356,-6.375"), storedRows());
		assertTrue(run.app.getSharedPreferences("SafetyCameraLoc", Context.MODE_PRIVATE).getBoolean("isDBinstalled", false));
	}

	@Test
	public void installOverARowFilledTableClosesTheDialogAndUnbinds() throws Exception {
		// The table already has a row before the app runs, so the install hits that row and must
		// still close its dialog and unbind.
		seedTable(1);
		run.launch();
		run.step("butok");

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shadowOf(run.app).getBoundServiceConnections().isEmpty());
		assertNotNull(run.activity.get().findViewById(R.id.butstart));
		assertEquals(run.app.getString(R.string.oopsdberror), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void laterLaunchStartsTheServiceAndOffersGpsSettings() throws Exception {
		installed();
		// GPS is off before launch, so the launch must show the GPS-disabled dialog.
		shadowOf(run.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		run.launch();

		assertNotNull(run.activity.get().findViewById(R.id.butcheckdb));
		// With the install flag set, launch alone starts the service.
		assertTrue(run.serviceCreated);
		assertEquals("Safety camera service created", run.toasts().get(0));
		Notification ongoing = run.notifications().getNotification(1);
		assertEquals("Safety Camera Locator", ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Running normally", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(run.app.getString(R.string.gpsdisabled), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button's intent is picked up only after the looper has idled.
		run.settle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(run.app).getNextStartedActivity().getAction());
	}

	@Test
	public void startAndStopActOnlyWhenTheServiceIsInTheOtherState() throws Exception {
		installed();
		run.launch();
		run.step("butstart");
		// The launch already started the service once, so a start id still at 1 shows butstart did
		// nothing.
		assertEquals(1, run.startId);

		run.step("butstop");
		// Stopping destroys the instance, and RunApp marks its replacement as not yet created.
		assertFalse(run.serviceCreated);
		assertEquals("Safety camera service destroyed", ShadowToast.getTextOfLatestToast());
		run.step("relaunch");
		// A relaunch after a stop does not start the service again.
		assertFalse(run.serviceCreated);

		run.step("butstart");
		assertTrue(run.serviceCreated);
		run.step("relaunch");
		// After butstart created the service, the relaunch did not start it a second time.
		assertEquals(2, run.startId);
	}

	@Test
	public void viewOpensTheCameraLocationsPage() throws Exception {
		installed();
		run.launch();
		run.step("butview");

		Intent view = shadowOf(run.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.garda.ie/Controller.aspx?Page=6497", view.getDataString());
	}

	@Test
	public void testAlertPlaysTheSirenAndPostsTheAlert() throws Exception {
		installed();
		run.launch();
		run.step("butalert");

		assertEquals(asList("siren1a"), run.soundsPlayed());
		Notification alert = run.notifications().getNotification(2);
		assertEquals("Safety camera alert", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("You are near a safety camera zone", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The vibration pattern and the LED colour and timing are pinned exactly.
		assertArrayEquals(new long[] {0, 100, 200, 300, 0, 100, 200, 300, 0, 100, 200, 300, 0, 100, 200, 300}, alert.vibrate);
		assertEquals(0xff00ff00, alert.ledARGB);
		assertEquals(3000, alert.ledOnMS);
		assertEquals(1000, alert.ledOffMS);
	}

	@Test
	public void testAlertWithoutAMediaPlayerToastsTheMediaError() throws Exception {
		installed();
		run.launch();
		// Set after launch, so from here no media source gets media info and the alert sound
		// fails.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		run.step("butalert");

		assertEquals("Could not play the alert sound", ShadowToast.getTextOfLatestToast());
		// The alert notification is still posted when the sound fails.
		assertNotNull(run.notifications().getNotification(2));
	}

	@Test
	public void checkDbReportsTheIncompleteSampleEachTime() throws Exception {
		run.launch();
		run.step("butok");
		for (int check = 0; check < 2; check++) {
			int shown = run.toasts().size();
			// Each check shows a percentage toast and then the database error; the second pass
			// shows that this repeats.
			run.step("butcheckdb");
			assertEquals(asList("Database complete: 0%", run.app.getString(R.string.oopsdberror)),
					run.toasts().subList(shown, run.toasts().size()));
		}
	}

	@Test
	public void checkDbShowsNoErrorForACompleteTable() throws Exception {
		// A table with 4593 rows reports 100% and shows no error.
		seedTable(4593);
		installed();
		run.launch();
		int shown = run.toasts().size();
		run.step("butcheckdb");

		assertEquals(asList("Database complete: 100%"), run.toasts().subList(shown, run.toasts().size()));
	}

	/** Fills LOCATIONS with the given number of rows, before the app runs. */
	private static void seedTable(int rows) {
		// The locations have no coordinates set; only the number of rows matters here.
		Placemark zone = new Placemark();
		zone.setTitle("Zone");
		for (int i = 0; i < rows; i++) {
			zone.getLocations().add(new Location("test"));
		}
		new PlacemarkOpenHelper(RuntimeEnvironment.getApplication(), new ArrayList<Placemark>(asList(zone))).getWritableDatabase().close();
	}

	private static void installed() {
		// commit writes before launch reads the flag, so the app opens on its main screen.
		RuntimeEnvironment.getApplication().getSharedPreferences("SafetyCameraLoc", Context.MODE_PRIVATE)
				.edit().putBoolean("isDBinstalled", true).commit();
	}

	private List<String> storedRows() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(run.app.getDatabasePath("dbSafCam").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Opens the database file read-only and reads rows by _id, which is their insert order.
		Cursor rows = db.rawQuery("SELECT PLACEMARK, LATITUDE, LONGITUDE FROM LOCATIONS ORDER BY _id", null);
		List<String> found = new ArrayList<String>();
		while (rows.moveToNext()) {
			// Each row reads as "name lat,lon", with numbers formatted by Double.toString.
			found.add(rows.getString(0) + " " + rows.getDouble(1) + "," + rows.getDouble(2));
		}
		rows.close();
		db.close();
		return found;
	}
}
