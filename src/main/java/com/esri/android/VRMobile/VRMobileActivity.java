/*
 * Shows stations and trains over a tiled basemap, lets the user search or tap them, and asks for
 * driving or walking directions. Every request goes to the service binder held by mState and
 * passes mState along. The public methods displayTrains, setTrainList, setStationList,
 * setStationIdentifyResults, updateRoute and reportError take the answers in. They touch views, so
 * they must run on the UI thread. The train poll starts only once the map reports INITIALIZED,
 * repeats on mHandler and stops in onPause. The "action" extra sets what happens first: 0–2 open
 * directions, 3 centres on the device, 5 and 6 show the train or station named by "guid", and -1
 * focuses the search field.
 */
package com.esri.android.VRMobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.VRMobile.model.Location;
import com.esri.android.VRMobile.model.Route;
import com.esri.android.VRMobile.renderer.SimpleTextRenderer;
import com.esri.android.VRMobile.renderer.UniqueValueRenderer;
import com.esri.android.VRMobile.search.ListItem;
import com.esri.android.VRMobile.search.SearchAdapter;
import com.esri.android.VRMobile.search.SearchCategoryItem;
import com.esri.android.VRMobile.search.StationItem;
import com.esri.android.VRMobile.search.TrainItem;
import com.esri.android.VRMobile.services.DirectionsHelper;
import com.esri.android.VRMobile.services.VRUtilitesService;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.LocationService;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.TextSymbol;
import com.esri.core.tasks.ags.identify.IdentifyResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The map screen and launcher: the basemap, the stations and the trains (refreshed on the update
 * interval, filtered by kind), the search field and the options menu. The detail screens start it
 * with the extras "guid" and "action"; it hands them every station code mapped to its name.
 */
