/*
 * Plain value type built either from a formatted time string or from a ready DateTime; all fields
 * are set only in the constructors.
 */
package eu.privera.android.parentalcontrol.Parent;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * One day's diary line: day key, last update time, total duration and time zone.
 */
public class DiaryEntry {
    private String day;
    private DateTime lastUpdate;
    private long duration;
    private String timeZone;


    /**
     * timeStr must match year/month/day hours:minutes:seconds or parseDateTime throws; it is read
     * in the default zone, not in timeZone.
     */
    public DiaryEntry(String day, String timeStr, long duration, String timeZone) {
        DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss");
        DateTime time = dtf.parseDateTime(timeStr);

        this.day = day;
        this.lastUpdate=time;
        this.duration=duration;
        this.timeZone=timeZone;
    }

    /**
     * Stores the given DateTime as it is, with no parsing.
     */
    public DiaryEntry(String day, DateTime time, long duration, String timeZone) {
        this.day = day;
        this.lastUpdate=time;
        this.duration=duration;
        this.timeZone=timeZone;
    }

    public String getDay() {
        return day;
    }

    public DateTime getLastUpdate() {
        return lastUpdate;
    }

    public long getDuration() {
        return duration;
    }

    public String getTimeZone() {
        return timeZone;
    }

}
