/*
 * Callback contract through which a map view or a layer reports its status, with STATUS turning
 * the numeric codes they report into one of four enum values.
 */
package com.esri.android.map.event;

/**
 * Listener for the status of a map view and of its layers. The source is the
 * MapView or the Layer whose status changed.
 */
public interface OnStatusChangedListener {

	/**
	 * Status of a map or a layer. Each failure code that a map or a layer
	 * reports stands for one of the two failure kinds: codes from -4000 down
	 * are failures to load a layer into the map, other negative codes are
	 * failures to initialize.
	 */
	public enum STATUS {
		INITIALIZED(1), LAYER_LOADED(2), INITIALIZATION_FAILED(-1000), LAYER_LOADING_FAILED(-4000);

		private final int value;

		private STATUS(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * @return the status of the code
		 */
		public static STATUS fromInt(int code) {
			for (STATUS s : values()) {
				if (s.value == code)
					return s;
			}
			// With no exact match, a code at or below -4000 becomes LAYER_LOADING_FAILED and any
			// other code becomes INITIALIZATION_FAILED, including an unlisted positive one; -4005
			// gives LAYER_LOADING_FAILED and -1003 gives INITIALIZATION_FAILED.
			return code <= LAYER_LOADING_FAILED.value ? LAYER_LOADING_FAILED : INITIALIZATION_FAILED;
		}

		/**
		 * @return the status of the code, a failure taken as the given failure
		 *         kind
		 */
		public static STATUS fromInt(int code, STATUS failure) {
			STATUS status = fromInt(code);
			// Only the two success values pass through unchanged; every failure, whichever kind
			// fromInt picked, is replaced by the caller's failure argument.
			return status == INITIALIZED || status == LAYER_LOADED ? status : failure;
		}
	}

	void onStatusChanged(Object source, STATUS status);
}
