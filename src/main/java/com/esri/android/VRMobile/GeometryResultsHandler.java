/*
 * Reads an XML feature-set response into route polylines and a bounding extent, and stores them on
 * a Route passed in at construction. SAX calls startElement, characters and endElement in document
 * order. The in-flags and the shared buf track which element's text is being collected, and buf is
 * cleared after each end tag. Every coordinate is projected from spatial reference 3857 to 3395 as
 * it is read. getParsedItems attaches the collected polylines, so it belongs after parsing ends.
 */
package com.esri.android.VRMobile;

import com.esri.android.VRMobile.model.Route;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class defines a SAX parser for the routing geometry service results. 
 * The routing geometry results are in the form of an XML featureSet. The parser
 * reads the feature and parses the polyline geometry. It assigns each path segment
 * to the Route object.
 */
public class GeometryResultsHandler extends DefaultHandler {  

	private Route route;
	private ArrayList<Polyline> routeGeometry;
	private Polyline routePart;
	private Envelope extent;
	private ArrayList<Point> extentPoints;
	private Point point;
	private StringBuffer buf;
	/**
	 * These flags mark being inside boundedBy, coord and featureMember, and they pick which branch
	 * in startElement and endElement reads the buffered text.
	 */
	private boolean inBox = false;
	private boolean inCoord = false;
	private boolean inPart = false;
	private SpatialReference mInSR = SpatialReference.create(3857);
	private SpatialReference mMapSR = SpatialReference.create(3395);

	public GeometryResultsHandler(Route route)
	{
		this.route = route;
	}
	
	public Route getParsedItems() {
		route.setRouteGeometry(routeGeometry);
		return route;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if("ProcessSucceeded".equals(localName)) {
			routeGeometry = new ArrayList<Polyline>();
		} else if ("boundedBy".equals(localName)) {
			extent = new Envelope();
			extentPoints = new ArrayList<Point>();
			inBox = true;
		} else if ("featureMember".equals(localName)) {
			routePart = new Polyline();
			inPart = true;
		} else if (inPart) {
			if ("coordinates".equals(localName)) {
				buf = new StringBuffer();
			}
		} else if (inBox) {
			if("coord".equals(localName)) {
				point = new Point();
				inCoord = true;
			} else if (inCoord) {
				if ("X".equals(localName)) {
					buf = new StringBuffer();
				} else if ("Y".equals(localName)) {
					buf = new StringBuffer();
				}
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		try {
			if("featureMember".equals(localName)) {
				if (routePart.isEmpty() == false)
					routeGeometry.add(routePart);
				inPart = false;
			} else if("boundedBy".equals(localName)) {
				// The first two coord points of boundedBy, already projected, are taken as
				// lower-left and then upper-right.
				Point lowerLeft = extentPoints.get(0);
				Point upperRight = extentPoints.get(1);
				extent.setCoords(lowerLeft.getX(), lowerLeft.getY(), upperRight.getX(), upperRight.getY());
				extentPoints = null;
				route.setRouteEnvelope(extent);
				inBox = false;
			}
			
			if (inPart) {
				if ("coordinates".equals(localName)) {
					// The text is space-separated "x,y" pairs: "0,0 10,5" starts a path at the
					// projected (0,0) and draws a line to the projected (10,5). A single pair is
					// skipped. Each coordinates element in the same featureMember starts a new
					// path on the same polyline.
					String[] pairs = buf.toString().split(" ");
					if (pairs.length>1)
					{
						for (int i=0; i<pairs.length; i++)
						{
							String[] coords = pairs[i].split(",");
							Point pnt = new Point(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
							if (i==0)
							{
								routePart.startPath((Point)GeometryEngine.project(pnt, mInSR, mMapSR));								
							}
							else
								routePart.lineTo((Point)GeometryEngine.project(pnt, mInSR, mMapSR));
						}
					}
				}
			}
			else if (inBox)
			{
				if("coord".equals(localName)) {
					extentPoints.add((Point)GeometryEngine.project(point, mInSR, mMapSR));
					point = null;
					inCoord = false;
				} else if (inCoord) {
					if ("X".equals(localName)) {
						point.setX(Double.parseDouble(buf.toString()));
					} else if ("Y".equals(localName)) {
						point.setY(Double.parseDouble(buf.toString()));
					}
				}
			}
			// Clearing buf stops characters from collecting text outside coordinates, X and Y
			// elements; an exception above skips this line.
			buf = null;
		
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may split one element's text across several calls, so the pieces are appended until
		// the next end tag clears buf.
		if (buf != null) {
			for (int i = start; i < start + length; i++) {
					buf.append(ch[i]);
			}
		}
	}
}
