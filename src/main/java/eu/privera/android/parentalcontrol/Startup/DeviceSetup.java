package eu.privera.android.parentalcontrol.Startup;

import android.content.Context;
import android.util.SparseArray;

import eu.privera.android.parentalcontrol.Settings.License.LicenseUpdater;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;

/**
 * Registers device to server and perform all needed Updates.
 * <p/>
 */

public class DeviceSetup {

    /**
     * Fields below are set once in the constructor and reused by every register call.
     */
    private Context context;
    private SparseArray<String> errors;
    private ParentalSettings settings;

    private DeviceRegistrar deviceRegistrar;
    private TimeZoneUpdater timeZoneUpdater;
    private LicenseUpdater licenseUpdater;

    public DeviceSetup(Context context) {

        this.context = context;
        errors = new SparseArray<>();
        settings = ParentalSettings.getInstance(this.context);

        deviceRegistrar = new DeviceRegistrar(context);
        timeZoneUpdater = new TimeZoneUpdater(context);
        licenseUpdater = new LicenseUpdater(context);
    }

    /**
     * Set up device.
     * <p/>
     * Registers the device, updates its time zone and updates the license.
     *
     * @param appMode  application mode
     * @param email    account e-mail
     * @param password account password
     * @return array of errors
     */
    SparseArray<String> register(int appMode, String email, String password) {

        // Each call reports its own errors: a retry after a failed setup starts with none.
        errors.clear();
        // Any failure clears the pending-setup flag that login set just before this call.
        if (!deviceRegistrar.registerDevice(context, email, password, appMode)) {
            errors.put(2, "Error Register device");
            settings.setPendingSetup(false);
        }

        if (!timeZoneUpdater.updateTimeZone(context, settings.getUserId(), settings.getDevToken())) {
            // SparseArray iterates by ascending key, so this time-zone message (key 1) comes
            // before the registration one (key 2).
            errors.put(1, "Error updating time zone");
            settings.setPendingSetup(false);
        }

        if (!licenseUpdater.updateLicense(context, email, settings.getToken(), settings.getDevId())) {
            errors.put(3, "Error getting license");
            settings.setPendingSetup(false);
        }

        // The same instance is cleared on the next call, so callers must read it before
        // registering again.
        return errors;
    }
}
