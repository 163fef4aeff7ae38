/*
 * Lists the child settings menu and reports the id of a tapped entry to the host activity through
 * OnListSelectListener, which leaves navigation to the activity. onAttach stores the activity as
 * the listener. onCreateView builds the RecyclerView and attaches an adapter that reads its items
 * from a new SettingsMenu, and each row holder remembers its SettingItem for the click. onResume
 * takes over the back key, so releasing it opens TasksListActivity instead of using the default
 * back handling. Unlike the selectable variant, no row is highlighted.
 */
package eu.privera.android.parentalcontrol.Settings.Child;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.Child.TasksListActivity;
import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.SettingItem;
import eu.privera.android.parentalcontrol.Settings.SettingsMenu;

import java.util.List;

public class ChildSettingsListFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Set in onAttach, before any view exists, and used by every row click to report the chosen
     * id.
     */
    private OnListSelectListener listener;

    // Interface between fragment and its host activity, receives the id of the selected item
    public interface OnListSelectListener {
        void onSettingSelected(int itemId);
    }

    /**
     * Row holder that keeps the SettingItem from its last bind, so a click can report that item's
     * id.
     */
    private class SettingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private SettingItem    item;
        TextView label;
        ImageView icon;

        SettingViewHolder(View itemView) {
            super(itemView);

            label = (TextView)itemView.findViewById(R.id.list_item_child_settings_label);
            icon     = (ImageView)itemView.findViewById(R.id.list_item_child_settings_icon);
            itemView.setOnClickListener(this);
        }

        void setItem(SettingItem itm){
            item = itm;
        }

        @Override
        public void onClick(View v) {
            // bindItem stores item before the row is shown, so item is set by the time the row can
            // be clicked.
            Log.d(tag, ">>>>>>>>>>>>>>>>> " + item.getId() + " >> " + item.getLabel());
            // Activity of the list fragment must implement OnListSelectListener interface
            listener.onSettingSelected(item.getId());
        }
    }

    /**
     * Adapter that loads the child menu items once, in its constructor.
     */
    private class SettingsAdapter extends RecyclerView.Adapter{

        private SettingsMenu itemProvider;
        private List<SettingItem> items;

        SettingsAdapter() {
            this.itemProvider = new SettingsMenu(ChildSettingsListFragment.this.getContext());
            this.items = itemProvider.getChildItems();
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

            bindItem((SettingViewHolder)holder, position);
        }

        public void bindItem(SettingViewHolder holder,
                             int position) {

            SettingItem currentSetting = items.get(position);
            // The icon is resolved by name among the app's drawables, and an unknown name gives
            // resource id 0.
            int resID = ChildSettingsListFragment.this.getResources().getIdentifier(currentSetting.getIconName() , "drawable", ChildSettingsListFragment.this.getContext().getPackageName());
            holder.icon.setImageResource(resID);
            holder.label.setText(currentSetting.getLabel());

            holder.setItem(currentSetting);
        }

        public SettingViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(ChildSettingsListFragment.this.getActivity());
            View view = layoutInflater
                    .inflate(R.layout.list_item_child_settings, parent, false);

            return new SettingViewHolder(view);
        }
    }

    private void setupAdapter(){
        SettingsAdapter adapter = new SettingsAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_child_list, container, false);
        recyclerView = (RecyclerView)view.findViewById(R.id.fragment_settings_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter is attached once per view creation, so the list reloads whenever the view is
        // recreated.
        setupAdapter();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // The context passed to onAttach is the host activity, and a failed cast is rethrown
            // with a message that names the required interface.
            this.listener = (OnListSelectListener)context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + "must implement OnListSelectListener");
        }
    }


    /**
     * Log tag taken from the runtime class name.
     */
    private String tag = this.getClass().getSimpleName();

    @Override
    public void onResume() {
        super.onResume();

        // The root view must be focusable in touch mode and hold focus, or key events never reach
        // its OnKeyListener.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of the back key is handled, so one press starts the activity
                // once. Returning true consumes the release, and every other key passes through
                // unhandled.
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                {
                    Intent myIntent = new Intent(getActivity(), TasksListActivity.class);
                    startActivity(myIntent);
                    return true;
                }
                else {
                    return false;
                }
            }
        } );
    }
}
