/*
 * Runs in the background, watching GPS fixes and counting rows of a LOCATIONS table that fall
 * inside a small box around each fix. A nonzero count raises an alert (siren, screen wake lock,
 * alert notification), later hits only beep, and enough misses cancel the alert. The handle `dbw`
 * is opened in onCreate, seeded by setupDatabase from a SAX-parsed raw XML resource, queried on
 * every fix and closed in onDestroy. The alert state is shared by the location callbacks,
 * handleHit, handleMiss and cancelAlert: currentAlert, numSinceLastHit, the two last miss
 * locations and wlscreen.
 */
package com.midarix.safetycameraloc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SafetyCameraLocService extends Service {
	
	/**
	 * Gates every diagnostic log and toast; while false those branches are skipped.
	 */
	private boolean debug = false;
	
	@Override
	public void onCreate() {
		
		if (debug) {
			Log.w(getString(R.string.safcamlocser_oc), getString(R.string.createserv));
		}
		toaster(getString(R.string.servcreated));
		
        PlacemarkOpenHelper pmoh = new PlacemarkOpenHelper(getBaseContext(), null);
        // The handle is used by every count query and by seeding, so onDestroy closes it only
        // after location updates stop.
        dbw = pmoh.getReadableDatabase();
        
        lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		locListener = new MyLocationListener();
		
		// Updates come at most every 15000 ms and only after 200 m of movement; each one goes
		// through the listener to checkLocation.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000, 200, locListener);
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (debug) {
			toaster(getString(R.string.servstarted));
		}
		
		// Posts the ongoing notification on each start; START_STICKY asks the system to recreate
		// the service after it is killed.
		setupNotificationArea();
		
		return Service.START_STICKY;
	}

	// binding and supporting classes
	public class LocalBinder extends Binder {
		/**
		 * Hands bound clients in the same process the service instance, so they can call
		 * setupDatabase, isDBpending and getNumDbRows directly.
		 */
		SafetyCameraLocService getService() {
			if (debug) {
				Log.w(getString(R.string.safcamlocser_lb), getString(R.string.retnservobj));
			}
			return SafetyCameraLocService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		if (debug) {
			toaster(getString(R.string.servbind));
			Log.w(getString(R.string.safcamlocser_ob), getString(R.string.servbind));
		}
		return binder;
	}

	@Override
	public void onDestroy() {
		toaster(getString(R.string.servdestroy));
		// The manager is set only by setupNotificationArea or raiseAlert, so it is null for a
		// service that was only bound; cancelAll clears both NORMAL_ID and ALERT_ID.
		if (myNotificationManager != null) myNotificationManager.cancelAll();
		
		// Updates are removed before the listener is dropped and the database closed, so no later
		// fix runs a query against a closed handle.
		lm.removeUpdates(locListener);
		locListener = null;
		// An alert still active holds the screen wake lock that raiseAlert acquired.
		if (currentAlert) wlscreen.release();
		
		dbw.close();
	}

	// Notification Stuff
	private void setupNotificationArea() {
		
        String ns = Context.NOTIFICATION_SERVICE;
        myNotificationManager = (NotificationManager) getSystemService(ns);
        
        int icon = R.drawable.icon;
        CharSequence tickerText = getString(R.string.notifytickertext);
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        
        Context context = getApplicationContext();
        CharSequence contentTitle = getString(R.string.app_name);
        CharSequence contentText = getString(R.string.servnormal);
        
        Intent notificationIntent = new Intent(this, SafetyCameraLoc.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing SafetyCameraLoc activity to the front
        // instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        // NO_CLEAR plus ONGOING_EVENT keeps the user from dismissing the status notification.
        notification.flags = Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        
        // A separate id from ALERT_ID lets cancelAlert remove the alert while this notification
        // stays.
        myNotificationManager.notify(NORMAL_ID, notification);
	}

	private NotificationManager myNotificationManager = null;
	final private static int NORMAL_ID = 1;
	final private static int ALERT_ID = 2;
	
	private final IBinder binder = new LocalBinder();


	// database setup
	private SQLiteDatabase dbw;
	
	// for preventing premature requests while the database is being seeded
	private boolean DBpending = false;

	/**
	 * Lets callers hold off on queries while setupDatabase is running.
	 */
	boolean isDBpending() {
		return DBpending;
	}
	
	// for initializing database
	boolean setupDatabase() {
		DBpending = true;
		// wakelock code
		PowerManager pminstall = (PowerManager) getSystemService(POWER_SERVICE);
		// A partial wake lock keeps the CPU running through parsing and seeding even if the screen
		// turns off.
		PowerManager.WakeLock wlin = pminstall.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SafetyCamWakeLockDbInstall");
		wlin.acquire();
		
		if (debug) {
			Log.i(getString(R.string.servsetupdb), getString(R.string.gtgetdataset));
		}
		// get data set from file
        PlacemarkDataSet pmds = getPlacemarkDataSet(R.raw.gardagosafecameras);

		if (debug) {
			Log.i(getString(R.string.servsetupdb), getString(R.string.gtsetpm));
		}
        // set placemarks for db
		ArrayList<Placemark> placemarks = pmds.getPlacemarks();
		
		if (debug) {
			Log.i(getString(R.string.servsetupdb), getString(R.string.gtpohsp));			
		}
		// The list is handed over before seedDatabase, which writes it through `dbw`.
		PlacemarkOpenHelper.setPlacemarks(placemarks);
		
		if (debug) {
			Log.i(getString(R.string.servsetupdb), getString(R.string.gtpohseeddb));
		}
		PlacemarkOpenHelper.seedDatabase(dbw);

		if (debug) {
			Log.i(getString(R.string.servsetupdb), getString(R.string.dbdone));
		}
		wlin.release();
		DBpending = false;
		return true;
	}
	
	/**
	 * Opens the raw resource and parses it with a PlacemarkSaxHandler, then returns whatever data
	 * the handler holds. A SAXException is only logged, so the data parsed up to that point is
	 * still returned. Any other exception, such as a missing resource or a parser setup or IO
	 * failure, makes the result null.
	 */
	private PlacemarkDataSet getPlacemarkDataSet(int path) {
		
		PlacemarkDataSet pmds;
		try {
			InputStream fis = getResources().openRawResource(path);
			
			/* Get a SAXParser from the SAXPArserFactory. */
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        SAXParser sp = spf.newSAXParser();
			
	        /* Get the XMLReader of the SAXParser we created. */
	        XMLReader xr = sp.getXMLReader();
	        /* Create a new ContentHandler and apply it to the XML-Reader*/
        	PlacemarkSaxHandler placemarkSaxHandler = new PlacemarkSaxHandler();
	        xr.setContentHandler(placemarkSaxHandler);
			
			try {
				xr.parse(new InputSource(fis));
			} catch (SAXException se) {
				
				if (debug) {
					toaster(se.toString());
				}
				se.printStackTrace();
			} finally {
				// Closing here runs whether or not parsing failed.
				fis.close();
			}
			// parse into data set
			pmds = placemarkSaxHandler.getParsedData();
		} catch (Exception e) {
			if (debug) {
				toaster(getString(R.string.errorkml) + e);
			}
			pmds = null;
		}
		return pmds;
		
	}
	
	/**
	 * COUNT(*) yields one row, so the getCount guard only matters if the query returns nothing,
	 * which gives 0; the cursor is closed on both paths.
	 */
	int getNumDbRows() {
		Cursor result = dbw.rawQuery(sqlcountall, null);
    	
		int numRows = 0;
		
		if (result.getCount() >= 1) {
			result.moveToFirst();
			numRows = result.getInt(0);
			result.close();
		} else {
			result.close();
		}
		
		return numRows;
	}
	
    private void toaster(String text) {
    	Toast toast = Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT);
    	toast.show();
    }
	
	// check location code
	private void checkLocation(Location loc) {
		
		// Any row inside the search box counts as a hit; zero rows counts as a miss.
		int numprox = getNumProximatesFromDB(loc);
		
		if (numprox > 0) {
			handleHit(loc);
		} else {
			handleMiss(loc);
		}
	}
	
	/**
	 * The first hit raises the alert; hits while it is active only play a short beep. Both reset
	 * the miss counter that handleMiss uses to time the cancel.
	 */
	private void handleHit(Location loc) {

		if (!currentAlert) {
			raiseAlert(loc);
		} else {
			MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.beep1a);

			if (mp != null) {
				mp.start();
				// let the beep play before releasing the player
				timeout(500);
				mp.release();
			} else {
				toaster(getString(R.string.errormedia));
			}
		}

		numSinceLastHit = 0;
	}
	
	/**
	 * Spins without sleeping until the given time has passed since entry, tying up the calling
	 * thread for the whole wait.
	 */
	private void timeout(long milliseconds) {
		// loop until pending time	
		long endtime = System.currentTimeMillis();

		while ( System.currentTimeMillis() < endtime+milliseconds ) {
		}
	}

	/**
	 * Acts only while an alert is active. Because handleHit resets the counter to 0, reaching 2
	 * means two misses since the last hit, so both saved locations are set when isZoneAhead reads
	 * them. Example: hit, miss (count 1, nothing), miss (count 2, probe ahead and cancel if
	 * clear).
	 */
	private void handleMiss(Location loc) {
		
		if (currentAlert) {
			//1. keep last and second last miss location for test
			lastMissLocation2 = lastMissLocation;
			lastMissLocation = loc;
			
			// 2. count misses since last hit, timeout/clear after 1 cancel if not zone ahead
			numSinceLastHit++;
			
			if ( numSinceLastHit > 1 ) {
				
				if (!isZoneAhead()) {
					cancelAlert();
				}
			}
			
			// 3. clear alert after missing 10
			if ((currentAlert) && (numSinceLastHit > 10)) {
				cancelAlert();
			}
		}
	}
	
	/**
	 * The vector runs from the last miss back to the one before, so subtracting multiples of it
	 * projects forward along the direction of travel. The extra increment in the else branch means
	 * the probes fall at i = 2, 4 and 6. Example: last lat 10.00, previous 9.99, so vlat = -0.01
	 * and the probes are at 10.02, 10.04 and 10.06. The result is true at the first probe with any
	 * row.
	 */
	private boolean isZoneAhead() {
		boolean zonesDetected = false;
		// create location objects at intervals +1*+1
		Location locCursor = new Location(lastMissLocation);
		double lat1 = lastMissLocation.getLatitude();
		double long1 = lastMissLocation.getLongitude();
		
		double lat2 = lastMissLocation2.getLatitude();
		double long2 = lastMissLocation2.getLongitude();
				
		// vector ahead from location 1
		// and set new location 3 times ahead
		int i = 0;
		double vlat = lat2 - lat1;
		double vlong = long2 - long1;
		
		for(i=2;i<7;i=i+1) {
			locCursor.setLatitude(lat1-(i*vlat));
			locCursor.setLongitude(long1-(i*vlong));
			
			int nump = getNumProximatesFromDB(locCursor);
			
			if (nump > 0) {
				if (debug) {
					toaster("Zones Detected Ahead");
				}
				zonesDetected = true;
				break;
			} else {
				i = i + 1;
				// running one more for missed location
			}
		}
		
		// end the loop and if none detected
		if ((!zonesDetected)) {
			if (debug) {
				toaster("No Zones Detected Ahead");
			}
		}
		
		return zonesDetected;
	}
	
	/**
	 * True from raiseAlert until cancelAlert; it picks siren or beep and decides whether misses
	 * count.
	 */
	private boolean currentAlert = false;
	
	/**
	 * Reset only in handleHit; cancelAlert leaves it as it is.
	 */
	private int numSinceLastHit = 0;
	private Location lastMissLocation = null;
	private Location lastMissLocation2 = null;
	
	// latitude span; divided by DIV for the half-height of the search box
	private static final double MIN_LAT = 0.08988;
	// divisor applied to both spans
	private final int DIV = 40;
	// longitude span; divided by DIV for the half-width of the search box
	private static final double MIN_LONG = 0.14921;
	
	/**
	 * Builds a fixed-size box centred on the fix and counts rows inside it; BETWEEN includes both
	 * edges. Example: latitude 51.5 gives a range of 51.497753 to 51.502247.
	 */
	private int getNumProximatesFromDB(Location loc) {
		double longitude = loc.getLongitude();
    	double latitude = loc.getLatitude();

    	double lower_long = longitude - (MIN_LONG/DIV);
    	double upper_long = longitude + (MIN_LONG/DIV);
    	double lower_lat = latitude - (MIN_LAT/DIV);
    	double upper_lat = latitude + (MIN_LAT/DIV);

    	if (debug) {
    		toaster(getString(R.string.longrange) + lower_long + " - " + upper_long + ", " + getString(R.string.latrange) + lower_lat +" - " + upper_lat);
    	}
    	
    	// The order must match the placeholders in sqlcount: the longitude pair first, then the
    	// latitude pair.
    	String[] selectionArgs = {Double.toString(lower_long), Double.toString(upper_long), Double.toString( lower_lat), Double.toString(upper_lat)};
    	
    	Cursor result = dbw.rawQuery(sqlcount, selectionArgs);
    	
		int numRows = 0;
		
		if (result.getCount() >= 1) {
			result.moveToFirst();
			numRows = result.getInt(0);
			
	    	if (debug) {
	    		toaster(getString(R.string.numcoords) + numRows);
	    	}
	    	
			result.close();
		} else {
			result.close();
		}
    	
		return numRows;
	}
	
	/**
	 * A null fix returns before any state changes. Otherwise it marks the alert active, wakes the
	 * screen, plays the siren and posts the alert notification. Each later notify on ALERT_ID
	 * updates the same notification, adding vibration, then lights, then auto-cancel.
	 */
	private void raiseAlert(Location loc) {
		// 0. create class level variable of currentAlert;
		// 1. create sirens?
		// 2. do alert vibrations?
		// 3. create notification alerts with lights etc.
		// 4. check if already active, or threaded....
		
		if (loc == null) {
			// return immediately
			return;
		}
		
		if (debug) {
			toaster(getString(R.string.longitude) + ", " + getString(R.string.latitude));
		}
		
		currentAlert = true;
		
        // wake the screen
		if (pm == null) {
			pm = (PowerManager) getSystemService(POWER_SERVICE);
		}

		// The wake lock is created once and reused; each acquire here is matched by the release in
		// cancelAlert, or in onDestroy if the alert is still active.
		if (wlscreen == null) {
			wlscreen = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SafetyCamWakeLockAlert");
		}
			
		wlscreen.acquire();

		// create sound
		MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.siren1a);
		if (mp != null) {
			// The siren plays without blocking, so the player releases itself when it completes.
			mp.setOnCompletionListener(MediaPlayer::release);
        	 mp.start();
         } else {
        	 toaster(getString(R.string.errormedia));
         }
		
		
		// create a notification and set to alert mode
        String ns = Context.NOTIFICATION_SERVICE;
        myNotificationManager = (NotificationManager) getSystemService(ns);
        
        int icon = R.drawable.iconred;
        CharSequence tickerText = getString(R.string.alerttickertext);
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        
        Context context = getApplicationContext();
        CharSequence contentTitle = getString(R.string.alerttitle);
        CharSequence contentText = getString(R.string.alerttext);
        
        Intent notificationIntent = new Intent(this, SafetyCameraLoc.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
       
        myNotificationManager.notify(ALERT_ID, notification);
        
        // vibration pattern
        long[] pattern = {0,100,200,300, 0,100,200,300, 0,100,200,300, 0,100,200,300};
        
        notification.vibrate = pattern;
        
        myNotificationManager.notify(ALERT_ID, notification);
        
        // flash green light
        notification.ledARGB = 0xff00ff00;
        notification.ledOnMS = 3000;
        notification.ledOffMS = 1000;
        // Plain assignment replaces the flags, so the lights flag is the only one set before
        // AUTO_CANCEL is added.
        notification.flags = Notification.FLAG_SHOW_LIGHTS;
        
        for (int i = 0; i < 4; i++) {
        	myNotificationManager.notify(ALERT_ID, notification);
        }
        
        // AUTO_CANCEL removes the alert when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        myNotificationManager.notify(ALERT_ID, notification);
	}
	
	/**
	 * Clears the alert state, plays a tone, removes the alert notification and releases the screen
	 * lock that raiseAlert acquired. The manager field is non-null here because raiseAlert set it.
	 */
	private void cancelAlert() {
		currentAlert = false;
		
		MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.scales);
		if (mp != null) {
			mp.setOnCompletionListener(MediaPlayer::release);
			mp.start();
		} else {
			toaster(getString(R.string.errormedia));
		}
		
		myNotificationManager.cancel(ALERT_ID);
		wlscreen.release();
	}
	
	PowerManager pm = null;
	PowerManager.WakeLock wlscreen = null;

	/**
	 * Registered from onCreate, so callbacks run on the main thread's looper, including the
	 * busy-wait in handleHit.
	 */
	private class MyLocationListener implements LocationListener
    {
        public MyLocationListener()
        {
        }

        @Override
        public void onLocationChanged(Location loc)
        {
        	checkLocation(loc);
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        	toaster(getString(R.string.gpsrequired));
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        	
            // Checks at once with the last known GPS fix; if there is none, a fix at 0, 0 is
            // checked like any other.
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            
            if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
            	loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else {
            	loc.setLatitude(0);
   	   	     	loc.setLongitude(0);
   	   	     	
            }
            
            checkLocation(loc);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    }
	
	private MyLocationListener locListener;
	
	private LocationManager lm;
	
	private static final String sqlcountall = "SELECT COUNT(*) FROM LOCATIONS";
	/**
	 * Counts rows whose longitude and latitude both fall in the bound ranges, longitude pair
	 * first.
	 */
	private static final String sqlcount = "SELECT COUNT(*) FROM LOCATIONS WHERE ((LONGITUDE BETWEEN ? AND ?)" + " AND (LATITUDE BETWEEN ? AND ?))";

}
