/*
 * Fetches the parent password from the server on a background AsyncTask and stores it, with its
 * change value, in ParentalSettings. syncPassword reads the user id and device token on the
 * calling thread and passes them as strings. The task parses the id back to a long, calls
 * ServerRequests.requestPassword and branches on the reply's "info" field. Nothing is reported
 * back to the caller; every failure is only logged.
 */
package eu.privera.android.parentalcontrol.Settings.Child;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.server.ServerRequests;

public class PasswordSyncer {

    private final String tag = this.getClass().getSimpleName();
    private Context context;
    private ParentalSettings settings;

    //constructor
    public PasswordSyncer(Context context) {
        this.context = context;
        this.settings = ParentalSettings.getInstance(this.context);
    }

    public void syncPassword() {
        PasswordSyncTask syncTask = new PasswordSyncTask();
        // Parameter order is fixed: index 0 is the user id, index 1 the device token.
        syncTask.execute(String.valueOf(this.settings.getUserId()), this.settings.getDevToken());
    }

    private class PasswordSyncTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            String userId = params[0];
            String userToken = params[1];

            ServerRequests serverRequests = new ServerRequests(context);
            // When offline no request is made and the stored password stays as it is.
            if (serverRequests.isOnline()) {
                long id = Long.parseLong(userId);

                JSONObject json = serverRequests.requestPassword(id, userToken);
                if (json == null) {
                    Log.d(tag, ">>>>>>>>>>>>>> JSON replay null");
                } else {
                    setMessage(json);
                }

            } else {
                Log.d(tag, ">>>>>>>>>>>>>> JSON replay null");

            }

            return null;
        }


        private void setMessage(JSONObject json) {

            try {
                assert json != null;
                // A "success" reply carries "password" and "pwdchange". A "fail" reply carries an
                // "errors" array of objects with a numeric "error". "network" and any other value
                // are logged as server down. A missing key throws JSONException, which the catch
                // below absorbs.
                switch (json.getString("info")) {
                    case "success":

                        String password = json.getString("password");
                        // Both values are read before either is written, so a reply missing
                        // "pwdchange" leaves the stored password untouched.
                        long pwdChange = json.getLong("pwdchange");

                        //set password received from server
                        PasswordSyncer.this.settings.setPassword(password);
                        PasswordSyncer.this.settings.setPasswordChange(pwdChange);

                        Log.d(tag, ">>>>>>>>> SUCCESS Updating Password ");
                        break;

                    case "fail":
                        JSONArray errorsArray = json.getJSONArray("errors");
                        for (int i = 0; i < errorsArray.length(); i++) {
                            JSONObject error = errorsArray.getJSONObject(i);
                            int errNum = error.getInt("error");
                            Log.d(tag, "!!!!!!!!!!!!!! ERROR - " + errNum);

                        }
                        break;

                    case "network":
                        Log.e(tag, ">>>>>>>>>>>>>> SERVER DOWN");
                        break;

                    default:
                        Log.e(tag, ">>>>>>>>>>>>>> SERVER DOWN");
                        break;
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }
}
