package eu.privera.android.parentalcontrol.Settings;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for the titles of screens and dialogs; it shows its text in bold, keeping the typeface
 * family set in XML.
 */
public class TitleTextView extends TextView {

	public TitleTextView(Context context) {
		super(context);
		applyTitleStyle();
	}

	public TitleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTitleStyle();
	}

	public TitleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyTitleStyle();
	}

	private void applyTitleStyle() {
		// This runs after super, so any typeface set by XML attributes is already applied. Passing
		// it back changes only the style and keeps the family.
		setTypeface(getTypeface(), Typeface.BOLD);
	}
}
