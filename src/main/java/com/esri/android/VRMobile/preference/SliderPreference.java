package com.esri.android.VRMobile.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A DialogPreference that provides the user with a SeekBar in order to select
 * a value.
 */
public class SliderPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private static final String androidNS = "http://schemas.android.com/apk/res/android";

	private SeekBar slider;
	private TextView valueText;
	private Context context;
	private TextView displayText;

	private String suffix;
	private int maxValue = 0;
	private int defaultValue = 0;
	private int value = 0;
	private int minValue = 0;
	private String messageText;

	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param attrs
	 */
	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		
		// Get the text that should appear along the top of the dialog.
		int resID = attrs.getAttributeResourceValue(androidNS, "dialogMessage", -1);
		messageText = resID == -1 ? attrs.getAttributeValue(androidNS, "dialogMessage") : context .getString(resID);
		// Get the text that should appear next to the actual SeekBar value.
		suffix = attrs.getAttributeValue(androidNS, "text");
		defaultValue = attrs.getAttributeIntValue(androidNS, "defaultValue", 0);
		maxValue = attrs.getAttributeIntValue(androidNS, "max", 100);
		// minValue is read with no namespace, so it is a custom attribute and not an android one.
		minValue = attrs.getAttributeIntValue(null, "minValue", 0);
		
		// The slider always starts at 0, so max and default are shifted down by minValue. For
		// example, with min 10, max 50 and default 20, the slider runs 0..40 with default 10.
		if (minValue != 0) {
			maxValue -= minValue;
			defaultValue -= minValue;
		}
	}

	/**
	 * Called when it is time for the Dialog's View to be created.
	 */
	@Override
	protected View onCreateDialogView() {
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6,6,6,6);

		// A text banner to display the dialog message.
		displayText = new TextView(context);
		if (messageText != null) {
			displayText.setText(messageText);
		}
		layout.addView(displayText);

		// Setup the text in order to represent the SeekBar's current value.
		valueText = new TextView(context);
		valueText.setGravity(Gravity.CENTER_HORIZONTAL);
		valueText.setTextSize(32);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(valueText, params);

		// The SeekBar itself.
		slider = new SeekBar(context);
		slider.setOnSeekBarChangeListener(this);
		layout.addView(slider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// If a value for this preference has been previously stored,
		// set the SeekBar to it. Otherwise, use the default preference
		// value.
		if (shouldPersist()) {
			// The stored value is in displayed units, so minValue is taken off to get slider
			// progress. For example, a stored 25 with min 10 gives progress 15.
			value = getPersistedInt(defaultValue + minValue) - minValue;
		}

		// Max is set before progress so the progress is not clamped against an older, smaller max.
		slider.setMax(maxValue);
		slider.setProgress(value);

		// Update the text that represents the SeekBar's value.
		String t = String.valueOf(value + minValue);
		valueText.setText(suffix == null ? t : t.concat(suffix));

		return layout;
	}

	/**
	 * Called when the Dialog's View is bound.
	 */
	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		slider.setMax(maxValue);
		slider.setProgress(value);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		if (restore) {
			// When nothing is persisted, the slider starts at 0, which is the minimum.
			value = shouldPersist() ? getPersistedInt(this.defaultValue + minValue) - minValue : 0;
		} else {
			// The default is used as progress exactly as given, and it must be an Integer.
			value = (Integer) defaultValue;
		}
	}

	/**
	 * Called when the state of the SeekBar has changed in order to keep the
	 * text that represents its current value accurate.
	 */
	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		// Progress is shifted back up by minValue before it is shown and stored.
		String t = String.valueOf(value + minValue);
		valueText.setText(suffix == null ? t : t.concat(suffix));

		if (shouldPersist()) {
			persistInt(value + minValue);
		}

		// Change listeners get the raw slider progress, without minValue added.
		callChangeListener(new Integer(value));
	}

	public void onStartTrackingTouch(SeekBar seek) {
	}

	public void onStopTrackingTouch(SeekBar seek) {
	}

	/**
	 * This is the slider range after the minValue shift, not the displayed maximum.
	 */
	public void setMax(int max) {
		this.maxValue = max;
	}

	public int getMax() {
		return maxValue;
	}

	/**
	 * Takes a slider position, not a displayed value. The slider is only updated once the dialog
	 * view exists.
	 */
	public void setProgress(int progress) {
		this.value = progress;
		if (slider != null) {
			slider.setProgress(progress);
		}
	}

	public int getProgress() {
		return value;
	}
}
