/*
 * Holds one device record: id, name, a DateTime, a duration, a path, a zone and a day, with plain
 * getters and setters.
 */
package eu.privera.android.parentalcontrol.Parent;

import org.joda.time.DateTime;

public class DeviceRecord {

    private long id;
    private String name;
    /**
     * No setter checks or changes its value; fields hold what was last set and start as null or 0.
     */
    private DateTime time;

    private long duration;
    private String path;
    private String zone;
    private String day;


    public long getId() {
        return id;
    }


    public void setId(long id) { this.id = id; }

    public void setName(String name) {
        this.name = name;
    }

    public void setTime(DateTime time) { this.time = time; }

    public String getName() { return name; }

    public void setDuration(long duration) { this.duration = duration; }

    public void setPath(String path) { this.path = path; }

    public String getPath() { return path; }

    public void setZone(String zone) { this.zone = zone; }

    public String getZone() { return zone; }

    public void setDay(String day) { this.day = day; }

    public String getDay() { return day; }

    public long getDuration() { return duration; }

    public DateTime getTime() { return time; }
}
