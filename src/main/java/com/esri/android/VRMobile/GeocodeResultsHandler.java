package com.esri.android.VRMobile;

import com.esri.android.VRMobile.model.Location;
import com.esri.core.geometry.Point;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class defines a SAX parser for the geocoding service results. 
 * The geocoding results are in the form of an XML file. The parser
 * reads the xml file and parses information about each geocoded 
 * address. The results can contain anywhere between 0 and + matches.
 */
public class GeocodeResultsHandler extends DefaultHandler {  

	private ArrayList<Location> geocodedLocations;
	private Location item;
	private boolean inItem = false;
	private boolean inPoint = false;
	private StringBuffer buf;
	
	public ArrayList<Location> getParsedItems() {
		return geocodedLocations;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// The list exists only after LocationResponseList starts. Without that element,
		// getParsedItems returns null and any GeocodedAddress fails on add.
		if("LocationResponseList".equals(localName)) {
			geocodedLocations = new ArrayList<Location>();
		}
		else if("GeocodedAddress".equals(localName)) {
			item = new Location();
			inItem = true;
		}
		
		// pos text is buffered only for a Point inside a GeocodedAddress. Other pos elements are
		// ignored.
		if (inItem) {
			if("Point".equals(localName))
				inPoint=true;
			if (inPoint) {
				if("pos".equals(localName)) {
					buf = new StringBuffer();
				}
			}
		}
	}
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		if("GeocodedAddress".equals(localName)) {
			// The item is added even when its pos could not be parsed. It then has no geometry
			// from this handler, and setLocated(true) was skipped.
			geocodedLocations.add(item);
			inItem = false;
		}
		
		if (inItem) {
			if("Point".equals(localName))
				inPoint=false;
			if (inPoint) {
				if("pos".equals(localName)) {
					try {
						// pos holds two numbers separated by one space. For example, "52.1 4.3"
						// gives Point(52.1, 4.3) tagged WKID 4326.
						String[] coords = buf.toString().split(" ");
						item.setGeometry(new Point(Double.parseDouble(coords[0]), Double.parseDouble(coords[1])));
						item.setWkid(4326);
						item.setLocated(true);
					} catch (Exception e) {
					}
				}
			}
		}
		buf = null;
	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (buf != null) {
			for (int i = start; i < start + length; i++) {
					buf.append(ch[i]);
			}
		}
	}
}
