package eu.privera.android.parentalcontrol.Service.ScreenLook;

import org.joda.time.LocalDate;

/**
 * Key with encoded date YYYYMMDD
 */
public class DateKey {
    //Date vars
    private int year;
    private int month;
    private int day;

    /**
     * Constructor based on current date
     */
    DateKey() {
        LocalDate now = new LocalDate();
        year = now.getYear();
        month = now.getMonthOfYear();
        day = now.getDayOfMonth();
    }

    /**
     * Constructor from YYYYMMDD key
     */
    DateKey(long key) {
        // The key is split by decimal places. For example, key 12345678 gives year 1234, then
        // (5678) / 100 = 56, then 78 is left over.
        this.year = (int) key / 10000;
        this.month = (int) (key - this.year * 10000) / 100;
        this.day = (int) key - this.year * 10000 - this.month * 100;
    }

    /**
     * @return YYYYMMDD to save as key
     */
    public long toDateKey() {
        // Joins the parts back as year*10000 + month*100 + day, with no check on the ranges.
        return (long) (year) * 10000 + (long) month * 100 + (long) day;
    }

    /**
     * @return true if date is today
     */
    public boolean isToday() {
        LocalDate now = new LocalDate();
        // Compares the fields with today's date in the default time zone.
        return year == now.getYear() && month == now.getMonthOfYear() && day == now.getDayOfMonth();
    }
}
