/*
 * SAX handler that turns a station feed into a StationDetail holding one TrainInfo per item
 * element. startElement opens a fresh buffer for each tag it recognises, characters appends text
 * while a buffer is open, and endElement copies that text either to the channel-level
 * StationDetail or to the current TrainInfo, depending on inItem, and then drops the buffer. Both
 * objects are created only when a channel element starts. getParsedItems is meant to be called
 * after parsing finishes, and it attaches the collected list to the StationDetail.
 */
package com.esri.android.VRMobile;

import com.esri.android.VRMobile.model.StationDetail;
import com.esri.android.VRMobile.model.TrainInfo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StationDetailHandler extends DefaultHandler {
	/*
	 * <title>Resecentrum</title> <description>Train info</description>
	 * <lastBuildDate>2011-09-22T11:17:16</lastBuildDate> <category>GD</category>
	 * <item> <guid/> <category>V08450</category> <category>RIGI_NO</category>
	 * <title>552 - Resecentrum --> Stockpalat</title> <description>...</description>
	 * <pubDate>2011-09-22T03:24:49</pubDate> <eta>11:22</eta>
	 * <etd>11:21</etd>
	 * 
	 * <status>5</status>//5 is cancelled
	 * 
	 * <scheduledTime>11:22</scheduledTime>
	 * <scheduledDepartTime>11:22</scheduledDepartTime>
	 * 
	 * <fromStation>Resecentrum</fromStation>
	 * <toStation>Marieberg</toStation>
	 * 
	 * <reasonCode>E132</reasonCode>
	 * 
	 * <lateness>3</lateness>
	 * 
	 * <completed>1</completed> <!-- Indicates if the train has travelled
	 * through this station yet -->
	 * </item>
	 */

	private boolean inItem = false;
	/**
	 * Created at the start of a channel element; getParsedItems needs one to have been seen, or it
	 * dereferences null.
	 */
	private StationDetail stationDetails;
	private ArrayList<TrainInfo> trainInfoList;
	/**
	 * The TrainInfo being filled; a new one replaces it at each item start and it is added to the
	 * list at the item end.
	 */
	private TrainInfo item;
	/**
	 * Non-null only from the start tag to the end tag of a recognised element, so text outside
	 * those elements is not collected.
	 */
	private StringBuffer buf;

	public StationDetail getParsedItems() {
		stationDetails.setTrainList(trainInfoList);
		return stationDetails;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("channel".equals(localName)) {
			stationDetails = new StationDetail();
			trainInfoList = new ArrayList<TrainInfo>();
		} else if ("item".equals(localName)) {
			item = new TrainInfo();
			inItem = true;
		}
		// Tested after the item check, so tags inside an item, such as title and description, go
		// to the TrainInfo and not to the channel-level fields.
		if (!inItem) {
			if ("title".equals(localName)) {
				buf = new StringBuffer();
			} else if ("description".equals(localName)) {
				buf = new StringBuffer();
			} else if ("lastBuildDate".equals(localName)) {
				buf = new StringBuffer();
			} else if ("category".equals(localName)) {
				buf = new StringBuffer();
			}
		} else {
			if ("guid".equals(localName)) {
				buf = new StringBuffer();
			} else if ("category".equals(localName)) {
				// Category text inside an item is buffered, but endElement has no item branch for
				// category, so that text is discarded.
				buf = new StringBuffer();
			} else if ("title".equals(localName)) {
				buf = new StringBuffer();
			} else if ("description".equals(localName)) {
				buf = new StringBuffer();
			} else if ("pubDate".equals(localName)) {
				buf = new StringBuffer();
			} else if ("eta".equals(localName)) {
				buf = new StringBuffer();
			} else if ("etd".equals(localName)) {
				buf = new StringBuffer();
			} else if ("status".equals(localName)) {
				buf = new StringBuffer();
			} else if ("scheduledTime".equals(localName)) {
				buf = new StringBuffer();
			} else if ("scheduledDepartTime".equals(localName)) {
				buf = new StringBuffer();
			} else if ("fromStation".equals(localName)) {
				buf = new StringBuffer();
			} else if ("toStation".equals(localName)) {
				buf = new StringBuffer();
			} else if ("reasonCode".equals(localName)) {
				buf = new StringBuffer();
			} else if ("lateness".equals(localName)) {
				buf = new StringBuffer();
			} else if ("completed".equals(localName)) {
				buf = new StringBuffer();
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Runs before the inItem test, so the closing item tag falls into the channel branch,
		// where it matches no tag name.
		if ("item".equals(localName)) {
			trainInfoList.add(item);
			inItem = false;
		}

		// Channel-level setters overwrite each other: with two channel category elements, the
		// second one's text is the one kept.
		if (!inItem) {
			if ("title".equals(localName)) {
				stationDetails.setTitle(buf.toString());
			} else if ("description".equals(localName)) {
				stationDetails.setDescription(buf.toString());
			} else if ("lastBuildDate".equals(localName)) {
				stationDetails.setLastBuildDate(buf.toString());
			} else if ("category".equals(localName)) {
				stationDetails.setCategory(buf.toString());
			}
		} else {
			if ("guid".equals(localName)) {
				item.setGuid(buf.toString());
			} else if ("title".equals(localName)) {
				item.setTitle(buf.toString());
			} else if ("description".equals(localName)) {
				item.setDescription(buf.toString());
			} else if ("pubDate".equals(localName)) {
				item.setPubDate(buf.toString());
			} else if ("eta".equals(localName)) {
				item.setEta(buf.toString());
			} else if ("etd".equals(localName)) {
				item.setEtd(buf.toString());
			} else if ("status".equals(localName)) {
				// defaults to 1 when the status is not a number
				int status = 1;
				// For example, "5" gives 5, while an empty or non-numeric text leaves the default
				// of 1.
				try{
					status = Integer.parseInt(buf.toString()) ;
				}catch(Exception e){
				}
				item.setStatus(status);
			} else if ("scheduledTime".equals(localName)) {
				item.setScheduledTime(buf.toString());
			} else if ("scheduledDepartTime".equals(localName)) {
				item.setScheduledDepartureTime(buf.toString());
			} else if ("fromStation".equals(localName)) {
				item.setFromStation(buf.toString());
			} else if ("toStation".equals(localName)) {
				item.setToStation(buf.toString());
			} else if ("reasonCode".equals(localName)) {
				item.setReasonCode(buf.toString());
			} else if ("lateness".equals(localName)) {
				item.setLateness(buf.toString());
			} else if ("completed".equals(localName)) {
				item.setCompleted(buf.toString());
			}
		}
		// Cleared after every end tag so that whitespace between elements is not appended to the
		// field just closed.
		buf = null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may deliver one element's text in several chunks, so they are appended rather than
		// assigned.
		if (buf != null)
			for (int i = start; i < start + length; i++) {
				buf.append(ch[i]);
			}
	}
}
