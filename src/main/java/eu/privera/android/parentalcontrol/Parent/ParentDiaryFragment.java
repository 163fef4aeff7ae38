/*
 * Downloads a device's diary of logged days from the server and lists them, one row per day with a
 * weekday icon, total duration and a progress bar. onCreate prepares the settings, error map and
 * DiaryStore, and onCreateView starts a single DiaryLoadTask with the stored email, password,
 * token and device id. The task fetches JSON on a background thread into its own list, and
 * finishLoad on the main thread then swaps that list in. It also computes the largest duration to
 * scale every progress bar, opens UpdatePasswordActivity when the server answered "password",
 * shows the collected errors and repaints. errorMessages and passwordValid are written by the
 * background step and read only after it, in finishLoad. Tapping a row opens
 * ChildSummaryTasksFragment for that day and its time zone.
 */
package eu.privera.android.parentalcontrol.Parent;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Service.LogTasks.UtilFunctions;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.Settings.SettingsHelper;
import eu.privera.android.parentalcontrol.Settings.TitleTextView;
import eu.privera.android.parentalcontrol.Startup.UpdatePasswordActivity;
import eu.privera.android.parentalcontrol.server.ServerRequests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentDiaryFragment extends Fragment {
	private final String				logTag	= getClass().getSimpleName();
	/**
	 * finishLoad replaces this list as a whole; it never appends to it.
	 */
	private List<DiaryEntry>			diaryEntries;
	private View						rootView;
	private RecyclerView				recyclerView;
	/**
	 * maxDuration is the largest entry duration, used as the maximum of every row's progress bar,
	 * and stays 0 until a load finishes.
	 */
	private long						maxDuration, deviceId;
	private ParentalSettings			settings;
	/**
	 * Keyed by error code, so a second message with the same code replaces the first.
	 */
	private SparseArray<String>			errorMessages;
	private DiaryStore					durationCalculator;
	/**
	 * onPreExecute sets it to true, and only a "password" reply sets it to false.
	 */
	private boolean						passwordValid;
	private TextView					emptyView;
	/**
	 * Created at most once per fragment instance, so building the view again does not download
	 * again.
	 */
	private DiaryLoadTask				loadTask;

	/**
	 * Finds the weekday drawable by resource name at run time. If getIdentifier finds no such
	 * drawable it returns 0, and getDrawable then throws Resources.NotFoundException.
	 */
	private Drawable dayIcon(LocalDate date) {
		int resId;
		Drawable icon;
		switch (date.getDayOfWeek()) {
		case DateTimeConstants.MONDAY:
			resId = getResources().getIdentifier("drawable/week_icon_monday", null, getContext().getPackageName());
			icon = ContextCompat.getDrawable(getContext(), resId);
			break;
		case DateTimeConstants.TUESDAY:
			resId = getResources().getIdentifier("drawable/week_icon_tuesday", null, getContext().getPackageName());
			icon = ContextCompat.getDrawable(getContext(), resId);
			break;

		case DateTimeConstants.WEDNESDAY:
			resId = getResources().getIdentifier("drawable/week_icon_wednesday", null, getContext().getPackageName());
			icon = ContextCompat.getDrawable(getContext(), resId);
			break;

		case DateTimeConstants.THURSDAY:
			resId = getResources().getIdentifier("drawable/week_icon_thursday", null, getContext().getPackageName());
			icon = ContextCompat.getDrawable(getContext(), resId);
			break;
		case DateTimeConstants.FRIDAY:
			resId = getResources().getIdentifier("drawable/week_icon_friday", null, getContext().getPackageName());
			icon = ContextCompat.getDrawable(getContext(), resId);
			break;

		case DateTimeConstants.SATURDAY:
			resId = getResources().getIdentifier("drawable/week_icon_saturday", null, getContext().getPackageName());
			icon = ContextCompat.getDrawable(getContext(), resId);
			break;

		case DateTimeConstants.SUNDAY:
			resId = getResources().getIdentifier("drawable/week_icon_sunday", null, getContext().getPackageName());
			icon = ContextCompat.getDrawable(getContext(), resId);
			break;

		default: // Standard monday
			resId = getResources().getIdentifier("drawable/week_icon_monday", null, getContext().getPackageName());
			icon = ContextCompat.getDrawable(getContext(), resId);
			break;
		}
		return icon;
	}

	/**
	 * Turns server error code 1 or 2 into its message with a trailing newline, for example code 2
	 * gives the incorrect-credentials text plus "\n". Any other code gives "".
	 */
	private String errorText(Context context, int error) {
		String text = "";
		switch (error) {

		case 1:
			text += context.getString(R.string.app_diary_request_message_db_error) + "\n";
			break;

		case 2:
			text += context.getString(R.string.app_diary_request_message_incorrect_credentials) + "\n";
			break;
		}
		return text;
	}

	private void updateUi() {
		Log.d(logTag, ">>>>>>>>>>>update UI + list size: " + diaryEntries.size());
		if (rootView != null) {
			// When no entries
			if (diaryEntries.size() < 1) {
				recyclerView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
			// When found some entries
			else {
				// Prepare loaded data
				recyclerView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				DiaryAdapter adapter = new DiaryAdapter(diaryEntries);
				recyclerView.setAdapter(adapter);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_parent_diary_list, container, false);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_parent_diary_recycler_view);
		emptyView = (TextView) rootView.findViewById(R.id.fragment_parent_diary_empty_view);
		TitleTextView title = (TitleTextView) rootView.findViewById(R.id.fragment_parent_diary_title);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		/* Load device id from passed arguments */
		Bundle args = getArguments();
		// With no arguments nothing is loaded and the list stays empty.
		if (args != null) {
			deviceId = args.getLong("DeviceId", 0);
			if (loadTask == null) {
				loadTask = new DiaryLoadTask();
				// The order must match how fetchDiary reads params: email, password, token, then
				// device id. settings comes from onCreate, which runs first.
				loadTask.execute(settings.getEmail(), settings.getPassword(), settings.getToken(), String.valueOf(deviceId));
			}
		}
		else {
			Log.d(logTag, "!!!!!!!!!!! ERROR no devid sent");
		}
		title.setText(R.string.fragment_parent_diary_title);
		updateUi();

		return rootView;
	}

	/**
	 * The parameters come in the order day, then time zone.
	 */
	public void openSummary(long deviceId, String day, String timeZone) {

		Fragment fragment = new ChildSummaryTasksFragment();

		Bundle args = new Bundle();
		args.putLong("DeviceId", deviceId);
		args.putString("TimeZone", timeZone);
		args.putString("LogDay", day);
		fragment.setArguments(args);

		((FragmentNavigator) getActivity()).showFragment(fragment);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts empty so updateUi can run before any load completes.
		diaryEntries = new ArrayList<>();
		settings = ParentalSettings.getInstance(getContext());
		errorMessages = new SparseArray<>();
		durationCalculator = new DiaryStore(getContext());
		maxDuration = 0;

	}

	@Override
	public void onResume() {
		super.onResume();
		// Until the load finishes, this shows the empty view.
		updateUi();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The loading dialog goes with the view it was opened for.
		if (loadTask != null && loadTask.progressDialog != null) {
			loadTask.progressDialog.dismiss();
		}
	}

	// Helper classes
	private class DiaryAdapter extends RecyclerView.Adapter {

		private List<DiaryEntry> entries;

		DiaryAdapter(List<DiaryEntry> entries) {
			this.entries = entries;
		}

		@Override
		public int getItemCount() {
			return entries.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			return inflateViewHolder(viewGroup, i);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindEntry((DiaryViewHolder) holder, position);
		}

		public void bindEntry(DiaryViewHolder holder, int position) {
			DiaryEntry entry = entries.get(position);
			holder.bind(entry);
		}

		public DiaryViewHolder inflateViewHolder(ViewGroup viewGroup, int i) {
			View v = LayoutInflater.from(ParentDiaryFragment.this.getActivity()).inflate(R.layout.list_parent_diary, viewGroup, false);
			return new DiaryViewHolder(v);
		}
	}

	/**
	 * Keeps the entry it was last bound to, so a click on a recycled row opens the day it
	 * currently shows.
	 */
	private class DiaryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		ImageView				iconView;
		private ProgressBar		progressBar;
		private TextView		durationView;
		private TextView		dayNameView;
		private DiaryEntry		entry;

		DiaryViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			iconView = (ImageView) itemView.findViewById(R.id.list_item_diary_day_icon_imageView);
			dayNameView = (TextView) itemView.findViewById(R.id.list_item_diary_day_name_textview);
			durationView = (TextView) itemView.findViewById(R.id.list_item_diary_day_duration_textview);
			progressBar = (ProgressBar) itemView.findViewById(R.id.list_item_diary_day_progressbar);
		}

		void bind(DiaryEntry entry) {
			// Always rebind to current entry
			this.entry = entry;
			// Prepare data to bind from current entry
			LocalDate day = LocalDate.parse(this.entry.getDay(), DateTimeFormat.forPattern("yyyy_MM_dd"));
			DateTimeFormatter formatter = DateTimeFormat.forPattern("EEE, d MMM yyyy");
			// Set
			iconView.setImageDrawable(dayIcon(day));
			dayNameView.setText(day.toString(formatter));
			durationView.setText(ParentDiaryFragment.this.getString(R.string.fragment_parent_diary_duration) + " "
					+ UtilFunctions.formatDuration(this.entry.getDuration()));
			// Both values are cast to int. For example, a max of 7200 and an entry of 3600 fill
			// half the bar.
			progressBar.setMax((int) maxDuration);
			progressBar.setProgress((int) this.entry.getDuration());
		}

		@Override
		public void onClick(View v) {
			Log.i(logTag, ">>>>>>>>>>> CLICK Summary");
			// Passes the entry's own time zone with its day.
			openSummary(deviceId, entry.getDay(), entry.getTimeZone());
		}

	}

	private class DiaryLoadTask extends AsyncTask<String, Void, Void> {

		/**
		 * Shown in onPreExecute and dismissed either by finishLoad or by onDestroyView.
		 */
		private ProgressDialog	progressDialog;
		/**
		 * Filled only on the background thread and read only in finishLoad, after the background
		 * step has returned.
		 */
		private List<DiaryEntry>	loaded	= new ArrayList<>();

		/**
		 * Runs on the background thread and fills this task's own list, which finishLoad hands to
		 * the screen. Errors are stored in errorMessages under codes: 10 when the server is down
		 * or the reply is unknown, 11 when there is no network, or the server's own error codes.
		 */
		protected Void fetchDiary(String... params) {
			// Prepare data for request
			String email, password, token, devId;
			email = params[0];
			password = params[1];
			token = params[2];
			devId = params[3];

			// Make single sync connection to server
			ServerRequests request = new ServerRequests(getContext());
			JSONObject jsonData, diaryObject;

			if (request.isOnline()) {

				// A blocking request, which is allowed here because this code runs off the main
				// thread.
				jsonData = request.requestDiary(email, password, token, devId);

				if (jsonData == null) {
					Log.d(logTag, ">>>>>>>>>>>>>> JSON replay null");
					errorMessages.put(10, getString(R.string.fragment_login_java_dialog_message_error_server_down));
				}
				else {

					try {
						// A reply without "info", or with any missing key below, throws
						// JSONException. The catch only prints it, so no error message is stored,
						// and the entries parsed so far still reach the screen.
						switch (jsonData.getString("info")) {

						case "success":
							// Get diary entries
							JSONArray jsonDiary = jsonData.getJSONArray("diary");

							// getJSONArray throws on a missing "diary" rather than returning null,
							// so that case ends in the catch.
							if (jsonDiary != null) {
								for (int i = 0; i < jsonDiary.length(); i++) {

									// Get one diary entry from array
									diaryObject = jsonDiary.getJSONObject(i);
									Log.d(logTag, ">>>>>>>>>>>>>> JSON Obj: updateTime : " + diaryObject.getString("updateTime"));

									// Each object needs diaryFile, updateTime, duration and
									// timezone. If one is missing, the loop stops here and the
									// reversal below is skipped.
									DiaryEntry entry = new DiaryEntry(diaryObject.getString("diaryFile"), diaryObject.getString("updateTime"),
											diaryObject.getLong("duration"), diaryObject.getString("timezone"));

									// Collect items
									loaded.add(entry);
								}
								// For example, server order [d1, d2, d3] is shown as [d3, d2, d1].
								Collections.reverse(loaded);
							}

							Log.d(logTag, ">>>>>>>>>> DOWNLOAD DIARY");
							break;

						case "network":
							Log.d(logTag, ">>>>>>>>>>>>>> SERVER DOWN");
							errorMessages.put(10, getString(R.string.fragment_login_java_dialog_message_error_server_down));
							break;

						case "fail":
							// Get errors
							JSONArray jsonErrors = jsonData.getJSONArray("errors");
							JSONObject errorObject;
							for (int i = 0; i < jsonErrors.length(); i++) {

								// Get one error from array
								errorObject = jsonErrors.getJSONObject(i);
								int error = errorObject.getInt("error");
								Log.d(logTag, "!!!!!!!!!!!!!! ERROR - " + errorText(getContext(), error));
								// Stores the text under the server's own code; codes other than 1
								// and 2 store "".
								errorMessages.put(error, errorText(getContext(), error));
							}
							break;

						case "password":
							Log.d(logTag, "!!!!!!!!!!!!!! Password was changed !!!!!!!!!! ");
							// finishLoad reacts to this by opening UpdatePasswordActivity.
							passwordValid = false;
							break;

						default:
							Log.d(logTag, ">>>>>>>>>>>>>> SERVER DOWN");
							errorMessages.put(10, getString(R.string.fragment_login_java_dialog_message_error_server_down));
							break;
						}

					}

					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else {
				Log.d(logTag, ">>>>>>>>>>>>>> JSON replay null");
				// Code 11 marks a missing network connection.
				errorMessages.put(11, getString(R.string.fragment_login_java_dialog_message_error_internet));
			}
			return null;
		}

		/**
		 * Runs on the main thread after the download, also when the user cancelled the progress
		 * dialog.
		 */
		protected void finishLoad(Void result) {
			super.onPostExecute(result);

			// Taken even when the load failed, so the screen then shows the empty view.
			diaryEntries = loaded;
			// Computed before the repaint so every bar in the redrawn list shares the same scale.
			maxDuration = durationCalculator.maxDuration(diaryEntries);
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Once the user has left this screen, the reply no longer leads anywhere.
			if (!isAdded()) {
				// After this point startActivity and getContext need the fragment to be attached.
				return;
			}

			if (!passwordValid) {
				Intent intent = new Intent(getContext(), UpdatePasswordActivity.class);
				startActivity(intent);
			}
			// The errors of this load are shown.
			SettingsHelper.showErrors(getContext(), errorMessages);
			// Display loaded items - repaint UI
			updateUi();
		}

		@Override
		protected Void doInBackground(String... params) {
			return fetchDiary(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishLoad(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(getContext(), getString(R.string.fragment_login_progress_dialog_title),
					getString(R.string.fragment_login_progress_dialog_connecting));
			// The user can dismiss the dialog, but the download itself keeps running.
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Reset before each load, so only a "password" reply from this load can trigger the
			// password screen.
			passwordValid = true;
		}
	}

}
