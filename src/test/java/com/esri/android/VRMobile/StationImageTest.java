package com.esri.android.VRMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.LayoutInflater;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StationImageHandler;
import standin.StubServer;

/** The station header's image: the placeholder, then the station's image from the stub server. */
@RunWith(RobolectricTestRunner.class)
public class StationImageTest {
	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@Test
	public void showsPlaceholderThenStationImage() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		WebImageView known = load(a, "TPE"), unknown = load(a, "XXX");
		Drawable placeholder = unknown.getDrawable();
		assertEquals(R.drawable.default_station, shadowOf(placeholder).getCreatedFromResId());
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
				&& !(known.getDrawable() instanceof BitmapDrawable && shadowOf(known.getDrawable()).getCreatedFromResId() == -1);) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Bitmap image = ((BitmapDrawable) known.getDrawable()).getBitmap();
		assertEquals(StationImageHandler.colour("TPE").getRGB(), image.getPixel(3, 3));
		// an unknown station has no image: the placeholder stays
		assertTrue(placeholder == unknown.getDrawable());
	}

	private static WebImageView load(Activity a, String code) {
		WebImageView v = (WebImageView) LayoutInflater.from(a).inflate(R.layout.station_info_header, null)
				.findViewById(R.id.webImage);
		v.setPlaceholderImage(R.drawable.default_station);
		v.setImageUrl(String.format(a.getString(R.string.station_image_url), code));
		return v;
	}
}
