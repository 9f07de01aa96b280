/*
 * Turns SAX callbacks into a PlacemarkDataSet. startElement opens a Placemark and clears the text
 * buffer, characters fills the buffer, and endElement hands the buffered text to the open
 * placemark as its title or its locations. Elements outside any placemark, such as a Document's
 * own name, are ignored. Call getParsedData once the parse has ended or failed.
 */
package com.midarix.safetycameraloc;

import android.location.Location;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads KML. Each Placemark element becomes a Placemark, titled with its name, holding one
 * Location for each lon,lat[,alt] tuple of its coordinates. A placemark joins the data set as soon
 * as it starts, so a parse that stops at a fault still returns all that was read before it.
 */
public class PlacemarkSaxHandler extends DefaultHandler {

	private static final String PLACEMARK = "Placemark";
	private static final String NAME = "name";
	private static final String COORDINATES = "coordinates";
	/**
	 * Provider name given to every Location built from coordinates.
	 */
	private static final String PROVIDER = "kml";

	private PlacemarkDataSet dataSet = new PlacemarkDataSet();
	/**
	 * The open placemark, or null between placemarks; endElement returns early while it is null.
	 */
	private Placemark current = null;
	private StringBuilder text = new StringBuilder();

	public PlacemarkDataSet getParsedData() {
		return dataSet;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		if (PLACEMARK.equals(tag(localName, qName))) {
			current = new Placemark();
			dataSet.getPlacemarks().add(current);
		}
		// Cleared at every opening tag, so a closing tag sees only the text after the latest
		// opening tag.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// the text of one element can arrive over several calls
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String tag = tag(localName, qName);
		if (current == null) {
			return;
		}
		if (PLACEMARK.equals(tag)) {
			current = null;
		} else if (NAME.equals(tag)) {
			// Trimmed so that whitespace around a name in the file does not become part of the
			// title.
			current.setTitle(text.toString().trim());
		} else if (COORDINATES.equals(tag)) {
			// Any run of whitespace separates tuples, so "-6.1,53.1,0 -6.2,53.2" gives two tuples;
			// a third, altitude field is never read.
			for (String tuple : text.toString().trim().split("\\s+")) {
				// An empty coordinates element trims to "", whose split is one empty tuple,
				// skipped here.
				if (tuple.length() == 0) {
					continue;
				}
				String[] parts = tuple.split(",");
				Location location = new Location(PROVIDER);
				location.setLongitude(Double.parseDouble(parts[0]));
				location.setLatitude(Double.parseDouble(parts[1]));
				current.getLocations().add(location);
			}
		}
	}

	// Without namespace processing the parser reports the name in qName alone.
	private static String tag(String localName, String qName) {
		return (localName == null || localName.length() == 0) ? qName : localName;
	}
}
