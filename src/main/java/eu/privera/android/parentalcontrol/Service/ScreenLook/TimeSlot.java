package eu.privera.android.parentalcontrol.Service.ScreenLook;

/**
 * One row of the scheduler lists: a period of a day, or the "nothing set" line of a day
 */
public class TimeSlot implements Comparable<TimeSlot> {
    //1 = time period, 0 = "nothing set" placeholder
    private int id;
    //Display line, e.g. "Monday:  08:00 - 09:00"
    private String name;
    //0 (daily) and 1-7 (Mon - Sun)
    private int day;
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;

    /**
     * Creates a row for a time period
     */
    public TimeSlot(int id, String name, int day, int startHour, int startMinute, int endHour, int endMinute) {
        this.id = id;
        this.name = name;
        this.day = day;
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
    }

    /**
     * Creates a row without a period, the "nothing set" line of a day; its times stay 00:00
     */
    public TimeSlot(int id, String name, int day) {
        // Placeholders start at 00:00, so among the placeholders of one day compareTo finds them
        // equal.
        this(id, name, day, 0, 0, 0, 0);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getDay() {
        return day;
    }

    /* orders by day, then placeholders after periods, then by start time, as TimeEvent.compareSlots */
    @Override
    public int compareTo(TimeSlot another) {
        // Plain subtraction works as a comparison for the small ranges used: days 0-7, ids 0-1,
        // under 1440 minutes.
        int dayDiff = this.day - another.day;
        if (dayDiff != 0) {
            return dayDiff;
        }
        // A period (id 1) comes before the placeholder (id 0) of the same day.
        int idDiff = another.id - this.id;
        if (idDiff != 0) {
            return idDiff;
        }
        // Minutes since midnight, the end time is ignored.
        return (this.startHour * 60 + this.startMinute) - (another.startHour * 60 + another.startMinute);
    }
}
