/*
 * Returns the standard LayoutInflater for a context after first passing that context's resources
 * and current configuration to AppUtils.notifyConfigurationChanged. The context itself is used
 * unchanged, not wrapped.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;

import com.sellalia.common.util.AppUtils;

public class ModifiedConfigLayoutInflater {

    private static Context modifyConfig(Context context) {
        Resources  resources  = context.getResources();
        AppUtils.notifyConfigurationChanged(resources, resources.getConfiguration());
        return context;
    }

    public static LayoutInflater from(Context context) {
        Context modifiedContext = modifyConfig(context);
        return LayoutInflater.from(modifiedContext);
    }
}
