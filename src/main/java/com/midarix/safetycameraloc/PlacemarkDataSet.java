/*
 * Wraps one list of placemarks; getPlacemarks returns that list itself, so the parser adds to it
 * directly.
 */
package com.midarix.safetycameraloc;

import java.util.ArrayList;

/**
 * The placemarks that PlacemarkSaxHandler read from a KML file, in file order.
 */
public class PlacemarkDataSet {

	private ArrayList<Placemark> placemarks = new ArrayList<Placemark>();

	public ArrayList<Placemark> getPlacemarks() {
		return placemarks;
	}
}
