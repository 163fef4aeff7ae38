/*
 * Shows the app version, subscription type and expiry date from ParentalSettings, and links the
 * license screen to the server and to in-app billing. onCreate builds the license updater,
 * settings, label formatter and server client. Each resume disables the update button, asks
 * LicenseUpdater for a fresh license and redraws, and onLicenseChecked then re-enables the button
 * and redraws again. onCreateView also starts the billing helper, whose setup callback runs
 * InventoryTask in the background: a pending purchase is sent to the server with the stored
 * credentials, and when none is pending the upgrade button is enabled on the UI thread. The back
 * key goes to showPanel, which picks its target from the layout in use.
 */
package eu.privera.android.parentalcontrol.Settings.Child;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.Child.TasksListActivity;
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
 * Child licensing class, handles license check and activity switching
 */
public class ParentChildLicenseFragment extends Fragment implements LicenseCallback {

    private final String            tag = this.getClass().getSimpleName();
    private LicenseUpdater          licenseRequester;
    private TextView                versionText;
    private TextView                typeText;
    private TextView                expirationText;
    private Button                  updateButton;
    private Button                  upgradeButton;
    private ParentalSettings        settings;
    /**
     * Turns the stored subscription value into the text for the type label.
     */
    private LicenseController       textFormatter;

    private DateTimeFormatter       dateTimeFormatter;
    private ServerRequests          serverClient;
    private BillingHelper           billingHelper;
    /**
     * licenseDays and licenseEnd hold the last successful server answer from receiveLicense, and
     * -1 and null mean no answer has been received yet.
     */
    private int                     licenseDays;
    private DateTime                licenseEnd;
    /**
     * Filled by queryInventory on the background thread.
     */
    Inventory                       inventory;

    /**
     * Pattern used to parse the licenseEnd string from the server: date, 24-hour time and
     * milliseconds.
     */
    public ParentChildLicenseFragment() { dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS"); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parent_child_license, container, false);
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.fragment_settings_child_scheduler_content);
        versionText = (TextView) view.findViewById(R.id.fragment_parent_child_license_version);
        typeText = (TextView) view.findViewById(R.id.fragment_parent_child_license_type);
        expirationText = (TextView) view.findViewById(R.id.fragment_parent_child_license_expiration_date);
        updateButton = (Button) view.findViewById(R.id.fragment_parent_child_license_button_update);
        upgradeButton = (Button) view.findViewById(R.id.fragment_parent_child_license_button_upgrade);
        TextView warnText = (TextView) view.findViewById(R.id.fragment_parent_child_license_bottom_textview);

