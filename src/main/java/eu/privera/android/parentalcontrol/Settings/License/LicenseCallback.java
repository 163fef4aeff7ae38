package eu.privera.android.parentalcontrol.Settings.License;

/**
 * Callback invoked when the license check with the server finishes
 */
public interface LicenseCallback {
    /**
     * Called when the license check with the server finishes
     * @param isSuccess Whether the server reply was processed successfully
     */
    void onLicenseChecked(boolean isSuccess);
}
