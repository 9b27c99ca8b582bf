/*
 * Starts the app once from the launcher intent and prints what it shows, checking little beyond
 * the load. It prints the title and every visible text or hint, then the map's centre, resolution
 * and spatial reference. Next comes one line per layer with the distinct titles of its graphics.
 * Finally it draws the decor view into a bitmap and writes that bitmap as a PNG. NATIVE graphics
 * mode lets Robolectric really rasterize the draw call, which the screenshot depends on.
 */
package com.esri.android.VRMobile;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not matched by surefire's default includes):
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the app from the launcher intent with the stub server, waits for the first data, prints
 * what the screen shows and writes target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		VRMobileActivity a = AppRun.start(AppRun.launcherIntent()).get();
		assertTrue("map, stations and trains loaded", AppRun.loaded(a));

		System.out.println("SCREEN " + a.getTitle());
		texts(a.getWindow().getDecorView());
		MapView map = AppRun.map(a);
		System.out.println("MAP center " + map.getCenter().getX() + " " + map.getCenter().getY() + ", resolution "
				+ map.getResolution() + ", spatial reference " + map.getSpatialReference().getID());
		for (Layer layer : map.getLayers()) {
			// The URL is printed only when the layer has one, and the graphics count only for
			// GraphicsLayers.
			System.out.println("LAYER " + layer.getClass().getSimpleName() + " " + (layer.getUrl() != null ? layer.getUrl() + " " : "")
					+ (layer.isInitialized() ? "initialized" : "not initialized")
					+ (layer instanceof GraphicsLayer ? ", " + ((GraphicsLayer) layer).getNumberOfGraphics() + " graphics" : ""));
			if (layer instanceof GraphicsLayer) {
				// A LinkedHashSet keeps titles in first-seen order and prints each repeated title
				// once.
				Set<Object> titles = new LinkedHashSet<Object>();
				for (int uid : ((GraphicsLayer) layer).getGraphicIDs())
					titles.add(((GraphicsLayer) layer).getGraphic(uid).getAttributeValue("title"));
				System.out.println("  " + titles);
			}
		}

		View root = a.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size. Bitmap.createBitmap throws when the
		// width or height is zero, so the window must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screenshots/start.png");
		// mkdirs works relative to the working directory, and its result is ignored. If the folder
		// can't be made, the FileOutputStream below throws instead.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("PNG " + png.getAbsolutePath());
	}

	/** Prints the shown texts and hints of the view tree. */
	private static void texts(View v) {
		// An invisible or gone view ends the walk for its whole subtree, so only text a user could
		// see is printed.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// A field with empty text prints its hint, marked "(hint)", so empty input boxes still
			// show their prompt.
			System.out.println("TEXT " + v.getClass().getSimpleName() + ": "
					+ (t.getText().length() > 0 ? t.getText() : "(hint) " + t.getHint()));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i));
	}
}
