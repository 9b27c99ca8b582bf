/*
 * Interprets a MapView's touch stream. Every event goes first to a GestureDetector for taps and
 * long presses, then through a small state machine for drags and pinches. A drag starts at
 * ACTION_DOWN, becomes active past touchSlop and pans step by step. A second finger ends the drag
 * and starts a pinch, which reports scale and rotation against the previous move.
 */
package com.esri.android.map;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns the touch events on a MapView into its gestures: one finger pans and
 * flings, two fingers pinch (zoom, and rotate when the map allows it), a
 * double tap zooms in, a single tap and a long press go to the map's
 * listeners.
 */
public class MapOnTouchListener implements View.OnTouchListener {
	final MapView mapView;

	private final GestureDetector gestureDetector;

	/** movement in pixels before a finger counts as dragging */
	private final int touchSlop;

	/** the down event of the drag, null when no finger drags */
	private MotionEvent down;

	private float lastX;

	private float lastY;

	private boolean dragging;

	private boolean pinching;

	private float startDistance;

	private float lastDistance;

	/** last angle of the line between the two fingers, degrees clockwise */
	private double lastAngle;

	public MapOnTouchListener(Context context, MapView view) {
		this.mapView = view;
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		this.gestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						// Reported only after the detector has ruled out a double tap, and only
						// when the map has a listener.
						if (mapView.singleTapListener != null)
							mapView.singleTapListener.onSingleTap(e.getX(), e.getY());
						return true;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						mapView.zoomInAt(e.getX(), e.getY());
						return true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
						if (mapView.longPressListener != null)
							mapView.longPressListener.onLongPress(e.getX(), e.getY());
					}
				});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Clears anything left from a gesture whose up or cancel never arrived.
			endDrag();
			down = MotionEvent.obtain(event);
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				// a pinch ends the drag; the map is not flung after it
				endDrag();
				pinching = true;
				// startDistance anchors the total scale reported at the end, and lastDistance the
				// step scale of each move.
				startDistance = lastDistance = distance(event);
				lastAngle = angle(event);
				mapView.onPointersDown(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (pinching && event.getPointerCount() >= 2) {
				float distance = distance(event);
				double angle = angle(event);
				// Folds the change into -180..180, so crossing atan2's wrap is a small turn: going
				// from 170 to -170 degrees gives 20, not -340.
				double rotation = Math.IEEEremainder(angle - lastAngle, 360);
				mapView.onPointersMove(event.getX(0), event.getY(0), event.getX(1), event.getY(1),
						lastDistance > 0 ? distance / lastDistance : 1, rotation, rotation != 0);
				lastDistance = distance;
				lastAngle = angle;
			} else if (down != null) {
				if (!dragging)
					dragging = Math.hypot(x - down.getX(), y - down.getY()) > touchSlop;
				if (dragging) {
					// On the first pan lastX and lastY still hold the down point, so the movement
					// inside the slop is not lost.
					mapView.panTo(lastX, lastY, x, y);
					lastX = x;
					lastY = y;
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (pinching) {
				pinching = false;
				// The event still holds the lifting finger, so indices 0 and 1 are valid. The last
				// argument is the total scale since the pinch began. The remaining finger does not
				// pan afterwards, because down was cleared.
				mapView.onPointersUp(event.getX(0), event.getY(0), event.getX(1), event.getY(1),
						startDistance > 0 ? distance(event) / startDistance : 1);
			}
			break;
		case MotionEvent.ACTION_UP:
			// a copy, as a move: the velocity tracker takes no up events, and the fling's listener
			// reads the event when the fling ends
			if (dragging) {
				MotionEvent up = MotionEvent.obtain(event);
				up.setAction(MotionEvent.ACTION_MOVE);
				mapView.onPointerUp(down, up);
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			pinching = false;
			endDrag();
			break;
		default:
			break;
		}
		return true;
	}

	private void endDrag() {
		// not recycled: the fling's listener reads the down event when the fling ends
		down = null;
		dragging = false;
	}

	private static float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
	}

	private static double angle(MotionEvent event) {
		return Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
	}
}
