/*
 * SAX handler that turns a train feed into TrainItem list entries. A "channel" start begins a new
 * list and each "item" start creates a TrainItem. Text of known child elements is collected in buf
 * and stored on the current item when the element closes, with coordinates and direction parsed
 * into numbers. getParsedItems then filters that same list by category and returns it.
 */
package com.esri.android.VRMobile;

import com.esri.android.VRMobile.search.ListItem;
import com.esri.android.VRMobile.search.TrainItem;

import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TrainItemHandler extends DefaultHandler {

	private boolean inItem = false;
	private StringBuffer buf;
	private TrainItem item;
	private ArrayList<ListItem> trainItems;

	/**
	 * Removes entries in place through the iterator: category "1" goes when showLongDistance is
	 * false and "2" when showCommuter is false, and other categories stay. A later call with
	 * narrower flags filters further, but wider flags cannot bring back removed entries; a null
	 * category throws NullPointerException.
	 */
	public ArrayList<ListItem> getParsedItems(boolean showCommuter,
			boolean showLongDistance) {

		Iterator<ListItem> fitem = trainItems.iterator();
		while (fitem.hasNext()) {
			String category = fitem.next().getCategory();

			if ((category.equals("1") && !showLongDistance) || (category.equals("2") && !showCommuter)) {
				fitem.remove();
			} 			
		}

		return trainItems;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		if ("channel".equals(localName)) {
			trainItems = new ArrayList<ListItem>();
		} else if ("item".equals(localName)) {
			item = new TrainItem();
			inItem = true;
		}
		// Only elements inside an item collect text; channel-level elements are ignored.
		if (inItem) {
			if ("guid".equals(localName)) {
				buf = new StringBuffer();
			} else if ("category".equals(localName)) {
				buf = new StringBuffer();
			} else if ("title".equals(localName)) {
				buf = new StringBuffer();
			} else if ("description".equals(localName)) {
				buf = new StringBuffer();
			} else if ("pubDate".equals(localName)) {
				buf = new StringBuffer();
			} else if ("point".equals(localName)) {
				buf = new StringBuffer();
			} else if ("from".equals(localName)) {
				buf = new StringBuffer();
			} else if ("to".equals(localName)) {
				buf = new StringBuffer();
			} else if ("status".equals(localName)) {
				buf = new StringBuffer();
			} else if ("dir".equals(localName)) {
				buf = new StringBuffer();
			} else if ("speed".equals(localName)) {
				buf = new StringBuffer();
			} else if ("cat".equals(localName)) {
				buf = new StringBuffer();
			}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if ("item".equals(localName)) {
			trainItems.add(item);
			inItem = false;
		}
		if (inItem) {
			if ("guid".equals(localName)) {
				item.setGuid(buf.toString());
			} else if ("category".equals(localName)) {
				item.setCategory(buf.toString());
			} else if ("title".equals(localName)) {
				item.setTitle(buf.toString());
			} else if ("description".equals(localName)) {
				item.setDescription(buf.toString());
			} else if ("pubDate".equals(localName)) {
				item.setPubDate(buf.toString());
			} else if ("point".equals(localName)) {
				double y;
				double x;

				// Point text is "y x"
				if (buf.length() > 0) {
					String[] xy = buf.toString().split(" ");
					if (xy.length == 2) {
						try {
							x = Double.parseDouble(xy[1]);
							y = Double.parseDouble(xy[0]);
							item.setX(x);
							item.setY(y);
						} catch (Exception e) {
							item.setX(-1);
							item.setY(-1);
						}
					}
				}
			} else if ("from".equals(localName)) {
				item.setFrom(buf.toString());
			} else if ("to".equals(localName)) {
				item.setTo(buf.toString());
			} else if ("status".equals(localName)) {
				item.setStatus(buf.toString());
			} else if ("dir".equals(localName)) {
				// Empty or non-numeric direction text falls back to 0.
				float direction = 0;
				try {
					direction = Float.parseFloat(buf.toString());
				} catch (Exception e) {
					direction = 0;
				}
				item.setDir(direction);
			} else if ("speed".equals(localName)) {
				item.setSpeed(buf.toString());
			} else if ("cat".equals(localName)) {
				item.setCat(buf.toString());
			}
		}
		// Cleared after every end tag so text between or outside known elements is not collected.
		buf = null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (buf != null)
			for (int i = start; i < start + length; i++)
				buf.append(ch[i]);
	}
}
