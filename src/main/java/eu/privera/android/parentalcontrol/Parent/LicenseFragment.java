/*
 * Shows the app version, the subscription type and its expiry date, with buttons to refresh the
 * license and open the upgrade screen. On resume and on every update click, the update button is
 * disabled and LicenseUpdater is asked to check, with this fragment as the LicenseCallback;
 * onLicenseChecked re-enables the button and redraws from ParentalSettings. Creating the view also
 * starts in-app billing setup. When setup succeeds, InventoryTask queries owned purchases off the
 * UI thread and sends the first one to the server through requestLicense, or enables the upgrade
 * button when none is pending. onDestroy disposes the billing helper.
 */
package eu.privera.android.parentalcontrol.Parent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Service.billing.util.BillingException;
import eu.privera.android.parentalcontrol.Service.billing.util.BillingHelper;
import eu.privera.android.parentalcontrol.Service.billing.util.BillingResult;
import eu.privera.android.parentalcontrol.Service.billing.util.Inventory;
import eu.privera.android.parentalcontrol.Service.billing.util.Purchase;
import eu.privera.android.parentalcontrol.Settings.License.LicenseCallback;
import eu.privera.android.parentalcontrol.Settings.License.LicenseController;
import eu.privera.android.parentalcontrol.Settings.License.LicenseParentUpgradeActivity;
import eu.privera.android.parentalcontrol.Settings.License.LicenseUpdater;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.server.ServerRequests;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment displaying the current license user have.
 */
public class LicenseFragment extends Fragment implements LicenseCallback {
    private TextView versionText;
    private TextView typeText;
    private TextView expirationText;

    private Button updateButton;
    private Button upgradeButton;

    /**
     * Runs the license check; its reply reaches this fragment through onLicenseChecked.
     */
    private LicenseUpdater licenseChecker;
    private LicenseController licenseFormatter;
    private ParentalSettings settings;

    // SEND LICENSE STUFF
    private ServerRequests serverClient;
    /**
     * Both start unset (-1 and null) in onCreate and are written only when requestLicense gets a
     * "success" reply.
     */
    private int licenseCount; // users will be able to add
    private DateTime licenseEnd; // Date when license expire

    // GOOGLE BILLING CLIENT FOR IN APP PURCHASE
    private BillingHelper billingHelper;
    /**
     * Written by queryInventory on the InventoryTask thread.
     */
    Inventory inventory;

    private final String tag = getClass().getSimpleName();


    // **************************************************************************************
    // * INIT *
    // **************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = ParentalSettings.getInstance(getContext());
        licenseChecker = new LicenseUpdater(getContext());
        licenseFormatter = new LicenseController(getContext());

        // SEND LICENSE STUFF
        licenseCount = -1;
        licenseEnd = null;
        // Used by requestLicense, which runs on the InventoryTask thread.
        serverClient = new ServerRequests(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_parent_child_license, container, false);

        versionText = (TextView) v.findViewById(R.id.fragment_parent_child_license_version);
        typeText = (TextView) v.findViewById(R.id.fragment_parent_child_license_type);
        expirationText = (TextView) v.findViewById(R.id.fragment_parent_child_license_expiration_date);

