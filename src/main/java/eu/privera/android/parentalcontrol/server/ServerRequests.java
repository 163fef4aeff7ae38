/*
 * Builds one form-encoded request per server operation, sends it through a shared JsonHttpClient
 * and returns that client's parsed reply. Each request method first adds a "tag" naming the
 * operation, then its own fields, and posts to one of several endpoints. Several endpoints serve
 * more than one tag. Some calls identify the caller by user id and device token, others by email
 * with a password or a password token. isOnline only checks the device's active network and sends
 * nothing.
 */
package eu.privera.android.parentalcontrol.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Prepared send requests to the server
 */
public class ServerRequests {
    /**
     * Keeps the application context, so an activity passed to the constructor is not retained.
     * Only isOnline uses it.
     */
    private Context context;
    /**
     * Stores each reply in its own instance fields before returning it, so calls made on one
     * ServerRequests from several threads share those fields.
     */
    private JsonHttpClient client;

    public ServerRequests(Context context) {
        this.context = context.getApplicationContext();
        client = new JsonHttpClient();
    }

    /**
     * Identifies the device by user id and device token rather than by email and password.
     */
    public JSONObject requestPassword(long userId, String devToken){
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("tag", "requestPassword");
        builder.appendQueryParameter("userId", String.valueOf(userId));
        builder.appendQueryParameter("devToken",devToken);
        // With userId 42 and devToken "a&b", the body is
        // tag=requestPassword&userId=42&devToken=a%26b. Percent-encoding keeps an '&' or '='
        // inside a value from splitting a field.
        String parameters = builder.build().getEncodedQuery();
        // JsonHttpClient.post returns an object with info "network" on a non-200 status or any
        // exception, and null when the reply text is not a JSON object. Callers must handle both.
        return client.post("http://api-host.example:8080/pc-server2/UpdateSetup", parameters);
    }

    /**
     * Same user-id and device-token pair as requestPassword, plus the time zone text passed
     * through as given.
     */
    public JSONObject updateTimeZone(long userId, String devToken, String timeZone){
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("tag", "updateTimeZone");
        builder.appendQueryParameter("userId", String.valueOf(userId));
        builder.appendQueryParameter("devToken",devToken);
        builder.appendQueryParameter("timeZone", timeZone);
        String parameters = builder.build().getEncodedQuery();
        return client.post("http://api-host.example:8080/pc-server2/UpdateSetup", parameters);
    }

    /**
     * timeStamp and settingsChild pass through unchanged apart from percent-encoding.
     */
    public JSONObject sendChildSettings(long userId, String devToken, String timeStamp, String settingsChild){
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("tag", "childSettings");
        builder.appendQueryParameter("userId", String.valueOf(userId));
        builder.appendQueryParameter("devToken",devToken);
        builder.appendQueryParameter("timeStamp",timeStamp);
        builder.appendQueryParameter("settingsChild",settingsChild);
        String parameters = builder.build().getEncodedQuery();
        return client.post("http://api-host.example:8080/pc-server2/ReceiveChildSettings", parameters);
    }

    /**
     * Key spelling differs between calls ("pwdtoken" here, "devToken" in the user-id calls) and
     * must be kept exactly as sent.
     */
    public JSONObject requestLicense(String email, String pwdToken,  long devId){
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("tag", "requestLicense");
        builder.appendQueryParameter("email", email);
        builder.appendQueryParameter("pwdtoken", pwdToken);
        builder.appendQueryParameter("devId", String.valueOf(devId));
        String parameters = builder.build().getEncodedQuery();
        return client.post("http://api-host.example:8080/pc-server2/LicenseSetup", parameters);
    }

    /**
     * Shares its endpoint with addDevice and register. The three requests differ only in tag and
     * fields.
     */
    public JSONObject login(String email, String password, String tokenRequest) {
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("tag", "login");
        builder.appendQueryParameter("email", email);
        builder.appendQueryParameter("password", password);
        builder.appendQueryParameter("tokenRequest", tokenRequest);
        String parameters = builder.build().getEncodedQuery();
        return client.post("http://api-host.example:8080/pc-server2/PCLogin", parameters);
    }

    /**
     * devType goes as its decimal string, so 2 becomes "2". Every value passes through as given,
     * with no check for null or empty.
     */
    public JSONObject addDevice(String email, String password, String gcmToken, int devType,
                                String manufacturer, String model, String sysName, String sysVersion, String appVersion) {
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("tag", "addDevice");
        builder.appendQueryParameter("email", email);
        builder.appendQueryParameter("password", password);
        builder.appendQueryParameter("gcmtoken", gcmToken);
        builder.appendQueryParameter("devtype", Integer.toString(devType));
        builder.appendQueryParameter("manufacturer", manufacturer);
        builder.appendQueryParameter("model", model);
        builder.appendQueryParameter("sysmane", sysName);
        builder.appendQueryParameter("sysversion", sysVersion);
        builder.appendQueryParameter("appversion", appVersion);
        String parameters = builder.build().getEncodedQuery();
        return client.post("http://api-host.example:8080/pc-server2/PCLogin", parameters);
    }

