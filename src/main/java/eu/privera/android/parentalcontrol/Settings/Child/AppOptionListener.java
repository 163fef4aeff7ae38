/*
 * Callback through which an app list row reports its chosen option.
 */
package eu.privera.android.parentalcontrol.Settings.Child;

public interface AppOptionListener {
    void onAppOptionChanged(int appItemIndex, int setting);
}
