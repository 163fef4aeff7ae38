/*
 * Static helpers for the settings screens: a lookup from a day index to a localized name, and a
 * non-cancelable info dialog that can be shown directly or used to report accumulated error
 * messages.
 */
package eu.privera.android.parentalcontrol.Settings;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.R;

public class SettingsHelper {

	public static String getDayName(Context context, int day) {
		final String name;
		// Indices 0 to 7 each map to their own string resource; any other value yields an empty
		// string instead of failing.
		switch (day)
		{
			case 0:
				name = context.getString(R.string.day_of_week_0);
				break;
			case 1:
				name = context.getString(R.string.day_of_week_1);
				break;
			case 2:
				name = context.getString(R.string.day_of_week_2);
				break;
			case 3:
				name = context.getString(R.string.day_of_week_3);
				break;
			case 4:
				name = context.getString(R.string.day_of_week_4);
				break;
			case 5:
				name = context.getString(R.string.day_of_week_5);
				break;
			case 6:
				name = context.getString(R.string.day_of_week_6);
				break;
			case 7:
				name = context.getString(R.string.day_of_week_7);
				break;
			default:
				name = "";
				break;
		}
		return name;
	}

	public static void showInfoDialog(Context context, String title, String text) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable, so the back key and taps outside do nothing, and only the button closes
		// the dialog.
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.dialog_info);

		ImageView dialogIcon = (ImageView) dialog.findViewById(R.id.dialog_info_icon);
		TitleTextView dialogTitle = (TitleTextView) dialog.findViewById(R.id.dialog_info_title);
		TextView messageField = (TextView) dialog.findViewById(R.id.dialog_info_message);
		Button dialogButton = (Button) dialog.findViewById(R.id.dialog_info_button);

		// The icon is always the danger drawable, whatever the message.
		dialogIcon.setImageResource(R.drawable.danger_icon);
		dialogTitle.setText(title);
		messageField.setText(text);
		// Padding is given in raw pixels, not dp.
		messageField.setPadding(10, 3, 10, 3);

		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		Log.d("DialogWindow", "@@@@@@@@@@@@@@@ Showing alert dialog: " + text);
		dialog.show();
	}

	/**
	 * Shows the errors a load collected, one message each, in one error dialog, and clears them;
	 * nothing is shown when there are none.
	 */
	public static void showErrors(Context context, SparseArray<String> errors) {
		if (errors.size() > 0) {
			// Messages are joined in ascending key order, as SparseArray keeps them, with nothing
			// inserted between them.
			String message = "";
			for (int i = 0; i < errors.size(); i++) {
				message += errors.valueAt(i);
			}
			showInfoDialog(context, context.getString(R.string.error_title), message);
			// Cleared after showing, so the same errors are not reported again on the next call.
			errors.clear();
		}
	}
}
