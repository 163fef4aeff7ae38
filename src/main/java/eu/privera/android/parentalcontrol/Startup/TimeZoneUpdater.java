package eu.privera.android.parentalcontrol.Startup;

import android.content.Context;
import android.util.Log;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.server.ServerRequests;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class for updating the device time zone on the server
 */
public class TimeZoneUpdater {
    // private variables
    private ServerRequests server; // object for work with server
    /**
     *
     * @param context application context
     */
    public TimeZoneUpdater(Context context){
        // One request helper is built from the context and reused for each update.
        server = new ServerRequests(context);
    }

    /**
     * get error message by error code
     * @param context application context
     * @param code error code
     * @return error message coresponding to the error code
     */
    private String getErrorMessage(Context context, int code){
        String message = "";
        // Codes other than 1 and 2 give an empty message.
        switch(code){
            case 1:
                message = context.getString(R.string.message_error_update_timezone_error_db) + "\n";
                break;
            case 2:
                message = context.getString(R.string.message_error_update_timezone_incorrect_credentials) + "\n";
                break;
        }
        return message;
    }

    /**
     * update device time zone on server
     * @param context application context
     * @param userId user id
     * @param devToken device token
     * @return true if time zone is updated, false otherwise
     */
    public boolean updateTimeZone(Context context, long userId, String devToken)
    {
        int i;
        boolean updateDone = true;
        // get device time zone
        String currentTimeZone = TimeZone.getDefault().getID();
        // send time zone to the server
        JSONObject serverReply = server.updateTimeZone(userId, devToken, currentTimeZone);
        // A null reply is counted as a failed update.
        if (serverReply == null)
        {
            Log.d("ERROR REG DEV", ">>>>>>>>>>>>>> JSON replay null");
            updateDone = false;
        } else
        {
            try
            {
                String info = serverReply.getString("info");
                // Only "success" reports the update as done; "network" and any unknown value are
                // treated as a server outage.
                switch(info){
                    case "success":
                        Log.d("MSG", ">>>>>>>>>>>>>> UPDATE TIME ZONE SUCCESS");
                        updateDone = true;
                        break;
                    case "fail":
                        JSONArray jsonErrors = serverReply.getJSONArray("errors");
                        // Each server error is logged on its own line.
                        for(i = 0; i < jsonErrors.length(); i++){
                            int code = jsonErrors.getJSONObject(i).getInt("error");
                            Log.d("ERROR REG DEV", "!!!!!!!!!!!!!! ERROR - " + getErrorMessage(context, code));
                        }
                        updateDone = false;
                        break;
                    case "network":
                        Log.e("ERROR REG DEV", ">>>>>>>>>>>>>> SERVER DOWN");
                        updateDone = false;
                        break;
                    default:
                        Log.e("ERROR REG DEV", ">>>>>>>>>>>>>> SERVER DOWN");
                        updateDone = false;
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
                // A reply that cannot be read is counted as a failed update.
                updateDone = false;
            }
        }
        return updateDone;
    }
}
