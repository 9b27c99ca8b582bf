package com.esri.android.VRMobile;

import com.esri.android.VRMobile.model.Route;
import com.esri.android.VRMobile.model.Turn;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class defines a SAX parser for the routing service results. 
 * The routing results are in the form of an XML file. The parser
 * reads the xml file and parses information about each turn along 
 * the route and returns a Route object with this info in it.
 */
public class DirectionsResultsHandler extends DefaultHandler {  
	
	private Route route;
	private Turn turn;
	private ArrayList<Turn> turnList;
	private StringBuffer buf;

	public Route getParsedItems() {
		return route;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Matching is on localName, which SAX fills only when the parser is namespace-aware.
		// Attributes are looked up with an empty namespace URI, so only unprefixed attributes are
		// read.
		if("route".equals(localName)) {
			turnList = new ArrayList<Turn>();
			route = new Route();
			route.setRouteID(attributes.getValue("", "id"));
			route.setTime(attributes.getValue("", "time"));
			route.setTimeUnit(attributes.getValue("", "timeunit"));
			route.setDistance(attributes.getValue("", "distance"));
			route.setDistanceUnit(attributes.getValue("", "distanceunit"));
		} else if ("turn".equals(localName)) {
			turn = new Turn();
			turn.setTurnId(attributes.getValue("", "id"));
			turn.setDistance(attributes.getValue("", "dist"));
			turn.setTurnDistance(attributes.getValue("", "tdist"));
			turn.setTurnDuration(attributes.getValue("", "tdurat"));
			turn.setTurnAngle(attributes.getValue("", "angle"));
			turn.setType(attributes.getValue("", "type"));
			turn.setStreet(attributes.getValue("", "street"));
			turn.setNumber(attributes.getValue("", "number"));
			// If x or y is missing or not a number, the exception is dropped and parsing goes on.
			// The turn then keeps whatever coordinates Turn already had, and y is never read when
			// x fails.
			try
			{
				turn.setX(Double.parseDouble(attributes.getValue("", "x")));
				turn.setY(Double.parseDouble(attributes.getValue("", "y")));
			}
			catch (Exception e)
			{
			}
			// Only turn text is collected. Every closing tag sets buf to null, so text after the
			// first nested end tag inside a turn is lost.
			buf = new StringBuffer();
		}
	}
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if("route".equals(localName)) {
			route.setTurnList(turnList);
		} else if ("turn".equals(localName)) {
			// Needs an enclosing route element. A turn outside one throws NullPointerException on
			// turnList.
			turn.setText(buf.toString());
			turnList.add(turn);
		}
		buf = null;
	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may split one text node across several calls, so chunks are appended rather than
		// replaced.
		if (buf != null) {
			for (int i = start; i < start + length; i++) {
					buf.append(ch[i]);
			}
		}
	}
}
