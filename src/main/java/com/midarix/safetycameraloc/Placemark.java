/*
 * Holds one title and a list of Locations; getLocations returns the list itself, so a caller such
 * as the parser fills a placemark by adding to it.
 */
package com.midarix.safetycameraloc;

import android.location.Location;

import java.util.ArrayList;

/**
 * One KML placemark: its name and the locations listed in its coordinates.
 */
public class Placemark {

	private String title;
	private ArrayList<Location> locations = new ArrayList<Location>();

	public String getTitle() {
		return title;
	}

	void setTitle(String title) {
		this.title = title;
	}

	public ArrayList<Location> getLocations() {
		return locations;
	}
}
