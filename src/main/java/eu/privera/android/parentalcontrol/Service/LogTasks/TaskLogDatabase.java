package eu.privera.android.parentalcontrol.Service.LogTasks;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Calculations over the app sessions of one day: one total per app and the day's total time
 */
public class TaskLogDatabase {

    public TaskLogDatabase(Context context) {
    }

    /**
     * Merges the sessions of each app (same full name) into one task whose duration is the sum of
     * its sessions. The merged task is a copy of the app's first session, so the given tasks are
     * not changed. Apps keep the order of their first session.
     *
     * @param tasks sessions, each with its duration calculated
     * @return one task per app
     */
    public List<Task> mergeTasks(List<Task> tasks) {
        // LinkedHashMap keeps the apps in the order of their first session.
        Map<String, Task> merged = new LinkedHashMap<String, Task>();
        for (Task task : tasks) {
            Task appTask = merged.get(task.getFullName());
            if (appTask == null) {
                // A clone, so the later sums change only the copy.
                merged.put(task.getFullName(), (Task) task.clone());
            } else {
                // E.g. sessions of 60000 and 30000 ms give one task of 90000 ms, with the first
                // session's start and stop.
                appTask.setDuration(appTask.getDuration() + task.getDuration());
            }
        }
        return new ArrayList<Task>(merged.values());
    }

    /**
     * @return sum of the durations in milliseconds, 0 for an empty list
     */
    public long totalDuration(List<Task> tasks) {
        long total = 0;
        for (Task task : tasks) {
            // Summed as long milliseconds, far from overflow for any day of use.
            total += task.getDuration();
        }
        return total;
    }
}
