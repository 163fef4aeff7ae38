/*
 * Shows the child's advanced settings: a sound-lock switch and a list of uninstall entries, or a
 * message in their place when ChildTasksManager reports nothing installed. onCreateView chooses
 * what is visible from isInstalled, binds an adapter over SettingsMenu.getUninstallItems, and in a
 * two-pane host widens the side margins and blanks the bottom text. onResume ties the switch to
 * the shared ParentalSettings, uploads each change through SettingsSender, and takes over the
 * hardware Back key to return to the child task list. Tapping a row opens a confirm dialog; its OK
 * runs the uninstall and switches the screen to the same state as a not-installed start.
 */
package eu.privera.android.parentalcontrol.Settings.Child;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Child.ChildTasksManager;
import eu.privera.android.parentalcontrol.Child.TasksListActivity;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.Settings.SettingItem;
import eu.privera.android.parentalcontrol.Settings.SettingsMenu;
import eu.privera.android.parentalcontrol.Settings.TitleTextView;
import eu.privera.android.parentalcontrol.server.SettingsSender;

import java.util.List;

public class AdvancedChildFragment extends Fragment {

    /**
     * Log tag, also used by the inner view holder.
     */
    private final String tag = this.getClass().getSimpleName();
    private RecyclerView recyclerView;
    private SwitchCompat soundSwitch;
    private TextView soundLabel;
    /**
     * Shared instance from ParentalSettings.getInstance, read for the switch's initial state and
     * written on every toggle.
     */
    private ParentalSettings settings;
    private TextView uninstallMessage;
    private ChildTasksManager childTasksManager;

