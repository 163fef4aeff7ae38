/*
 * Combines two NumberSpinner views from its layout into an hour and minute picker. After inflation
 * it bounds them to 0–23 and 0–59, and it reads or sets each part separately.
 */
package eu.privera.android.parentalcontrol.Settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import eu.privera.android.parentalcontrol.R;

public class TimeSpinner extends LinearLayout  {

    private NumberSpinner hourSpinner;
    private NumberSpinner minuteSpinner;

    public TimeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public TimeSpinner(Context context) {
        super(context);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fragment_settings_time_spinner_view, this);
    }

    public int getHour() {
        // Kept within 0 to 23 by the hour spinner's wrapping once its bounds are set.
        return hourSpinner.getValue();
    }

    public int getMinute() {
        return minuteSpinner.getValue();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        hourSpinner = (NumberSpinner) findViewById(R.id.fragment_settings_time_spinner_view_hour);
        minuteSpinner = (NumberSpinner) findViewById(R.id.fragment_settings_time_spinner_view_minute);

        // Bounds are set here because the child spinners exist only after inflation; before this
        // point they keep NumberSpinner's full int range.
        hourSpinner.setMinimumValue(0);
        hourSpinner.setMaximumValue(23);

        minuteSpinner.setMinimumValue(0);
        minuteSpinner.setMaximumValue(59);
    }



    @Override
    public void setEnabled(boolean enabled) {
        hourSpinner.setEnabled(enabled);
        minuteSpinner.setEnabled(enabled);
    }

    public void setHour(int hour) {
        // Out-of-range hours are ignored and the current value stays, e.g. 24 changes nothing,
        // whereas NumberSpinner.setValue on its own would wrap 24 to 0.
        if (hour >= 0 && hour <= 23) {
            hourSpinner.setValue(hour);
        }
    }

    public void setMinute(int minute) {
        // Same rule for minutes: 60 is dropped instead of wrapping to 0.
        if (minute >= 0 && minute <= 59) {
            minuteSpinner.setValue(minute);
        }
    }

}