public class VRMobileActivity extends Activity implements AdapterView.OnItemClickListener {
	private MapView mMapView;
	private LogicaTiledMapServiceLayer mBasemap;
	private GraphicsLayer mStationLayer;
	private GraphicsLayer mTrainLayer;
	/**
	 * Picks each train's marker from its status attribute and turns it by dir; built once in
	 * onCreate.
	 */
	private UniqueValueRenderer mTrainRenderer;
	/**
	 * Gives each train a text symbol from its title attribute.
	 */
	private SimpleTextRenderer mLabelRenderer;
	/**
	 * One grey circle of size 8, shared by every station graphic.
	 */
	private SimpleMarkerSymbol mStationSymbol = new SimpleMarkerSymbol(Color.GRAY, 8, SimpleMarkerSymbol.STYLE.CIRCLE);
	private AutoCompleteTextView mSearch;
	private SearchAdapter mSearchAdapter;
	private ProgressDialog mProgress;
	private SharedPreferences mPrefs;
	/**
	 * Holds the service connection and the binder; every request and every error handler goes
	 * through it.
	 */
	private State mState;
	/**
	 * Both lists are replaced whole by setTrainList and setStationList, and start empty so that
	 * find, place and updateSearchList work before any data arrives.
	 */
	private ArrayList<ListItem> mTrainList = new ArrayList<ListItem>();
	private ArrayList<ListItem> mStationList = new ArrayList<ListItem>();
	/** Station code to name, for the detail screens. */
	private Bundle mStationNames = new Bundle();
	/**
	 * Both come from the launching intent; mAction is set back to -1 after the one-time show for
	 * actions 5 and 6, so later list refreshes don't move the map again.
	 */
	private String mGuid;
	private int mAction;
	/**
	 * Created with the activity on the main thread, so the poll and the location check run on the
	 * UI thread.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Asks the service for the trains (and the stations while there are none) and comes back after
	 * the update interval. The service tells this screen nothing when it is bound, so until then it
	 * looks again after a second.
	 */
	private final Runnable mUpdateTrains = new Runnable() {
		public void run() {
			long delay = 1000;
			if (mState.serviceBinder != null) {
				try {
					// Stations are asked for on every round until a non-empty list has been set;
					// after that only trains are asked for.
					if (mStationList.isEmpty())
						mState.serviceBinder.getStationList(mState);
					// The two preferences choose which kinds of trains to ask for; both default to
					// true.
					mState.serviceBinder.getTrainList(mState, mPrefs.getBoolean("vr_commuter", true),
							mPrefs.getBoolean("vr_long_dist", true));
				} catch (Exception e) {
					// A failed request still falls through to the reschedule below, so one error
					// doesn't end the poll.
					mState.handleError(e);
				}
				// The preference is in seconds: 30 gives 30 * 1000L = 30000 ms. The long multiply
				// keeps large values from overflowing int.
				delay = mPrefs.getInt("vr_train_update", 30) * 1000L;
			}
			// Reposts itself on every run; removeCallbacks in onPause and in the INITIALIZED
			// callback are the only stops.
			mHandler.postDelayed(this, delay);
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Indeterminate and not cancelable; displayTrains, updateRoute or reportError closes it.
		mProgress = ProgressDialog.show(this, "", getString(R.string.message_loading_map), true, false);

		mMapView = (MapView) findViewById(R.id.map);
		mBasemap = new LogicaTiledMapServiceLayer(getString(R.string.logica_basemap_url));
		// Layers draw in the order they are added: basemap, then stations, then trains on top.
		// setupDirections adds the route layer last, above the trains.
		mMapView.addLayer(mBasemap);
		mStationLayer = new GraphicsLayer();
		mMapView.addLayer(mStationLayer);
		mTrainLayer = new GraphicsLayer();
		mMapView.addLayer(mTrainLayer);
		mMapView.setOnStatusChangedListener(new OnStatusChangedListener() {
			public void onStatusChanged(Object source, STATUS status) {
				if (source == mMapView && status == STATUS.INITIALIZED) {
					// the map tells it is initialized more than once: one round of updates
					mProgress.setMessage(getString(R.string.message_loading_trains));
					mHandler.removeCallbacks(mUpdateTrains);
					mHandler.post(mUpdateTrains);
					// Action 3 waits for initialization so the map has a spatial reference to
					// project the device position into.
					if (mAction == 3)
						showMyLocation();
				} else if (source == mMapView && status == STATUS.INITIALIZATION_FAILED) {
					// mDirections is still null at this point, so reportError shows the feed error
					// toast.
					reportError();
				}
			}
		});

		// train markers by status, turned by direction; labels with the train's title
		try {
			// The renderer JSON uses the train icon as its default. Status values "1", "2" and "3"
			// pick the ontime, delayed and verydelayed icons, and any other status gets the
			// default.
			String json = "{\"type\":\"uniqueValue\",\"field1\":\"status\",\"defaultSymbol\":" + marker(R.drawable.train)
					+ ",\"uniqueValueInfos\":[{\"value\":\"1\",\"symbol\":" + marker(R.drawable.ontime)
					+ "},{\"value\":\"2\",\"symbol\":" + marker(R.drawable.delayed)
					+ "},{\"value\":\"3\",\"symbol\":" + marker(R.drawable.verydelayed) + "}]}";
			mTrainRenderer = new UniqueValueRenderer(new ObjectMapper().readTree(json));
		} catch (Exception e) {
			// Without the renderer no train could be drawn, so the failure stops the screen.
			throw new RuntimeException(e);
		}
		mTrainRenderer.setRotationField("dir");
		mLabelRenderer = new SimpleTextRenderer(new TextSymbol(12, null, Color.BLACK));
		mLabelRenderer.setLabelField("title");

		mSearch = (AutoCompleteTextView) findViewById(R.id.autoCompleteSearch);
		mSearch.setOnItemClickListener(this);
		mMapView.setOnSingleTapListener(mTapListener);
		// Must come after mMapView is set, because it adds the route layer to the map.
		setupDirections();

		mGuid = getIntent().getStringExtra("guid");
		mAction = getIntent().getIntExtra("action", -1);
		// Actions 0 to 2 open the directions panel. Action 1 puts the guid into the start field, 2
		// puts it into the end field, and 0 leaves both fields empty.
		if (mAction == 0 || mAction == 1 || mAction == 2) {
			findViewById(R.id.directionsLayout).setVisibility(View.VISIBLE);
			if (mAction != 0)
				((TextView) findViewById(mAction == 1 ? R.id.txtStartLocation : R.id.txtEndLocation)).setText(mGuid);
		} else if (mAction == -1) {
			mSearch.requestFocus();
		}

		// Tap events and the poll both read mState, and both come only after onCreate has
		// returned.
		mState = new State();
		// BIND_AUTO_CREATE starts the service if it isn't running. The binder shows up only later,
		// which is why the poll, the tap and getDirections all check serviceBinder for null.
		bindService(new Intent(this, VRUtilitesService.class), mState.svcConn, BIND_AUTO_CREATE);
		mState.attach(this);
	}

	/**
	 * Returns the JSON of a picture marker made from the drawable, ready to splice into the
	 * renderer JSON.
	 */
	private String marker(int drawable) throws Exception {
		return new PictureMarkerSymbol(getResources().getDrawable(drawable)).toJson();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Preferences are read on every resume so changes made in the settings screen apply on
		// return. Opacity goes from 0–100 to 0.0–1.0; for example, 75 gives 0.75.
		mMapView.unpause();
		mBasemap.setVisible(mPrefs.getBoolean("vr_show_basemap", true));
		mBasemap.setOpacity(mPrefs.getInt("vr_map_opacity", 100) / 100f);
		// Before the map has loaded, the INITIALIZED callback starts the poll instead.
		if (mMapView.isLoaded())
			mHandler.post(mUpdateTrains);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.pause();
		// Stops the poll while the screen is hidden; onResume starts it again.
		mHandler.removeCallbacks(mUpdateTrains);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the bindService call in onCreate.
		unbindService(mState.svcConn);
	}

	/**
	 * Draws the trains: a marker by status turned by the train's direction, and its title; tells
	 * when the feed gave none.
	 */
	public void displayTrains(ArrayList<ListItem> trains) {
		// The whole layer is redrawn on every update.
		mTrainLayer.removeAll();
		if (trains.isEmpty())
			Toast.makeText(this, R.string.train_rss_not_available_or_empty, Toast.LENGTH_LONG).show();
		for (ListItem item : trains) {
			TrainItem train = (TrainItem) item;
			Map<String, Object> attributes = new HashMap<String, Object>();
			attributes.put("guid", train.getGuid());
			attributes.put("title", train.getTitle());
			attributes.put("status", train.getStatus());
			attributes.put("dir", train.getDir());
			// This graphic only carries the projected point and the attributes, so the renderers
			// can read status, dir and title from it. Train x and y are longitude and latitude.
			Graphic graphic = new Graphic(GeometryEngine.project(train.getX(), train.getY(),
					mMapView.getSpatialReference()), null, attributes, null);
			// Each train gets two graphics at the same point: the marker, then the label drawn
			// over it. Both carry the guid, so a tap on either finds the train.
			mTrainLayer.addGraphic(new Graphic(graphic.getGeometry(), mTrainRenderer.getSymbol(graphic), attributes, null));
			mTrainLayer.addGraphic(new Graphic(graphic.getGeometry(), mLabelRenderer.getSymbol(graphic), attributes, null));
		}
		// Closes the loading dialog on every train update, the first one included.
		mProgress.dismiss();
	}

	public void setTrainList(ArrayList<ListItem> trains) {
		mTrainList = trains;
		updateSearchList();
		// Action 5 runs once, on the first train list. If the guid isn't in the list, find returns
		// null and showTrain shows the no-location toast.
		if (mAction == 5) {
			mAction = -1;
			showTrain((TrainItem) find(mTrainList, mGuid));
		}
	}

	/**
	 * Draws the stations and keeps their names by code for the detail screens.
	 */
	public void setStationList(ArrayList<ListItem> stations) {
		mStationList = stations;
		mStationLayer.removeAll();
		for (ListItem item : stations) {
			StationItem station = (StationItem) item;
			// A repeated code overwrites the earlier name. The bundle is never cleared, so codes
			// from earlier lists stay in it.
			mStationNames.putString(station.getStationCode(), station.getTitle());
			Map<String, Object> attributes = new HashMap<String, Object>();
			attributes.put("guid", station.getStationCode());
			attributes.put("title", station.getTitle());
			// Station x and y are used unprojected, unlike train positions; place uses the same
			// coordinates together with the map's wkid.
			mStationLayer.addGraphic(new Graphic(new Point(station.getX(), station.getY()), mStationSymbol, attributes, null));
		}
		updateSearchList();
		// Action 6 runs once, on the first station list, like action 5 for trains.
		if (mAction == 6) {
			mAction = -1;
			showStation((StationItem) find(mStationList, mGuid));
		}
	}

	/**
	 * Shows the first identified station with its callout.
	 */
	public void setStationIdentifyResults(ArrayList<IdentifyResult> identifyResults) {
		// Only the first result counts. Its LYHENNE attribute is matched against item guids by
		// find; with no match, showStation gets null and does nothing.
		if (!identifyResults.isEmpty())
			showStation((StationItem) find(mStationList, String.valueOf(identifyResults.get(0).getAttributes().get("LYHENNE"))));
	}

	/**
	 * Draws the route, zooms to it and lists its turns.
	 */
	public void updateRoute(Route route) {
		mProgress.dismiss();
		// Clearing mDirections means a later reportError shows the feed message, not a directions
		// message.
		mDirections = null;
		// Only one route is shown at a time; each new route replaces the old one.
		mRouteLayer.removeAll();
		for (Polyline part : route.getRouteGeometry())
			mRouteLayer.addGraphic(new Graphic(part, mRouteSymbol, null, null));
		mMapView.setExtent(route.getRouteEnvelope());
		// The turn texts become the dialog's rows; the listener is null, so tapping a row only
		// closes the dialog.
		String[] turns = new String[route.getTurnList().size()];
		for (int i = 0; i < turns.length; i++)
			turns[i] = route.getTurnList().get(i).getText();
		// The title reads like "12.3 km, 15 min", built from the route's values and units as
		// given.
		new AlertDialog.Builder(this).setTitle(route.getDistance() + " " + route.getDistanceUnit() + ", " + route.getTime()
				+ " " + route.getTimeUnit()).setItems(turns, null).show();
	}

	/** An error; while directions are asked for, the place that was not found or no route. */
	public void reportError() {
		mProgress.dismiss();
		// While directions are pending, the message names the first step that failed: start not
		// located, else end not located, else no route.
		if (mDirections != null) {
			Toast.makeText(this, !mDirections.isStartLocated() ? R.string.directions_start_error
					: !mDirections.isEndLocated() ? R.string.directions_end_error : R.string.directions_error,
					Toast.LENGTH_LONG).show();
			mDirections = null;
			return;
		}
		Toast.makeText(this, R.string.train_rss_not_available_or_empty, Toast.LENGTH_LONG).show();
	}

	/**
	 * The search list: the trains, then the stations, each after its category row; filtered by the
	 * text in the search field.
	 */
	private void updateSearchList() {
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		// The category rows, 0 for trains and 1 for stations, come before their items.
		items.add(new SearchCategoryItem(getString(R.string.trains), 0));
		items.addAll(mTrainList);
		items.add(new SearchCategoryItem(getString(R.string.stations), 1));
		items.addAll(mStationList);
		// A new adapter is built every time. Filtering it again with the current text keeps an
		// open dropdown in line with what the user has typed.
		mSearchAdapter = new SearchAdapter(this, R.layout.search_list_item, items);
		mSearch.setAdapter(mSearchAdapter);
		mSearchAdapter.getFilter().filter(mSearch.getText());
	}

	/**
	 * Linear search by guid. Items with a null guid are skipped, and a null or unknown guid
	 * returns null.
	 */
	private static ListItem find(ArrayList<ListItem> items, String guid) {
		for (ListItem item : items)
			if (item.getGuid() != null && item.getGuid().equals(guid))
				return item;
		return null;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Category rows are neither a train nor a station, so clicking one does nothing.
		ListItem item = mSearchAdapter.getItem(position);
		if (item instanceof TrainItem)
			showTrain((TrainItem) item);
		else if (item instanceof StationItem)
			showStation((StationItem) item);
	}

	/** Centres the map on the train and shows its callout. */
	private void showTrain(final TrainItem train) {
		// An x of -1 marks a train that has no position.
		if (train == null || train.getX() == -1) {
			Toast.makeText(this, R.string.train_has_no_location, Toast.LENGTH_LONG).show();
			return;
		}
		View callout = getLayoutInflater().inflate(R.layout.identify_train_item, null);
		((TextView) callout.findViewById(R.id.trainTitle)).setText(train.getTitle());
		((TextView) callout.findViewById(R.id.trainSpeed)).setText(String.format(getString(R.string.identify_train_speed), train.getSpeed()));
		((TextView) callout.findViewById(R.id.trainFromTo)).setText(String.format(getString(R.string.identify_train_from_to),
				mStationNames.getString(train.getFrom()), mStationNames.getString(train.getTo())));
		callout.findViewById(R.id.buttonMore).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The detail screen is started by class name; see launchDetail.
				launchDetail("com.esri.android.VRMobile.VRTrainDetailActivity", train.getGuid());
			}
		});
		// Train coordinates are projected here, as in displayTrains.
		showCallout(GeometryEngine.project(train.getX(), train.getY(), mMapView.getSpatialReference()), callout);
	}

	/** Centres the map on the station and shows its callout. */
	private void showStation(final StationItem station) {
		if (station == null)
			return;
		View callout = getLayoutInflater().inflate(R.layout.identify_station_item, null);
		((TextView) callout.findViewById(R.id.stationTitle)).setText(station.getTitle());
		callout.findViewById(R.id.buttonMore).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchDetail("com.esri.android.VRMobile.VRStationDetailActivity", station.getStationCode());
			}
		});
		showCallout(new Point(station.getX(), station.getY()), callout);
	}

	private void showCallout(Point point, View content) {
		// Centres the map with animation, then opens the callout at the same point.
		mMapView.centerAt(point, true);
		mMapView.getCallout().show(point, content);
	}

	private void launchDetail(String className, String guid) {
		Intent intent = new Intent().setClassName(this, className);
		// The detail screen gets every code-to-name pair as plain extras, with "guid" put last.
		intent.putExtras(mStationNames);
		intent.putExtra("guid", guid);
		startActivity(intent);
	}

	// /-----------------------Tap, directions and my location------------------------
	/** Geocode request; argument: the address. */
	private static final String GEOCODE_REQUEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<xls:XLS xmlns:xls=\"http://www.opengis.net/xls\" version=\"1.1\"><xls:RequestHeader/>"
			+ "<xls:Request methodName=\"GeocodeRequest\" requestID=\"1\" version=\"1.1\"><xls:GeocodeRequest>"
			+ "<xls:Address countryCode=\"FI\"><xls:freeFormAddress>%s</xls:freeFormAddress></xls:Address>"
			+ "</xls:GeocodeRequest></xls:Request></xls:XLS>";
	/** Route request; arguments: route by, optimize by, language, start lat, start lon, end lat, end lon. */
	private static final String ROUTE_REQUEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<xls:XLS xmlns:xls=\"http://www.opengis.net/xls\" xmlns:gml=\"http://www.opengis.net/gml\" version=\"1.1\""
			+ " lang=\"%3$s\"><xls:RequestHeader/><xls:Request methodName=\"RouteRequest\" requestID=\"1\" version=\"1.1\">"
			+ "<xls:DetermineRouteRequest><xls:RoutePlan><xls:RoutePreference transport=\"%1$s\" optimize=\"%2$s\"/>"
			+ "<xls:WayPointList><xls:StartPoint><gml:Point srsName=\"EPSG:4326\"><gml:pos>%4$s %5$s</gml:pos></gml:Point>"
			+ "</xls:StartPoint><xls:EndPoint><gml:Point srsName=\"EPSG:4326\"><gml:pos>%6$s %7$s</gml:pos></gml:Point>"
			+ "</xls:EndPoint></xls:WayPointList></xls:RoutePlan><xls:RouteInstructionsRequest/>"
			+ "</xls:DetermineRouteRequest></xls:Request></xls:XLS>";
	private GraphicsLayer mRouteLayer;
	private SimpleLineSymbol mRouteSymbol = new SimpleLineSymbol(Color.BLUE, 4);
	private DirectionsHelper mDirections;
	private String mRouteBy = "car";

	/** A tap shows the train there, else asks the station map service for the stations there. */
	private final OnSingleTapListener mTapListener = new OnSingleTapListener() {
		public void onSingleTap(float x, float y) {
			// Looks for train graphics within 20 pixels of the tap; markers and labels both count.
			int[] ids = mTrainLayer.getGraphicIDs(x, y, 20);
			if (ids != null && ids.length > 0) {
				// Only the first hit is shown.
				showTrain((TrainItem) find(mTrainList, (String) mTrainLayer.getGraphic(ids[0]).getAttributeValue("guid")));
			} else if (mState.serviceBinder != null) {
				Envelope extent = new Envelope();
				mMapView.getExtent().queryEnvelope(extent);
				// The same wkid is passed for both spatial reference arguments.
				int wkid = mMapView.getSpatialReference().getID();
				try {
					mState.serviceBinder.IdentifyStations(mState, mMapView.toMapPoint(x, y), extent, mMapView.getHeight(),
							mMapView.getWidth(), wkid, wkid);
				} catch (Exception e) {
					mState.handleError(e);
				}
			}
		}
	};

	/** The directions panel: drive or walk, and get directions. */
	private void setupDirections() {
		// Added after the train layer, so routes draw above the trains.
		mRouteLayer = new GraphicsLayer();
		mMapView.addLayer(mRouteLayer);
		findViewById(R.id.btnDrive).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The drive and walk buttons only set the transport for the next request; the
				// default is "car".
				mRouteBy = "car";
			}
		});
		findViewById(R.id.btnWalk).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mRouteBy = "walk";
			}
		});
		findViewById(R.id.btnGetDirections).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getDirections();
			}
		});
	}

	private void getDirections() {
		String start = ((TextView) findViewById(R.id.txtStartLocation)).getText().toString().trim();
		String end = ((TextView) findViewById(R.id.txtEndLocation)).getText().toString().trim();
		// Start and end that match, ignoring case, are refused before any lookup; two empty fields
		// also count as the same.
		if (start.equalsIgnoreCase(end)) {
			Toast.makeText(this, R.string.directions_start_end_same_error, Toast.LENGTH_LONG).show();
			return;
		}
		Location from = place(start), to = place(end);
		// place returns null only when "my location" has no fix. A missing binder also ends the
		// request without a message.
		if (from == null || to == null || mState.serviceBinder == null)
			return;
		// Kept in mDirections so reportError can tell which step failed; updateRoute clears it.
		mDirections = new DirectionsHelper(GEOCODE_REQUEST, ROUTE_REQUEST, from, to);
		mDirections.setRouteBy(mRouteBy);
		// The optimize preference defaults to "time".
		mDirections.setOptimizeBy(mPrefs.getString("vr_route_optimize", "time"));
		mProgress.setMessage(getString(R.string.message_generating_route));
		mProgress.show();
		try {
			mState.serviceBinder.GenerateDirections(mState, mDirections);
		} catch (Exception e) {
			mState.handleError(e);
		}
	}

	/** A typed place: my location, a station by name or code, else an address to geocode. */
	private Location place(String text) {
		Location location = new Location();
		location.setName(text);
		// The typed text is compared, ignoring case, with the localized "my location" string.
		if (text.equalsIgnoreCase(getString(R.string.my_location))) {
			// The passive provider only returns a fix some other source has already obtained; it
			// asks for no new one.
			android.location.Location fix = ((LocationManager) getSystemService(LOCATION_SERVICE))
					.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			if (fix == null) {
				Toast.makeText(this, R.string.location_not_available, Toast.LENGTH_LONG).show();
				return null;
			}
			// x is longitude and y is latitude, in wkid 4326.
			location.setGeometry(new Point(fix.getLongitude(), fix.getLatitude()));
			location.setWkid(4326);
			location.setLocated(true);
			return location;
		}
		// A station matches by title or code, ignoring case, and the first match wins. Its
		// coordinates are taken in the map's spatial reference.
		for (ListItem item : mStationList) {
			StationItem station = (StationItem) item;
			if (text.equalsIgnoreCase(station.getTitle()) || text.equalsIgnoreCase(station.getStationCode())) {
				location.setGeometry(new Point(station.getX(), station.getY()));
				location.setWkid(mMapView.getSpatialReference().getID());
				location.setLocated(true);
				return location;
			}
		}
		// Text that matches nothing is kept as an address, and the location is flagged as an
		// address. setLocated is not called on this path.
		location.setAddress(text);
		location.setAddress(true);
		return location;
	}

	/** Follows the device's position and centres the map on it, or tells that there is none. */
	private void showMyLocation() {
		// With no provider enabled, it asks the user to enable one and does not start the service.
		if (((LocationManager) getSystemService(LOCATION_SERVICE)).getProviders(true).isEmpty()) {
			Toast.makeText(this, R.string.location_enable_sources, Toast.LENGTH_LONG).show();
			return;
		}
		final LocationService service = mMapView.getLocationService();
		if (!service.isStarted())
			service.start();
		// after the first position that start() hands on
		mHandler.post(new Runnable() {
			public void run() {
				// Null while there is no position yet, which leads to the toast.
				android.location.Location fix = service.getLocation();
				if (fix == null)
					Toast.makeText(VRMobileActivity.this, R.string.location_not_available, Toast.LENGTH_LONG).show();
				else
					mMapView.centerAt(GeometryEngine.project(fix.getLongitude(), fix.getLatitude(),
							mMapView.getSpatialReference()), true);
			}
		});
	}

	// /-----------------------Menu Handling------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Builds the menu from main_menu and returns super's result so the menu shows.
		new MenuInflater(this).inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == R.id.mylocation) {
			showMyLocation();
		} else if (item.getItemId() == R.id.directions) {
			findViewById(R.id.directionsLayout).setVisibility(View.VISIBLE);
		} else if (item.getItemId() == R.id.settings) {
			startActivity(new Intent().setClassName(this, "com.esri.android.VRMobile.VRMobilePreferenceActivity"));
		} else if (item.getItemId() == R.id.info) {
			startActivity(new Intent(this, VRMobileInfoActivity.class));
		} else if (item.getItemId() == R.id.search) {
			// Search hides the directions panel before focusing the field.
			findViewById(R.id.directionsLayout).setVisibility(View.GONE);
			mSearch.requestFocus();
		}
		// Every item is reported as handled.
		return true;
	}
}
