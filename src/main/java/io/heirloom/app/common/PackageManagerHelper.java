/*
 * Reads this app's own package information once, at construction, and exposes its version name.
 */
package io.heirloom.app.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageManagerHelper
{
    private PackageInfo mPackageInfo = null;

    public PackageManagerHelper(Context context)
    {
        if (context == null)
        {
            // A null context is rejected up front, because the lookup below needs its package name
            // and manager.
            throw new IllegalArgumentException("context");
        }

        try
        {
            String packageName = context.getPackageName();
            mPackageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the package cannot be found, the info stays null and getVersionName returns null
            // rather than throwing.
            mPackageInfo = null;
        }
    }

    public String getVersionName()
    {
        return (mPackageInfo != null)
                ? mPackageInfo.versionName
                : null;
    }
}
