/*
 * SAX handler that builds one TrainDetail from an RSS-style feed. A "channel" start creates the
 * detail and an empty station list, and each "item" start creates a StationInfo. Text of a known
 * element is gathered into buf between its start and end tags. On the end tag it is stored on the
 * detail when outside an item, or on the current StationInfo when inside one. getParsedItems is
 * meant to be called after parsing, since it attaches the collected list to the detail and returns
 * it.
 */
package com.esri.android.VRMobile;

import com.esri.android.VRMobile.model.StationInfo;
import com.esri.android.VRMobile.model.TrainDetail;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TrainDetailsHandler extends DefaultHandler {

	/**
	 * True from an item's start tag to its end tag; it decides whether closing elements write to
	 * the station or to the train.
	 */
	private boolean inItem = false;
	/**
	 * Non-null only while a recognised element is open; characters appends to it, and endElement
	 * reads it and then clears it.
	 */
	private StringBuffer buf;
	private StationInfo item;
	private TrainDetail trainDetails;
	private ArrayList<StationInfo> stationInfoList;
	/**
	 * Precondition: a "channel" element has been parsed; otherwise trainDetails is still null.
	 */
	public TrainDetail getParsedItems() {
		trainDetails.setStations(stationInfoList);
		return trainDetails;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		// A second "channel" would replace both the detail and the list, dropping earlier results.
		if ("channel".equals(localName)) {
			trainDetails = new TrainDetail();
			stationInfoList = new ArrayList<StationInfo>();
		} else if ("item".equals(localName)) {
			item = new StationInfo();
			inItem = true;
			}
		if (!inItem) {
			if ("title".equals(localName)) {
				buf = new StringBuffer();
			} else if ("description".equals(localName)) {
				buf = new StringBuffer();
			} else if ("lastBuildDate".equals(localName)) {
				buf = new StringBuffer();
			}else if ("category".equals(localName)) {
				buf = new StringBuffer();
			}else if ("speed".equals(localName)) {
				buf = new StringBuffer();
			}else if ("heading".equals(localName)) {
				buf = new StringBuffer();
			}else if ("startStation".equals(localName)) {
				buf = new StringBuffer();
			}else if ("endStation".equals(localName)) {
				buf = new StringBuffer();
			}else if ("status".equals(localName)) {
				buf = new StringBuffer();
			}else if ("reasonCode".equals(localName)) {
				buf = new StringBuffer();
			}else if ("lateness".equals(localName)) {
				buf = new StringBuffer();
			}
		} else {
			
			if ("guid".equals(localName)) {
				buf = new StringBuffer();
			}else if ("category".equals(localName)) {
				buf = new StringBuffer();
			}else if ("title".equals(localName)) {
				buf = new StringBuffer();
			}else if ("description".equals(localName)) {
				buf = new StringBuffer();
			}else if ("pubDate".equals(localName)) {
				buf = new StringBuffer();
			}else if ("scheduledTime".equals(localName)) {
				buf = new StringBuffer();
			}else if ("scheduledDepartTime".equals(localName)) {
				buf = new StringBuffer();
			}else if ("eta".equals(localName)) {
				buf = new StringBuffer();
			}else if ("etd".equals(localName)) {
				buf = new StringBuffer();
			}else if ("stationCode".equals(localName)) {
				buf = new StringBuffer();
			}else if ("completed".equals(localName)) {
				buf = new StringBuffer();
			}else if ("status".equals(localName)) {
				buf = new StringBuffer();
			}
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// The item is added and inItem cleared first, so the closing "item" tag then goes to the
		// channel-level branch, which has no case for it.
		if ("item".equals(localName)) {
			stationInfoList.add(item);
			inItem = false;
		}
		if (!inItem) {
			if ("title".equals(localName)) {
				trainDetails.setTitle(buf.toString());
			} else if ("description".equals(localName)) {
				trainDetails.setDescription(buf.toString());
			} else if ("lastBuildDate".equals(localName)) {
				trainDetails.setLastBuildDate(buf.toString());
			} else if ("category".equals(localName)) {
				trainDetails.setCategory(buf.toString());
			} else if ("speed".equals(localName)) {
				trainDetails.setSpeed(buf.toString());
			} else if ("heading".equals(localName)) {
				trainDetails.setHeading(buf.toString());
			} else if ("startStation".equals(localName)) {
				trainDetails.setStartStation(buf.toString());
			} else if ("endStation".equals(localName)) {
				trainDetails.setEndStation(buf.toString());
			} else if ("status".equals(localName)) {
				trainDetails.setStatus(buf.toString());
			} else if ("reasonCode".equals(localName)) {
				trainDetails.setReasonCode(buf.toString());
			} else if ("lateness".equals(localName)) {
				trainDetails.setLateness(buf.toString());
			}
		} else {
			if ("guid".equals(localName)) {
				item.setStationGuid(buf.toString());
			}else if ("title".equals(localName)) {
				item.setTitle(buf.toString());
			}else if ("description".equals(localName)) {
				item.setDescription(buf.toString());
			}else if ("pubDate".equals(localName)) {
				item.setPubDate(buf.toString());
			}else if ("scheduledTime".equals(localName)) {
				item.setScheduledTime(buf.toString());
			}else if ("scheduledDepartTime".equals(localName)) {
				item.setScheduledDepartTime(buf.toString());
			}else if ("eta".equals(localName)) {
				item.setEta(buf.toString());
			}else if ("etd".equals(localName)) {
				item.setEtd(buf.toString());
			}else if ("stationCode".equals(localName)) {
				item.setStationCode(buf.toString());
			}else if ("completed".equals(localName)) {
				item.setCompleted(buf.toString());
			}else if ("status".equals(localName)) {
				item.setStatus(buf.toString());
			}
		}
		// Clearing buf after every end tag keeps characters from collecting text of unrecognised
		// elements or whitespace between tags.
		buf = null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may deliver one element's text in several chunks, so it is appended, not replaced.
		if (buf != null)
			for (int i = start; i < start + length; i++)
				buf.append(ch[i]);
	}
}
