/*
 * Drives the service through RunApp: each test installs the sample database through the install
 * button, then sends GPS locations, toggles the GPS provider or stops the service, and checks
 * notification 2, the sounds played and the screen wake lock. fixAlongN7 places locations on the
 * line through N7's two points, so a test sets a location's place by one fraction.
 */
package com.midarix.safetycameraloc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The service's alerts from GPS fixes, GPS provider changes and stop, on the shipped sample's points,
 * through the service as the app creates and starts it. The N7 zone has two points, A at
 * 53.281,-6.470 and B at 53.286,-6.458; AB(t) is the point a fraction t of the way from A to B.
 */
@RunWith(RobolectricTestRunner.class)
public class SafetyCameraLocServiceTest {

	/**
	 * A RunApp made here only for its methods and fields; launch is called by install, not by
	 * RunApp's own test.
	 */
	private final RunApp run = new RunApp();

	@Test
	public void aFixNearACameraRaisesTheAlertUntilTheCarHasPassed() throws Exception {
		install();
		// Just south of A: the alert starts with the siren, notification 2 and a held wake lock.
		run.fix(53.2800, -6.4700);

		assertTrue(run.service.get().wlscreen.isHeld());
		assertEquals(asList("siren1a"), run.soundsPlayed());
		Notification alert = run.notifications().getNotification(2);
		assertEquals("Safety camera alert", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("You are near a safety camera zone", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Still near the zone: a beep follows the siren.
		run.fix(53.2820, -6.4700);
		assertEquals(asList("siren1a", "beep1a"), run.soundsPlayed());

		run.fix(53.2850, -6.4620);
		assertNotNull(run.notifications().getNotification(2));
		// Past B: the zone-cleared sound plays, notification 2 is removed and the wake lock is
		// released.
		run.fix(53.2900, -6.4500);
		assertEquals(asList("siren1a", "beep1a", "scales"), run.soundsPlayed());
		assertNull(run.notifications().getNotification(2));
		assertFalse(run.service.get().wlscreen.isHeld());
	}

	@Test
	public void aPointOnTheSearchBoxEdgeCountsAndOneJustOutsideDoesNot() throws Exception {
		install();
		// One millionth of a degree beyond the offset 0.08988/40 from the N4 point's latitude
		// gives no alert.
		run.fix(53.356 + 0.08988 / 40 + 0.000001, -6.375);
		assertNull(run.notifications().getNotification(2));

		// Exactly the offset from the N11 point's latitude still gives an alert, so the edge
		// counts as inside.
		run.fix(53.17 + 0.08988 / 40, -6.135);
		assertNotNull(run.notifications().getNotification(2));
	}

	@Test
	public void aHitResetsTheMissCount() throws Exception {
		install();
		// t = 0 is A; t = -0.35 is 53.27925,-6.4742, behind A. Two such locations would end the
		// alert, but the hit between them keeps it.
		fixAlongN7(0);
		fixAlongN7(-0.35);
		fixAlongN7(0);
		fixAlongN7(-0.35);

		assertNotNull(run.notifications().getNotification(2));
	}

	@Test
	public void aPointAheadKeepsTheAlertForTenMisses() throws Exception {
		install();
		fixAlongN7(0);
		for (int miss = 1; miss <= 10; miss++) {
			// Alternates between two points between A and B; ten of these keep the alert and the
			// eleventh clears it.
			fixAlongN7(miss % 2 == 1 ? 0.35 : 0.65);
		}
		assertNotNull(run.notifications().getNotification(2));

		fixAlongN7(0.35);
		assertNull(run.notifications().getNotification(2));
	}

	@Test
	public void aPointBehindDoesNotKeepTheAlert() throws Exception {
		install();
		fixAlongN7(0);
		// Two locations behind A are enough to clear an alert that ten ahead would keep.
		fixAlongN7(-0.35);
		fixAlongN7(-0.65);

		assertNull(run.notifications().getNotification(2));
	}

	@Test
	public void gpsOffToastsAndGpsOnChecksTheLastKnownFix() throws Exception {
		install();
		Location last = new Location(LocationManager.GPS_PROVIDER);
		last.setLatitude(53.1700);
		last.setLongitude(-6.1350);
		// This last known location is at the N11 point, so turning GPS on checks it and raises the
		// alert.
		shadowOf(run.locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);

		run.step("gps:off");
		assertEquals("GPS is required for safety camera alerts", ShadowToast.getTextOfLatestToast());
		assertNull(run.notifications().getNotification(2));
		run.step("gps:on");
		assertNotNull(run.notifications().getNotification(2));
	}

	@Test
	public void stoppingTheServiceEndsAlertsFixesAndTheDatabase() throws Exception {
		install();
		run.fix(53.2800, -6.4700);
		// Kept so that the destroyed instance can be probed after RunApp prepares a new one.
		SafetyCameraLocService stopped = run.service.get();

		run.step("butstop");
		assertEquals("Safety camera service destroyed", ShadowToast.getTextOfLatestToast());
		assertEquals(0, run.notifications().size());
		// No instance is listening after the stop, so this location must add no sound.
		run.fix(53.2820, -6.4700);
		assertEquals(asList("siren1a"), run.soundsPlayed());
		try {
			// Any call on the closed database is expected to throw IllegalStateException.
			stopped.getNumDbRows();
			fail("the database is still open");
		} catch (IllegalStateException expected) {
		}
	}

	private void install() throws Exception {
		run.launch();
		run.step("butok");
	}

	private void fixAlongN7(double t) {
		// The multipliers are B minus A, 0.005 and 0.012, so t = 1 lands on B and t = 0.5 on
		// 53.2835,-6.464.
		run.fix(53.281 + t * 0.005, -6.470 + t * 0.012);
	}

}
