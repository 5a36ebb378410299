package com.ralnevan.ww.android.util;

import android.content.Context;
import android.content.res.Resources;

/** Utility methods for looking up resource IDs */
public final class ResourceIds
{
    /**
     * Both values come from the first Context passed in and are reused for all later calls. A
     * different context passed afterwards is never consulted.
     */
    private static Resources resources = null;
    private static String packageName = null;

    /**
     * Lookup is by name at runtime, which is slower than using a compiled R constant.
     */
    private static final int getResourceId(
            final Context context,
            final String name,
            final String type)
    {
        if (resources == null) {
            resources = context.getResources();
        }

        if (packageName == null) {
            packageName = context.getPackageName();
        }

        // getIdentifier returns 0 when no resource of this name and type exists in the package.
        // Callers must check for 0 before using the result.
        return resources.getIdentifier(name, type, packageName);
    }

    /** Lookup a string resource ID by name */
    public static final int getStringId(
            final Context context,
            final String name)
    {
        return getResourceId(context, name, "string");
    }

    /** Lookup a drawable resource ID by name */
    public static final int getDrawableId(
            final Context context,
            final String name)
    {
        return getResourceId(context, name, "drawable");
    }

    /** Lookup a view ID resource ID by name */
    public static final int getViewId(
            final Context context,
            final String name)
    {
        // The "id" type covers view ids declared in layouts or id resource files.
        return getResourceId(context, name, "id");
    }

    /** Lookup a layout resource ID by name */
    public static final int getLayoutId(
            final Context context,
            final String name)
    {
        return getResourceId(context, name, "layout");
    }

    /** Lookup a menu resource ID by name */
    public static final int getMenuId(
            final Context context,
            final String name)
    {
        return getResourceId(context, name, "menu");
    }

    /** Lookup a style resource ID by name */
    public static final int getStyleId(
            final Context context,
            final String name)
    {
        return getResourceId(context, name, "style");
    }

    /** Lookup a color resource ID by name */
    public static final int getColorId(
            final Context context,
            final String name)
    {
        return getResourceId(context, name, "color");
    }

}