        // The right-hand frame exists only in the two-panel layout. There the content gets side
        // margins of 20 dp scaled by density, for example 40 px at density 2.0, and the bottom
        // warning text is cleared.
        if(getActivity().findViewById(R.id.activity_settings_child_right_frame) != null) {
            float scale = getContext().getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)relativeLayout.getLayoutParams();
            layoutParams.setMargins((int) (20 * scale), 0, (int) (20 * scale), 0);
            relativeLayout.setLayoutParams(layoutParams);
            warnText.setText("");
        }

        // Disable the button until the requested license update has been answered
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until onLicenseChecked, which LicenseUpdater calls
                // back through this fragment.
                updateButton.setEnabled(false);
                requestLicenseUpdate();
            }
        });

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upgrade flow runs in its own activity, not in this fragment.
                Intent myIntent = new Intent(getActivity(), LicenseParentUpgradeActivity.class);
                startActivity(myIntent);
            }
        });

        String base64key = "BASE64_PUBLIC_KEY_PLACEHOLDER";
        billingHelper = new BillingHelper(getActivity(), base64key);
        billingHelper.enableDebugLogging(true);
        // Setup finishes asynchronously, and the inventory is queried only from its callback,
        // after a successful result.
        billingHelper.startSetup(new BillingHelper.BillingSetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                Log.d(tag, "&&&&&&&&&&&&&&&& HELPER SETUP @@@@@@@@@@@@@@@@");
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(tag, "In-app Billing setup failed: " +
                            result);
                } else {
                    // onDestroy sets billingHelper to null, so a setup that finishes after the
                    // fragment is destroyed starts no query.
                    if (billingHelper != null) {
                        Log.d(tag, "Setup successful. Querying inventory.");
                        // Runs queryInventory on a background thread instead of the UI thread.
                        new InventoryTask().execute();
                    }
                }
            }
        });

        // Draws the values already in settings right away, before any server reply arrives.
        refreshLicenseView();

        return view;
    }

    /*
    Sends the purchase to the server and keeps the returned license type and end date;
    returns true when the server accepted it.
     */
    private boolean receiveLicense(String mail, String pass, Purchase purchase, String promoCode) {
        boolean res = false;
        Log.d(tag, ">>>>>>>>>>>>>> Start SEND LICENSE");
        // Sends the stored email and password together with the purchase SKU, the purchase time as
        // a decimal string, the token and the promo code. A null reply counts as failure.
        JSONObject errorMessages = serverClient.licenseForUpgrade(mail, pass, purchase.getSku(),
                Long.toString(purchase.getPurchaseTime()), purchase.getToken(), promoCode);
        if (errorMessages == null){
            res = false;
            Log.d("ERROR RECEIVE LICENSE", ">>>>>>>>>>>>>> JSON replay null");
        }
        else {
            try {
                String info = errorMessages.getString("info");
                // The info field selects the case, and only success stores the license values and
                // returns true. A missing key throws JSONException, which is caught below.
                switch (info) {
                    case "success":
                        licenseDays = errorMessages.getInt("license");
                        // Parsed with the pattern set in the constructor.
                        licenseEnd = dateTimeFormatter.parseDateTime(errorMessages.getString("licenseEnd"));
                        res = true;

                        Log.d("MSG", ">>>>>>>>>>>>>> UPDATE RECEIVE LICENSE SUCCESS");
                        Log.d("MSG", ">>>>>>>>>>>>>> LICENSE: " + licenseDays);
                        Log.d("MSG", ">>>>>>>>>>>>>> LICENSE END: " + licenseEnd.toString());
                        break;

                    case "fail":
                        res = false;
                        // Each error entry's numeric code is turned into a localized message by
                        // getErrorMessage and only logged.
                        JSONArray errArr = errorMessages.getJSONArray("errors");
                        for (int j = 0; j < errArr.length();j++) {
                            JSONObject errObj = errArr.getJSONObject(j);
                            int code = errObj.getInt("error");
                            String desc = getErrorMessage(getContext(), code);
                            Log.d("ERROR RECEIVE LICENSE", "!!!!!!!!!!!!!! ERROR - " + desc);
                        }
                        break;

                    // network and any unrecognized info value both count as failure.
                    case "network":
                        res = false;
                        Log.e("ERROR RECEIVE LICENSE", ">>>>>>>>>>>>>> SERVER DOWN");
                        break;

                    default:
                        res = false;
                        Log.e("ERROR RECEIVE LICENSE", ">>>>>>>>>>>>>> SERVER DOWN");
                        break;
                }
            } catch (JSONException e) {
                // Every throwing call comes before res is set to true, so a malformed reply still
                // returns false.
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Codes 1, 2 and 3 map to the database, incorrect-credentials and license-downgrade messages,
     * each followed by a newline, and any other code gives an empty string. Example: code 3
     * returns the downgrade text plus a newline.
     */
    private String getErrorMessage(Context context, int errorID){
        String res = "";
        switch (errorID){
            case 1:
                res += context.getString(R.string.activity_parent_child_license_upgrade_error_db) + "\n";
                break;
            case 2:
                res += context.getString(R.string.activity_parent_child_license_upgrade_incorrect_credentials) + "\n";
                break;
            case 3:
                res += context.getString(R.string.activity_parent_child_license_upgrade_license_downgrade) + "\n";
                break;
        }
        return res;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.d(tag, "Destroying helper.");
        // The helper is disposed once and then nulled, so later setup callbacks see no helper.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    /**
     * Runs the inventory query off the UI thread and returns no result, because queryInventory
     * updates the fragment's state itself.
     */
    private class InventoryTask extends AsyncTask<Void,Void,Void>{

        protected Void doInBackground(Void... voids) {
            queryInventory();
            return null;
        }
    }

    private void queryInventory(){
        try {
            Log.d(tag, "START Querying inventory.");
            inventory = billingHelper.queryInventory(true, null, null);
            List<Purchase> mPurchases = inventory.getAllPurchases();
            // Only the first pending purchase is sent, even when there are more, and the log
            // records how many there are.
            if (mPurchases.size() > 0){
                Purchase purchase = mPurchases.get(0);
                Log.d(tag, ">>>>>>>>>>>>>>>>> We MUST consume the purchase !!");
                Log.d(tag, ">>>>>>>>>>>>>>>>> Inventory Size is: " + mPurchases.size());
                String promoCode = "";
                // Whatever follows the first 36 characters of the payload becomes the promo code.
                // Example: a 42-character payload gives a 6-character code, and a payload of 36
                // characters or fewer gives an empty string.
                if (purchase.getDeveloperPayload().length() > 36 ){
                    promoCode = purchase.getDeveloperPayload().substring(36);
                }
                Log.d(tag, ">>>>>>>>>>>>>>>>> Promo Code is: " + promoCode);
                // Send the pending purchase to the server to get the license
                receiveLicense(settings.getEmail(), settings.getPassword(), purchase, promoCode);
            }else{
                // With no pending purchase, upgrading is allowed.
                Log.d(tag, ">>>>>>>>>>>>>>>>> Great no purchase pending ");
                // Called from the background thread, so the view is changed on the main thread.
                upgradeButton.post(new Runnable() {
                    @Override
                    public void run() {
                        upgradeButton.setEnabled(true);
                    }
                });
            }
        } catch (BillingException e) {
            // A billing failure is only printed, and the upgrade button keeps its current state.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These objects are created here because onCreate runs before onCreateView, which already
        // reads settings and textFormatter through refreshLicenseView.
        licenseRequester = new LicenseUpdater(getContext());
        settings = ParentalSettings.getInstance(getContext());
        textFormatter = new LicenseController(getContext());
        // No server license has been received yet.
        licenseDays = -1;
        licenseEnd = null;
        serverClient = new ServerRequests(getContext());
    }

    @Override
    public void onLicenseChecked(boolean valid) {
        Log.d(tag, "~~~~~~~~~~~~ LICENSE UPDATED 2 ");
        // Re-enables the button that was disabled by its click handler or by onResume, then
        // redraws from settings.
        updateButton.setEnabled(true);
        refreshLicenseView();
    }

    private void requestLicenseUpdate(){
        // Sends the stored email, token and device id, with this fragment as the callback that
        // receives onLicenseChecked.
        licenseRequester.requestUpdate(settings.getEmail(), settings.getToken(), settings.getDevId(), this);
    }

    private void refreshLicenseView(){
        String version = "";
        // Display pattern: day without padding, short month name and four-digit year.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("d MMM yyyy");
        try {
            // The version name comes from the package manager and stays empty if the lookup fails.
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        versionText.setText(version);

        typeText.setText(textFormatter.getStatusLabel(settings.getSubscription()));

        // A subscription value of 0 hides the expiry date. INVISIBLE keeps the view's space, so
        // the layout does not shift.
        if (settings.getSubscription() == 0) {
            expirationText.setVisibility(View.INVISIBLE);
        } else {
            expirationText.setVisibility(View.VISIBLE);
            expirationText.setText(formatter.print(settings.getSubscriptionEnding()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the update button's disable-then-request sequence, so each return to the
        // foreground refreshes the license.
        updateButton.setEnabled(false);
        requestLicenseUpdate();
        refreshLicenseView();

        // Focus is needed on the root view for the back key to reach the listener below.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                {
                    // Back is handled on key release only, and returning true stops the activity's
                    // default back handling.
                    showPanel();
                    return true;
                }
                else {
                    return false;
                }
            }
        } );
    }

    // Back navigation: opens the task list in two-panel mode, otherwise shows the settings list
    private void showPanel() {
        // Created up front but used only in the single-panel branch.
        ChildSettingsListFragment frag = new ChildSettingsListFragment();
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();


        // The presence of the right frame marks the two-panel layout, where back opens
        // TasksListActivity. In the single-panel layout the settings list replaces this page in
        // the center frame.
        if (getActivity().findViewById(R.id.activity_settings_child_right_frame) != null) {
            Log.d("PROGRAM", ">>>>>>>>>> TWO PANELS ");
            Intent myIntent = new Intent(getActivity(), TasksListActivity.class);
            startActivity(myIntent);
        } else {
            Log.d("PROGRAM", ">>>>>>>>>> ONE PANELS ");
            fragmentTransaction.replace(R.id.activity_settings_child_center_frame, frag);
            fragmentTransaction.commit();
        }
    }

}
