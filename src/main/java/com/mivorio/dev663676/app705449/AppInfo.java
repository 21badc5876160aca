/*
 * Resolves the application's display name from its manifest label: getNameId reads the label's
 * string resource id, and getName turns that id into text or, for an id not above 0, asks the
 * package manager for the label.
 */
package com.mivorio.dev663676.app705449;

import android.content.Context;

/**
 * The app's name, as the manifest labels the application.
 */
public class AppInfo {

    /**
     * The string resource of the application's label, or 0 when the label is not a resource.
     */
    public static int getNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name from the resource getNameId gave; without one, the label as the package manager shows it.
     */
    public static String getName(Context context, int nameId) {
        if (nameId > 0) {
            return context.getString(nameId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
