/*
 * Creates the LOCATIONS table and fills it with one row per coordinate of each placemark.
 * SQLiteOpenHelper calls onCreate on first open and onUpgrade when the stored version is older,
 * and both lead to seeding. The placemark list is a static field, so it must be set through the
 * constructor or setPlacemarks before the first open, or the table is left empty.
 */
package com.midarix.safetycameraloc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;

public class PlacemarkOpenHelper extends SQLiteOpenHelper {

    private boolean debug = false;
    private static final String NAME = "safetycamloc.PlacemarkOpenHelper";
    private static final String COORDINATES_TABLE_NAME = "";
    private static final String DATABASE_NAME = "dbSafCam";
    private static final String SQLINSERT = "INSERT INTO LOCATIONS (LONGITUDE, LATITUDE, PLACEMARK) VALUES (?,?,?)";
    private static final String TITLE = "title";
    private static final String VALUE = "value";
    /**
     * Static, so every instance and setPlacemarks share one list, and the last write decides what
     * seedDatabase inserts.
     */
    private static ArrayList<Placemark> pm = null;
    /**
     * Raising this makes existing databases go through onUpgrade, which drops and rebuilds the
     * table.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String CREATEDBTEXT = "~~~~~~~~~~~~~~~~~~~~~~CREATING THE DATABASE~~~~~~~~~~~~~~~~~~~~~~~~~~";
    private static final String TEXTUP1 = "Upgrading DB from version ";
    private static final String TEXTUP2 = " to Version ";
    private static final String TRIED = "Tried to create Database with null Placemarks";
    private static final String SQLCREATE = "CREATE TABLE LOCATIONS (_id INTEGER PRIMARY KEY AUTOINCREMENT, LONGITUDE DOUBLE, LATITUDE DOUBLE, PLACEMARK INT);";
    private static final String SQLDROP = "DROP TABLE IF EXISTS LOCATIONS";

    public PlacemarkOpenHelper(Context context, ArrayList<Placemark> pm) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.pm = pm;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if(debug) Log.i(NAME, CREATEDBTEXT);
        db.execSQL(SQLCREATE);

        if (pm != null) {
            seedDatabase(db);
        } 
        else {
        	if(debug) Log.w(NAME, TRIED);
        }

    }
    
    static void setPlacemarks(ArrayList<Placemark> placemarks)
    {
    	pm = placemarks;
    }

    /**
     * Requires pm to be non-null because the loop dereferences it, and onCreate checks this first.
     * There is no uniqueness constraint, so running it on an already seeded table adds duplicate
     * rows.
     */
    static void seedDatabase(SQLiteDatabase db) {

        // One compiled statement is reused for every row. clearBindings resets its three
        // parameters between inserts, and the finally block closes it even if an insert throws.
        SQLiteStatement stmt = db.compileStatement(SQLINSERT);
        try {
            // One row per location, tagged with the title of its placemark
            for (Placemark placemark : pm) {
                String title = placemark.getTitle();
                ArrayList<Location> coordinates = placemark.getLocations();
                for (Location coordinate : coordinates) {
                	stmt.bindDouble(1, coordinate.getLongitude());
                	stmt.bindDouble(2, coordinate.getLatitude());
                	stmt.bindString(3, title);
                	stmt.executeInsert();
                    stmt.clearBindings();
                }
            }
        } finally {
            stmt.close();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	if(debug) Log.w(NAME, TEXTUP1 + oldVersion + TEXTUP2 + newVersion);
        // All existing rows are lost here. onCreate then rebuilds the table, but it reseeds only
        // if a placemark list is set.
        db.execSQL(SQLDROP);
        onCreate(db);
    }
}
