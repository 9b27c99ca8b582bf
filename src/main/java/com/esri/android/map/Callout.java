/*
 * Places caller-given content over the map at a map point. Callout keeps the point and the showing
 * flag, while CalloutView covers the map and shifts a wrap-content frame onto the point's screen
 * position. Showing the callout or changing its content requests a new layout, and every layout
 * repositions the frame, so the frame follows both the map and the content's size.
 */
package com.esri.android.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.esri.core.geometry.Point;

/**
 * A view shown over the map at a map point, with content that the caller sets.
 * The content's bottom centre is at the point and follows it when the map
 * moves.
 */
public class Callout {
	final MapView mapView;

	final CalloutView calloutView;

	private Point coordinates;

	private boolean showing = false;

	Callout(MapView mapView) {
		this.mapView = mapView;
		this.calloutView = new CalloutView(mapView.getContext());
		this.calloutView.setVisibility(View.GONE);
	}

	/**
	 * Shows the content at a map point.
	 */
	public void show(Point coordinates, View content) {
		setContent(content);
		setCoordinates(coordinates);
		show();
	}

	/**
	 * Shows the callout at its map point.
	 */
	public void show() {
		showing = true;
		calloutView.setVisibility(View.VISIBLE);
		calloutView.refresh();
	}

	public void hide() {
		showing = false;
		calloutView.setVisibility(View.GONE);
	}

	public boolean isShowing() {
		return showing;
	}

	/**
	 * @param resId
	 *            - drawable resource for the frame around the content
	 */
	public void setStyle(int resId) {
		calloutView.frame.setBackgroundResource(resId);
	}

	public void setContent(View content) {
		// The frame holds only one content view: the old one is removed first, and a null content
		// leaves the frame empty.
		calloutView.frame.removeAllViews();
		if (content != null)
			calloutView.frame.addView(content);
		calloutView.refresh();
	}

	public void setCoordinates(Point coordinates) {
		this.coordinates = coordinates;
		// Moves the frame at once using its current size; the next layout moves it again once the
		// size is known.
		calloutView.pan();
	}

	/**
	 * Covers the map; places the frame holding the content at the screen point
	 * of the callout's map point.
	 */
	final class CalloutView extends FrameLayout {
		final FrameLayout frame;

		CalloutView(Context context) {
			super(context);
			frame = new FrameLayout(context);
			addView(frame, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		/**
		 * Moves the frame to the screen point of the map point.
		 */
		void pan() {
			// Without a map point, or when the map returns no screen point, the frame stays where
			// it was.
			Point screen = coordinates == null ? null : mapView.toScreenPoint(coordinates);
			if (screen != null) {
				// Screen point (300, 500) with a 200 by 100 frame gives a translation of (200,
				// 400).
				frame.setTranslationX((float) screen.getX() - frame.getWidth() / 2f);
				frame.setTranslationY((float) screen.getY() - frame.getHeight());
			}
		}

		void refresh() {
			requestLayout();
			invalidate();
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// Width and height are only right after layout, so the frame is repositioned each
			// time.
			pan();
		}
	}
}
