package eu.privera.android.parentalcontrol.Settings;

/**
 * One row of a settings menu: the type id the create methods switch on, the shown label and the
 * name of its drawable, e.g. "drawable/hourglass_icon", which callers resolve with getIdentifier.
 */
public class SettingItem {

	private int id;
	private String label;
	private String iconName;

	/**
	 * Nothing is checked here. Callers pass iconName to getIdentifier, which returns 0 when no
	 * drawable has that name.
	 */
	public SettingItem(int id, String label, String iconName) {
		this.id = id;
		this.label = label;
		this.iconName = iconName;
	}

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getIconName() {
		return iconName;
	}
}
