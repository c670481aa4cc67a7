/*
 * Looks up string and integer resources by name in the calling app's package. It returns null or a
 * caller default when the Context is null or no resource matches the name.
 */
package com.sellalia.common.util;

import android.content.Context;

public class ResourceLookup {

    private static int getResourceId(Context context, String identifier, String defType) {
        return (context == null) ? 0 : context.getResources().getIdentifier(identifier, defType, context.getPackageName());
    }

    public static String getStringResource(Context context, String identifier) {
        int id = getResourceId(context, identifier, "string");

        return (id == 0) ? null : context.getString(id);
    }

    /**
     * Returns defval for a null Context, a missing resource, or text that does not parse as an
     * int; for example "12" gives 12 and "abc" gives defval.
     */
    public static int getIntegerResource(Context context, String identifier, int defval) {
        int id = getResourceId(context, identifier, "integer");

        if (id != 0) {
            // Catch parse issues to safely continue working
            try {
                return Integer.parseInt(context.getString(id));
            } catch (NumberFormatException nfe) {
                DebugLog.logInfo(ResourceLookup.class, "NumberFormatException parsing " + context.getString(id));
            }
        }

        return defval;
    }

}
