package com.sellalia.common.activities.sidedrawer;

import com.sellalia.common.activities.actionbar.ActionBarActivity2;
import com.slidingmenu.lib.SlidingMenu;

/**
 * Contract for an activity hosting a drawer; it receives the drawer's open and close events.
 */
public interface SideDrawerHost extends ActionBarActivity2, SlidingMenu.OnCloseListener, SlidingMenu.OnOpenListener {

    /**
     * setTouchMode maps these to SlidingMenu touch modes.
     */
    public enum TouchMode {
        DISABLED,
        MARGIN,
        FULLSCREEN
    }
}
