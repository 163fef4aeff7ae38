package eu.privera.android.parentalcontrol.Service.LogTasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import eu.privera.android.parentalcontrol.server.IconFetcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Helpers for the task lists: duration text and the app icons of a device, kept in
 * files/Devices/<deviceId>/<package name>.png
 */
public class UtilFunctions {
    private static final String logTag = "UtilFunctions";
    //Servlet that answers the task log requests, askIconGlobalTask among them
    private static final String iconServerUrl = "http://api-host.example:8080/pc-server2/SendAppLogs";

    /**
     * The one place that names an icon file; the same name is asked from the server.
     */
    private static File iconFile(Context context, long deviceId, String packageName) {
        // One folder per device, so one package can have a different icon per device.
        File deviceFolder = new File(context.getFilesDir() + "/Devices/" + deviceId);
        return new File(deviceFolder, packageName + ".png");
    }

    /**
     * Hours and minutes, e.g. 5400000 ms gives "1h 30m" and 300000 ms "0h 05m". Seconds are
     * dropped.
     *
     * @param duration milliseconds
     */
    public static String formatDuration(long duration) {
        // Integer division drops the seconds: 5459999 ms is 90 minutes, "1h 30m".
        long minutes = duration / 60000;
        // Minutes are zero-padded to two digits, hours are not.
        return String.format("%dh %02dm", minutes / 60, minutes % 60);
    }

    /**
     * Downloads the icon of the task's app when the device has no icon file for it yet. Blocks on
     * the network, so it must run off the main thread. Nothing is written when the server has no
     * icon or cannot be reached, so the next call asks again.
     */
    public static void ensureTaskIcon(Context context, String email, String password, long deviceId, Task task) {
        File icon = iconFile(context, deviceId, task.getFullName());
        // An existing file counts as done; the delete on a failed write keeps a broken file from
        // counting.
        if (icon.exists()) {
            return;
        }

        IconFetcher iconFetcher = new IconFetcher(iconServerUrl);
        // The server is asked by file name, e.g. "com.example.game.png".
        byte[] imageBytes = iconFetcher.fetchIcon(email, password, deviceId, icon.getName());
        // An empty array means no icon. The length is read directly, so a null reply would throw
        // here.
        if (imageBytes.length == 0) {
            Log.d(logTag, ">>>>>>>>>>> No icon received for " + task.getFullName());
            return;
        }

        File deviceFolder = icon.getParentFile();
        if (!deviceFolder.exists()) {
            // mkdirs also creates the Devices folder on first use.
            deviceFolder.mkdirs();
        }

        FileOutputStream output = null;
        try {
            output = new FileOutputStream(icon);
            output.write(imageBytes);
        } catch (IOException e) {
            Log.e(logTag, "!!!!!!!!!!! Icon could not be saved: " + icon.getPath(), e);
            // A partly written file would be taken as present next time
            icon.delete();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * @return the app's icon saved for the device, or null when there is none
     */
    public static Bitmap decodeDeviceIcon(Context context, long deviceId, String packageName) {
        File icon = iconFile(context, deviceId, packageName);
        if (!icon.exists()) {
            return null;
        }
        // BitmapFactory returns null for a file it cannot decode.
        return BitmapFactory.decodeFile(icon.getPath());
    }
}
