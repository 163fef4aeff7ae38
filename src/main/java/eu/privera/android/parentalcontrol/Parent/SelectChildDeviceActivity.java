/*
 * Loads the account's devices from the server in the background on each resume and on each return
 * from a fragment, and shows them in a RecyclerView whose adapter is replaced on every successful
 * load. The list layout and the fragment container take turns: showFragment hides the list, and
 * Back removes the shown fragment, shows the list and reloads it, or leaves the activity when no
 * fragment is shown. Each row's buttons read the record bound to their holder and open
 * ChildSettingsActivity or ParentDiaryFragment, both keyed by the device id under "DeviceId".
 */
package eu.privera.android.parentalcontrol.Parent;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.Parent.ChildSettings.ChildSettingsActivity;
import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Service.LogTasks.UtilFunctions;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.Settings.SettingsHelper;
import eu.privera.android.parentalcontrol.Startup.UpdatePasswordActivity;
import eu.privera.android.parentalcontrol.server.ServerRequests;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parent home: lists the account's child devices with their last day of use. A device opens its
 * settings or its diary; the diary, the day summaries and the license are shown in this activity's
 * fragment container, and Back from them returns to the list.
 */
public class SelectChildDeviceActivity extends AppCompatActivity implements FragmentNavigator {
    private ParentalSettings settings;
    private View listLayout;
    private RecyclerView deviceList;

    @Override
    public void showFragment(Fragment fragment) {
        // The list stays hidden while any fragment is shown; onBackPressed makes it visible again.
        listLayout.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_select_child_device_fragment_container, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.activity_select_child_device_fragment_container);
        // An empty container means the list is on screen, so Back does its default and leaves the
        // activity.
        if (shown == null) {
            super.onBackPressed();
        } else {
            getSupportFragmentManager().beginTransaction().remove(shown).commit();
            listLayout.setVisibility(View.VISIBLE);
            // Reloaded here because removing a fragment does not run onResume, and the fragment
            // may have changed a device.
            loadDevices();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_child_device);
        settings = ParentalSettings.getInstance(this);

        listLayout = findViewById(R.id.activity_select_child_device_list_layout);
        deviceList = (RecyclerView) findViewById(R.id.activity_select_child_device_recycler_view);
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.activity_select_child_device_license_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new LicenseFragment());
            }
        });
        // A fragment restored after recreation stays in front of the list.
        if (getSupportFragmentManager().findFragmentById(R.id.activity_select_child_device_fragment_container) != null)
            listLayout.setVisibility(View.GONE);
    }

    /**
     * Reloads the list on every return, e.g. after a device was renamed or disabled.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadDevices();
    }

    private void loadDevices() {
        // Credentials and token are read on the main thread and passed as the task's three
        // parameters, in the order requestDevices takes them.
        new DevicesTask().execute(settings.getEmail(), settings.getPassword(), settings.getToken());
    }

    private void openDiary(long deviceId) {
        Fragment fragment = new ParentDiaryFragment();
        Bundle args = new Bundle();
        args.putLong("DeviceId", deviceId);
        fragment.setArguments(args);
        showFragment(fragment);
    }

    private void openSettings(long deviceId) {
        Intent intent = new Intent(this, ChildSettingsActivity.class);
        intent.putExtra("DeviceId", deviceId);
        startActivity(intent);
    }

    /**
     * Turns the server's devices array into records in array order. devid and devName are
     * required: a missing one throws JSONException, which abandons the whole list and leaves the
     * current adapter on screen; a missing timezone becomes an empty string.
     */
    private static List<DeviceRecord> parseDevices(JSONArray devices) throws JSONException {
        List<DeviceRecord> records = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            DeviceRecord record = new DeviceRecord();
            record.setId(device.getLong("devid"));
            record.setName(device.getString("devName"));
            record.setZone(device.optString("timezone"));
            // A device with no recorded use yet has no last day.
            if (!device.isNull("updateTime") && !device.getString("updateTime").isEmpty()) {
                // diaryFile holds the day in yyyy_MM_dd form, parsed in onBindViewHolder; duration
                // is handed to formatDuration, which takes milliseconds.
                record.setDay(device.getString("diaryFile"));
                record.setTime(DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss").parseDateTime(device.getString("updateTime")));
                record.setDuration(device.getLong("duration"));
            }
            records.add(record);
        }
        return records;
    }

    private class DevicesTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            // Runs on a background thread; the reply, possibly null, reaches onPostExecute on the
            // main thread.
            return new ServerRequests(SelectChildDeviceActivity.this).requestDevices(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(JSONObject reply) {
            try {
                // A null reply maps to "" and so to the server-down message; a reply without info
                // throws JSONException and shows nothing.
                switch (reply == null ? "" : reply.getString("info")) {
                    case "success":
                        // A new adapter replaces the old one, so the list shows exactly the latest
                        // successful reply.
                        deviceList.setAdapter(new DeviceAdapter(parseDevices(reply.getJSONArray("devices"))));
                        break;
                    case "password":
                        // The list is left as it was and reloads when this activity resumes again.
                        startActivity(new Intent(SelectChildDeviceActivity.this, UpdatePasswordActivity.class));
                        break;
                    case "fail":
                        showError(getString(R.string.activity_select_child_device_error));
                        break;
                    default:
                        showError(getString(R.string.fragment_login_java_dialog_message_error_server_down));
                        break;
                }
            } catch (JSONException e) {
                // Parse errors only reach the log: no dialog is shown and the previous list stays.
                e.printStackTrace();
            }
        }

        private void showError(String message) {
            SettingsHelper.showInfoDialog(SelectChildDeviceActivity.this, getString(R.string.error_title), message);
        }
    }

    private class DeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder> {
        private List<DeviceRecord> devices;

        DeviceAdapter(List<DeviceRecord> devices) {
            this.devices = devices;
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DeviceViewHolder(LayoutInflater.from(SelectChildDeviceActivity.this)
                    .inflate(R.layout.list_select_child_device, parent, false));
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            DeviceRecord device = devices.get(position);
            // Holders are reused, so the record is stored on each bind; the click listeners set
            // once in the constructor read this field.
            holder.device = device;
            holder.nameView.setText(device.getName());
            // A device whose reply had no updateTime gets the no-activity text.
            if (device.getTime() == null) {
                holder.infoView.setText(R.string.activity_select_child_device_no_activity);
            } else {
                // The yyyy_MM_dd day is shown again as weekday, day, month name and year in the
                // default locale.
                String day = LocalDate.parse(device.getDay(), DateTimeFormat.forPattern("yyyy_MM_dd")).toString("EEE, d MMM yyyy");
                // Three lines: last day with its HH:mm time, the duration through formatDuration
                // (3900000 ms gives "1h 05m"), and the time zone id, empty when the server sent
                // none.
                holder.infoView.setText(getString(R.string.activity_select_child_device_last_day) + " " + day + " "
                        + device.getTime().toString("HH:mm") + "\n" + getString(R.string.fragment_parent_diary_duration)
                        + " " + UtilFunctions.formatDuration(device.getDuration()) + "\n" + device.getZone());
            }
        }
    }

    private class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView infoView;
        DeviceRecord device;

        DeviceViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.list_select_child_device_name);
            infoView = (TextView) itemView.findViewById(R.id.list_select_child_device_info);
            itemView.findViewById(R.id.list_select_child_device_settings_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads device at click time, so it is the record of the row currently bound
                    // to this holder.
                    openSettings(device.getId());
                }
            });
            itemView.findViewById(R.id.list_select_child_device_diary_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDiary(device.getId());
                }
            });
        }
    }
}
