/*
 * Holds one allowed time slot: a day code, start and end hour and minute, a UUID identifying its
 * stored row, and separate alarm ids for the slot's start and end. Instances sort by day code
 * first, then by start minute of day; the end time plays no part in the order.
 */
package eu.privera.android.parentalcontrol.Service.ScreenLook;

import java.util.UUID;

/**
 * Represents one allowed time period slot
 */
public class TimeEvent implements Comparable {
    //Vars
    private int day;
    //Adjacent slots are allowed
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;
    //Used for managing db
    private UUID uuid;
    //Used for managing AlarmManager on slot
    private int startId;
    private int endId;

    /**
     * Creates an event with a random uuid
     *
     * @param day : 0 (daily) and 1-7 (Mon - Sun)
     */
    public TimeEvent(int day, int startHour, int startMin, int endHour, int endMin, int startAlarmId, int endAlarmId) {
        // New slots get a fresh random UUID; the other constructor keeps the UUID of an existing
        // row.
        this(UUID.randomUUID(), day, startHour, startMin, endHour, endMin, startAlarmId, endAlarmId);
    }

    /**
     * Creates an event with the given uuid
     */
    public TimeEvent(UUID uuid, int day, int startHour, int startMin, int endHour, int endMin, int startAlarmId, int endAlarmId) {
        this.uuid = uuid;
        this.startHour = startHour;
        this.startMinute = startMin;
        this.endHour = endHour;
        this.endMinute = endMin;
        this.day = day;
        this.startId = startAlarmId;
        this.endId = endAlarmId;
    }

    /* orders by day, then by start time */
    public int compareSlots(TimeEvent eventSlot) {
        // Day code decides first, so day 2 at 07:00 sorts after day 1 at 22:00 (2 - 1 = 1); within
        // day 1, 08:30 against 09:00 gives 510 - 540 = -30.
        int dayDiff = (this.day - eventSlot.getDay());
        int minuteDiff = this.getStartMinuteOfDay() - eventSlot.getStartMinuteOfDay();
        return (dayDiff == 0) ? minuteDiff : dayDiff;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getDay() {
        return this.day;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public int getStartHour() {
        return startHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    @Override
    public int compareTo(Object another) {
        // Any argument that is not a TimeEvent throws ClassCastException here.
        return this.compareSlots((TimeEvent) another);
    }

    public int getStartMinute() {
        return startMinute;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    public int getStartMinuteOfDay() {
        // Minutes since midnight, for example 08:30 gives 8 * 60 + 30 = 510.
        return (this.startHour * 60 + this.startMinute);
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    /**
     * @return id of alarm
     */
    public int getStartId() {
        return startId;
    }

    public int getEndId() {
        return endId;
    }

    @Override
    public String toString() {
        // Zero padding makes 8:05 to 17:00 print as "08:05 - 17:00".
        return String.format("%02d:%02d", this.startHour, this.startMinute) + " - " + String.format("%02d:%02d", this.endHour, this.endMinute);
    }
}
