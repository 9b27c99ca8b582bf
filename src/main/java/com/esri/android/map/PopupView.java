/*
 * Builds a vertical popup view with one MediaImageLayout per image media, inside a vertical list
 * that exists only when there is media. Each MediaImageLayout stacks an invisible ImageView, a
 * placeholder and an invisible progress bar. It then fetches and decodes its image on the download
 * executor and reports through a Handler on the main looper.
 */
package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.map.popup.PopupImageMediaValue;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.map.popup.PopupMediaInfo;

/**
 * The view of a popup with its media: each image media in a layout of its own, which loads the
 * image from its source URL in the background and shows it once it has arrived.
 */
public class PopupView extends LinearLayout {
	final PopupInfo popupInfo;
	/** The media of the popup, null when it has none. */
	View mediaView;

	public PopupView(Context context, PopupInfo popupInfo) {
		super(context);
		setOrientation(VERTICAL);
		this.popupInfo = popupInfo;
		PopupMediaInfo[] mediaInfos = popupInfo.getMediaInfos();
		if (mediaInfos != null && mediaInfos.length > 0) {
			LinearLayout media = new LinearLayout(context);
			media.setOrientation(VERTICAL);
			// The position is the index in the whole media array, so an image after one non-image
			// media gets position 1.
			for (int i = 0; i < mediaInfos.length; i++) {
				if (mediaInfos[i].getValue() instanceof PopupImageMediaValue)
					media.addView(new MediaImageLayout(this, i,
							((PopupImageMediaValue) mediaInfos[i].getValue()).getSourceURL()));
			}
			// Set even when no media is an image; the layout is then empty.
			mediaView = media;
			addView(media);
		}
	}

	/** Called when the image of the media at the position is shown. */
	void onImageLoaded(int position) {
		requestLayout();
	}

	/**
	 * One image media: a placeholder until the image arrives, a progress view while it loads.
	 */
	static final class MediaImageLayout extends FrameLayout {
		final PopupView popup;
		boolean imageLoaded;
		ImageView imageView;
		View placeholderView;
		View progressView;
		Bitmap bitmap;

		MediaImageLayout(PopupView popup, final int position, final String sourceUrl) {
			super(popup.getContext());
			this.popup = popup;
			imageView = new ImageView(getContext());
			imageView.setVisibility(INVISIBLE);
			addView(imageView);
			placeholderView = new View(getContext());
			addView(placeholderView);
			progressView = new ProgressBar(getContext());
			progressView.setVisibility(INVISIBLE);
			addView(progressView);

			// Messages are sent from the download thread but handled on the main thread, where
			// views may be changed.
			final Handler handler = new Handler(Looper.getMainLooper(), new PopupImageHandler(this));
			TaskExecutors.downloadExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// Message 2 is sent before the request, 3 on any failure, and 0 with the data
					// on success.
					handler.sendEmptyMessage(2);
					try {
						Bitmap image = BitmapFactory.decodeStream(com.esri.core.internal.b.a.RawRequest.get(sourceUrl, null,
								null));
						// BitmapFactory returns null for data it cannot decode, and this is
						// treated like a failed request.
						if (image == null) {
							Log.w("ArcGIS", "No popup image at " + sourceUrl);
							handler.sendEmptyMessage(3);
							return;
						}
						Bundle data = new Bundle();
						data.putParcelable("bitmap", image);
						data.putInt("position", position);
						handler.sendMessage(handler.obtainMessage(0, data));
					} catch (Exception e) {
						Log.w("ArcGIS", "Failed to load the popup image " + sourceUrl, e);
						handler.sendEmptyMessage(3);
					}
				}
			});
		}
	}
}
