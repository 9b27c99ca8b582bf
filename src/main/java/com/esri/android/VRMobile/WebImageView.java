/*
 * Shows a placeholder, then replaces it with a bitmap decoded from a URL on a background task.
 */
package com.esri.android.VRMobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * An ImageView that shows a placeholder, then the image fetched from a URL off the UI thread.
 */
public class WebImageView extends ImageView {
	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Call before setImageUrl so the view shows something while the image loads.
	 */
	public void setPlaceholderImage(int resId) {
		setImageResource(resId);
	}

	public void setImageUrl(String url) {
		// Each call starts a new task; if two are running, whichever finishes last sets the image.
		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... url) {
				try {
					// The stream is closed even when decoding throws. Any failure, a bad URL
					// included, returns null.
					InputStream in = new URL(url[0]).openStream();
					try {
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap image) {
				// the placeholder stays when the image can't be had
				if (image != null)
					setImageBitmap(image);
			}
		}.execute(url);
	}
}
