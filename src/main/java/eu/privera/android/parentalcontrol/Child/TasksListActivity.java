/*
 * Shows this device's usage summary for today by giving ChildSummaryTasksFragment the device id
 * from ParentalSettings, the default time zone id and today's date, and opens
 * SettingsChildPasswordActivity from the settings button. Any fragment passed to showFragment
 * replaces whatever the single container holds.
 */
package eu.privera.android.parentalcontrol.Child;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import eu.privera.android.parentalcontrol.Parent.ChildSummaryTasksFragment;
import eu.privera.android.parentalcontrol.Parent.FragmentNavigator;
import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.Child.PasswordSyncer;
import eu.privera.android.parentalcontrol.Settings.Child.SettingsChildPasswordActivity;
import eu.privera.android.parentalcontrol.Settings.Child.SettingsSyncer;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Child home: today's app usage of this device, and the entry to the settings behind the
 * password. On every resume it pulls the settings and the password from the server.
 */
public class TasksListActivity extends AppCompatActivity implements FragmentNavigator {

    @Override
    public void showFragment(Fragment fragment) {
        // Replace removes the fragment currently in the container, so only one is shown at a time;
        // commit applies the change asynchronously, not at once.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_tasks_list_fragment_container, fragment).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks_list);

        findViewById(R.id.activity_tasks_list_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TasksListActivity.this, SettingsChildPasswordActivity.class));
            }
        });

        // On recreation the fragment manager restores the shown fragment itself; adding a new one
        // here would replace it and lose its state.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong("DeviceId", ParentalSettings.getInstance(this).getDevId());
            args.putString("TimeZone", DateTimeZone.getDefault().getID());
            // The yyyy_MM_dd form is the same pattern SelectChildDeviceActivity uses to parse a
            // device's diaryFile day.
            args.putString("LogDay", LocalDate.now().toString("yyyy_MM_dd"));
            Fragment fragment = new ChildSummaryTasksFragment();
            fragment.setArguments(args);
            showFragment(fragment);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The true flag is passed straight to SettingsSyncer; both syncs also run on return from
        // the settings screen opened by the button.
        new SettingsSyncer(getApplicationContext()).syncSettings(true);
        new PasswordSyncer(getApplicationContext()).syncPassword();
    }
}
