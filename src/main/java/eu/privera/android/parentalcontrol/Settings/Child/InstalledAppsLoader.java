/*
 * Builds the list of launchable apps, each tagged with an access status taken from the allow,
 * block and default-allow lists in ParentalSettings, and writes the allow and block lists back.
 * Loading asks the package manager for every launcher activity, keeps one entry per package, and
 * looks up that package's label and the activity's icon.
 */
package eu.privera.android.parentalcontrol.Settings.Child;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import eu.privera.android.parentalcontrol.Settings.ParentalSettings;

public class InstalledAppsLoader {

    private final String tag = this.getClass().getSimpleName();
    private Context context;
    private ParentalSettings settings;

    /**
     * Package-private, so only classes in this package can create a loader.
     */
    InstalledAppsLoader(Context context) {
        this.context = context;
        this.settings = ParentalSettings.getInstance(this.context);
    }

    /**
     * The lists are read once per call, so changes made to settings during the loop are not seen.
     * Status checks run in order and each later match overwrites the earlier one: a package in
     * both the allow and block lists gets 3, and one that is also in the default-allow list gets
     * 4.
     */
    public List<AppInfo> loadInstalledApps() {
        List<AppInfo> appList = new ArrayList<AppInfo>();
        List<String> listAllow = settings.getAppsAllowed();
        List<String> listBlock = settings.getAppsBlocked();
        List<String> defaultAllow = settings.getDefaultAllowed();
        int status;

        final Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        final List<ResolveInfo> packages = this.context.getPackageManager().queryIntentActivities(main, 0);
        int flags = PackageManager.GET_META_DATA;
        List<String> listed = new ArrayList<String>();
        for (ResolveInfo ri : packages) {
            // An app with several launcher activities is listed once
            if (listed.contains(ri.activityInfo.packageName)) continue;
            listed.add(ri.activityInfo.packageName);
            try {
                PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(ri.activityInfo.packageName, flags);
                status = 2;  //2 = default
                if (listAllow.contains(packageInfo.packageName)) status = 1; //1 = allow
                if (listBlock.contains(packageInfo.packageName)) status = 3; //3 = block
                if (defaultAllow.contains(packageInfo.packageName)) status = 4; //4 = default allow
                appList.add(new AppInfo(packageInfo.packageName, this.context.getPackageManager().getApplicationLabel(packageInfo.applicationInfo).toString(), ri.activityInfo.loadIcon(this.context.getPackageManager()), status));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return appList;
    }

    /**
     * Replaces both stored lists; the default-allow list is left as it is. Each entry is then
     * logged.
     */
    public void saveAccessLists(List<String> listAllow, List<String> listBlock) {
        this.settings.setAppsAllowed(listAllow);
        this.settings.setAppsBlocked(listBlock);
        for (String app : listAllow) {
            Log.d(this.tag, ">>>>>> ALLOW: " + app);
        }

        for (String app : listBlock) {
            Log.d(this.tag, ">>>>>> BLOCK: " + app);
        }
    }
}
