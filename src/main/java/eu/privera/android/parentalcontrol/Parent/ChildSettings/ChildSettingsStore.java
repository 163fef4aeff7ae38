/*
 * Holds one child device's parental settings in a single shared instance: the scheduler switches
 * and their list of time periods, the timer, the sound lock, and which device these belong to. The
 * fragment resets the store and fills it from a server reply through loadFromJson, which sets
 * loaded. Screens then read the fields, edit periods through addSlot, updateSlot and removeSlot,
 * and build display rows with buildListItems. Within timeTasks, getFreeDays and buildListItems
 * treat day 0 apart from days 1 to 7. Times are compared as minutes since midnight turned into
 * Date values, and a period must start strictly before it ends on the same day.
 */
package eu.privera.android.parentalcontrol.Parent.ChildSettings;

import android.content.Context;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeEvent;
import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeSlot;
import eu.privera.android.parentalcontrol.Settings.SettingsHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildSettingsStore {

    /**
     * Created on the first getInstance call and returned to every later caller.
     */
    private static volatile ChildSettingsStore instance = null;

    private boolean schedulerOn;
    private boolean schedulerDay;
    private boolean timerOn;
    private int timerDuration;
    private boolean soundLock;

    private List<TimeEvent> timeTasks;

    /**
     * -1 until a device id is set, and again after resetAll.
     */
    private long deviceId = -1;
    private String deviceName;

    /**
     * True once settings for a device are in place; the fragment shows its menu only then.
     */
    private boolean loaded = false;
    /**
     * Set true by removeSlot and false by clearForNewChild and resetAll.
     */
    private boolean modified = false;

    private ChildSettingsStore() {
        this.timeTasks = new ArrayList<>();
    }

    public static ChildSettingsStore getInstance() {
        if (instance == null) {
            instance = new ChildSettingsStore();
        }
        return instance;
    }

    /**
     * Empty settings for a device that has none stored, marked loaded so screens can edit them;
     * the timer values, device id and name are left as they are, so callers that need those
     * cleared call resetAll first.
     */
    void clearForNewChild() {
        this.schedulerOn = false;
        this.schedulerDay = false;
        this.timeTasks = new ArrayList<>();
        this.soundLock = false;
        this.loaded = true;
        this.modified = false;
    }

    /**
     * Back to the state of a new store, so nothing of the device viewed before carries over into
     * the next one: no periods, timer, sound lock or name.
     */
    void resetAll() {
        this.deviceId = -1;
        this.deviceName = null;
        this.schedulerOn = false;
        this.schedulerDay = false;
        this.timeTasks = new ArrayList<>();
        this.timerOn = false;
        this.timerDuration = 0;
        this.soundLock = false;
        this.loaded = false;
        this.modified = false;
    }

    /**
     * Each section and key is optional, and absent ones keep their current values. loaded is set
     * only after every present section has parsed. A mistyped value throws JSONException, which
     * stops parsing with the earlier fields already set and loaded unchanged.
     */
    public void loadFromJson(JSONObject jsonObject) {

        try {

            if (jsonObject.has("scheduler")) {
                JSONObject sched = jsonObject.getJSONObject("scheduler");
                if (sched.has("schedulerOn")) {
                    setSchedulerOn(sched.getBoolean("schedulerOn"));
                }
                if (sched.has("schedulerDay")) {
                    setSchedulerDay(sched.getBoolean("schedulerDay"));
                }
                // The period list is replaced as a whole by a new list, never merged with the old
                // one.
                if (sched.has("timeTasks")) {
                    List<TimeEvent> timeTasks = new ArrayList<>();
                    TimeEvent tt;
                    JSONArray jsonArray = sched.getJSONArray("timeTasks");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // parseTimeTask returns null on bad entries, which are left out.
                            tt = this.parseTimeTask(jsonArray.getJSONObject(i));
                            if (tt != null) {
                                timeTasks.add(tt);
                            }
                        }
                    }
                    setTimeTasks(timeTasks);
                }
            }
            if (jsonObject.has("timer")) {
                JSONObject jtimer = jsonObject.getJSONObject("timer");
                if (jtimer.has("timerOn")) {
                    setTimerOn(jtimer.getBoolean("timerOn"));
                }
                if (jtimer.has("timerDuration")) {
                    setTimerDuration(jtimer.getInt("timerDuration"));
                }
            }
            if (jsonObject.has("advanced")) {
                JSONObject jadv = jsonObject.getJSONObject("advanced");
                if (jadv.has("soundLock")) {
                    setSoundLock(jadv.getBoolean("soundLock"));
                }
            }

            setLoaded(true);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Reads one period; a missing or mistyped field throws JSONException, which is logged here,
     * and null is returned.
     */
    private TimeEvent parseTimeTask(JSONObject json) {
        TimeEvent task = null;
        try {
            task = new TimeEvent(UUID.fromString(String.valueOf(json.get("Id"))),
                    json.getInt("day"),
                    json.getInt("startHour"),
                    json.getInt("startMinute"),
                    json.getInt("endHour"),
                    json.getInt("endMinute"),
                    json.getInt("startId"),
                    json.getInt("endId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return task;
    }

    /* ACTIONS */

    // Returns 0 on success, otherwise an error code
    int addSlot(int day, int startHour, int startMinute, int endHour, int endMinute) {
        // Result codes: 1 for a day outside 0..7, 2 when start equals end, 6 when start is after
        // end (so 22:00 to 01:00 gives 6), and 3 on overlap with another period on that day.
        if (day < 0 || day > 7) {
            return 1;
        }
        Date start = toDate(startHour, startMinute);
        Date end = toDate(endHour, endMinute);

        if (start.equals(end)) {
            return 2;
        }
        if (start.after(end)) {
            return 6;
        }

        // Only periods on the same day are checked; day is already known to be in range, so the
        // list is never null.
        if (!isSlotFree(getSlotsForDay(day, false), startHour, startMinute, endHour, endMinute)) {
            return 3;
        }

        TimeEvent slot = new TimeEvent(day, startHour, startMinute, endHour, endMinute, -1, -2);
        timeTasks.add(slot);

        return 0;
    }

    /**
     * Same checks and codes as addSlot, plus 5 when no period has slotId; the period's day is
     * never changed.
     */
    int updateSlot(UUID slotId, int startHour, int startMinute, int endHour, int endMinute) {
        Date start = toDate(startHour, startMinute);
        Date end = toDate(endHour, endMinute);

        if (start.equals(end)) {
            return 2;
        }
        if (start.after(end)) {
            return 6;
        }

        int idx = indexOfSlot(slotId);
        if (idx == -1) {
            return 5;
        }

        // The edited period is left out of the overlap check so it may overlap its own old times:
        // moving 08:00-10:00 to 09:00-11:00 succeeds if nothing else is there.
        if (!isSlotFree(getSlotsForDayExcluding(timeTasks.get(idx).getDay(), false, slotId), startHour, startMinute, endHour, endMinute)) {
            return 3;
        }

        // The stored period is changed in place, so lists obtained from getTimeTasks see the new
        // times.
        timeTasks.get(idx).setStartHour(startHour);
        timeTasks.get(idx).setStartMinute(startMinute);
        timeTasks.get(idx).setEndHour(endHour);
        timeTasks.get(idx).setEndMinute(endMinute);

        return 0;
    }

    /**
     * An unknown id removes nothing, but the store is still marked modified.
     */
    void removeSlot(UUID slotId) {
        int idx = indexOfSlot(slotId);
        if (idx != -1) {
            timeTasks.remove(idx);
        }
        modified = true;
    }

    /* /ACTIONS */

    // SLOT UTILS

    private void setTimeTasks(List<TimeEvent> timeTasks) {
        this.timeTasks = timeTasks;
    }

    // SLOT INFO

    TimeEvent findSlot(UUID slotId) {
        int idx = indexOfSlot(slotId);
        if (idx != -1) {
            return timeTasks.get(idx);
        }
        return null;
    }

    /**
     * Days outside 0..7 give null. With exceptDay true the result holds the periods of every other
     * day. Order follows timeTasks.
     */
    List<TimeEvent> getSlotsForDay(int day, boolean exceptDay) {
        if (day < 0 || day > 7) {
            return null;
        }
        List<TimeEvent> result = new ArrayList<>();
        if (exceptDay) {
            for (TimeEvent slot : timeTasks) {
                if (slot.getDay() != day) {
                    result.add(slot);
                }
            }
        } else {
            for (TimeEvent slot : timeTasks) {
                if (slot.getDay() == day) {
                    result.add(slot);
                }
            }
        }
        return result;
    }

    /**
     * Like getSlotsForDay, but also leaves out the period whose UUID equals excluded; with
     * excluded null, every period that has a UUID is kept.
     */
    List<TimeEvent> getSlotsForDayExcluding(int day, boolean exceptDay, UUID excluded) {
        if (day < 0 || day > 7) {
            return null;
        }
        List<TimeEvent> result = new ArrayList<>();
        if (exceptDay) {
            for (TimeEvent slot : timeTasks) {
                if (slot.getDay() != day && slot.getUuid() != excluded && (excluded == null || !excluded.equals(slot.getUuid()))) {
                    result.add(slot);
                }
            }
        } else {
            for (TimeEvent slot : timeTasks) {
                if (slot.getDay() == day && slot.getUuid() != excluded && (excluded == null || !excluded.equals(slot.getUuid()))) {
                    result.add(slot);
                }
            }
        }
        return result;
    }

    /**
     * With dayMode false only day 0 is checked, giving [0] or an empty list; with true, each day
     * from 1 to 7 that has no period is returned in ascending order.
     */
    List<Integer> getFreeDays(boolean dayMode) {
        List<Integer> freeDays = new ArrayList<>();
        if (!dayMode) {
            if (!hasDayScheduled(0)) {
                freeDays.add(0);
            }
        } else {
            for (int i = 1; i <= 7; i++) {
                if (!hasDayScheduled(i)) {
                    freeDays.add(i);
                }
            }
        }
        return freeDays;
    }

    /**
     * weekly true lists the day 0 periods, or one type 0 placeholder row when there are none.
     * false lists the periods of days 1 to 7, then a type 0 placeholder for each of those days
     * that has none, in day order. Real rows have type 1 and follow timeTasks order.
     */
    List<TimeSlot> buildListItems(Context context, boolean weekly) {
        List<TimeSlot> listItems = new ArrayList<>();
        if (weekly) {
            for (TimeEvent slot : timeTasks) {
                if (slot.getDay() == 0) {
                    // Example: a day 3 period from 9:05 to 10:00 gives the day's name followed by
                    // ":  09:05 - 10:00".
                    String label = SettingsHelper.getDayName(context, slot.getDay()) +
                            ":  " + String.format("%02d:%02d", slot.getStartHour(), slot.getStartMinute()) +
                            " - " + String.format("%02d:%02d", slot.getEndHour(), slot.getEndMinute());
                    TimeSlot item = new TimeSlot(1, label, slot.getDay(), slot.getStartHour(), slot.getStartMinute(), slot.getEndHour(), slot.getEndMinute());
                    listItems.add(item);
                }
            }
            if (listItems.size() == 0) {
                listItems.add(new TimeSlot(0, context.getString(R.string.fragment_parent_child_scheduler_no_play_set_weekly), 0));
            }
        } else {
            int[] hasDays = {0, 0, 0, 0, 0, 0, 0};

            for (TimeEvent slot : timeTasks) {
                if (slot.getDay() != 0) {
                    // Counts periods per day, with day 1 at index 0 up to day 7 at index 6.
                    hasDays[slot.getDay() - 1]++;
                    String label = SettingsHelper.getDayName(context, slot.getDay()) +
                            ":  " + String.format("%02d:%02d", slot.getStartHour(), slot.getStartMinute()) +
                            " - " + String.format("%02d:%02d", slot.getEndHour(), slot.getEndMinute());
                    TimeSlot item = new TimeSlot(1, label, slot.getDay(), slot.getStartHour(), slot.getStartMinute(), slot.getEndHour(), slot.getEndMinute());
                    listItems.add(item);
                }
            }
            for (int i = 0; i < 7; i++) {
                if (hasDays[i] == 0) {
                    listItems.add(new TimeSlot(0,
                            SettingsHelper.getDayName(context, i + 1) + ": " + context.getString(R.string.fragment_parent_child_scheduler_no_play_set_daily2), i + 1));
                }
            }

        }
        return listItems;
    }

    // HELPERS

    /**
     * Converts hours:minutes to date
     *
     * @param hours   hours
     * @param minutes minutes
     * @return date object
     */
    private Date toDate(int hours, int minutes) {
        // Example: 8:30 is 510 minutes, giving 30,600,000 ms; these values are only compared with
        // one another, so the calendar date is irrelevant.
        int fullTime = hours * 60 + minutes;
        return new Date(fullTime * 60 * 1000);
    }

    /**
     * Checks if time slot duration fits into scheduler slots
     *
     * @param schedule    scheduler for chosen day
     * @param startHour   slot start hour
     * @param startMinute slot start minute
     * @param endHour     slot end hour
     * @param endMinute   slot end minute
     * @return true if slot has room
     */
    private boolean isSlotFree(List<TimeEvent> schedule, int startHour, int startMinute, int endHour, int endMinute) {
        Date start = toDate(startHour, startMinute);
        Date end = toDate(endHour, endMinute);
        Date scheduledStartDate;
        Date scheduledEndDate;

        for (TimeEvent scheduled : schedule) {
            scheduledStartDate = toDate(scheduled.getStartHour(), scheduled.getStartMinute());
            scheduledEndDate = toDate(scheduled.getEndHour(), scheduled.getEndMinute());
            // Two periods collide when each starts before the other ends; periods that only
            // touch do not collide: 8-9 and 9-10 both fit, 8-10 and 8-9 or 7-10 and 8-10 do not.
            if (start.before(scheduledEndDate) && scheduledStartDate.before(end)) {
                return false;
            }
        }

        return true;
    }

    private boolean hasDayScheduled(int day) {
        boolean has = false;
        for (int i = 0; i < timeTasks.size(); i++) {
            if (timeTasks.get(i).getDay() == day) {
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * Index of the first period whose UUID equals slotId, or -1; findSlot, updateSlot and
     * removeSlot read -1 as not found.
     */
    private int indexOfSlot(UUID slotId) {
        int idx = -1;
        for (int i = 0; i < timeTasks.size(); i++) {
            if (timeTasks.get(i).getUuid().equals(slotId)) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /* SETTERS */

    public void setTimerDuration(int timerDuration) {
        this.timerDuration = timerDuration;
    }

    public void setTimerDurationHM(int hours, int minutes) {
        // Stores total minutes, so 1 hour 30 minutes becomes 90; setTimerDuration stores its
        // argument as given.
        timerDuration = hours * 60 + minutes;
    }

    void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    void setSchedulerOn(boolean schedulerOn) {
        this.schedulerOn = schedulerOn;
    }

    void setTimerOn(boolean timerOn) {
        this.timerOn = timerOn;
    }

    void setSoundLock(boolean soundLock) {
        this.soundLock = soundLock;
    }

    void setSchedulerDay(boolean schedulerDay) {
        this.schedulerDay = schedulerDay;
    }

    /* GETTERS */

    /**
     * @return the schedulerOn
     */
    public boolean isSchedulerOn() {
        return schedulerOn;
    }

    /**
     * @return the schedulerDay
     */
    public boolean isSchedulerDay() {
        return schedulerDay;
    }

    /**
     * @return the timeTasks
     */
    public List<TimeEvent> getTimeTasks() {
        // Returns the store's own list, not a copy, so changes made by callers alter the store;
        // loadFromJson, clearForNewChild and resetAll swap in a new list, and a list held from
        // before then no longer reflects the store.
        return timeTasks;
    }

    /**
     * @return the timerOn
     */
    public boolean isTimerOn() {
        return timerOn;
    }

    /**
     * @return the TimerDuration
     */
    public int getTimerDuration() {
        return timerDuration;
    }

    /**
     * @return the soundLock
     */
    public boolean isSoundLock() {
        return soundLock;
    }

    String getDeviceName() {
        return deviceName;
    }

    public long getDeviceId() {
        return this.deviceId;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

}
