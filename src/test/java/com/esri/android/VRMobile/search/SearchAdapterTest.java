/*
 * Tests SearchAdapter's row views and filter with a hand-built list of category rows, stations, a
 * train and a plain search item. getView must pick the layout that fits each item kind and reset
 * anything left on a recycled row. The filter must run off the main thread without touching the
 * shown rows. It then publishes only title matches on the main looper.
 */
package com.esri.android.VRMobile.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.esri.android.VRMobile.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The search list: category rows, station and train rows, filtered by title as the user types. */
@RunWith(RobolectricTestRunner.class)
public class SearchAdapterTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Builds a station from its code, English name and priority. The code later comes back as the
	 * item's guid.
	 */
	private static StationItem station(String code, String name, int priority) {
		StationItem s = new StationItem();
		s.setStationCode(code);
		s.setEnglishName(name);
		s.setPriority(priority);
		return s;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void showsCategoryRowsAndFiltersByTitle() throws Exception {
		TrainItem ic = new TrainItem();
		ic.setTitle("IC 27");
		ic.setDescription("Helsinki - Tampere");
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		items.add(new SearchCategoryItem("Nearest stations", 1));
		items.add(station("PSL", "Pasila", 2));
		items.add(new SearchCategoryItem("Stations", 50));
		items.add(station("TPE", "Tampere", 100));
		items.add(new SearchCategoryItem("Trains", 60));
		items.add(ic);
		items.add(new SearchListItem("Tampereen asema", 200));
		SearchAdapter adapter = new SearchAdapter(ctx, R.layout.search_list_item, items);

		// All 7 items are rows, category rows included.
		assertEquals(7, adapter.getCount());
		View row = adapter.getView(0, null, null);
		assertEquals(R.id.search_category, row.getId());
		assertEquals("Nearest stations", text(row, R.id.list_item_section_text));
		row = adapter.getView(1, null, null);
		assertEquals("Pasila", text(row, R.id.search_list_item_title));
		assertEquals(View.VISIBLE, row.findViewById(R.id.search_list_item_summary).getVisibility());
		row = adapter.getView(3, row, null); // recycled: the summary left from Pasila goes
		assertEquals("Tampere", text(row, R.id.search_list_item_title));
		assertEquals(View.GONE, row.findViewById(R.id.search_list_item_summary).getVisibility());
		assertEquals("Helsinki - Tampere", text(adapter.getView(5, null, null), R.id.search_list_item_summary));
		// A plain SearchListItem gets its own search_list_item_1 layout.
		assertEquals(R.id.search_list_item_1, adapter.getView(6, null, null).getId());

		// -1 means the filter listener has not yet run. The listener stores the published result
		// count.
		final AtomicInteger count = new AtomicInteger(-1);
		// what the filter's own thread does leaves the rows shown alone until the results are published
		ReflectionHelpers.callInstanceMethod(adapter.getFilter(), "performFiltering", ClassParameter.from(CharSequence.class, "TAMP"));
		// Still 7: performFiltering alone has not changed the adapter.
		assertEquals(7, adapter.getCount());
		adapter.getFilter().filter("TAMP", count::set);
		// Polls for up to 10 s, idling the main looper every 10 ms so that the published results
		// posted from the filter thread can run.
		long deadline = System.currentTimeMillis() + 10000;
		while (count.get() < 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// "TAMP" matches "Tampere" and "Tampereen asema" regardless of case, giving 2 rows. IC 27
		// is dropped even though its description contains "Tampere", so only titles are matched.
		// No category row survives.
		assertEquals(2, count.get());
		assertEquals(2, adapter.getCount());
		assertEquals("TPE", adapter.getItem(0).getGuid());
		assertEquals("Tampereen asema", text(adapter.getView(1, null, null), R.id.search_list_item_title));
		// A chosen train is written into the search field as its title.
		assertEquals("IC 27", adapter.getFilter().convertResultToString(ic));
	}
}
