/*
 * A compound view that shows an integer between two inclusive bounds as a two-digit label with a
 * decrement and an increment button, where stepping past either bound wraps to the other. The
 * constructor reads the bounds and a button size from XML attributes and inflates the child layout
 * into this view. onFinishInflate then finds the children, sizes them from the button size and
 * wires both buttons to setValue. setValue is the one place that changes and shows the value, and
 * the saved-state methods keep it in a Bundle next to the parent's state so it survives
 * recreation.
 */
package eu.privera.android.parentalcontrol.Settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class NumberSpinner extends LinearLayout {

	/**
	 * Bundle keys under which onSaveInstanceState stores the current value and the parent's own
	 * saved state; onRestoreInstanceState must read back the same keys.
	 */
	private static String selectedValueKey = "SelectedValue";
	private static String superStateKey = "SuperClass";

	/**
	 * Bounds default to the full int range, so until they are set, stepping effectively never
	 * wraps.
	 */
	private int minimumValue = Integer.MIN_VALUE;
	private int maximumValue = Integer.MAX_VALUE;
	private int value = 0;

	private ImageButton previousButton;
	private ImageButton nextButton;
	private TextView valueView;

	/**
	 * Button width in dp; the button height and the label text size are both derived from it in
	 * onFinishInflate.
	 */
	private int buttonSize;

	public NumberSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberSpinner);
		// Attributes are read by position in the NumberSpinner styleable array, so the attribute
		// order declared there must match these three reads.
		minimumValue = a.getInt(0, Integer.MIN_VALUE);
		maximumValue = a.getInt(1, Integer.MAX_VALUE);
		buttonSize = a.getInt(2, 35);
		inflateLayout(context);
		a.recycle();
	}

	public NumberSpinner(Context context) {
		super(context);
		inflateLayout(context);
	}

	private void inflateLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the layout's views as children of the spinner,
		// which onFinishInflate later looks up by id.
		inflater.inflate(R.layout.fragment_settings_number_spinner_view, this);
	}

	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		// Rounds dp times screen density, e.g. 35 dp at density 2.0 gives 70 px.
		return Math.round(dp * displayMetrics.density);
	}

	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		super.dispatchRestoreInstanceState(container);
	}

	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
		super.dispatchSaveInstanceState(container);
	}

	public int getValue() {
		return value;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		previousButton = (ImageButton) findViewById(R.id.fragment_settings_number_spinner_view_previous);
		LinearLayout.LayoutParams params = (LayoutParams) previousButton.getLayoutParams();
		params.width = dpToPx(buttonSize);
		// Integer division truncates before scaling: the default 35 gives 35/4 = 8, times 3 = 24
		// dp high, so the button is about three quarters as tall as it is wide.
		params.height = dpToPx(buttonSize / 4 * 3);
		previousButton.setLayoutParams(params);
		nextButton = (ImageButton) findViewById(R.id.fragment_settings_number_spinner_view_next);
		// The same params object is reused, so both buttons get the same width and height.
		nextButton.setLayoutParams(params);
		valueView = (TextView) findViewById(R.id.fragment_settings_number_spinner_view_value);
		// Text size is two thirds of the button size in dp, again truncated: 35/3 = 11, times 2 =
		// 22 dp.
		valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonSize / 3 * 2);

		previousButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setValue(value - 1);
			}
		});

		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setValue(value + 1);
			}
		});

		// Pushes the current value through setValue so the label shows it formatted and within the
		// bounds.
		setValue(value);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			// The parent receives only its own nested state; the value is restored after that,
			// through setValue, so it is wrapped against whatever bounds are in place at that
			// moment.
			super.onRestoreInstanceState(bundle.getParcelable(superStateKey));
			setValue(bundle.getInt(selectedValueKey));
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// The parent's state and the value go into one Bundle; restore unpacks that same shape and
		// passes any other Parcelable straight to the parent.
		bundle.putParcelable(superStateKey, super.onSaveInstanceState());
		bundle.putInt(selectedValueKey, value);
		return bundle;
	}

	@Override
	public void setEnabled(boolean enabled) {
		previousButton.setEnabled(enabled);
		nextButton.setEnabled(enabled);
		valueView.setEnabled(enabled);
	}

	public void setMaximumValue(int maximumValue) {
		// Changing a bound does not re-check the current value; the value is only wrapped on the
		// next setValue.
		this.maximumValue = maximumValue;
	}

	public void setMinimumValue(int minimumValue) {
		this.minimumValue = minimumValue;
	}

	// Values outside the range wrap around to the opposite bound
	public void setValue(int value) {
		// The pattern 00 pads to at least two digits: 5 shows as 05 and 123 stays 123. With bounds
		// 0 and 59, asking for 60 stores 0 and asking for -1 stores 59.
		NumberFormat formatter = new DecimalFormat("00");
		if (value < minimumValue) {
			this.value = maximumValue;
			valueView.setText(formatter.format(this.value));
		} else if (value > maximumValue) {
			this.value = minimumValue;
			valueView.setText(formatter.format(this.value));
		} else {
			this.value = value;
			valueView.setText(formatter.format(this.value));
		}
	}

}
