package eu.privera.android.parentalcontrol.Settings.License;

import android.content.Context;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeEventScheduler;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;

import org.joda.time.DateTime;

public class LicenseController {

    private Context context;
    private int status;

    private LicenseState state;
    private ParentalSettings settings;

    // Screen forced and scheduled locking
    private TimeEventScheduler screenLock;

    /**
     * Applies the lock profile for the status. Any value other than 1 or 2 falls back to unlocked,
     * which stores status 0.
     */
    public void setStatus(int status) {
        this.status = status;
        switch (status) {
            case 0:
                applyUnlocked();
                break;
            case 1:
                applyDemoLock();
                break;
            case 2:
                applyPaidLock();
                break;
            default:
                applyUnlocked();
                break;
        }
    }

    /**
     * Method for applying license status
     * @param license Status of a license (0, 1 or 2)
     * @param expiry Expiration date and time of a license
     * @param devStatus Device status (active, inactive)
     */
    public void applyLicense(int license, DateTime expiry, int devStatus) {
        // updateExpiry sets status and expiry in state before saveState writes them, so this order
        // matters; the device status is stored last.
        updateExpiry(license, expiry);
        saveState();
        settings.setDeviceStatus(devStatus);
    }

    /**
     * Update license expiry
     * @param license Status of a license (0, 1 or 2)
     * @param expiry Expiration date and time of a license
     * @return Whether expiry date is outdated
     */
    public boolean updateExpiry(int license, DateTime expiry) {
        boolean outdated = false;

        // An expired licence is reset to status 0 with an expiry in year 3000, so the next check
        // no longer sees it as outdated.
        if (expiry.isBefore(new DateTime())) {
            // License expired
            expiry = new DateTime().withYear(3000);
            getState().setExpiry(expiry);
            setStatus(0);
            outdated = true;
        } else {
            setStatus(license);
            setExpiry(expiry);
        }

        return outdated;
    }

    /**
     * Method for getting text label for license status
     * @param status Status of a license (0, 1 or 2)
     * @return License status text label
     */
    public String getStatusLabel(int status) {
        // Status values other than 0, 1 and 2 give an empty label.
        String statusText = "";

        switch (status) {
            case 0:
                statusText = context.getString(R.string.fragment_parent_child_license_0);
                break;
            case 1:
                statusText = context.getString(R.string.fragment_parent_child_license_1);
                break;
            case 2:
                statusText = context.getString(R.string.fragment_parent_child_license_2);
                break;
            default:
                break;
        }
        return statusText;
    }

    /**
     * @return Status of a license (0, 1 or 2)
     */
    public int getStatus() {
        return status;
    }

    /**
     * Return license expiry date-time
     * @return Expiry DateTime
     */
    public DateTime getExpiry() {
        return this.state.getExpiry();
    }

    /**
     * Set license expiry date-time
     * @param expiry Expiry DateTime
     */
    public void setExpiry(DateTime expiry) {
        this.state.setExpiry(expiry);
    }

    /**
     * Return license state object
     * @return License state
     */
    public LicenseState getState() {
        return this.state;
    }

    /**
     * Status 0 clears the restriction and uses scheduleAll instead of the filtered schedule used
     * by statuses 1 and 2.
     */
    private void applyUnlocked() {
        state.setEnabled(true);
        state.setRestricted(false);
        screenLock.scheduleAll();
        state.setDemo(false);
        status = 0;
    }

    /**
     * Demo and paid differ only in the demo flag. Both restrict and filter the schedule by the
     * daily setting.
     */
    private void applyDemoLock() {
        state.setEnabled(true);
        state.setRestricted(true);
        screenLock.scheduleFiltered(settings.isSchedulerDaily());
        state.setDemo(true);
        status = 1;
    }

    private void applyPaidLock() {
        state.setEnabled(true);
        state.setRestricted(true);
        screenLock.scheduleFiltered(settings.isSchedulerDaily());
        state.setDemo(false);
        status = 2;
    }

    /**
     * The constructor ends by running checkLicense, so every new controller reads the stored
     * licence, reschedules locks and may rewrite the stored values.
     */
    public LicenseController(Context context) {
        this.context = context;
        this.state = new LicenseState();
        this.settings = ParentalSettings.getInstance(context);
        this.screenLock = new TimeEventScheduler(context);
        // Check the stored license on creation
        checkLicense();
    }

    /**
     * Re-applies the stored subscription. Only an expired one is written back, as status 0 with
     * the year 3000 expiry.
     */
    public void checkLicense() {
        boolean outdated = updateExpiry(settings.getSubscription(), settings.getSubscriptionEnding());
        if (outdated) {
            // If license outdated save the reset state
            saveState();
        }
    }

    public void saveState() {
        settings.setSubscription(getStatus());
        settings.setSubscriptionEnding(getExpiry());
    }
}
