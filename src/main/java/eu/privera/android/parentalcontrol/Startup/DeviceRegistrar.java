package eu.privera.android.parentalcontrol.Startup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.server.ServerRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class for registering device to the server
 */
public class DeviceRegistrar {
    // private variables
    private ServerRequests server; // object for work with server
    /**
     *
     * @param context application context
     */
    public DeviceRegistrar(Context context){
        // One request helper per registrar; it is built from the given context and reused for
        // every call.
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
        // Unknown codes fall through and give an empty string, so the log line then carries only
        // its prefix.
        switch(code){
            case 1:
                message = context.getString(R.string.fragment_login_java_dialog_message_error_add_dev_error_login) + "\n";
                break;
            case 2:
                message = context.getString(R.string.fragment_login_java_dialog_message_error_add_dev_invalid_app_mod) + "\n";
                break;
            case 3:
                message = context.getString(R.string.fragment_login_java_dialog_message_error_add_dev_invalid_gcm_token) + "\n";
                break;
            case 4:
                message = context.getString(R.string.fragment_login_java_dialog_message_error_add_dev_db_error) + "\n";
                break;
        }
        return message;
    }

    /**
     * register device to server
     * @param context application context
     * @param user user email
     * @param password user password
     * @param appMode application mode
     * @return true if device is registered, false otherwise
     */
    public boolean registerDevice(Context context, String user, String password, int appMode)
    {
        int i;
        boolean registerDone = true;
        ParentalSettings settings = ParentalSettings.getInstance(context);
        // get device parameters
        String gcmToken = FirebaseInstanceId.getInstance().getToken();
        // Without a push token (none yet, or empty) no device is registered.
        if(gcmToken == null || "".equals(gcmToken)){
            // error retrive token
            Log.d("ERROR REG DEV", ">>>>>>>>>>>>>> Error retrieving GCM token");
            return false;
        }
        String devMarca = Build.MANUFACTURER;
        String devModel = Build.MODEL;
        String devSystem = "Android";
        String devSystemVer = Build.VERSION.RELEASE;
        // Stays empty when the package lookup fails, and registration still goes ahead with an
        // empty version.
        String appVersion = "";
        try {
            PackageManager pkManager = context.getPackageManager();
            appVersion = pkManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // register device to the server
        JSONObject serverReply = server.addDevice(user, password, gcmToken, appMode, devMarca, devModel, devSystem, devSystemVer, appVersion);
        // A null reply means no usable answer came back, so the result is false whatever happened
        // before.
        if (serverReply == null)
        {
            Log.d("ERROR REG DEV", ">>>>>>>>>>>>>> JSON replay null");
            registerDone = false;
        } else
        {
            try
            {
                String info = serverReply.getString("info");
                // The "info" field picks the outcome; only "success" may set the result back to
                // true.
                switch(info){
                    case "success":
                        long userId = serverReply.getLong("uid");
                        long devId = serverReply.getLong("devid");
                        String devToken =  serverReply.getString("devtoken");

                        Log.d("MSG", ">>>>>>>>>>>>>> REGISTER DEVICE SUCCESS");
                        Log.d("UID", ">>>>>>>>>>>>>> " + userId);
                        Log.d("DEVID", ">>>>>>>>>>>>>> " + devId);
                        Log.d("GCMTOKEN", ">>>>>>>>>>>>>> " + gcmToken);

                        // Device id, push token and device token are stored only after all three
                        // fields were read, so a missing field leaves settings untouched.
                        settings.setDevId(devId);
                        settings.setGcmToken(gcmToken);
                        settings.setDevToken(devToken);
                        registerDone = true;
                        break;
                    case "fail":
                        JSONArray jsonErrors = serverReply.getJSONArray("errors");
                        // Every error in the list is logged on its own; the result is false even
                        // when the list is empty.
                        for(i = 0; i < jsonErrors.length(); i++){
                            int code = jsonErrors.getJSONObject(i).getInt("error");
                            Log.d("ERROR REG DEV", "!!!!!!!!!!!!!! ERROR - " + getErrorMessage(context, code));
                        }
                        registerDone = false;
                        break;
                    case "network":
                        registerDone = false;
                        Log.d("ERROR REG DEV", ">>>>>>>>>>>>>> SERVER DOWN");
                        break;
                    // Any info value the server does not name is handled the same as "network".
                    default:
                        registerDone = false;
                        Log.d("ERROR REG DEV", ">>>>>>>>>>>>>> SERVER DOWN");
                }
            } catch (JSONException e)
            {
                // A missing or malformed field ends here, and the device counts as not registered.
                e.printStackTrace();
                registerDone = false;
            }
        }
        return registerDone;
    }
}
