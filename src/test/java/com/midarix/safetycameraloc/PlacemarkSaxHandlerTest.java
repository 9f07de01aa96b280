/*
 * Checks the handler three ways: a full parse through the platform SAX parser, callbacks driven by
 * hand with text split across calls, and a parse that stops partway. The coordinates helper prints
 * each placemark's locations as "lon,lat" pairs joined by spaces, so a whole placemark is compared
 * as one string.
 */
package com.midarix.safetycameraloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.location.Location;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** How PlacemarkSaxHandler turns KML into placemarks. */
@RunWith(RobolectricTestRunner.class)
public class PlacemarkSaxHandlerTest {

	/**
	 * Mixes newlines, spaces and a tab between tuples and tuples with and without altitude; the
	 * Document's own name lies outside any placemark and must not become a title.
	 */
	private static final String TWO_PLACEMARKS = "<kml><Document><name>Zones</name>"
			+ "<Placemark><name>First</name><LineString><coordinates>\n"
			+ "  -6.1,53.1,0 -6.2,53.2\t-6.3,53.3,0\n</coordinates></LineString></Placemark>"
			+ "<Placemark><name>Second</name><Point><coordinates>-7.5,52.5,0</coordinates></Point></Placemark>"
			+ "</Document></kml>";

	private final PlacemarkSaxHandler handler = new PlacemarkSaxHandler();

	@Test
	public void eachPlacemarkKeepsItsNameAndEveryTuple() throws Exception {
		parse(TWO_PLACEMARKS);

		ArrayList<Placemark> placemarks = handler.getParsedData().getPlacemarks();
		assertEquals(2, placemarks.size());
		assertEquals("First", placemarks.get(0).getTitle());
		// The altitudes are dropped and every kind of whitespace separates tuples, giving three
		// pairs.
		assertEquals("-6.1,53.1 -6.2,53.2 -6.3,53.3", coordinates(placemarks.get(0)));
		assertEquals("Second", placemarks.get(1).getTitle());
		assertEquals("-7.5,52.5", coordinates(placemarks.get(1)));
	}

	@Test
	public void textSplitAcrossCallsIsJoined() throws Exception {
		// Null attributes are passed because the handler never reads them.
		handler.startElement("", "", "Placemark", null);
		handler.startElement("", "", "name", null);
		handler.characters("Split ".toCharArray(), 0, 6);
		handler.characters("name".toCharArray(), 0, 4);
		handler.endElement("", "", "name");
		handler.startElement("", "", "coordinates", null);
		handler.characters("-6.12".toCharArray(), 0, 5);
		// The three calls join into "-6.125,53.5 -6.2,53.6": the first tuple spans two calls and
		// the second tuple's latitude spans two.
		handler.characters("5,53.5 -6.2,53".toCharArray(), 0, 14);
		handler.characters(".6".toCharArray(), 0, 2);
		handler.endElement("", "", "coordinates");
		handler.endElement("", "", "Placemark");

		Placemark placemark = handler.getParsedData().getPlacemarks().get(0);
		assertEquals("Split name", placemark.getTitle());
		assertEquals("-6.125,53.5 -6.2,53.6", coordinates(placemark));
	}

	@Test
	public void aFileThatBreaksOffKeepsWhatCameBefore() throws Exception {
		try {
			// Cuts the text 10 characters past the start of "<Point>", inside the second
			// placemark's coordinates tag, so the parser throws after Second has started.
			parse(TWO_PLACEMARKS.substring(0, TWO_PLACEMARKS.indexOf("<Point>") + 10));
			fail("the cut file parsed");
		} catch (SAXException expected) {
		}

		// The same handler is read after the failure; Second is present because a placemark joins
		// the data set when its start tag is read.
		ArrayList<Placemark> placemarks = handler.getParsedData().getPlacemarks();
		assertEquals("First", placemarks.get(0).getTitle());
		assertEquals("-6.1,53.1 -6.2,53.2 -6.3,53.3", coordinates(placemarks.get(0)));
		assertEquals("Second", placemarks.get(1).getTitle());
		// The cut came before any coordinates text, so Second has a title but no locations.
		assertEquals("", coordinates(placemarks.get(1)));
	}

	private void parse(String kml) throws Exception {
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(kml)));
	}

	/**
	 * Longitude comes first and Double.toString formats each number, as in "-7.5,52.5".
	 */
	private static String coordinates(Placemark placemark) {
		StringBuilder out = new StringBuilder();
		for (Location location : placemark.getLocations()) {
			out.append(out.length() == 0 ? "" : " ").append(location.getLongitude()).append(',').append(location.getLatitude());
		}
		return out.toString();
	}
}
