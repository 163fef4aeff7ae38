/*
 * Holds the app's persisted parental-control settings in one shared object. The constructor loads
 * the values from a private SharedPreferences file into fields, getters return those fields, and
 * each persisted setter updates its field and writes the same key back. getInstance creates the
 * object once from the application context and returns that same object afterwards, so all callers
 * share one in-memory copy. Account and device values are loaded only when the first-start flag is
 * off, and each one still at its default is logged as an error. The allowed and blocked package
 * lists are stored as JSON strings through Gson.
 */
package eu.privera.android.parentalcontrol.Settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class ParentalSettings {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static ParentalSettings instance = null;

    /**
     * Private preferences file behind every persisted field; each key must be spelled the same
     * when loading and when saving.
     */
    private SharedPreferences prefs;

    // Flags

    public boolean initialized = false;
    /**
     * pendingSetup and pendingFlag are kept only in memory and are never read from or written to
     * preferences, so they are false again whenever the object is created.
     */
    private boolean pendingSetup = false;
    private boolean pendingFlag = false;
    private boolean unusedFlag = false;

    /**
     * Defaults when a key is absent: first start is true, device status 1, time limit 120, alarm
     * id 1, other numbers 0 and flags false.
     */
    private boolean firstTimeStart;
    private int deviceStatus;
    private int subscription;
    /**
     * Epoch milliseconds, converted to and from a Joda DateTime at the accessors.
     */
    private long subscriptionEnding;
    private boolean scheduler;
    private boolean schedulerDaily;
    private boolean timeLimit;
    /**
     * Minutes; setTimeLimitHourMinute converts hours and minutes into this unit.
     */
    private int timeLimitDuration;
    private long lastDayActivity;
    private long lastDayDuration;
    private int schTimeAlarmId;
    private boolean soundLock;
    private boolean settingsAlarm;
    private List<String> appsAllowed;
    private List<String> appsBlocked;
    /**
     * Built in code on each creation rather than stored, and it holds only the app's own package.
     */
    private List<String> defaultAllowed;

    private int applicationMode;
    private String email;
    private long userId;
    private String token;
    private long devId;
    private String gcmToken;
    private String devToken;
    private String password;
    private long passwordChange;

    private ParentalSettings(Context context) {
        final String TAG = getClass().getSimpleName();

        // MODE_PRIVATE makes the file accessible only to this app.
        prefs = context.getSharedPreferences("PCMainPreferences", Context.MODE_PRIVATE);

        firstTimeStart = prefs.getBoolean("FirstTimeStart", true);
        deviceStatus = prefs.getInt("DeviceStatus", 1);
        subscription = prefs.getInt("Subscription", 0);
        subscriptionEnding = prefs.getLong("SubscriptionEnding", 0);
        scheduler = prefs.getBoolean("Scheduler", false);
        schedulerDaily = prefs.getBoolean("SchedulerDaily", false);
        timeLimit = prefs.getBoolean("TimeLimit", false);
        timeLimitDuration = prefs.getInt("TimeLimitDuration", 120);
        lastDayActivity = prefs.getLong("LastDayActivity", 0);
        lastDayDuration = prefs.getLong("LastDayDuration", 0);
        schTimeAlarmId = prefs.getInt("SchTimeAlarmId", 1);
        soundLock = prefs.getBoolean("SoundLock", false);
        settingsAlarm = prefs.getBoolean("SettingsAlarm", false);

        // An absent or empty string yields an empty list; otherwise the JSON array is parsed into
        // an ArrayList of package names. The blocked list below follows the same rule.
        String json = prefs.getString("AppsAllowed", "");
        if (!json.equals("")) {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<String>>(){}.getType();
            appsAllowed = gson.fromJson(json, listType);
        } else {
            appsAllowed = new ArrayList<String>();
        }

        json = prefs.getString("AppsBlocked", "");
        if (!json.equals("")) {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<String>>(){}.getType();
            appsBlocked = gson.fromJson(json, listType);
        } else {
            appsBlocked = new ArrayList<String>();
        }

        defaultAllowed = new ArrayList<String>();
        defaultAllowed.add("eu.privera.android.parentalcontrol");

        // On a first start these fields keep their Java defaults, so the string getters return
        // null and the numeric ones 0 until the matching setters run.
        if (!firstTimeStart) {
            applicationMode = prefs.getInt("ApplicationMode", 0);
            // Each value is compared with its preference default; a match only logs, and the value
            // is still kept and used.
            if (applicationMode == 0) {
                Log.e(TAG, "Error retrieving application mode!");
            }
            email = prefs.getString("Email", "");
            if (email.equals("")) {
                Log.e(TAG, "Error retrieving email!");
            }
            userId = prefs.getLong("UserId", 0);
            if (userId == 0) {
                Log.e(TAG, "Error retrieving user ID!");
            }
            token = prefs.getString("Token", "");
            if (token.equals("")) {
                Log.e(TAG, "Error retrieving password token!");
            }
            devId = prefs.getLong("DevId", 0);
            if (devId == 0) {
                Log.e(TAG, "Error retrieving device ID!");
            }
            gcmToken = prefs.getString("GCMToken", "");
            if (gcmToken.equals("")) {
                Log.e(TAG, "Error retrieving GCM token!");
            }
            devToken = prefs.getString("DevToken", "");
            if (devToken.equals("")) {
                Log.e(TAG, "Error retrieving device token!");
            }
            password = prefs.getString("Password", "");
            if (password.equals("")) {
                Log.e(TAG, "Error retrieving password!");
            }
            passwordChange = prefs.getLong("PasswordChange", 0);
            if (passwordChange == 0) {
                Log.e(TAG, "Error retrieving password change timestamp!");
            }
        }
    }

    public static ParentalSettings getInstance(Context context) {
        if (instance == null) {
            // Using the application context means the shared object holds no reference to the
            // caller's Activity.
            instance = new ParentalSettings(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Each save opens its own editor and calls apply, which updates the in-memory preferences at
     * once and writes to disk in the background without reporting a failure.
     */
    private void saveInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private void saveLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    private void saveString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void setApplicationMode(int applicationMode) {
        this.applicationMode = applicationMode;
        saveInt("ApplicationMode", applicationMode);
    }

    public void setTimeLimitHourMinute(int hour, int minute) {
        // Converts to total minutes, e.g. 1 hour and 30 minutes becomes 90.
        int duration = hour * 60 + minute;
        setTimeLimitDuration(duration);
    }

    public void setUserId(long userId) {
        this.userId = userId;
        saveLong("UserId", userId);
    }

    public void setEmail(String email) {
        this.email = email;
        saveString("Email", email);
    }

    public void setAppsAllowed(List<String> appsAllowed) {
        // The given list object itself is kept, and the whole list is rewritten as one JSON
        // string.
        this.appsAllowed = appsAllowed;
        Gson gson = new Gson();
        String json = gson.toJson(appsAllowed);
        saveString("AppsAllowed", json);
    }

    public void setSubscriptionEnding(DateTime endTime) {
        // Stored as the DateTime's epoch milliseconds.
        subscriptionEnding = endTime.getMillis();
        saveLong("SubscriptionEnding", subscriptionEnding);
    }

    public void setFirstTimeStart(boolean firstTimeStart) {
        this.firstTimeStart = firstTimeStart;
        saveBoolean("FirstTimeStart", firstTimeStart);
    }

    public boolean isFirstTimeStart() {
        return firstTimeStart;
    }

    public int getApplicationMode() {
        return applicationMode;
    }

    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
        saveInt("DeviceStatus", deviceStatus);
    }

    public void setPasswordChange(long passwordChange) {
        this.passwordChange = passwordChange;
        saveLong("PasswordChange", passwordChange);
    }

    public void setToken(String token) {
        this.token = token;
        saveString("Token", token);
    }

    public void setAppsBlocked(List<String> appsBlocked) {
        this.appsBlocked = appsBlocked;
        Gson gson = new Gson();
        String json = gson.toJson(appsBlocked);
        saveString("AppsBlocked", json);
    }

    public void setPendingSetup(boolean pendingSetup) {
        // Not persisted, unlike the other setters.
        this.pendingSetup = pendingSetup;
    }

    public String getEmail() {
        return email;
    }

    public void setSubscription(int subscription) {
        this.subscription = subscription;
        saveInt("Subscription", subscription);
    }

    public void setDevId(long devId) {
        this.devId = devId;
        saveLong("DevId", devId);
    }

    public void setPassword(String password) {
        this.password = password;
        saveString("Password", password);
    }

    public void setScheduler(boolean scheduler) {
        this.scheduler = scheduler;
        saveBoolean("Scheduler", scheduler);
    }

    public String getToken() {
        return token;
    }

    public void setTimeLimitDuration(int timeLimitDuration) {
        this.timeLimitDuration = timeLimitDuration;
        saveInt("TimeLimitDuration", timeLimitDuration);
    }

    public void setLastDayActivity(long lastDayActivity) {
        this.lastDayActivity = lastDayActivity;
        saveLong("LastDayActivity", lastDayActivity);
    }

    public void setGcmToken(String gcmToken) {
        this.gcmToken = gcmToken;
        saveString("GCMToken", gcmToken);
    }

    public void setSchedulerDaily(boolean schedulerDaily) {
        this.schedulerDaily = schedulerDaily;
        saveBoolean("SchedulerDaily", schedulerDaily);
    }

    public long getUserId() {
        return userId;
    }

    public void setLastDayDuration(long lastDayDuration) {
        this.lastDayDuration = lastDayDuration;
        saveLong("LastDayDuration", lastDayDuration);
    }

    public void setDevToken(String devToken) {
        this.devToken = devToken;
        saveString("DevToken", devToken);
    }

    public void setTimeLimit(boolean timeLimit) {
        this.timeLimit = timeLimit;
        saveBoolean("TimeLimit", timeLimit);
    }

    public String getPassword() {
        return password;
    }

    public boolean isAppAllowed(String packageName) {
        // Exact string match against the stored list, so a package name must match in case and
        // spelling.
        return appsAllowed.contains(packageName);
    }

    public void setPendingFlag(boolean pendingFlag) {
        this.pendingFlag = pendingFlag;
    }

    public long getPasswordChange() {
        return passwordChange;
    }

    public boolean isAppBlocked(String packageName) {
        return appsBlocked.contains(packageName);
    }

    public void setSoundLock(boolean soundLock) {
        this.soundLock = soundLock;
        saveBoolean("SoundLock", soundLock);
    }

    public long getDevId() {
        return devId;
    }

    public boolean isAppDefaultAllowed(String packageName) {
        return defaultAllowed.contains(packageName);
    }

    public void setSettingsAlarm(boolean settingsAlarm) {
        this.settingsAlarm = settingsAlarm;
        saveBoolean("SettingsAlarm", settingsAlarm);
    }

    public String getDevToken() {
        return devToken;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public int getSubscription() {
        return subscription;
    }

    public DateTime getSubscriptionEnding() {
        // A stored 0, the default, comes back as the epoch start rather than as a missing value.
        return new DateTime(subscriptionEnding);
    }

    public boolean isScheduler() {
        return scheduler;
    }

    public boolean isSchedulerDaily() {
        return schedulerDaily;
    }

    public boolean isTimeLimit() {
        return timeLimit;
    }

    public int getTimeLimitDuration() {
        return timeLimitDuration;
    }

    public int getSchTimeAlarmId() {
        return schTimeAlarmId;
    }

    // Advances the alarm id, wrapping back to 1 before overflow
    public void nextSchTimeAlarmId() {
        // Starting from the default 1, the first call gives 2; when the increment reaches
        // Integer.MAX_VALUE the id is reset to 1, so ids stay between 1 and MAX_VALUE minus 1.
        ++schTimeAlarmId;
        if (schTimeAlarmId == Integer.MAX_VALUE) {
            schTimeAlarmId = 1;
        }
        // Saved after the wrap, so a restart continues from the same id.
        saveInt("SchTimeAlarmId", schTimeAlarmId);
    }

    public long getLastDayActivity() {
        return lastDayActivity;
    }

    public long getLastDayDuration() {
        return lastDayDuration;
    }

    public boolean isPendingFlag() {
        return pendingFlag;
    }

    public boolean isSoundLock() {
        return soundLock;
    }

    public List<String> getAppsAllowed() {
        // Returns the live list; changes made through it alter the in-memory settings but reach
        // preferences only when setAppsAllowed is later called with it. The same holds for
        // getAppsBlocked.
        return appsAllowed;
    }

    public List<String> getAppsBlocked() {
        return appsBlocked;
    }

    public List<String> getDefaultAllowed() {
        // The same list object on every call; adding to it changes what isAppDefaultAllowed
        // reports until the object is created again.
        return defaultAllowed;
    }

    public boolean isSettingsAlarm() {
        return settingsAlarm;
    }

}
