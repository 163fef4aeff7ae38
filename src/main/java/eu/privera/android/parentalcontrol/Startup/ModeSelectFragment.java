/*
 * Lets the user choose the application mode from a list and, after a confirmation dialog, stores
 * it and opens the login screen. ModeAdapter fills the RecyclerView with SettingsMenu's parent
 * items. Each ModeViewHolder remembers the item it shows, and a tap passes that item's id to
 * showModeDialog. Only ids 1 and 2 open a dialog. Confirming writes that id to ParentalSettings as
 * the application mode and shows LoginFragment through the host's FragmentNavigator.
 */
package eu.privera.android.parentalcontrol.Startup;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.Settings.SettingItem;
import eu.privera.android.parentalcontrol.Settings.SettingsMenu;
import eu.privera.android.parentalcontrol.Settings.TitleTextView;

import java.util.List;

public class ModeSelectFragment extends android.support.v4.app.Fragment {

    /**
     * Set in onCreate and read only when a mode is confirmed in the dialog.
     */
    private ParentalSettings settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_start_app_mod, container, false);
        RecyclerView modsRecycler = (RecyclerView) view.findViewById(R.id.fragment_start_app_mod_recycleview);
        modsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A new adapter is built each time the view is created, and it loads its item list once in
        // its constructor.
        modsRecycler.setAdapter(new ModeAdapter());
        return view;
    }

    private class ModeAdapter extends RecyclerView.Adapter {

        private List<SettingItem> items;
        private SettingsMenu settingsProvider;

        /**
         * getContext() is non-null here because the adapter is only constructed from onCreateView
         * while the fragment is attached.
         */
        ModeAdapter() {

            settingsProvider = new SettingsMenu(getContext());
            this.items = settingsProvider.getParentItems();
        }

        @Override
        public int getItemCount() {

            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ModeViewHolder modeHolder = (ModeViewHolder) holder;

            bindItem(modeHolder, position);
        }

        public void bindItem(ModeViewHolder holder, int position) {

            SettingItem item = items.get(position);
            // The drawable is looked up by name in this app's package. getIdentifier returns 0
            // when no drawable has that name.
            int resourceId = getResources().getIdentifier(item.getIconName(), "drawable", getContext().getPackageName());
            holder.icon.setImageResource(resourceId);

            holder.label.setText(item.getLabel());

            // Holders are recycled while scrolling, so the item is rebound on every bind to keep
            // each row's click tied to the item it currently shows.
            holder.bind(item);
        }

        public ModeViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

            View childSettings = LayoutInflater.from(getActivity())
                    .inflate(R.layout.list_item_child_settings, parent, false);
            return new ModeViewHolder(childSettings);
        }

    }

    private class ModeViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView label;
        ImageView icon;
        private SettingItem item;

        /**
         * The holder registers itself as the click listener for the whole row view.
         */
        ModeViewHolder(View itemViev) {

            super(itemViev);

            label = (TextView) itemViev.findViewById(R.id.list_item_child_settings_label);
            icon = (ImageView) itemViev.findViewById(R.id.list_item_child_settings_icon);

            itemViev.setOnClickListener(this);
        }

        void bind(SettingItem item) {

            this.item = item;
        }

        @Override
        public void onClick(View v) {

            showModeDialog(item.getId());
        }
    }

    /**
     * Builds a confirmation dialog for mode 1 (parent message) or mode 2 (child message). Any
     * other id builds the dialog but never shows it, so tapping such a row has no visible effect.
     */
    private void showModeDialog(int newMode) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog is not cancelable, so only OK or Cancel closes it, and Cancel leaves the
        // stored mode unchanged.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_ok_cancel_info);
        ImageView icon = (ImageView) dialog.findViewById(R.id.dialog_ok_cancel_icon);
        TitleTextView title = (TitleTextView) dialog.findViewById(R.id.dialog_ok_cancel_title);
        TextView message = (TextView) dialog.findViewById(R.id.dialog_ok_cancel_message);
        Button okButton = (Button) dialog.findViewById(R.id.dialog_ok_cancel_ok_button);
        Button cancelButton = (Button) dialog.findViewById(R.id.dialog_ok_cancel_cancel_button);
        icon.setImageResource(R.drawable.info_icon);
        title.setText(R.string.fragment_start_app_mod_alertDialog_title);
        message.setGravity(Gravity.CENTER);
        message.setPadding(10, 13, 10, 3);
        switch (newMode) {
            case 1:
                message.setText(R.string.fragment_start_app_mod_alertDialog_parent_message);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The mode is stored before LoginFragment appears because LoginTask reads
                        // it, both for device setup and to decide where to go after login.
                        settings.setApplicationMode(1);
                        dialog.dismiss();
                        showLoginFragment();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            case 2:
                message.setText(R.string.fragment_start_app_mod_alertDialog_child_message);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        settings.setApplicationMode(2);
                        dialog.dismiss();
                        showLoginFragment();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
        }
    }

    public void showLoginFragment() {

        android.support.v4.app.Fragment loginFragment = new LoginFragment();
        FragmentNavigator navigator = (FragmentNavigator) getActivity();
        navigator.showFragment(loginFragment, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = ParentalSettings.getInstance(getActivity());
    }
}
