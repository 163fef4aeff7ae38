/*
 * Shows one day of a device's app use as a list of per-app rows with duration bars. onCreateView
 * reads the device id, zone and day key from the arguments, sets the title and starts a single
 * LoadTasksTask. The task fetches that day's sessions from the server into tasks, merges them into
 * summaryTasks and collects error texts in errorMessages. When it finishes, onPostExecute sorts
 * the rows, sets the bar scale, opens the password screen or shows errors, then calls updateUi.
 * The detail button hands the raw session list to ParentDetailedTasksFragment, and the back key
 * goes to ParentDiaryFragment.
 */
package eu.privera.android.parentalcontrol.Parent;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Service.LogTasks.Task;
import eu.privera.android.parentalcontrol.Service.LogTasks.TaskLogDatabase;
import eu.privera.android.parentalcontrol.Service.LogTasks.UtilFunctions;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.Settings.SettingsHelper;
import eu.privera.android.parentalcontrol.Settings.TitleTextView;
import eu.privera.android.parentalcontrol.Startup.UpdatePasswordActivity;
import eu.privera.android.parentalcontrol.server.ServerRequests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildSummaryTasksFragment extends Fragment {

	private final String logTag = getClass().getSimpleName();

	/**
	 * Keyed by error code: codes from a "fail" reply, 10 for no reply or any status other than the
	 * handled ones, 11 when offline. SparseArray.put replaces an existing key, so a repeated code
	 * shows once.
	 */
	private SparseArray<String> errorMessages;
	private ParentalSettings settings;

	private long deviceId;
	private String timeZone;
	private String logDay;
	private List<Task> summaryTasks;
	/**
	 * Raw sessions as parsed from the server; summaryTasks holds the merged rows that the list
	 * shows.
	 */
	private List<Task> tasks;
	/**
	 * Shared scale for every row's progress bar; it stays 0 until a load has finished.
	 */
	private long maxDuration;

	private RecyclerView recyclerView;
	private TextView emptyView;
	private View rootView;

	private TaskLogDatabase taskLogger;
	private boolean passwordValid;
	/**
	 * Kept so that a recreated view starts no second load, and so onDestroyView can reach the
	 * task's dialog.
	 */
	private LoadTasksTask loadTask;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_parent_child_summary_tasks_list, viewGroup, false);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_parent_child_summary_tasks_recycler_view);
		emptyView = (TextView) rootView.findViewById(R.id.fragment_parent_child_summary_tasks_empty_view);
		TitleTextView titleTextView;
		titleTextView = (TitleTextView) rootView.findViewById(R.id.fragment_parent_child_summary_tasks_title);
		Button detailedButton;
		detailedButton = (Button) rootView.findViewById(R.id.fragment_parent_child_summary_tasks_detailed_button);

		// layout manager
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// Before any load summaryTasks is empty, so the empty text shows first; a recreated view
		// of the same instance shows the earlier rows again without fetching.
		updateUi();


		// sent DeviceId, Time Zone, LogDay
		Bundle bundle = getArguments();
		if (bundle != null) {
			// A missing id falls back to 0.
			deviceId = bundle.getLong("DeviceId", 0);
			timeZone = bundle.getString("TimeZone");
			logDay = bundle.getString("LogDay");


			DateTimeFormatter day_df = DateTimeFormat.forPattern("yyyy_MM_dd");
			// The day key already names the device's own day (in its zone), so it is shown as it
			// is, in no zone.
			DateTimeFormatter format_df = DateTimeFormat.forPattern("EEE, d MMM yyyy");
			// logDay must be in yyyy_MM_dd form or parseLocalDate throws; the day is printed
			// unpadded, the month as a short name.
			titleTextView.setText(day_df.parseLocalDate(logDay).toString(format_df));


			// get the tasks list from server
			// only for new view
			if (loadTask == null) {
				// settings was set in onCreate, which runs before this. The order of these five
				// strings must match the indices that doInBackground reads.
				loadTask = new LoadTasksTask();
				loadTask.execute(
						settings.getEmail(),
						settings.getPassword(),
						settings.getToken(),
						String.valueOf(deviceId),
						logDay);
			}

		} else {
			// Without arguments no load starts and deviceId stays 0.
			Log.d(logTag, "!!!!!!!!!!! ERROR no devid sent");
		}


		detailedButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads tasks when clicked, so before the load ends it passes an empty
						// list. It passes raw sessions, not the merged rows.
						showDetailedTasks(deviceId, timeZone, logDay, tasks);
					}
				}
		);


		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		errorMessages = new SparseArray<>();
		tasks = new ArrayList<>();
		summaryTasks = new ArrayList<>();
		taskLogger = new TaskLogDatabase(getContext());
		settings = ParentalSettings.getInstance(getContext());
		maxDuration = 0;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The loading dialog goes with the view it was opened for.
		if (loadTask != null && loadTask.progressDialog != null) {
			loadTask.progressDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateUi();

		//To listen for keyboard messages, we have to be focusable
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();

		//To listen for key events, attach a listener to our view
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				//We only handle the release of a key
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// Only the release of back is consumed and opens the diary for the same
						// device; the key press itself returns false.
						showDeviceFragment(deviceId);
						//consume the back button
						return true;
					}
				}
				return false;                  //Allow everything else not handled elsewhere


			}
		});
	}

	/**
	 * Codes 1 and 2 give a string ending in a newline; any other code gives an empty string, which
	 * is still stored in errorMessages.
	 */
	private String errorMessage(Context context, int errorValue) {
		String errorMessage = "";
		switch (errorValue) {
			case 1:
				errorMessage = context.getString(R.string.app_device_request_message_db_error) + "\n";
				break;
			case 2:
				errorMessage = context.getString(R.string.app_device_request_message_incorrect_credentials) + "\n";
				break;
		}
		return errorMessage;
	}

	private void showDeviceFragment(long deviceId) {
		ParentDiaryFragment fragment = new ParentDiaryFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("DeviceId", deviceId);
		// The host activity must implement FragmentNavigator, or the cast below throws
		// ClassCastException.
		fragment.setArguments(bundle);
		((FragmentNavigator)getActivity()).showFragment(fragment);
	}


	private void showDetailedTasks(long deviceId, String timeZone, String logDay, List<Task> tasksList) {
		Fragment fragment = new ParentDetailedTasksFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("DeviceId", deviceId);
		bundle.putString("TimeZone", timeZone);
		bundle.putString("LogDay", logDay);
		// The cast holds because tasks is created as an ArrayList in onCreate.
		bundle.putParcelableArrayList("DetailedTasksList", (ArrayList<? extends Parcelable>) tasksList);
		fragment.setArguments(bundle);
		((FragmentNavigator)getActivity()).showFragment(fragment);
	}

	/**
	 * Does nothing to views until onCreateView has set rootView. Each call with rows builds a new
	 * adapter over the current summaryTasks.
	 */
	private void updateUi() {

		TaskAdapter adapter;

		if (rootView != null) {
			if (summaryTasks.size() < 1) {
				recyclerView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			} else {
				recyclerView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				adapter = new TaskAdapter(summaryTasks);
				recyclerView.setAdapter(adapter);
			}

		}
		Log.d(logTag, ">>>>>>>>>>>update UI + list size: " + summaryTasks.size() + " <> " + tasks.size());

	}



	private class LoadTasksTask extends AsyncTask<String, Void, Void> {
		/**
		 * Opened in onPreExecute; onPostExecute sets it to null after dismissing it.
		 */
		ProgressDialog progressDialog;

		@Override
		protected Void doInBackground(String... params) {

			// extract variables
			String s_email = params[0];
			String s_password = params[1];
			String s_token = params[2];
			String s_deviceId = params[3];
			String s_day = params[4];

			// date-time formatting patterns
			DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm:ss dd-MM-yyyy");

			Log.i(logTag, ">>>>>>>>>>>>>>START ASYNCTASK");


			// get the log from server
			ServerRequests serverRequests = new ServerRequests(getContext());
			// Offline, no request is sent and only code 11 is stored.
			if (serverRequests.isOnline()) {


				JSONObject jsonReplay = serverRequests.requestLogOneTask(s_email, s_password, s_token, s_deviceId, s_day);
				String status;

				// A missing reply is treated like a server outage and stored under code 10.
				if (jsonReplay == null) {
					Log.d(logTag, ">>>>>>>>>>>>>> JSON replay null");
					errorMessages.put(10, getString(R.string.fragment_login_java_dialog_message_error_server_down));
				} else {

					try {
						status = jsonReplay.getString("info");
						switch (status) {
							// tasks received
							case "success":
								// save data from server
								JSONArray jsonTasks = jsonReplay.getJSONArray("tasks");
								if (jsonTasks != null) {
									for (int i = 0; i < jsonTasks.length(); i++) {
										JSONObject jsonTask = jsonTasks.getJSONObject(i);
										Task task = new Task();
										task.setFullName(jsonTask.getString("FullAppName"));
										task.setLabelName(jsonTask.getString("AppName"));
										task.setStart(timeFormatter.parseDateTime(jsonTask.getString("Start")));
										task.setStop(timeFormatter.parseDateTime(jsonTask.getString("Stop")));
										// The duration is recomputed from the parsed start and
										// stop before the task is kept.
										task.recalculateDuration();
										tasks.add(task);
									}
									// summaryTasks is replaced by the merge of the whole raw list,
									// not appended to.
									summaryTasks = taskLogger.mergeTasks(tasks);

									// load icons
									for (Task task : summaryTasks) {
										// Icons are fetched here, off the main thread, for each
										// merged row, so that bindTask can decode them later.
										UtilFunctions.ensureTaskIcon(getContext(), settings.getEmail(), settings.getPassword(), deviceId, task);
									}


								}
								break;

							case "password":
								Log.d(logTag, "!!!!!!!!!!!!!! Password was changed !!!!!!!!!! ");
								// onPostExecute reads this flag and opens UpdatePasswordActivity.
								passwordValid = false;
								break;

							// error messages received
							case "fail":
								JSONArray jsonErrors = jsonReplay.getJSONArray("errors");
								for (int i = 0; i < jsonErrors.length(); i++) {
									JSONObject jsonError = jsonErrors.getJSONObject(i);
									int intError = jsonError.getInt("error");
									Log.d(logTag, "!!!!!!!!!!!!!! ERROR - " + errorMessage(getContext(), intError));
									errorMessages.put(intError, errorMessage(getContext(), intError));
								}
								break;

							case "network":
								Log.e(logTag, ">>>>>>>>>>>>>> SERVER DOWN");
								errorMessages.put(10, getString(R.string.fragment_login_java_dialog_message_error_server_down));
								break;

							// Any other status is handled like "network".
							default:
								Log.e(logTag, ">>>>>>>>>>>>>> SERVER DOWN");
								errorMessages.put(10, getString(R.string.fragment_login_java_dialog_message_error_server_down));
								break;
						}


					} catch (JSONException exc) {
						// Tasks added before the failure stay in tasks, summaryTasks keeps its
						// earlier value, and no error text is added.
						exc.printStackTrace();
					}

				}
			} else {
				Log.d(logTag, ">>>>>>>>>>>>>> JSON replay null");
				errorMessages.put(11, getString(R.string.fragment_login_java_dialog_message_error_internet));
			}

			// finish
			return null;
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(getContext(), getString(R.string.fragment_login_progress_dialog_title), getString(R.string.fragment_login_progress_dialog_connecting));
			// The user may dismiss the dialog; the load keeps running and its result still reaches
			// onPostExecute.
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Reset before each run so that only a "password" reply from this load can clear it.
			passwordValid = true;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);

			// Sorting and the total run also when the user cancelled the dialog.
			Collections.sort(summaryTasks);
			// The bar scale comes from the raw sessions, not the merged rows.
			maxDuration = taskLogger.totalDuration(tasks);
			// hide progressDialog
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Once the user has left this screen, the reply no longer leads anywhere.
			if (!isAdded()) {
				return;
			}


			// password already changed
			if (!passwordValid)
			{
				// Errors are still shown and the list still redrawn after this activity is
				// started.
				Intent intent = new Intent(getContext(), UpdatePasswordActivity.class);
				// Starts the activity through the fragment's own method.
				startActivity(intent);
			}
			// The errors of this load are shown.
			SettingsHelper.showErrors(getContext(), errorMessages);

			updateUi();
		}

	}

	/**
	 * Looks up the four row views once per inflated row.
	 */
	private class TaskViewHolder extends RecyclerView.ViewHolder {

		ImageView iconView;
		TextView appNameView;
		TextView timeView;
		ProgressBar progressBar;

		TaskViewHolder(View view) {

			super(view);
			iconView = (ImageView) view.findViewById(R.id.list_child_and_parent_summary_task_icon_imageView);
			appNameView = (TextView) view.findViewById(R.id.list_child_and_parent_summary_task_app_name);
			timeView = (TextView) view.findViewById(R.id.list_child_and_parent_summary_task_time);
			progressBar= (ProgressBar) view.findViewById(R.id.list_child_and_parent_summary_task_progressbar);
		}
	}


	/**
	 * Keeps a reference to the list it was given, which is the summaryTasks of the moment updateUi
	 * ran.
	 */
	private class TaskAdapter extends RecyclerView.Adapter {

		private List<Task> tasks;

		TaskAdapter(List<Task> tasks) {

			this.tasks = tasks;
		}

		@Override
		public int getItemCount() {
			return tasks.size();
		}

		@Override
		public TaskViewHolder onCreateViewHolder(ViewGroup viewGroup,
		                                         int i) {
			return inflateViewHolder(viewGroup, i);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder taskViewHolder, int i) {
			bindTask((TaskViewHolder)taskViewHolder, i);
		}

		public void bindTask(TaskViewHolder taskViewHolder, int i) {
			String appDuration;
			Task task = tasks.get(i);
			// The icon is decoded again from the device id and full app name on every bind.
			taskViewHolder.iconView.setImageBitmap(UtilFunctions.decodeDeviceIcon(getContext(), deviceId, task.getFullName()));
			taskViewHolder.appNameView.setText(task.getLabelName());
			appDuration = ChildSummaryTasksFragment.this.getString(R.string.fragment_parent_child_summary_duration) + " " +
					UtilFunctions.formatDuration(task.getDuration());
			taskViewHolder.timeView.setText(appDuration);
			// Each row shares the same maximum; with maxDuration 3600 and a task duration of 900,
			// the bar is a quarter full.
			taskViewHolder.progressBar.setMax((int) maxDuration);
			taskViewHolder.progressBar.setProgress((int) task.getDuration());
		}

		/**
		 * The view type i is ignored; every row uses the same layout.
		 */
		public TaskViewHolder inflateViewHolder(ViewGroup viewGroup,
		                                        int i) {
			View view = LayoutInflater
					.from(getActivity())
					.inflate(R.layout.list_child_and_parent_summary_task,
							         viewGroup, false);
			return new TaskViewHolder(view);
		}
	}


}
