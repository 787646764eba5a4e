/*
 * Static lookups on a Context: the app's label, the theme's accent colour, the calling screen's
 * position in the activity_000_classes array and an activity's manifest label. Nothing is cached,
 * so each call reads the manifest, resources or theme again.
 */
package com.mivorio.dev459376.app855359;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Names and colours the screens report about themselves, read from the manifest, the resources and
 * the theme. No analytics service is called.
 */
public final class AnalyticsHelper {

    /**
     * Only static methods; no instances.
     */
    private AnalyticsHelper() {
    }

    /**
     * The app's label from the manifest. The accent colour is the one the caller shows the name
     * next to; the plain text name does not depend on it.
     */
    public static String getAppName(Context ctx, int accentColor) {
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }

    /**
     * The theme's accent colour, or -1 when the theme sets none.
     */
    public static int getAccentColor(Context ctx) {
        TypedValue value = new TypedValue();
        // With resolveRefs true a reference is followed: for a colour resource resourceId is set
        // and the colour is loaded from it, while a literal colour leaves resourceId 0 and sits in
        // data.
        if (ctx.getTheme().resolveAttribute(R.attr.colorAccent, value, true)) {
            if (value.resourceId != 0) {
                return ContextCompat.getColor(ctx, value.resourceId);
            }
            return value.data;
        }
        return -1;
    }

    /**
     * The index of the calling screen's class in {@code activity_000_classes}, or -1 when it is
     * not listed there.
     */
    public static int getParentIndex(Context ctx) {
        String[] classNames = ctx.getResources().getStringArray(R.array.activity_000_classes);
        String className = ctx.getClass().getName();
        String prefix = ctx.getPackageName() + ".";
        // Array entries are relative to the package name: for package p the entry Main matches the
        // class p.Main, and the first matching entry wins.
        for (int i = 0; i < classNames.length; i++) {
            if (className.equals(prefix + classNames[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The manifest label of an activity of this package, given its class name relative to the
     * package; the class name itself when the manifest does not declare it.
     */
    static String getActivityLabel(Context ctx, String className) {
        PackageManager pm = ctx.getPackageManager();
        ComponentName component = new ComponentName(ctx.getPackageName(), ctx.getPackageName() + "." + className);
        try {
            ActivityInfo info = pm.getActivityInfo(component, 0);
            return info.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // With no manifest entry for the component, the relative class name serves as the
            // label.
            return className;
        }
    }
}
