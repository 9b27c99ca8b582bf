/*
 * Static helper that picks the folder for cached files, preferring the app's external cache and
 * falling back to internal storage when Android reports no external one.
 */
package com.esri.android.util;

import java.io.File;

import android.content.Context;

/**
 * Where the library keeps its files on the device.
 */
public final class AppStorage {
	/**
	 * Private, so the helper is never instantiated.
	 */
	private AppStorage() {
	}

	/** The app's external cache folder, else its internal one; null without a context. */
	public static File getCacheDir(Context context) {
		if (context == null)
			return null;
		File dir = context.getExternalCacheDir();
		return dir != null ? dir : context.getCacheDir();
	}
}
