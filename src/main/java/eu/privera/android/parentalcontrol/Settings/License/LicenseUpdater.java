/*
 * Fetches a device's license from the server and applies it locally, either on the calling thread
 * through updateLicense or on a background thread through requestUpdate. A successful reply goes
 * to a LicenseController, which sets status and expiry, saves them to ParentalSettings and stores
 * the device status; the same reply can also replace the stored password. requestUpdate wraps the
 * call in an AsyncTask whose result reaches the caller's LicenseCallback on the UI thread. Error
 * replies are only logged, with their codes turned into text by buildErrorMessage.
 */
package eu.privera.android.parentalcontrol.Settings.License;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.server.ServerRequests;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseUpdater {
    private final String logTag = this.getClass().getSimpleName();

    private Context context;
    private ServerRequests serverApi;
    private LicenseController controller;
    private ParentalSettings settings;

    public LicenseUpdater(Context context) {
        this.context = context;
        this.serverApi = new ServerRequests(context);
        // Creating the controller already runs checkLicense, so building an updater can reset and
        // save an expired stored license before any server call.
        this.controller = new LicenseController(context);
        this.settings = ParentalSettings.getInstance(context);
    }

    // Update license status and expiry from the server
    // Returns false when there is no reply or the server reports an error
    public boolean updateLicense(Context context, String email, String token, long devId) {
        boolean result = true;
        JSONObject json;
        // Runs on the calling thread; requestUpdate reaches this from doInBackground.
        json = serverApi.requestLicense(email, token, devId);

        if (json == null) {
            result = false;
            Log.d("ERROR RECEIVE LICENSE", ">>>>>>>>>>>>>> JSON replay null");
        }
        else
        {
            // Reply received
            try {
                String info;
                info = json.getString("info");
                // The info field picks the outcome: success applies the license, fail logs each
                // error code, and network or any other value is logged as server down; every
                // branch except success sets result to false.
                switch (info) {
                    case "success":
                        int license;
                        int devStatus;
                        DateTime licenseEnd;
                        license = json.getInt("license");
                        // Parsed in the default time zone and only in this exact pattern with
                        // milliseconds; a mismatch throws before applyLicense runs, so nothing is
                        // applied.
                        licenseEnd = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS")
                                .parseDateTime(json.getString("licenseEnd"));
                        devStatus = json.getInt("devStatus");
                        // Applied before pwdchange is read, so a reply without that field still
                        // leaves the new license saved while the JSONException skips the password
                        // step.
                        controller.applyLicense(license, licenseEnd, devStatus);
                        long pwdChange;
                        pwdChange = json.getLong("pwdchange");
                        // The reply's counter is compared with the one stored by the last password
                        // update; only in application mode 2 is the reply's password copied, and
                        // saving the counter stops the same change being applied again.
                        if (pwdChange != settings.getPasswordChange() &&
                                settings.getApplicationMode() == 2) {
                            // Change password
                            String password;
                            password = json.getString("password");
                            settings.setPassword(password);
                            settings.setPasswordChange(pwdChange);
                            Log.d("MSG", ">>>>>>>>>>>>>> PASSWORD UPDATED");
                        }

                        Log.d("MSG", ">>>>>>>>>>>>>> UPDATE RECEIVE LICENSE SUCCESS");
                        Log.d("MSG", ">>>>>>>>>>>>>> LICENSE: " + license );
                        Log.d("MSG", ">>>>>>>>>>>>>> LICENSE END: " + licenseEnd.toString() );
                        break;
                    case "fail":
                        JSONArray jsonArray;

                        jsonArray = json.getJSONArray("errors");
                        // One log line per entry of the errors array; the codes affect nothing
                        // beyond the false result.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            int error;
                            error = jsonArray.getJSONObject(i).getInt("error");

                            Log.d("ERROR RECEIVE LICENSE", "!!!!!!!!!!!!!! ERROR - " + buildErrorMessage(context,error));
                        }
                        result = false;
                        break;
                    case "network":
                        Log.e("ERROR RECEIVE LICENSE", ">>>>>>>>>>>>>> SERVER DOWN");
                        result = false;
                        break;
                    default:
                        Log.e("ERROR RECEIVE LICENSE", ">>>>>>>>>>>>>> SERVER DOWN");
                        result = false;
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    // AsyncTask for request to server to check license
    private class LicenseUpdateTask extends AsyncTask<String, Void, Void> {

        /**
         * Set once by the constructor; onPostExecute calls it without a null check, so
         * requestUpdate needs a non-null callback.
         */
        LicenseCallback listener = null;
        /**
         * Written in doInBackground on the worker thread and read in onPostExecute, which
         * AsyncTask runs only after doInBackground returns.
         */
        private boolean success = false;

        LicenseUpdateTask(LicenseCallback listener) {
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(String... params) {

            String email;
            String token;
            long devId;
            email = params[0];
            token = params[1];
            // The id travels as text because the task's parameters are Strings; requestUpdate
            // builds it with String.valueOf, so parsing gives back the same long.
            devId = Long.parseLong(params[2]);

            success = updateLicense(context, email, token, devId);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(logTag,"~~~~~~~~~~~~ LICENSE UPDATED 1 ");
            listener.onLicenseChecked(success);
        }
    }

    // Request checking license with server
    public void requestUpdate(String email, String token, long devId, LicenseCallback callback) {
        // Returns at once; the check's outcome arrives later through callback.onLicenseChecked.
        new LicenseUpdateTask(callback).execute(email, token, String.valueOf(devId));
    }

    /**
     * Maps codes 1 and 2 to localized messages followed by a newline; any other code gives an
     * empty string.
     */
    private String buildErrorMessage(Context context, int error) {
        String errorMessage = "";
        switch(error) {
            case 1:
                errorMessage += context.getString(R.string.message_error_update_timezone_error_db) +
                        "\n";
                break;
            case 2:
                errorMessage += context.getString(R.string.message_error_update_timezone_incorrect_credentials) +
                        "\n";
                break;
            default:
                break;
        }
        return errorMessage;
    }


}
