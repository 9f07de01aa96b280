package com.midarix.safetycameraloc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The activity's jobs (1 to 6 of jobs.md), run through the app as RunApp hosts it. */
@RunWith(RobolectricTestRunner.class)
public class SafetyCameraLocTest {

	private final RunApp run = new RunApp();

	@Test
	public void firstRunInstallsTheCameraDatabase() throws Exception {
		run.launch();
		assertNotNull(run.activity.get().findViewById(R.id.butok));
		assertNull(run.activity.get().findViewById(R.id.butstart));

		run.step("butok");

		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertTrue(shadowOf(progress).hasBeenDismissed());
		assertNotNull(run.activity.get().findViewById(R.id.butstart));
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

	private List<String> storedRows() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(run.app.getDatabasePath("dbSafCam").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor rows = db.rawQuery("SELECT PLACEMARK, LATITUDE, LONGITUDE FROM LOCATIONS ORDER BY _id", null);
		List<String> found = new ArrayList<String>();
		while (rows.moveToNext()) {
			found.add(rows.getString(0) + " " + rows.getDouble(1) + "," + rows.getDouble(2));
		}
		rows.close();
		db.close();
		return found;
	}
}
