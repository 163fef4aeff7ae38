/*
 * Shows the apps one child device used on one day, as a list of tasks handed in through the
 * fragment arguments. onCreate copies and reverses that list and reads the device id, time zone
 * and day key. onCreateView builds the views and the date subtitle, and updateUi then picks either
 * the empty text or a RecyclerView backed by TasksAdapter. onCreate has to run before
 * onCreateView, because the subtitle and the list depend on what it reads. Releasing the back key
 * opens ChildSummaryTasksFragment for the same device, zone and day through the hosting
 * FragmentNavigator activity.
 */
package eu.privera.android.parentalcontrol.Parent;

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

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Service.LogTasks.Task;
import eu.privera.android.parentalcontrol.Service.LogTasks.UtilFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ParentDetailedTasksFragment extends Fragment {
	private final String	logTag				= getClass().getSimpleName();
	private TextView		emptyView;
	private RecyclerView	recyclerView;
	private List<Task>		tasks;
	private long			deviceId;
	private String			logDay, timeZone;
	private View			rootView;
	/**
	 * Guards the reversal in onCreate so this instance turns the list over only once.
	 */
	private boolean			reversed			= false;


	/**
	 * Builds a new list of clones, so reversing it leaves the argument list untouched and each
	 * shown task is its own object. A null argument list fails at tasks.size().
	 */
	private static List<Task> copyTasks(List<Task> tasks) {
		List<Task> list = new ArrayList<>(tasks.size());
		for (Task task : tasks) {
			list.add((Task) task.clone());
		}
		return list;
	}

	/**
	 * The hosting activity must implement FragmentNavigator, or the cast throws
	 * ClassCastException.
	 */
	private void openSummary(long deviceId, String timeZone, String day) {
		Fragment fragment = new ChildSummaryTasksFragment();

		Bundle args = new Bundle();
		args.putLong("DeviceId", deviceId);
		args.putString("TimeZone", timeZone);
		args.putString("LogDay", day);
		fragment.setArguments(args);

		Log.d(logTag, ">>>>>>>>>>> devId: " + deviceId + " timeZone: " + timeZone + " longDay: " + day);
		((FragmentNavigator) getActivity()).showFragment(fragment);
	}

	/**
	 * Does nothing to the views until onCreateView has set rootView, yet it still reads tasks,
	 * which onCreate always sets. Each call attaches a fresh adapter.
	 */
	private void updateUi() {
		if (rootView != null) {
			// When no tasks
			if (tasks.size() < 1) {
				recyclerView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
			// When found some tasks
			else {
				// Prepare loaded data
				recyclerView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				TasksAdapter adapter = new TasksAdapter(tasks);
				recyclerView.setAdapter(adapter);
			}
		}
		Log.d(logTag, ">>>>>>>>>>>update UI + list size: " + tasks.size());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_parent_child_detalied_tasks_list, container, false);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_parent_child_detailed_tasks_recycler_view);
		emptyView = (TextView) rootView.findViewById(R.id.fragment_parent_child_detailed_tasks_empty_view);
		TextView subtitle = (TextView) rootView.findViewById(R.id.fragment_parent_child_detailed_tasks_subtitle);

		// Prepare list
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		// Prepare subtitle
		// The day key has the form yyyy_MM_dd, for example "2015_03_07", and is shown as "7 Mar
		// 2015". It already names the device's own day, so it is shown as it is, in no zone.
		DateTimeFormatter formatterSource = DateTimeFormat.forPattern("yyyy_MM_dd");
		DateTimeFormatter formatterDisplay = DateTimeFormat.forPattern("d MMM yyyy");
		// logDay must already hold a yyyy_MM_dd key from the arguments, or parseLocalDate throws.
		subtitle.setText(formatterSource.parseLocalDate(logDay).toString(formatterDisplay));

		updateUi();

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts empty, so updateUi still works when no arguments came.
		tasks = new ArrayList<>();

		// Get bundle
		Bundle args = getArguments();
		if (args != null) {
			deviceId = args.getLong("DeviceId", 0);
			timeZone = args.getString("TimeZone");
			logDay = args.getString("LogDay");
			// The arguments must hold a parcelable Task list under "DetailedTasksList".
			tasks = copyTasks(args.<Task> getParcelableArrayList("DetailedTasksList"));
			// Reverse list - just once
			if (!reversed) {
				// For example, tasks [A, B, C] are shown as [C, B, A].
				Collections.reverse(tasks);
				reversed = true;
			}
		}
		else {
			Log.d(logTag, "!!!!!!!!!!! ERROR no bundle sent");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateUi();

		// The root view needs focus in touch mode, or the key listener below never sees the back
		// key.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Acts only on the release. Returning true reports the back key as handled here.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						openSummary(deviceId, timeZone, logDay);
						return true;
					}
				}
				// Every other key and action is left for normal handling.
				return false;
			}
		});
	}

	// Helper classes

	private class TasksAdapter extends RecyclerView.Adapter {

		/**
		 * Holds the fragment's own list, not a copy.
		 */
		private List<Task>	tasks;

		/**
		 * Keeps the caller's list, already in the order shown (reversed once in onCreate).
		 */
		TasksAdapter(List<Task> tasks) {
			this.tasks = tasks;
		}

		@Override
		public int getItemCount() {
			return tasks.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return inflateViewHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindTask((TaskViewHolder) holder, position);
		}

		public void bindTask(TaskViewHolder holder, int position) {
			Task task = this.tasks.get(position);
			// Icon
			holder.iconView.setImageBitmap(UtilFunctions.decodeDeviceIcon(ParentDetailedTasksFragment.this.getContext(), deviceId,
					task.getFullName()));
			// Name
			holder.appNameView.setText(task.getLabelName());
			// Info
			DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm:ss");
			// Builds text such as "<from> 09:15:00  <to> 09:20:30 - <duration> " followed by
			// formatDuration's text, with labels taken from string resources.
			String info = ParentDetailedTasksFragment.this.getString(R.string.fragment_parent_child_detailed_tasks_from) + " "
					+ formatter.print(task.getStart()) + "  "
					+ ParentDetailedTasksFragment.this.getString(R.string.fragment_parent_child_detailed_tasks_to) + " "
					+ formatter.print(task.getStop()) + " - "
					+ ParentDetailedTasksFragment.this.getString(R.string.fragment_parent_child_summary_duration) + " "
					+ UtilFunctions.formatDuration(task.getDuration());
			holder.timeView.setText(info);
		}

		public TaskViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(ParentDetailedTasksFragment.this.getActivity())
					.inflate(R.layout.list_child_and_parent_detailed_task, parent, false);
			return new TaskViewHolder(v);
		}

	}

	/**
	 * Looks up the three child views once per inflated row so each bind can reuse them.
	 */
	private class TaskViewHolder extends RecyclerView.ViewHolder {

		public TextView	appNameView;
		ImageView		iconView;
		TextView		timeView;

		TaskViewHolder(View itemView) {
			super(itemView);
			iconView = (ImageView) itemView.findViewById(R.id.list_child_and_parent_detailed_task_icon_imageView);
			appNameView = (TextView) itemView.findViewById(R.id.list_child_and_parent_detailed_task_app_name);
			timeView = (TextView) itemView.findViewById(R.id.list_child_and_parent_detailed_task_time);
		}

	}

}
