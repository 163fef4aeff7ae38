/*
 * Decides which screen opens when the app starts. It makes sure a Devices folder exists in
 * internal storage, checks the stored license, and sends a first-time user to FirstTimeActivity.
 * Otherwise it starts an asynchronous license update and opens the disabled-device screen for
 * device status 0, the child device picker in application mode 1, or the task list in any other
 * mode.
 */
package eu.privera.android.parentalcontrol.Startup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import eu.privera.android.parentalcontrol.Child.TasksListActivity;
import eu.privera.android.parentalcontrol.Parent.SelectChildDeviceActivity;
import eu.privera.android.parentalcontrol.Settings.License.LicenseCallback;
import eu.privera.android.parentalcontrol.Settings.License.LicenseController;
import eu.privera.android.parentalcontrol.Settings.License.LicenseUpdater;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;

import java.io.File;

// Startup activity that routes to the proper screen
public class StartActivity extends AppCompatActivity implements LicenseCallback {

    private ParentalSettings settings;
    private final String logTag = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = ParentalSettings.getInstance(getApplicationContext());
        LicenseController licenseController = new LicenseController(getApplicationContext());
        LicenseUpdater licenseUpdater = new LicenseUpdater(getApplicationContext());

        // create folder for images and videos of devices
        File devicesFolder = new File(getFilesDir() + "/Devices");
        // mkdir creates only this one level under the files directory; a failure is logged and
        // startup continues.
        if (!devicesFolder.exists()) {
            if (devicesFolder.mkdir()) { //directory is created;
                Log.d(logTag,">>>>>>>>>> Devices Folder created");
            } else {
                Log.e(logTag,"!!!!!!!!!!! I cannot create Devices folder");
            }
        }

        licenseController.checkLicense();

        if (settings.isFirstTimeStart()) {
            Intent intent = new Intent(this, FirstTimeActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Runs asynchronously, so the device status read next is the value stored before this
            // update, not the one in the server's reply.
            licenseUpdater.requestUpdate(settings.getEmail(), settings.getToken(), settings.getDevId(), this);

            // Device status
            int status = settings.getDeviceStatus();

            if (status == 0) {
                Intent intent = new Intent(StartActivity.this, DisabledDeviceActivity.class);
                startActivity(intent);
            } else {
                if (settings.getApplicationMode() == 1) {
                    Intent intent = new Intent(StartActivity.this, SelectChildDeviceActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(StartActivity.this, TasksListActivity.class);
                    startActivity(intent);
                }
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finish this activity when returning to it after the first start
        if (settings.isFirstTimeStart() == false) {
            finish();
        }
    }

    @Override
    public void onLicenseChecked(boolean isSuccess) {

    }
}