    /**
     * The switch and label are set from settings before the listener is attached, so on the first
     * call the initial setChecked neither stores nor uploads anything.
     */
    private void setupSoundSwitch() {
        soundSwitch.setChecked(this.settings.isSoundLock());
        updateSoundLabel(this.settings.isSoundLock());
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each toggle is stored locally first, so the upload that follows carries the new
                // value.
                settings.setSoundLock(b);
                updateSoundLabel(b);
                SettingsSender sendLock = new SettingsSender(getContext());
                sendLock.sendSettings(true);
            }
        });
    }

    /**
     * The right-hand frame exists only in the two-pane layout. With two panes the task list opens
     * as its own TasksListActivity. With one pane a ChildSettingsListFragment replaces this
     * fragment in the center frame.
     */
    private void openChildTasks() {
        Fragment childTasksFragment = new ChildSettingsListFragment();

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        if (getActivity().findViewById(R.id.activity_settings_child_right_frame) != null) {
            Log.d("PROGRAM", ">>>>>>>>>> TWO PANELS ");
            Intent intent = new Intent(getActivity(), TasksListActivity.class);
            this.startActivity(intent);
        } else {
            Log.d("PROGRAM", ">>>>>>>>>> ONE PANELS ");
            fragmentTransaction.replace(R.id.activity_settings_child_center_frame, childTasksFragment);
            fragmentTransaction.commit();

        }
    }

    /**
     * The id comes from the tapped SettingItem. Only id 1 configures and shows the dialog. Any
     * other id leaves the built dialog unshown, so the tap has no visible effect: for example id 1
     * shows the uninstall prompt, while id 2 shows nothing.
     */
    private void showUninstallDialog(int id) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled with Back or an outside touch, so only its two buttons
        // close it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_ok_cancel);

        ImageView dialogIcon = (ImageView) dialog.findViewById(R.id.dialog_ok_cancel_icon);
        TitleTextView dialogTitle = (TitleTextView) dialog.findViewById(R.id.dialog_ok_cancel_title);
        TextView dialogMessage = (TextView) dialog.findViewById(R.id.dialog_ok_cancel_message);
        Button dialogOkButton = (Button) dialog.findViewById(R.id.dialog_ok_cancel_ok_button);
        Button dialogCancelButton = (Button) dialog.findViewById(R.id.dialog_ok_cancel_cancel_button);


        dialogIcon.setImageResource(R.drawable.danger_icon);
        dialogMessage.setGravity(Gravity.CENTER);
        // setPadding takes raw pixels, not dp.
        dialogMessage.setPadding(10, 13, 10, 3);

        switch (id) {
            case 1:
                dialogTitle.setText(R.string.fragment_settings_child_advance_uninstall_alertDialog_title);
                dialogMessage.setText(R.string.fragment_settings_child_advance_uninstall_alertDialog_message);
                dialogOkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After the uninstall the list and the sound row are hidden and the
                        // message is shown, matching the not-installed branch of onCreateView. The
                        // adapter's items stay loaded but are no longer visible.
                        childTasksManager.uninstall();
                        uninstallMessage.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);
                        getView().findViewById(R.id.fragment_settings_child_advance_sound_relativelayout).setVisibility(View.INVISIBLE);
                        dialog.dismiss();
                    }
                });
                dialogCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Label text and color follow the lock state: primary text color when locked, secondary when
     * not.
     */
    private void updateSoundLabel(boolean soundLock) {
        if (soundLock) {
            this.soundLabel.setText(R.string.fragment_settings_child_advance_sound_switch_label_enable);
            this.soundLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryText));
        } else {
            this.soundLabel.setText(R.string.fragment_settings_child_advance_sound_switch_label_disable);
            this.soundLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSecondaryText));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_settings_child_advance, container, false);

        RelativeLayout contentLayout = (RelativeLayout) rootView.findViewById(R.id.fragment_settings_child_advance_content);
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_settings_child_advance_recycleview);
        RelativeLayout soundLayout = (RelativeLayout) rootView.findViewById(R.id.fragment_settings_child_advance_sound_relativelayout);
        this.soundSwitch = (SwitchCompat) rootView.findViewById(R.id.fragment_settings_child_advance_sound_switch);
        this.soundLabel = (TextView) rootView.findViewById(R.id.fragment_settings_child_advance_sound_switch_label);
        this.uninstallMessage = (TextView) rootView.findViewById(R.id.fragment_settings_child_advance_uninstall_message_area);
        TextView bottomTextView = (TextView) rootView.findViewById(R.id.fragment_settings_child_advance_bottom_textview);
        this.settings = ParentalSettings.getInstance(getContext());
        this.childTasksManager = new ChildTasksManager(getContext());

        // INVISIBLE rather than GONE keeps the hidden views' space in the layout.
        if (!childTasksManager.isInstalled()) {
            //show message
            this.uninstallMessage.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.INVISIBLE);
            soundLayout.setVisibility(View.INVISIBLE);
        } else {
            //hide message
            this.uninstallMessage.setVisibility(View.INVISIBLE);
            this.recyclerView.setVisibility(View.VISIBLE);
            soundLayout.setVisibility(View.VISIBLE);
        }

        LinearLayoutManager llm = new LinearLayoutManager(this.getActivity());
        this.recyclerView.setLayoutManager(llm);

        AppsAdapter adapter = new AppsAdapter();

        recyclerView.setAdapter(adapter);

        //change margins and hide bottom text view
        if (getActivity().findViewById(R.id.activity_settings_child_right_frame) != null) {

            float scale = this.getContext().getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
            contentLayoutParams.setMargins((int) (20 * scale), 0, (int) (20 * scale), 0);
            contentLayout.setLayoutParams(contentLayoutParams);

            bottomTextView.setText("");
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running this on every resume re-reads the stored lock state each time the fragment
        // returns to the foreground.
        setupSoundSwitch();
        //Setup Backhardware to back to child settings
        this.getView().setFocusableInTouchMode(true);
        this.getView().requestFocus();
        this.getView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is handled only on key release. Returning true consumes that event so it is
                // not processed further; the key press itself and every other key return false and
                // pass on.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        openChildTasks();
                        return true;
                    }
                    return false;
                }
                return false;
            }
        });
    }

    /**
     * Holds one row's views. The click handler reads the SettingItem stored by the most recent
     * bind, so it always acts on the item the row currently shows.
     */
    private class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView icon;
        TextView label;
        private SettingItem item;

        AppViewHolder(View itemView) {
            super(itemView);
            this.label = (TextView) itemView.findViewById(R.id.list_item_child_settings_label);
            this.icon = (ImageView) itemView.findViewById(R.id.list_item_child_settings_icon);
            itemView.setOnClickListener(this);
        }

        /**
         * Called from onBindViewHolder; a row clicked before any bind would have no item.
         */
        void setItem(SettingItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            Log.d(tag, ">>>>>>>>>>>>>>>>> " + this.item.getId() + " >> " + this.item.getLabel());
            int id = this.item.getId();

            showUninstallDialog(id);
        }
    }

    /**
     * Loads the uninstall items once, when the adapter is built in onCreateView, and never reloads
     * them.
     */
    private class AppsAdapter extends RecyclerView.Adapter<AppViewHolder> {

        private SettingsMenu settingsLoader;
        private List<SettingItem> items;

        public AppsAdapter() {
            this.settingsLoader = new SettingsMenu(getContext());
            this.items = this.settingsLoader.getUninstallItems();
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            SettingItem setting = this.items.get(position);
            // The icon is looked up by its resource name at run time; getIdentifier returns 0 when
            // no drawable of that name exists.
            int id = AdvancedChildFragment.this.getResources().getIdentifier(setting.getIconName(), "drawable", getContext().getPackageName());
            holder.icon.setImageResource(id);
            holder.label.setText(setting.getLabel());
            holder.setItem(setting);
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_child_settings, parent, false);
            return new AppViewHolder(itemView);
        }
    }


}
