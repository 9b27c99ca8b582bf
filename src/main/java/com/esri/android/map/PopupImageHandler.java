/*
 * Applies image-loading messages to a popup's media image layout, choosing by msg.what whether to
 * show a loaded bitmap, show the progress view, or drop the image and placeholder views. Every
 * case, including unknown codes, reports the message as handled.
 */
package com.esri.android.map;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

final class PopupImageHandler implements Handler.Callback {
	final PopupView.MediaImageLayout popupView;

	PopupImageHandler(final PopupView.MediaImageLayout getPopupView) {
		this.popupView = getPopupView;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		boolean result = true;
		switch (msg.what) {
		// Code 1 discards the image and placeholder views and leaves only the progress view
		// showing.
		case 1:
			popupView.imageLoaded = true;
			popupView.removeView(popupView.imageView);
			popupView.removeView(popupView.placeholderView);
			popupView.placeholderView = null;
			popupView.imageView = null;
			// then shows the progress view as in case 2
			popupView.progressView.setVisibility(View.VISIBLE);
			popupView.invalidate();
			break;

		// Code 3 drops the image area; when the popup has exactly one media info, its whole media
		// view is removed too.
		case 3:
			popupView.removeView(popupView.placeholderView);
			popupView.removeView(popupView.imageView);
			if (popupView.popup.popupInfo.getMediaInfos() != null
					&& popupView.popup.popupInfo.getMediaInfos().length == 1) {
				popupView.popup.removeView(popupView.popup.mediaView);
				popupView.popup.requestLayout();
				popupView.popup.invalidate();
			}
			popupView.placeholderView = null;
			popupView.imageView = null;
			popupView.imageLoaded = true;
			break;

		// Code 0 expects msg.obj to be a Bundle holding the bitmap under "bitmap" and the media
		// index under "position".
		case 0:
			Bundle data = (Bundle) msg.obj;
			popupView.bitmap = (Bitmap) data.getParcelable("bitmap");
			int i = data.getInt("position");
			popupView.imageView.setImageBitmap(popupView.bitmap);
			popupView.imageView.setVisibility(View.VISIBLE);
			popupView.imageView.invalidate();
			popupView.removeView(popupView.progressView);
			popupView.removeView(popupView.placeholderView);
			popupView.placeholderView = null;
			popupView.progressView = null;
			popupView.imageLoaded = true;
			popupView.invalidate();
			// The index read from the bundle tells the popup which media image finished.
			popupView.popup.onImageLoaded(i);
			break;

		case 2:
			popupView.progressView.setVisibility(View.VISIBLE);
			popupView.invalidate();
			break;

		default:
			result = true;
			break;
		}
		return result;
	}
}