    /**
     * devId and devStatus go as decimal strings. The call authenticates with email, password and
     * password token together.
     */
    public JSONObject disableDevice(String email, String password, String pwdToken, long devId, int devStatus){
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("tag", "disableDiv2");
        builder.appendQueryParameter("email", email);
        builder.appendQueryParameter("password", password);
        builder.appendQueryParameter("pwdtoken", pwdToken);
        builder.appendQueryParameter("devId", String.valueOf(devId));
        builder.appendQueryParameter("devStatus", String.valueOf(devStatus));
        String parameters = builder.build().getEncodedQuery();
        return client.post("http://api-host.example:8080/pc-server2/UpdateSetup", parameters);
    }

    /**
     * The email-authenticated rename, tagged "deviceName2". setDeviceName is the user-id variant.
     */
    public JSONObject renameDevice(String email, String password, String pwdToken, long devId, String devName){
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("tag", "deviceName2");
        builder.appendQueryParameter("email", email);
        builder.appendQueryParameter("password", password);
        builder.appendQueryParameter("pwdtoken", pwdToken);
        builder.appendQueryParameter("devId", String.valueOf(devId));
        builder.appendQueryParameter("devName", devName);
        String parameters = builder.build().getEncodedQuery();
        return client.post("http://api-host.example:8080/pc-server2/UpdateSetup", parameters);
    }

    /**
     * devId is already a String here and is sent under the lowercase key "devid" without
     * conversion.
     */
    public JSONObject requestDiary(String email, String password, String pwdToken, String devId) {
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("tag", "requestDiary");
        builder.appendQueryParameter("email", email);
        builder.appendQueryParameter("password", password);
        builder.appendQueryParameter("pwdtoken", pwdToken);
        builder.appendQueryParameter("devid", devId);
        String parameters = builder.build().getEncodedQuery();
        return client.post("http://api-host.example:8080/pc-server2/SendAppLogs", parameters);
    }

    /**
     * Like requestDiary, with one extra field, logDay, passed through as given.
     */
    public JSONObject requestLogOneTask(String email, String password, String pwdToken, String devId, String logDay) {
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("tag", "requestLogOneTask");
        builder.appendQueryParameter("email", email);
        builder.appendQueryParameter("password", password);
        builder.appendQueryParameter("pwdtoken", pwdToken);
        builder.appendQueryParameter("devid", devId);
        builder.appendQueryParameter("logday", logDay);
        String parameters = builder.build().getEncodedQuery();
        return client.post("http://api-host.example:8080/pc-server2/SendAppLogs", parameters);
    }

    /**
     * Sends the purchase details and promo code with email and password, without a password token.
     */
    public JSONObject licenseForUpgrade(String email, String password, String licenseCode, String purchaseDate,
                                        String purchaseToken, String promoCode){
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("tag", "licenseForUpgrade");
        builder.appendQueryParameter("email", email);
        builder.appendQueryParameter("password", password);
        builder.appendQueryParameter("licenseCode",licenseCode);
        builder.appendQueryParameter("purchaseDate",purchaseDate);
        builder.appendQueryParameter("purchaseToken",purchaseToken);
        builder.appendQueryParameter("promoCode",promoCode);
        String parameters = builder.build().getEncodedQuery();
        return client.post("http://api-host.example:8080/pc-server2/LicenseSetup", parameters);
    }

    /**
     * Sends both email entries and both password entries as typed. This method does not compare
     * them.
     */
    public JSONObject register(String firstName, String lastName, String email1, String email2,
                               String password1, String password2, String tokenRequest) {
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("tag", "register");
        builder.appendQueryParameter("firstname", firstName);
        builder.appendQueryParameter("lastname", lastName);
        builder.appendQueryParameter("email1", email1);
        builder.appendQueryParameter("email2", email2);
        builder.appendQueryParameter("password1", password1);
        builder.appendQueryParameter("password2", password2);
        builder.appendQueryParameter("tokenRequest", tokenRequest);
        String parameters = builder.build().getEncodedQuery();
        return client.post("http://api-host.example:8080/pc-server2/PCLogin", parameters);
    }

