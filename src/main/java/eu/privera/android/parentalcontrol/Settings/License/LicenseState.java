package eu.privera.android.parentalcontrol.Settings.License;

import org.joda.time.DateTime;

/**
 * Container class for license state informations
 * (expiry time, locked state, demo mode)
 */
public class LicenseState {
    private DateTime expiry;
    private boolean enabled;
    private boolean restricted;
    private boolean demo;

    /**
     * A new state is disabled, unrestricted and not demo, and its expiry is the creation time
     * until the controller sets one.
     */
    public LicenseState() {
        this.expiry = new DateTime();
        this.enabled = false;
        this.restricted = false;
        this.demo = false;
    }

    /**
     * Return expiry date and time
     * @return Expiry date and time
     */
    public DateTime getExpiry() {
        return expiry;
    }

    /**
     * Set expiry date and time
     * @param expiry Expiration date and time of a license
     */
    public void setExpiry(DateTime expiry) {
        this.expiry = expiry;
    }

    /**
     * Set license enabled state
     * @param enabled State whether license is enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The controller sets this for statuses 1 and 2 and clears it for 0.
     */
    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setDemo(boolean demo) {
        this.demo = demo;
    }

    public boolean isDemo() {
        return demo;
    }
}
