/*
 * Resolves resource ids at run time from a type and a name, not from generated R constants, all
 * through getResourcesIdByName. Each public method fixes one resource type, such as "layout" or
 * "color", and passes the name through.
 */
package com.evtevia.jysoft.powermonitor.base.choosefile.util;

import android.content.Context;

public class ChooseResourceUtil {

    public static int getIdByName(Context context, String name) {
        return getResourcesIdByName(context, "id", name);
    }

    public static int getStringByName(Context context, String name) {
        return getResourcesIdByName(context, "string", name);
    }

    public static int getLayoutByName(Context context, String name) {
        return getResourcesIdByName(context, "layout", name);
    }

    public static int getDrawableByName(Context context, String name) {
        return getResourcesIdByName(context, "drawable", name);
    }

    public static int getColorByName(Context context, String name) {
        return getResourcesIdByName(context, "color", name);
    }

    public static int getAnimByName(Context context, String name) {
        return getResourcesIdByName(context, "anim", name);
    }

    public static int getDimenByName(Context context, String name) {
        return getResourcesIdByName(context, "dimen", name);
    }

    /**
     * Searches the application's own package, and Resources.getIdentifier returns 0 when no
     * resource has that name and type, so a misspelt name gives 0.
     */
    private static int getResourcesIdByName(Context context, String defType, String name) {
        String packageName = context.getApplicationInfo().packageName;
        return context.getResources().getIdentifier(name, defType, packageName);
    }

}
