/*
 * Holds a four-part version and packs it into one long by decimal place value; for example 1, 2, 3
 * and revision 0.5 store revision 5 and encode as 10203005.
 */
package eu.privera.android.parentalcontrol.Settings.License;

public class AppVersion {
    private int major;
    private int minor;
    private int patch;
    private int revision;

    public AppVersion(int major, int minor, int patch, double revision) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.revision = (int) (revision * 10.0);
    }

    public int getMinor() {
        return minor;
    }

    public long encode() {
        return (major * 10000000L) + (minor * 100000L) + (patch * 1000L) + revision;
    }

}
