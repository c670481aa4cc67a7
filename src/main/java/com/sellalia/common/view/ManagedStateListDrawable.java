/*
 * A StateListDrawable that also records each added state set and drawable in a map, which
 * getStateImageMap returns directly rather than as a copy.
 */
package com.sellalia.common.view;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.HashMap;

public class ManagedStateListDrawable extends StateListDrawable {

    /**
     * int[] keys hash by identity, so only the same array instance finds an entry.
     */
    private HashMap<int[], Drawable> stateImages = new HashMap<int[], Drawable>();

    @Override
    public void addState(int[] stateSet, Drawable drawable) {
        stateImages.put(stateSet, drawable);
        super.addState(stateSet, drawable);
    }

    public HashMap<int[], Drawable> getStateImageMap() {
        return stateImages;
    }

}
