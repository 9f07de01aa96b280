/*
 * Runs the app's screen. On first launch it shows an install screen whose OK button builds the
 * camera database; afterwards it shows a main screen with buttons to start or stop the background
 * service, open the camera web page, test the alert and check the database. installDatabase starts
 * and binds the service, and the onService callback then calls createDatabase. That runs
 * DatabaseInstaller on a worker thread, whose result reaches handler, which unbinds, dismisses the
 * progress dialog and switches to normalView. isRunning is kept in preferences across instances,
 * while the user start/stop flags and mBound travel in the saved instance state.
 */
package com.midarix.safetycameraloc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class SafetyCameraLoc extends Activity implements View.OnClickListener {
    
	private static final int ALERT_ID = 2;
	private static final int NUMROWS = 4593;   // expected number of rows in a complete database
	private static final String ISRUNNING = "isRunning";
	private static final String USERSTART = "userStart";
	private static final String USERSTOP = "userStop";
	private static final String MBOUND = "mBound";
	private static final String ISDBINSTALLED = "isDBinstalled";
	private boolean debug = false;
	/**
	 * Set by startSafCamService and cleared by stopSafCamService. The stop and check paths rebuild
	 * it when null, since a recreated activity starts with it unset.
	 */
	private Intent serviceIntent = null;
	/**
	 * Records what this activity believes about the service rather than asking it. It is saved to
	 * preferences in onDestroy and read back in restoreState.
	 */
	private boolean isRunning = false;
	private boolean userStart = false;
	private boolean userStop = false;
	/**
	 * Shared by both connections and by stopSafCamService, and createDatabase checks it before
	 * querying appService.
	 */
	private boolean mBound = false;
	private boolean installedDB = false;
	private Button butStart;
	private Button butStop;
	private Button butView;
	private Button butAlert;
	private Button butCheckDB;
	private Button butOk;
	private SafetyCameraLocService appService;
	private SafetyCameraLocService appServiceCheckDb;
	private ProgressDialog pd;
	
    /**
     * Connection used only by installDatabase: once bound, it keeps the service and starts
     * database creation at once.
     */
    private ServiceConnection onService = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            if(debug) Log.w(getString(R.string.safcamloc_sc), getString(R.string.servconn));
            SafetyCameraLocService.LocalBinder binder = (SafetyCameraLocService.LocalBinder) rawBinder;
            appService = binder.getService();
            mBound = true;
            // mBound is set just above because createDatabase checks it before touching
            // appService.
            createDatabase();
        }

        public void onServiceDisconnected(ComponentName className) {
            if(debug) Log.w(getString(R.string.safcamloc_sc), getString(R.string.servdisconn));
            appService = null;
            mBound = false;
            if(debug) toaster(getString(R.string.unbinding));
        }
    };
	
    /**
     * Connection used by checkDB: it reads the row count once, reports it and unbinds itself
     * straight away.
     */
    private ServiceConnection onServiceCheckDb = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            if(debug) Log.w(getString(R.string.safcamloc_sc), getString(R.string.servconn));
            SafetyCameraLocService.LocalBinder binder = (SafetyCameraLocService.LocalBinder) rawBinder;
            appServiceCheckDb = binder.getService();
            mBound = true;
            int numRows = appServiceCheckDb.getNumDbRows();
            // Truncated integer percentage: 4500 rows gives 450000 / 4593 = 97, and 4640 rows
            // gives 101. Only exactly 100 avoids the error toast below, so both of these show it.
            int percentComplete = (numRows * 100) / NUMROWS;
            toaster(getString(R.string.dbcomplete) + percentComplete + "%");
            if(100 != percentComplete)
            {
            	toaster(getString(R.string.oopsdberror));
            }
            unbindService(onServiceCheckDb);
        }

        public void onServiceDisconnected(ComponentName className) {
            if(debug) Log.w(getString(R.string.safcamloc_sc), getString(R.string.servdisconn));
            appServiceCheckDb = null;
            mBound = false;
            if(debug) toaster(getString(R.string.unbinding));
        }
    };
    
	/**
	 * isRunning is not stored here; it goes to preferences in onDestroy instead.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(USERSTART, userStart);
		outState.putBoolean(USERSTOP, userStop);
		outState.putBoolean(MBOUND, mBound);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before normalView, which reads isRunning and userStop to decide whether to
		// start the service.
		restoreState(savedInstanceState);
		// Written by createDatabase; until it is true, only the install screen with its OK button
		// is shown.
		installedDB = getPreferences(MODE_PRIVATE).getBoolean(ISDBINSTALLED, false);
		if(installedDB)
		{
			normalView();
		}
		else
		{
			setContentView(R.layout.init);
			butOk = (Button) findViewById(R.id.butok);
			butOk.setOnClickListener(this);
		}
	}
    
	/**
	 * Wires the main screen's buttons to onClick. It starts the service unless the activity
	 * already believes it is running or the user stopped it explicitly.
	 */
	private void normalView(){
		
		// setup our view
		setContentView(R.layout.main);
		
        butStart = (Button) findViewById(R.id.butstart);
        butStart.setOnClickListener(this);
        
        butStop = (Button) findViewById(R.id.butstop);
        butStop.setOnClickListener(this);
        
        butView = (Button) findViewById(R.id.butview);
        butView.setOnClickListener(this);
        
        butAlert = (Button) findViewById(R.id.butalert);
        butAlert.setOnClickListener(this);   

        butCheckDB = (Button) findViewById(R.id.butcheckdb);
        butCheckDB.setOnClickListener(this);   

        // if the service is not running, then start it 
        // but only if its not a restart from a user-commanded stop
        if(!isRunning && !userStop)
        {
        	startSafCamService();
        }
	}
	
    /**
     * A null bundle means a fresh start, so the three flags keep their false defaults; isRunning
     * comes from preferences either way.
     */
    private void restoreState(Bundle savedInstanceState)
    {
    	if(savedInstanceState!=null)
    	{
    		userStart = savedInstanceState.getBoolean(USERSTART, false);
    		userStop = savedInstanceState.getBoolean(USERSTOP, false);
    		mBound = savedInstanceState.getBoolean(MBOUND, false);
    	}
    	isRunning = getPreferences(MODE_PRIVATE).getBoolean(ISRUNNING, false); 
    }

    /**
     * Persisting isRunning lets the next instance's normalView skip starting the service again.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        SharedPreferences.Editor saveState = getPreferences(MODE_PRIVATE).edit(); 
        saveState.putBoolean(ISRUNNING, isRunning);
        saveState.commit();
    }
    
	@Override
	public void onClick(View v) {
		
		// Start acts only when the service is not marked running, and Stop only when it is, so
		// repeated taps do nothing. butOk is looked up only for the install layout.
		if((v == butStart) && !isRunning)
		{
			userStart = true;
			userStop = false;
			startSafCamService();
		}
		else if((v == butStop) && isRunning)
		{
			userStart = false;
			userStop = true;
			stopSafCamService();
		}
		else if(v == butView)
		{
			// open the camera locations web page
			String urlForMaps = "http://www.garda.ie/Controller.aspx?Page=6497";
			
			// Hands the page to whichever app handles ACTION_VIEW for that address.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlForMaps));
			startActivity(i);
		}
		else if(v==butAlert)
		{
			raiseAlert(null);
		}
		else if(v==butCheckDB)
		{
			checkDB();
		}
		else if(v==butOk)
		{
			installDatabase();
		}
	}

	/**
	 * Marks the service running before checking GPS. The service stays started even when GPS is
	 * off; the dialog only offers the settings screen.
	 */
	private void startSafCamService()
	{
		// create an intent of the SafetyCameraLocService 
		serviceIntent = new Intent(this, SafetyCameraLocService.class);
		
		// Start the service.
		startService(serviceIntent);
		
		isRunning = true;
		
		// check that the GPS is enabled
		LocationManager locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
        	// it can only work if the GPS is enabled
            createGpsDisabledAlert();
        }
	}
	
	private void stopSafCamService()
	{
		// Stop the service.
		if(serviceIntent == null)
		{
			// An intent naming the same service class can stop it, so a recreated activity can
			// still stop a service started earlier.
			serviceIntent = new Intent(this, SafetyCameraLocService.class);
		}
		
		stopService(serviceIntent);
				
		serviceIntent = null;
		
		isRunning = false;
		mBound = false;

	}

	private void installDatabase()
	{
		// Indeterminate and not cancelable, so the user waits until handler dismisses it.
		pd = ProgressDialog.show(this, getString(R.string.pdtitle), getString(R.string.pdtext), true, false);
		
		// Must come before bindService because this call sets serviceIntent.
		startSafCamService();
		
		if(!this.bindService(serviceIntent, onService, Context.BIND_AUTO_CREATE))
		{
			if(debug) toaster(getString(R.string.failbinddb));
		}
	}
	
	/**
	 * When the database already has rows, it sends message 1 to handler so the binding and dialog
	 * are cleaned up as after an install, and returns false. Otherwise it starts the installer and
	 * returns true.
	 */
	private boolean createDatabase() {

		// Don't seed the database again if it already has rows
		if(mBound && appService.getNumDbRows() > 0)
		{
		    if(debug) toaster(getString(R.string.useexistingdb));
		    toaster(getString(R.string.oopsdberror));
		    // The handler unbinds, closes the progress dialog and shows the main view.
		    handler.sendEmptyMessage(1);
			return false;
		}
		else
		{
			if(debug) toaster(getString(R.string.createdb));
			DatabaseInstaller dbi = new DatabaseInstaller(appService, handler);
			Thread t = new Thread(dbi);
			// The install runs off the UI thread, and its result comes back through handler on the
			// main thread.
			t.start();
			// The installed flag is written as soon as the thread starts, before the outcome is
			// known, so the next launch goes straight to the main screen.
			SharedPreferences.Editor saveState = getPreferences(MODE_PRIVATE).edit();
			saveState.putBoolean(ISDBINSTALLED, true);
			saveState.commit();
		}
		return true;
	}
	
	private void checkDB(){

		if(!isRunning)
		{
			startSafCamService();
		}
		
		// isRunning can be true from preferences while this instance never built the intent, so it
		// is created here before binding.
		if(serviceIntent == null)
		{
			serviceIntent = new Intent(this, SafetyCameraLocService.class);
		}
		
		if(!this.bindService(serviceIntent, onServiceCheckDb, Context.BIND_AUTO_CREATE))
		{
			if(debug) toaster(getString(R.string.failbinddb));
		}

	}

	private void toaster(String text)
	{
		Toast disp = Toast.makeText(getBaseContext(), text, Toast.LENGTH_LONG);
		disp.show();
	}
	
    /**
     * Created as a field on the main thread, so handleMessage runs there and can touch the dialog
     * and views. Both results take the same cleanup path; msg.what changes only the debug toast.
     */
    private Handler handler = new Handler() 
	{

		public void handleMessage(Message msg) 
		{
			
			if(msg.what == 0)
			{
				if(debug) toaster(getString(R.string.dbsuccess));
			}
			else
			{
				if(debug) toaster(getString(R.string.dbfail));
			}
			
			// appService is still set here because the unbind happens below.
			int numRows = appService.getNumDbRows();
			int percentComplete = (numRows * 100) / NUMROWS;
			if(debug) toaster(getString(R.string.dbcomplete) + percentComplete + "%");
			
			unbindService(onService);
			
			// pd is the dialog shown by installDatabase, the only path that leads to this handler.
			pd.dismiss();
			normalView();
			
		}
	};
	
	/**
	 * location feeds only a debug toast; null, as the alert button passes, skips it.
	 */
	private void raiseAlert(Location location)
	{

        if(location!=null && debug)
        {
	        String msg = getString(R.string.longitude) + ", " + getString(R.string.latitude);
	        toaster(msg);
        }
        
        // play alert siren
		MediaPlayer mp = null;
		mp = MediaPlayer.create(getBaseContext(), R.raw.siren1a);
		if(mp != null)
		{
			// Releasing the player when playback ends frees it without keeping a reference.
			mp.setOnCompletionListener(MediaPlayer::release);
			mp.start();
		}
		else
		{
			toaster(getString(R.string.errormedia));
		}
        
        // sound notification
        // vibrate notification
        // flash led notification
		String ns = Context.NOTIFICATION_SERVICE;
		
		NotificationManager myNotificationManager = (NotificationManager)getSystemService(ns);
		int icon = R.drawable.iconred;
		CharSequence tickerText = getString(R.string.alerttickertext);
		long when = System.currentTimeMillis();
		// The notification is posted four times under the same id, each time with a setting added:
		// first plain, then vibration, then lights, then auto-cancel.
		Notification notification = new Notification(icon, tickerText, when);
		Context context = getApplicationContext();
		CharSequence contentTitle = getString(R.string.alerttitle);
		CharSequence contentText = getString(R.string.alerttext);
		
		// create an intent that's setup for the current activity
		Intent notificationIntent = new Intent(this, SafetyCameraLoc.class);
		// CLEAR_TOP with SINGLE_TOP brings back the existing activity instance when the
		// notification is tapped, instead of stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		
	    // Posting again with ALERT_ID updates the same notification instead of adding a second one.
	    myNotificationManager.notify(ALERT_ID, notification);
	    
		// Android vibration patterns alternate off and on durations in milliseconds, starting with
		// the delay. Each block of 0, 100, 200, 300 means no wait, vibrate 100, pause 200, vibrate
		// 300, and the block repeats four times.
		long[] vibrate = new long[16];
		vibrate[0] = 0;
		vibrate[1] = 100;
		vibrate[2] = 200;
		vibrate[3] = 300;
		vibrate[4] = 0;
		vibrate[5] = 100;
		vibrate[6] = 200;
		vibrate[7] = 300;
		vibrate[8] = 0;
		vibrate[9] = 100;
		vibrate[10] = 200;
		vibrate[11] = 300;
		vibrate[12] = 0;
		vibrate[13] = 100;
		vibrate[14] = 200;
		vibrate[15] = 300;
		notification.vibrate = vibrate;
		
	    myNotificationManager.notify(ALERT_ID, notification);
		
		//flashing led notification
        //ledARGB - The color of the LED in ARGB, ledOnMS - The number of milliseconds for the LED to be on while it's flashing, ledOffMS - The number of milliseconds for the LED to be off while it's flashing  
		int argb = 0xff00ff00; //green
		notification.ledARGB = argb;
		notification.ledOnMS = 3000;
		notification.ledOffMS = 1000;
		// Plain assignment replaces any earlier flags, and the next step ORs in auto-cancel so the
		// lights flag is kept.
		notification.flags = Notification.FLAG_SHOW_LIGHTS;
		myNotificationManager.notify(ALERT_ID, notification);
		
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL; 
		myNotificationManager.notify(ALERT_ID, notification);	
		
	}
	
	   /**
	    * Not cancelable, so the user must choose between opening location settings and dismissing
	    * the dialog.
	    */
	   private void createGpsDisabledAlert() {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(getString(R.string.gpsdisabled))
	        .setCancelable(false)
	        .setPositiveButton(getString(R.string.gpsenable),
	                new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                showGpsOptions();
	            }
	        });
	        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	            }
	        });
	        AlertDialog alert = builder.create();
	        alert.show();
	    }
	
	   private void showGpsOptions() {
	        Intent gpsOptionsIntent = new Intent(
	                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	        // NEW_TASK lets the settings screen start in its own task.
	        gpsOptionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(gpsOptionsIntent);
	    }
	   
	   private void editPreferences()
	   {
		   toaster("This feature is coming soon...");
	   }

}