        updateButton = (Button) v.findViewById(R.id.fragment_parent_child_license_button_update);
        upgradeButton = (Button) v.findViewById(R.id.fragment_parent_child_license_button_upgrade);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until onLicenseChecked re-enables it, which prevents
                // repeated checks while one is in progress.
                updateButton.setEnabled(false); // disable till we receive server answer
                refreshLicense();
            }
        });

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LicenseParentUpgradeActivity.class);
                startActivity(intent);
            }
        });

        // BEGIN CONNECTING TO GOOGLE SERVER
        // create the helper, passing it our context and the public key to verify signatures with
        billingHelper = new BillingHelper(getActivity(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        // enable debug logging (for a production application, you should set this to false).
        billingHelper.enableDebugLogging(true);
        // start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        billingHelper.startSetup(new BillingHelper.BillingSetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                Log.d(tag, "&&&&&&&&&&&&&&&& HELPER SETUP @@@@@@@@@@@@@@@@");

                // A failed setup is only logged: no inventory query runs, so this path never
                // enables the upgrade button.
                if (!result.isSuccess()) {
                    Log.d(tag, "In-app Billing setup failed: " + result);
                } else {
                    // Have we been disposed of in the meantime? If so, quit.
                    if (billingHelper != null) {
                        // IAB is fully set up. Now, let's get an inventory of stuff we own.
                        Log.d(tag, "Setup successful. Querying inventory.");
                        // The null check above works because onDestroy sets billingHelper to null,
                        // so a setup reply that arrives after destruction starts no query. The
                        // query itself runs on a background thread through InventoryTask.
                        new InventoryTask().execute();
                    }
                }
            }
        });

        // Fills the views right away from stored settings, before any refresh reply arrives.
        updateLicenseViews();

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();

        // This will start license check. On returned data to fragment (onLicenseChecked())
        // we will update fragment fields with new data
        // disable button for connection to server (eg. checking for new version)
        updateButton.setEnabled(false);
        // Every resume starts a fresh check; onLicenseChecked re-enables the button and redraws
        // the views.
        refreshLicense();
    }

    // **************************************************************************************
    // * SEND LICENSE *
    // **************************************************************************************
    private String buildErrorMessage(Context c, int error) {
        // Codes 1 to 3 map to license-upgrade messages ending in a newline; any other code gives
        // an empty string. Here the result is only written to the log.
        String text = "";
        switch (error) {
            case 1:
                text = c.getString(R.string.activity_parent_child_license_upgrade_error_db) + "\n";
                break;
            case 2:
                text = c.getString(R.string.activity_parent_child_license_upgrade_incorrect_credentials) + "\n";
                break;
            case 3:
                text = c.getString(R.string.activity_parent_child_license_upgrade_license_downgrade) + "\n";
                break;
        }
        return text;
    }

    /**
     * A blocking server call made from the InventoryTask thread. It returns true only on a
     * "success" reply, which also stores the license count and the end date parsed with the
     * pattern "yyyy-MM-dd HH:mm:ss.SSS".
     */
    private boolean requestLicense(String email, String password, Purchase purchase, String promotionalCode) {

        // Stays false for a null reply, "fail", "network", any other info value and a
        // JSONException.
        boolean stausResponce = false;
        Log.d(tag, ">>>>>>>>>>>>>> Start SEND LICENSE");

        JSONObject jsonRequeestResult = serverClient.licenseForUpgrade(email, password,
                purchase.getSku(), Long.toString(purchase.getPurchaseTime()), purchase.getToken(),
                promotionalCode);

        // Case where server returned no valid JSON
        if (jsonRequeestResult == null) {
            Log.d("ERROR RECEIVE LICENSE", ">>>>>>>>>>>>>> JSON replay null");
        } else { // Valid JSON replay from server
            try {
                switch (jsonRequeestResult.getString("info")) {
                    case "success":
                        licenseCount = jsonRequeestResult.getInt("license");
                        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");
                        licenseEnd = formatter.parseDateTime(jsonRequeestResult.getString("licenseEnd"));

                        Log.d("MSG", ">>>>>>>>>>>>>> UPDATE RECEIVE LICENSE SUCCESS");
                        Log.d("MSG", ">>>>>>>>>>>>>> LICENSE: " + licenseCount);
                        Log.d("MSG", ">>>>>>>>>>>>>> LICENSE END: " + licenseEnd.toString());

                        stausResponce = true;
                        break;
                    case "fail":
                        // The error codes from a "fail" reply are logged one by one; none of them
                        // is shown to the user.
                        JSONArray errors = jsonRequeestResult.getJSONArray("errors");
                        for (int index = 0; index < errors.length(); index++) {
                            JSONObject object = errors.getJSONObject(index);
                            int errorCode = object.getInt("error");
                            Log.d("ERROR RECEIVE LICENSE", "!!!!!!!!!!!!!! ERROR - " + buildErrorMessage(getContext(), errorCode));
                        }

                        stausResponce = false;
                        break;
                    case "network":
                        Log.e("ERROR RECEIVE LICENSE", ">>>>>>>>>>>>>> SERVER DOWN");
                        stausResponce = false;
                        break;
                    default:
                        Log.e("ERROR RECEIVE LICENSE", ">>>>>>>>>>>>>> SERVER DOWN");
                        stausResponce = false;
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return stausResponce;
    }

    // **************************************************************************************
    // * ACTIONS *
    // **************************************************************************************
    private void refreshLicense() {
        // Sends the stored email, token and device id; the result comes back through
        // onLicenseChecked on this fragment.
        licenseChecker.requestUpdate(settings.getEmail(), settings.getToken(),
                settings.getDevId(), this);
    }

    // **************************************************************************************
    // * CALLBACKS *
    // **************************************************************************************

    /**
     * This method is called from license check when result from there come,
     *
     * @param isError True, when we have any error
     */
    @Override
    public void onLicenseChecked(boolean isError) {
        // The isError flag is not read: in both cases the button is re-enabled and the views are
        // redrawn from settings.
        Log.d(tag, "~~~~~~~~~~~~ LICENSE UPDATED 2 ");
        updateButton.setEnabled(true); // return enable button

        updateLicenseViews();
    }


    // **************************************************************************************
    // * UPDATE UI *
    // **************************************************************************************

    private void updateLicenseViews() {
        // If the package lookup fails, the version field is left empty.
        String app_version = "";
        // Prints the expiry date as day of month without a leading zero, abbreviated month name
        // and four-digit year.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("d MMM yyyy");
        try {
            app_version = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        versionText.setText(app_version);
        typeText.setText(licenseFormatter.getStatusLabel(settings.getSubscription()));

        // INVISIBLE keeps the expiry field's space in the layout while hiding it for subscription
        // type 0.
        if (settings.getSubscription() == 0) { // hide expiration date for license type 0
            expirationText.setVisibility(View.INVISIBLE);
        } else {
            expirationText.setVisibility(View.VISIBLE);
            expirationText.setText(formatter.print(settings.getSubscriptionEnding()));
        }
    }

    // **************************************************************************************
    // * INTERNAL LOGIC HELPERS *
    // **************************************************************************************

    private class InventoryTask extends AsyncTask<Void, Void, Void> {
        /**
         * Has no onPostExecute; the only UI change in queryInventory is posted to the upgrade
         * button's thread.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            queryInventory();
            return null;
        }
    }

    // **************************************************************************************
    // * Query Inventory / Check if Google contains product not sent to server yet *
    // **************************************************************************************
    private void queryInventory() {
        try {
            Log.d(tag, "START Querying inventory.");
            // A BillingException from this query or from reading purchases is only printed, so
            // neither the license request nor the button change happens.
            inventory = billingHelper.queryInventory(true, null, null);
            List purchases = inventory.getAllPurchases();
            // Only the first purchase is sent to the server, even when the inventory lists
            // several.
            if (purchases.size() > 0) {
                Purchase purchase = (Purchase) purchases.get(0);
                Log.d(tag, ">>>>>>>>>>>>>>>>> We MUST consume the purchase !!");
                Log.d(tag, ">>>>>>>>>>>>>>>>> Inventory Size is: " + purchases.size());

                String developerPayload = "";
                // Everything after the first 36 characters of the developer payload becomes the
                // promotional code. A 40-character payload gives its last 4 characters; a payload
                // of 36 characters or fewer gives an empty code.
                if (purchase.getDeveloperPayload().length() > 36) {
                    developerPayload = purchase.getDeveloperPayload().substring(36);
                }

                Log.d(tag, ">>>>>>>>>>>>>>>>> Promo Code is: " + developerPayload);
                // Runs on the background thread; the returned status is not used here.
                requestLicense(settings.getEmail(), settings.getPassword(), purchase, developerPayload);
            } else {
                Log.d(tag, ">>>>>>>>>>>>>>>>> Great no purchase pending ");
                // This runs on the background task thread, so the view is changed on the UI thread.
                upgradeButton.post(new Runnable() {
                    @Override
                    public void run() {
                        // Enabled only when no purchase is pending, so an upgrade cannot begin
                        // while an earlier purchase is still unsent.
                        upgradeButton.setEnabled(true);
                    }
                });
            }
        } catch (BillingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // The helper is disposed and then set to null, which the setup listener checks before
        // starting an inventory query.
        super.onDestroy();

        Log.d(tag, "Destroying helper.");
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }
}
