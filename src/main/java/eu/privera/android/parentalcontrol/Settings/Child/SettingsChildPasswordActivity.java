/*
 * Gate screen for the child settings: it compares the typed text with the password stored in
 * ParentalSettings. A match opens SettingsChildActivity, and a mismatch shows an error dialog
 * through SettingsHelper. Cancel behaves like the Back key.
 */
package eu.privera.android.parentalcontrol.Settings.Child;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.Settings.SettingsHelper;

public class SettingsChildPasswordActivity extends AppCompatActivity {

    private Context context;
    private EditText passwordInput;
    private ParentalSettings settings;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_child_password);

        this.context = this;
        this.settings = ParentalSettings.getInstance(this.context);
        this.passwordInput = (EditText) findViewById(R.id.activity_settings_child_password_password);
        Button okButton = (Button) findViewById(R.id.activity_settings_child_password_ok_button);
        Button cancelButton = (Button) findViewById(R.id.activity_settings_child_password_cancel_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passwordInserted = passwordInput.getText().toString();
                String password = settings.getPassword();
                Intent intent;
                // Exact, case-sensitive comparison; if no password is stored (null), equals
                // returns false and nothing matches.
                if (passwordInserted.equals(password)) {
                    intent = new Intent(context, SettingsChildActivity.class);
                    // NEW_TASK together with CLEAR_TASK starts settings in a cleared task, so Back
                    // from settings does not return to this password screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    SettingsHelper.showInfoDialog(context, (String) context.getResources().getText(R.string.activity_settings_child_password_error), (String) context.getResources().getText(R.string.activity_settings_child_password_wrong));
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