    /**
     * True only when an active network exists and reports itself connected. With no active
     * network, getActiveNetworkInfo returns null, which yields false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * The user-id and device-token variant of renameDevice, tagged "deviceName".
     */
    public JSONObject setDeviceName(long userId, String devToken, String devName) {
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("tag", "deviceName");
        builder.appendQueryParameter("userId", String.valueOf(userId));
        builder.appendQueryParameter("devToken",devToken);
        builder.appendQueryParameter("devName", devName);
        String parameters = builder.build().getEncodedQuery();
        return client.post("http://api-host.example:8080/pc-server2/UpdateSetup", parameters);
    }

    /**
     * Ask server for all devices of this user.
     * @param email
     * @param password
     * @param pwdToken
     * @return
     */
    public JSONObject requestDevices(String email, String password, String pwdToken){
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("tag", "requestDevices");
        builder.appendQueryParameter("email", email);
        builder.appendQueryParameter("password", password);
        builder.appendQueryParameter("pwdtoken", pwdToken);
        String parameters = builder.build().getEncodedQuery();
        return client.post("http://api-host.example:8080/pc-server2/RequestDevices", parameters);
    }

    /**
     * Posts to the same endpoint as requestLicense and licenseForUpgrade, told apart by the
     * "promoCode" tag.
     */
    public JSONObject setPromoCode(String email, String password, String pwdToken, String promoCode){
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("tag", "promoCode");
        builder.appendQueryParameter("email",email);
        builder.appendQueryParameter("password",password);
        builder.appendQueryParameter("pwdtoken",pwdToken);
        builder.appendQueryParameter("promoCode",promoCode);
        String parameters = builder.build().getEncodedQuery();
        return client.post("http://api-host.example:8080/pc-server2/LicenseSetup", parameters);
    }

    /**
     * Send settings of a particular child device to the server.
     *
     * @param email
     * @param password
     * @param pwdToken
     * @param devId requested devID
     * @param timeStamp
     * @param parentDevId
     * @param settingsChild JSON string as child settings
     * @return JSONObject as a server response
     */
    public JSONObject sendParentChildSettings(String email, String password, String pwdToken, String devId,
                                              String timeStamp, String parentDevId, String settingsChild){
        // SettingsUploader passes devId and parentDevId as decimal text of longs, and
        // settingsChild as the text produced by buildSettingsJson.
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("tag", "parentChildSettings");
        builder.appendQueryParameter("email", email);
        builder.appendQueryParameter("password", password);
        builder.appendQueryParameter("pwdtoken", pwdToken);
        builder.appendQueryParameter("devid", devId);
        builder.appendQueryParameter("timeStamp", timeStamp);
        builder.appendQueryParameter("parentdevid", parentDevId);
        builder.appendQueryParameter("settingsChild", settingsChild);
        String parameters = builder.build().getEncodedQuery();
        return client.post("http://api-host.example:8080/pc-server2/ReceiveChildSettings", parameters);
    }

    /**
     * Request the latest updated settings from the server.
     *
     * @param userId
     * @param devToken
     * @param timeStamp
     * @return JSONObject as a server response
     */
    public JSONObject requestParentChildSettings(long userId, String devToken, String timeStamp){
        // Shares its endpoint with requestParentChildSettingsNew. This variant names the caller by
        // user id and device token and adds a time stamp.
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("tag", "requestParentChildSettings");
        builder.appendQueryParameter("userId", String.valueOf(userId));
        builder.appendQueryParameter("devToken",devToken);
        builder.appendQueryParameter("timeStamp",timeStamp);
        String parameters = builder.build().getEncodedQuery();
        return client.post("http://api-host.example:8080/pc-server2/SendChildSettings", parameters);
    }

    /**
     * The new password is sent under the key "password", the same key other calls use for the
     * current one.
     */
    public JSONObject updatePassword(String email, String newPassword, String pwdToken){
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("tag", "updatePassword");
        builder.appendQueryParameter("email", email);
        builder.appendQueryParameter("password", newPassword);
        builder.appendQueryParameter("pwdtoken",pwdToken);
        String parameters = builder.build().getEncodedQuery();
        return client.post("http://api-host.example:8080/pc-server2/UpdateSetup", parameters);
    }

    /**
     * Authenticates with email, password and password token and names the device by "devid". It
     * sends no time stamp.
     */
    public JSONObject requestParentChildSettingsNew(String email, String password, String pwdToken, String devId){
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("tag", "requestParentChildSettingsNew");
        builder.appendQueryParameter("email", email);
        builder.appendQueryParameter("password", password);
        builder.appendQueryParameter("pwdtoken", pwdToken);
        builder.appendQueryParameter("devid", devId);
        String parameters = builder.build().getEncodedQuery();
        return client.post("http://api-host.example:8080/pc-server2/SendChildSettings", parameters);
    }
}
