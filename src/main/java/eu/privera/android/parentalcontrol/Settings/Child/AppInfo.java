/*
 * Holds one launcher app's package name, display label, icon and access status; only the status
 * can change after construction.
 */
package eu.privera.android.parentalcontrol.Settings.Child;

import android.graphics.drawable.Drawable;

public class AppInfo {

    private String packageName = "";
    private String label = "";
    private Drawable icon;
    /**
     * Status codes: 1 allow, 2 default, 3 block, 4 default allow, as assigned by
     * InstalledAppsLoader.
     */
    private int status;

    public AppInfo(String packageName, String label, Drawable icon, int status) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
        this.status = status;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    //1=allow, 2=default, 3=block, 4=default allow
    public int getStatus() {
        return status;
    }
}
