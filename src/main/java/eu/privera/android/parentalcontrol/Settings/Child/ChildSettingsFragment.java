/*
 * Shows the child settings menu as a selectable list and opens the chosen settings page through
 * the host activity. onCreate builds a SettingsMenu and sets selectedPosition to 0, and
 * onCreateView sets up the RecyclerView with a vertical layout manager. onResume attaches a fresh
 * adapter that loads the child items. A tap on a row asks the menu for the matching fragment,
 * passes it to the activity's replaceFragment, and moves the highlight to that row. The host
 * activity has to implement FragmentHostListener, because replaceFragment casts it to that type.
 */
package eu.privera.android.parentalcontrol.Settings.Child;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.SettingItem;
import eu.privera.android.parentalcontrol.Settings.SettingsMenu;

import java.util.List;

public class ChildSettingsFragment extends Fragment implements FragmentHostListener {

    private RecyclerView recyclerView;
    private SelectableSettingsAdapter adapter;
    private SettingsMenu provider;
    /**
     * Adapter position of the highlighted row, shared by the row holders and the adapter. It
     * starts at 0 in onCreate, so the first row shows as selected until a tap.
     */
    int selectedPosition;

    private String tag = this.getClass().getSimpleName();

    /**
     * Row holder that keeps the SettingItem it was last bound to, so a click knows which settings
     * page to open.
     */
    private class SelectableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private SettingItem item;
        public TextView label;
        ImageView icon;

        public SelectableViewHolder(View itemView) {
            super(itemView);

            label = (TextView)itemView.findViewById(R.id.list_item_child_settings_label);
            icon     = (ImageView)itemView.findViewById(R.id.list_item_child_settings_icon);
            itemView.setOnClickListener(this);
        }

        public void setItem(SettingItem itm){
            item = itm;
        }

        @Override
        public void onClick(View v) {
            Log.d(tag, ">>>>>>>>>>>>>>>>> " + item.getId() + " >> " + item.getLabel());
            // The page is built from the item id by the fragment's own provider, not the
            // adapter's.
            replaceFragment(provider.createChildFragment(item.getId()));
            // The old row is redrawn before the index changes, so bindItem clears its selected
            // state, and the new row is redrawn after. Example: moving from row 0 to row 2 rebinds
            // only rows 0 and 2.
            adapter.notifyItemChanged(selectedPosition);
            selectedPosition = getAdapterPosition();
            adapter.notifyItemChanged(selectedPosition);
        }
    }

    /**
     * Adapter that reads its items from its own SettingsMenu when it is constructed.
     */
    private class SelectableSettingsAdapter extends RecyclerView.Adapter {

        private SettingsMenu provider;
        private List<SettingItem> items;

        public SelectableSettingsAdapter() {
            this.provider = new SettingsMenu(ChildSettingsFragment.this.getContext());
            this.items = provider.getChildItems();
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

            bindItem((SelectableViewHolder) holder, position);
        }

        public void bindItem(SelectableViewHolder holder, int position) {

            SettingItem currentSetting = items.get(position);
            // The icon is looked up by name among the app's drawables at bind time, and
            // getIdentifier returns 0 when no drawable has that name.
            int resID = ChildSettingsFragment.this.getResources().getIdentifier(currentSetting.getIconName() , "drawable", ChildSettingsFragment.this.getContext().getPackageName());
            holder.icon.setImageResource(resID);
            holder.label.setText(currentSetting.getLabel());

            holder.setItem(currentSetting);

            // Selection is set both ways on every bind, because a recycled view keeps the state of
            // the row it last showed.
            if (position == selectedPosition) {
                holder.itemView.setSelected(true);
            } else {
                holder.itemView.setSelected(false);
            }
        }

        public SelectableViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(ChildSettingsFragment.this.getActivity());
            View view = layoutInflater
                    .inflate(R.layout.list_item_child_settings, parent, false);

            return new SelectableViewHolder(view);
        }
    }

    private void setupAdapter(){
        adapter = new SelectableSettingsAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_child_list, container, false);
        recyclerView = (RecyclerView)view.findViewById(R.id.fragment_settings_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        return view;
    }

    @Override
    public void replaceFragment(Fragment fragment) {
        // The request is forwarded to the activity, and the cast throws ClassCastException if the
        // activity does not implement FragmentHostListener.
        FragmentHostListener host = (FragmentHostListener)getActivity();
        host.replaceFragment(fragment);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        provider = new SettingsMenu(getContext());
        selectedPosition = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter is attached on every resume, so the list reloads from SettingsMenu each
        // time the fragment comes back to the foreground, while selectedPosition keeps its value.
        setupAdapter();
    }
}
