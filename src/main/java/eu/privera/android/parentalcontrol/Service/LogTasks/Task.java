package eu.privera.android.parentalcontrol.Service.LogTasks;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;

/**
 * One session of an app on a child device: package (full) name, label, start and stop time and the
 * duration in milliseconds. Tasks sort by duration, largest first.
 */
public class Task implements Parcelable, Comparable<Task>, Cloneable {
    //Package name, e.g. "com.example.game"; also names the icon file
    private String fullName;
    //Label shown to the user
    private String labelName;
    private DateTime start;
    private DateTime stop;
    //Milliseconds, stop - start after recalculateDuration
    private long duration;

    /**
     * Required by Parcelable to rebuild tasks from a Parcel.
     */
    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel in) {
            return new Task(in);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    /**
     * Tasks are built empty and filled through the setters.
     */
    public Task() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them
     */
    private Task(Parcel in) {
        // Must read in exactly the order writeToParcel writes, or the fields shift.
        fullName = in.readString();
        labelName = in.readString();
        // Times travel as epoch milliseconds and come back in the default time zone
        start = new DateTime(in.readLong());
        stop = new DateTime(in.readLong());
        duration = in.readLong();
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public DateTime getStart() {
        return start;
    }

    public void setStart(DateTime start) {
        this.start = start;
    }

    public DateTime getStop() {
        return stop;
    }

    public void setStop(DateTime stop) {
        this.stop = stop;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Used when sessions are merged, where the duration is a sum and no longer stop - start
     */
    void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Sets duration to stop - start in milliseconds; start and stop must be set
     */
    public void recalculateDuration() {
        // E.g. start 10:00:00 and stop 10:30:00 give 1800000. Null start or stop throws.
        duration = stop.getMillis() - start.getMillis();
    }

    /* orders by duration, largest first */
    @Override
    public int compareTo(Task another) {
        // Longer first, so sorting puts the longest session on top. Equal durations compare as 0
        // whatever the names.
        if (this.duration > another.duration) {
            return -1;
        } else if (this.duration < another.duration) {
            return 1;
        }
        return 0;
    }

    /**
     * Field by field copy; the DateTime values are immutable, so they are shared
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, Task is Cloneable
            throw new AssertionError(e);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(fullName);
        out.writeString(labelName);
        // start and stop must be set; a null throws here.
        out.writeLong(start.getMillis());
        out.writeLong(stop.getMillis());
        out.writeLong(duration);
    }
}
