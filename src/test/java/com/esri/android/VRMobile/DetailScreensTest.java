/*
 * Robolectric tests of the train and station detail screens against the stub server's feeds. Each
 * test opens a screen with a guid plus the code-to-name extras the map screen would pass, and
 * waits until the list adapter exists. It then checks header and row texts, that recycled rows
 * look like freshly drawn ones, and the intents that rows and buttons start. The last test
 * switches stub failures on through system properties, then checks that screens report the
 * failure, dismiss their progress dialog and release the bound service.
 */
package com.esri.android.VRMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.VRMobile.services.VRUtilitesService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StationImageHandler;
import standin.StubServer;

/** The train and station detail screens on the stub server's feeds, and where their rows and buttons lead. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {
	@BeforeClass
	public static void server() throws Exception {
		// Started once for the whole class; every test below reads its feeds.
		StubServer.start();
	}

	@Before
	public void service() {
		// the device runs the app's service when a screen binds it
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), VRUtilitesService.class),
				Robolectric.setupService(VRUtilitesService.class).onBind(null));
	}

	@Test
	public void trainStopsLeadToStationAndMap() throws Exception {
		VRTrainDetailActivity a = open(VRTrainDetailActivity.class, names().putExtra("guid", "S45"));
		assertEquals("S 45", text(a, R.id.header_train_name));
		assertEquals("Tampere - Helsinki", text(a, R.id.header_train_from_to));
		assertEquals("Delay: 16 min", text(a, R.id.header_train_delay));
		// a passed stop shows its actual times, the next ones their schedule only
		assertEquals("Tampere|Arr. 09:00|Arr. 09:16", row(a, 0, R.id.StationName, R.id.ScheduledArrival, R.id.ActualArrival));
		assertEquals("Hämeenlinna|Arr. 09:38|-", row(a, 1, R.id.StationName, R.id.ScheduledArrival, R.id.ActualArrival));
		// Row 1 is not yet passed. Drawn into the view of the passed row 0, it must hide the
		// actual arrival again.
		assertRecycled(a, 1, 0);

		// a stop opens its station, with the names handed on
		click(a, 3);
		// getNextStartedActivity removes the intent it returns, so each later call sees only
		// starts made after this one.
		Intent station = shadowOf(a).getNextStartedActivity();
		assertEquals(VRStationDetailActivity.class.getName(), station.getComponent().getClassName());
		assertEquals("TKL", station.getStringExtra("guid"));
		assertFalse(station.hasExtra("action"));
		// Opened from the captured intent itself, so the station screen runs with exactly the
		// extras the train screen handed on.
		VRStationDetailActivity s = open(VRStationDetailActivity.class, station);
		assertEquals("Tikkurila", text(s, R.id.header_station_name));
		s.findViewById(R.id.show_on_map_btn).performClick();
		// Show on map from a station sends the station code with action 6, and the station screen
		// finishes itself afterwards.
		assertMap(s, "TKL", 6);
		assertTrue(s.isFinishing());

		a.findViewById(R.id.show_on_map_btn).performClick();
		// From a train, the guid is the train's own and the action is 5.
		assertMap(a, "S45", 5);

		VRTrainDetailActivity cancelled = open(VRTrainDetailActivity.class, names().putExtra("guid", "IC50"));
		assertEquals("Cancelled", text(cancelled, R.id.header_train_delay));
		// For a cancelled train, the scheduled-arrival view carries the word Cancelled and the
		// actual-arrival view is hidden.
		assertEquals("Kouvola|Cancelled|-", row(cancelled, 0, R.id.StationName, R.id.ScheduledArrival, R.id.ActualArrival));
	}

	@Test
	public void stationTrainsImageAndDirections() throws Exception {
		VRStationDetailActivity a = open(VRStationDetailActivity.class, names().putExtra("guid", "TKL"));
		assertEquals("Tikkurila", text(a, R.id.header_station_name));
		// Order of the views joined by row: train title and route, scheduled arrival, actual
		// arrival, status.
		int[] ids = { R.id.train_name_start_stop, R.id.ScheduledArrival, R.id.ActualArrival, R.id.train_status };
		assertEquals("IC 27: Helsinki - Tampere|Arr. 07:13|Arr. 07:15|2 min late", row(a, 0, ids));
		// A trailing empty field means the status view is shown but blank, which is different from
		// the hidden actual arrival shown as "-".
		assertEquals("K 8460: Helsinki - Kerava|Arr. 07:26|-|", row(a, 1, ids));
		assertEquals("S 45: Tampere - Helsinki|Arr. 10:22|-|16 min late", row(a, 3, ids));
		// For a cancelled train, it is the actual-arrival view that carries Cancelled, and the
		// status stays blank.
		assertEquals("IC 50: Kouvola - Helsinki|Arr. 12:14|Cancelled|", row(a, 4, ids));
		// a row drawn over one of a passed, a late or a running train
		assertRecycled(a, 1, 0);
		assertRecycled(a, 1, 3);
		assertRecycled(a, 4, 0);
		assertRecycled(a, 4, 1);
		ImageView image = (ImageView) a.findViewById(R.id.webImage);
		// The image loads asynchronously. The loop waits up to 10 s while the drawable is still
		// the placeholder resource.
		for (long end = System.currentTimeMillis() + 10000; shadowOf(image.getDrawable())
				.getCreatedFromResId() == R.drawable.default_station && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The pixel must match the colour the stub's image handler gives for TKL, so the bitmap
		// shown is this station's own image.
		assertEquals(StationImageHandler.colour("TKL").getRGB(), ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5));

		// Row 1 is the K 8460 train. Its intent carries the guid without the space, plus the name
		// extras, checked here through KE.
		click(a, 1);
		Intent train = shadowOf(a).getNextStartedActivity();
		assertEquals(VRTrainDetailActivity.class.getName(), train.getComponent().getClassName());
		assertEquals("K8460", train.getStringExtra("guid"));
		assertEquals("Kerava", train.getStringExtra("KE"));
		// directions from / to the station by its name
		a.findViewById(R.id.station_direction_from).performClick();
		// Directions use the station's name, not its code, with action 1 for "from" and 2 for
		// "to".
		assertMap(a, "Tikkurila", 1);
		a.findViewById(R.id.station_direction_to).performClick();
		assertMap(a, "Tikkurila", 2);

		// an unknown station: no trains, said so; no image, the placeholder stays
		VRStationDetailActivity unknown = open(VRStationDetailActivity.class, names().putExtra("guid", "XXX"));
		// open waited for the adapter, so an empty list here means the adapter was set with no
		// rows rather than never set.
		assertEquals(0, unknown.getListView().getAdapter().getCount());
		assertEquals(unknown.getString(R.string.train_list_is_empty),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A fixed pause gives any image load time to finish, so that an unchanged placeholder
		// afterwards really means no image was found.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.default_station,
				shadowOf(((ImageView) unknown.findViewById(R.id.webImage)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void screensThatFailOrGoAwayLetGo() throws Exception {
		// a guid that makes no address, the station feed down, the train feed cut short
		System.setProperty("stub.vr.down", "/vr/station");
		System.setProperty("stub.vr.cut", "/vr/train");
		// Cleared in finally so that a failed assertion cannot leave the stub failing for the
		// tests that follow.
		try {
			assertFails(VRTrainDetailActivity.class, "S 45");
			assertFails(VRStationDetailActivity.class, "TKL");
			// A valid guid this time. The failure comes only from the shortened train feed.
			assertFails(VRTrainDetailActivity.class, "S45");
		} finally {
			System.clearProperty("stub.vr.down");
			System.clearProperty("stub.vr.cut");
		}
		// left and come back to while loading
		controller(VRStationDetailActivity.class, "TKL").create().start().stop().restart().start();
		// turned while loading, then once loaded: the service bound no more than before
		int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
		ActivityController<VRTrainDetailActivity> c = controller(VRTrainDetailActivity.class, "S45").create();
		// The progress dialog of the first instance, captured before recreate replaces the
		// activity.
		Dialog loading = ShadowDialog.getLatestDialog();
		c.recreate();
		assertFalse(loading.isShowing());
		// c.get() is the new instance after recreate, so this waits for the reloaded list, up to
		// 10 s.
		for (long end = System.currentTimeMillis() + 10000; c.get().getListView().getAdapter() == null && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A second recreate once loading is done. The header must still be filled in the new
		// instance.
		c.recreate();
		assertEquals("S 45", text(c.get(), R.id.header_train_name));
		c.pause().stop().destroy();
		// Equal counts mean every bind made by the two recreated instances was matched by an
		// unbind.
		assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	/** The screen takes its progress down and tells that the detail is not available. */
	private static void assertFails(Class<? extends ListActivity> c, String guid) throws Exception {
		// Reset so the wait below sees only a toast shown by this screen.
		ShadowToast.reset();
		Activity a = controller(c, guid).setup().get();
		Dialog loading = ShadowDialog.getLatestDialog();
		// Waits up to 10 s for any toast. The assertion after it checks which text the toast has.
		for (long end = System.currentTimeMillis() + 10000; ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(a.getString(R.string.train_rss_not_available_or_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(loading.isShowing());
	}

	private static <T extends ListActivity> ActivityController<T> controller(Class<T> c, String guid) {
		// The explicit class name gives the intent a component, as a real start would have.
		return Robolectric.buildActivity(c, names().putExtra("guid", guid).setClassName("com.esri.android.VRMobile", c.getName()));
	}

	/** The row at the position looks the same drawn anew and drawn over the row of another. */
	private static void assertRecycled(ListActivity a, int position, int from) {
		ListView lv = a.getListView();
		// A view is built for row from, then row position is drawn once from nothing and once into
		// that view. Any field the adapter fails to reset would make the two differ.
		View old = lv.getAdapter().getView(from, null, lv);
		assertEquals(looks(lv.getAdapter().getView(position, null, lv)), looks(lv.getAdapter().getView(position, old, lv)));
	}

	/** Each text view's text, visibility and colour. */
	private static String looks(View v) {
		// For a visible black text "IC 27" this gives "IC 27/0/-16777216 ". The visibility codes
		// are 0 visible, 4 invisible and 8 gone.
		if (v instanceof TextView)
			return ((TextView) v).getText() + "/" + v.getVisibility() + "/" + ((TextView) v).getCurrentTextColor() + " ";
		String s = "";
		// Walks the children depth first, so the result is the concatenation over all text views
		// in layout order. A view that is neither a text view nor a group adds nothing.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += looks(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** The next screen started is the map screen with this guid and action. */
	private static void assertMap(Activity a, String guid, int action) {
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(VRMobileActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(guid, map.getStringExtra("guid"));
		assertEquals(action, map.getIntExtra("action", -1));
		// Every map intent carries the name extras. TPE is checked as a sample.
		assertEquals("Tampere", map.getStringExtra("TPE"));
	}

	/** The texts of a row's views, "-" for a hidden one. */
	private static String row(ListActivity a, int position, int... ids) {
		// A fresh view with no convertView, so the result does not depend on which rows happen to
		// be on screen.
		View row = a.getListView().getAdapter().getView(position, null, a.getListView());
		StringBuilder s = new StringBuilder();
		for (int id : ids) {
			TextView t = (TextView) row.findViewById(id);
			// For example, a shown "Arr. 07:26", a hidden actual arrival and a shown empty status
			// give "Arr. 07:26|-|".
			s.append(s.length() == 0 ? "" : "|").append(t.getVisibility() == View.VISIBLE ? t.getText() : "-");
		}
		return s.toString();
	}

	private static void click(ListActivity a, int position) {
		ListView lv = a.getListView();
		// The row's position is passed as its id too.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** What the map screen hands a detail screen: every station code with its name. */
	private static Intent names() {
		Intent i = new Intent();
		// Flat pairs of station code and name. The loop steps by two, putting each code as an
		// extra key with its name as the value.
		String[] names = { "HKI", "Helsinki", "PSL", "Pasila", "TKL", "Tikkurila", "KE", "Kerava", "RI", "Riihimäki",
				"HL", "Hämeenlinna", "TPE", "Tampere", "KV", "Kouvola" };
		for (int k = 0; k < names.length; k += 2)
			i.putExtra(names[k], names[k + 1]);
		return i;
	}

	/** Starts the screen from the intent and waits for its feed. */
	private static <T extends ListActivity> T open(Class<T> c, Intent i) throws Exception {
		T a = Robolectric.buildActivity(c, i.setClassName("com.esri.android.VRMobile", c.getName())).setup().get();
		// Waits up to 10 s for the adapter. If it never appears, the screen is returned anyway and
		// the caller's assertions fail.
		for (long end = System.currentTimeMillis() + 10000; a.getListView().getAdapter() == null && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle so that work posted together with the adapter has run before the caller
		// reads the views.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}
}
