/*
 * Offers two ways to upgrade: a promo code sent with the account's email, password and token
 * through ServerRequests.setPromoCode on a background task, and a purchase of the license SKU
 * through BillingHelper. Billing setup starts in onCreate, activity results go through
 * handleActivityResult first, and the helper is disposed in onDestroy. Both paths end in an info
 * dialog titled by success or failure, except a password reply to the promo code, which opens
 * UpdatePasswordActivity.
 */
package eu.privera.android.parentalcontrol.Settings.License;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Service.billing.util.BillingHelper;
import eu.privera.android.parentalcontrol.Service.billing.util.BillingResult;
import eu.privera.android.parentalcontrol.Service.billing.util.Purchase;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.Settings.SettingsHelper;
import eu.privera.android.parentalcontrol.Startup.UpdatePasswordActivity;
import eu.privera.android.parentalcontrol.server.ServerRequests;

import java.util.UUID;

import org.json.JSONObject;

/**
 * License upgrade: a promo code sent to the server, and a purchase through billing. Nothing here
 * changes the stored license: the license screens send owned purchases to the server and the
 * license comes back from it.
 */
public class LicenseParentUpgradeActivity extends AppCompatActivity {
    /**
     * The license product; the license screens send any owned purchase, whatever its SKU.
     */
    private static final String SKU = "parental_control_license";
    /**
     * Request code given to launchPurchaseFlow; onActivityResult hands every result to the billing
     * helper first.
     */
    private static final int PURCHASE_REQUEST = 10001;

    private ParentalSettings settings;
    private BillingHelper billingHelper;
    private EditText promoCodeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_parent_upgrade);
        settings = ParentalSettings.getInstance(this);

        promoCodeInput = (EditText) findViewById(R.id.activity_license_parent_upgrade_promo_code);
        // Final so the setup callback below can enable it.
        final Button buyButton = (Button) findViewById(R.id.activity_license_parent_upgrade_buy_button);
        findViewById(R.id.activity_license_parent_upgrade_promo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is read at click time and sent as typed; an empty field is sent too.
                new PromoCodeTask().execute(settings.getEmail(), settings.getPassword(), settings.getToken(),
                        promoCodeInput.getText().toString());
            }
        });
        // The listener reads billingHelper only when clicked, which comes after the field is
        // assigned below.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The payload is a 36-character UUID followed by the promo code, which the license
                // screens read back after its first 36 characters.
                billingHelper.launchPurchaseFlow(LicenseParentUpgradeActivity.this, SKU, PURCHASE_REQUEST,
                        new BillingHelper.PurchaseFinishedListener() {
                            @Override
                            public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                                // Success only reports success here; a failure appends the billing
                                // result's message.
                                showInfo(result.isSuccess(), result.isSuccess()
                                        ? getString(R.string.activity_license_parent_upgrade_purchase_success)
                                        : getString(R.string.activity_license_parent_upgrade_purchase_fail) + " " + result.getMessage());
                            }
                        },
                        UUID.randomUUID().toString() + promoCodeInput.getText().toString());
            }
        });

        // The buy button is enabled only once billing is set up.
        billingHelper = new BillingHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        billingHelper.startSetup(new BillingHelper.BillingSetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                // On failure the button is not enabled here and the setup message is shown
                // instead.
                if (result.isSuccess())
                    buyButton.setEnabled(true);
                else
                    showInfo(false, getString(R.string.activity_license_parent_upgrade_purchase_fail) + " " + result.getMessage());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the billing helper handles stop here; any other goes to the default handling.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with startSetup in onCreate, so the helper ends with the activity.
        billingHelper.dispose();
    }

    private void showInfo(boolean success, String message) {
        // The title follows the success flag; the caller supplies the message.
        SettingsHelper.showInfoDialog(this, getString(success ? R.string.success_title : R.string.error_title), message);
    }

    private class PromoCodeTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            // Four parameters in execute order: email, password, token and promo code.
            return new ServerRequests(LicenseParentUpgradeActivity.this).setPromoCode(params[0], params[1], params[2], params[3]);
        }

        @Override
        protected void onPostExecute(JSONObject reply) {
            // optString gives "" for a missing info, so a reply without it and a null reply both
            // show the server-down message.
            switch (reply == null ? "" : reply.optString("info")) {
                case "success":
                    showInfo(true, getString(R.string.activity_license_parent_upgrade_promo_success));
                    break;
                case "password":
                    startActivity(new Intent(LicenseParentUpgradeActivity.this, UpdatePasswordActivity.class));
                    break;
                case "fail":
                    showInfo(false, getString(R.string.activity_license_parent_upgrade_promo_fail));
                    break;
                default:
                    showInfo(false, getString(R.string.fragment_login_java_dialog_message_error_server_down));
                    break;
            }
        }
    }
}
