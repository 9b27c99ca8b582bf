/*
 * Drives the settings screen as a user would and checks that the map screen uses the saved values
 * once it is brought back. The map activity is started and its settings menu item fired. The
 * intent it starts then builds the preference activity while the map is paused and stopped. tap
 * and slide click preference rows, press keys inside slider dialogs and close them. Each step
 * idles the main looper so that posted dialog and preference work runs before the next step. The
 * stored preferences are then compared as one sorted map, and the map activity is restarted to
 * check its basemap layer.
 */
package com.esri.android.VRMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.esri.android.map.Layer;

import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The settings screen writes the preferences that the map screen applies when it comes back. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	@Test
	public void settingsTakeEffectOnMap() throws Exception {
		ActivityController<VRMobileActivity> map = AppRun.start(AppRun.launcherIntent());
		assertTrue(AppRun.loaded(map.get()));
		// Layer 0 is the basemap. The reference taken here is checked again at the end, so the
		// settings must change this same layer object.
		Layer basemap = AppRun.map(map.get()).getLayer(0);
		assertTrue(basemap.isVisible());

		// the map screen's menu opens the settings screen
		shadowOf(map.get()).clickMenuItem(R.id.settings);
		Intent settings = shadowOf(map.get()).getNextStartedActivity();
		// The map is paused and stopped before the settings screen runs, so the later
		// restart().start().resume() goes through the same return path as a user coming back to
		// it.
		map.pause().stop();
		VRMobilePreferenceActivity p = Robolectric.buildActivity(VRMobilePreferenceActivity.class, settings).setup().get();
		// All keys in these default shared preferences are compared below, so any extra key
		// written by the settings screen would change the expected string.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(p);
		tap(p, "vr_commuter");
		tap(p, "vr_show_basemap");
		// the sliders move by a twentieth of their range a key press: 100 % - 12 x 5 = 40 %,
		// 30 s + 2 x 6 = 42 s (opening the dialog leaves the value as it is)
		assertEquals("100 %", slide(p, "vr_map_opacity", KeyEvent.KEYCODE_DPAD_LEFT, 0));
		// The opacity dialog is opened a second time and starts from the 100 % left by the call
		// before.
		assertEquals("40 %", slide(p, "vr_map_opacity", KeyEvent.KEYCODE_DPAD_LEFT, 12));
		assertEquals("42 s", slide(p, "vr_train_update", KeyEvent.KEYCODE_DPAD_RIGHT, 2));
		tap(p, "vr_route_optimize");
		// The route choice opens a list dialog. Item 1 is clicked straight on its ListView, and
		// the final check shows that it stores "distance".
		ListView choices = ((AlertDialog) ((DialogPreference) p.findPreference("vr_route_optimize")).getDialog()).getListView();
		choices.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The TreeMap sorts the keys, so the string comparison does not depend on the order of
		// getAll(). The test never taps vr_long_dist.
		assertEquals("{vr_commuter=false, vr_long_dist=true, vr_map_opacity=40, vr_route_optimize=distance, vr_show_basemap=false, vr_train_update=42}", new TreeMap<String, Object>(prefs.getAll()).toString());

		// back on the map: the basemap is hidden, its opacity 40 %
		map.restart().start().resume();
		assertFalse(basemap.isVisible());
		assertEquals(0.4f, basemap.getOpacity(), 0.001f);
	}

	/** Clicks the preference's row on the settings screen. */
	private static void tap(VRMobilePreferenceActivity p, String key) {
		// Rows are matched by identity against findPreference. The click gets the row view built
		// by the root adapter, at the same position and id. A key with no row clicks nothing.
		ListView list = p.getListView();
		ListAdapter rows = p.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == p.findPreference(key))
				list.performItemClick(rows.getView(i, null, list), i, i);
		// Idling runs what the click posted, such as opening a dialog or toggling and storing a
		// checkbox value.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the slider's dialog, presses the key, closes it; gives the value shown. */
	private static String slide(VRMobilePreferenceActivity p, String key, int keyCode, int presses) {
		tap(p, key);
		Dialog d = ((DialogPreference) p.findPreference(key)).getDialog();
		// The SeekBar may sit anywhere in the dialog window, and its parent is taken as the box.
		// The code relies on child 1 being the value text and child 2 being the view that takes
		// key presses.
		ViewGroup box = (ViewGroup) ((SeekBar) find(d.getWindow().getDecorView(), SeekBar.class)).getParent();
		for (int i = 0; i < presses; i++)
			box.getChildAt(2).onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		// The shown text is read before dismiss. The idle after dismiss lets the dialog's close
		// callbacks run before the caller's next tap.
		String shown = ((TextView) box.getChildAt(1)).getText().toString();
		d.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		return shown;
	}

	/**
	 * Depth-first search that tests the view itself first, then each child in order. It returns
	 * the first instance of c, or null when the tree has none.
	 */
	private static View find(View v, Class<?> c) {
		if (c.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), c);
				if (f != null)
					return f;
			}
		return null;
	}
}
