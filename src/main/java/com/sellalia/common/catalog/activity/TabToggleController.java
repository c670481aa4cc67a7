/*
 * Drives the comments and related panels from toggle buttons, keeping each tab's toggle,
 * container, animations and tracking names in a ToggleEntry stored by tab. Only one panel is open
 * at a time: checking a toggle while another is checked unchecks the other and marks the new one
 * awaitingRelease, and when the other's hide animation is reported through onAnimationRun the
 * waiting one is toggled on again. Showing starts in onButtonToggled, which plays the show
 * animation, and onAnimationStarted then makes the container visible; hiding plays the hide
 * animation, and onAnimationRun sets the container gone. display registers entries and refresh
 * drops them all.
 */
package com.sellalia.common.catalog.activity;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.view.image.AnimationImageView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Comment support using toggle buttons.
 */
public final class TabToggleController extends CommentSupport {
    /**
     * Views and animations of one tab panel; only scrollOffset and awaitingRelease change after
     * construction.
     */
    public static final class ToggleEntry {
        /**
         * Reset to 0 for every entry on a configuration change.
         */
        public int scrollOffset;
        /**
         * Set while this panel waits for another panel's hide animation to end before it shows.
         */
        public boolean awaitingRelease;
        public final Enum tab;
        public final ToggleButton toggle;
        public final ViewGroup container;
        public final Animation showAnimation, hideAnimation;
        public final View panel;
        public final AnimationImageView loadingView;
        public final String trackingName, trackingLabel;
        public final TextView titleView;
        public final ViewGroup contentView;

        public ToggleEntry(Enum tab, ToggleButton toggle, ViewGroup container, Animation showAnimation,
                Animation hideAnimation, View panel, AnimationImageView loadingView, String trackingName,
                String trackingLabel, TextView titleView, ViewGroup contentView) {
            this.tab = tab;
            this.toggle = toggle;
            this.container = container;
            this.showAnimation = showAnimation;
            this.hideAnimation = hideAnimation;
            this.panel = panel;
            this.loadingView = loadingView;
            this.trackingName = trackingName;
            this.trackingLabel = trackingLabel;
            this.titleView = titleView;
            this.contentView = contentView;
        }
    }

    public enum Tab {
        COMMENTS, RELATED
    }

    /**
     * At most one entry per tab; displaying another entry for the same tab replaces it.
     */
    public Map<Enum, ToggleEntry> entries = new HashMap<Enum, ToggleEntry>(2);

    @Override
    public final Object fromEnum(Enum tab) {
        // Null when no entry is registered for the tab.
        return lookupEntry(tab);
    }

    @Override
    public final void display(Object entry) {
        ToggleEntry toggle = (ToggleEntry) entry;
        entries.put(toggle.tab, toggle);
    }

    private ToggleEntry findEntry(Enum tab) {
        return entries.get(tab);
    }

    @Override
    public final boolean isChecked(ToggleEntry entry) {
        // A missing entry counts as unchecked.
        return entry != null && entry.toggle.isChecked();
    }

    @Override
    public final boolean handleEnum(Enum tab) {
        ToggleEntry entry = lookupEntry(tab);
        return isChecked(entry);
    }

    @Override
    public final boolean closeOpenPanels() {
        boolean uncheckedAny = false;

        // un-check every checked toggle
        for (ToggleEntry toggleEntry : entries.values()) {
            if (toggleEntry.toggle.isChecked()) {
                uncheckedAny = true;
                toggleEntry.toggle.setChecked(false);
            }
        }
        // True when at least one panel was closed.
        return uncheckedAny;
    }

    @Override
    public final void refresh() {
        // release the entries
        if (entries != null) {
            // Entries must be displayed again before the panels respond; lookups return null
            // meanwhile.
            entries.clear();
        }
    }

    private Collection<ToggleEntry> allEntries() {
        return entries.values();
    }

    private ToggleEntry lookupEntry(Enum tab) {
        return entries.get(tab);
    }

    @Override
    public final boolean hasCommentsPanel() {
        return findEntry(TabToggleController.Tab.COMMENTS) != null;
    }

    @Override
    public final boolean hasRelatedPanel() {
        return findEntry(TabToggleController.Tab.RELATED) != null;
    }

    @Override
    public final TextView getTextView() {
        // Requires a COMMENTS entry; without one findEntry returns null and the field access
        // throws.
        return findEntry(TabToggleController.Tab.COMMENTS).titleView;
    }

    @Override
    public final ViewGroup getContainer() {
        // Same precondition as getTextView.
        return findEntry(TabToggleController.Tab.COMMENTS).contentView;
    }

    @Override
    public final void showMessage(String title, String tabLabel, boolean posting) {
        ToggleEntry entry = lookupEntry(TabToggleController.Tab.COMMENTS);
        if (entry != null) {
            ToggleButton toggle = entry.toggle;
            // The tab label is set for both states and shown at once; the title changes only
            // while not posting.
            toggle.setTextOn(tabLabel);
            toggle.setTextOff(tabLabel);
            toggle.setText(tabLabel);
            toggle.postInvalidate();
            if (!posting) entry.titleView.setText(title);
        }
    }

    @Override
    public final void onEnumChanged(Enum en, boolean enable, int itemCount) {
        ToggleEntry entry = findEntry(en);
        // Tabs without an entry are ignored.
        if (entry != null) {
            ToggleButton toggle = entry.toggle;
            toggle.setEnabled(enable);
            if (enable) {
                // Only the comments tab passes its item count to the fragment.
                if (entry.tab == Tab.COMMENTS) {
                    fragment.setCommentCount(itemCount);
                }
            } else if (toggle.isChecked()) {
                // if disabling the selected toggle, notify the listener as well
                toggle.setChecked(false);
                fragment.onCheckedChanged(toggle, false);
            }
        }
    }

    @Override
    public final void onButtonToggled(CompoundButton buttonView,
                                      boolean isChecked, Runnable onComplete) {
        // beforeToggle runs only when opening with a completion callback; a reopen from
        // onAnimationRun passes that callback again.
        if (onComplete != null && isChecked) {
            fragment.beforeToggle();
        }
        for (ToggleEntry toggleEntry : allEntries()) {
            // Only the entry owning the toggled button is handled.
            if (toggleEntry.toggle != buttonView) continue;
            if (isChecked) {
                DailyTracker.trackEvent(toggleEntry.trackingName, toggleEntry.trackingLabel);
                // un-check the other toggle first; this one is shown once that one has closed
                for (ToggleEntry next : allEntries()) {
                    // Stops at the first other checked panel found.
                    if (next != toggleEntry && isChecked(next)) {
                        toggleEntry.awaitingRelease = true;
                        next.toggle.setChecked(false);
                        break;
                    }
                }
                // With no other panel open it is shown at once; otherwise onAnimationRun shows it
                // after the other has hidden.
                if (!toggleEntry.awaitingRelease) {
                    fragment.adjustForPanel(toggleEntry.tab, true);
                    // animate in
                    toggleEntry.hideAnimation.cancel(); // ensure we've stopped the previous
                    toggleEntry.hideAnimation.reset();
                    toggleEntry.container.startAnimation(toggleEntry.showAnimation);
                    // A panel that is already visible is also passed to the fragment's click
                    // handler.
                    if (toggleEntry.panel.getVisibility() == View.VISIBLE) {
                        fragment.onClick(toggleEntry.panel);
                    }
                }
            } else {
                // animate out
                toggleEntry.showAnimation.cancel(); // ensure we've stopped the previous
                toggleEntry.showAnimation.reset();
                toggleEntry.container.startAnimation(toggleEntry.hideAnimation);
            }
            break;
        }
    }

    @Override
    public final void onAnimationStarted(Animation animation,
                                         View rootView) {
        // Events without a root view are ignored.
        if (rootView == null) return;
        for (ToggleEntry toggleEntry : allEntries()) {
            // Animations are matched by identity, and the container becomes visible as the show
            // animation begins so it can be seen moving in.
            if (toggleEntry.showAnimation == animation) {
                // reveal the panel
                toggleEntry.container.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    @Override
    public final void onAnimationRun(Animation animation,
                                     View rootView, Runnable onComplete) {
        // Events without a root view are ignored.
        if (rootView == null) return;
        for (ToggleEntry toggleEntry : allEntries()) {
            // Only a hide animation acts here; show animations pass through unmatched.
            if (toggleEntry.hideAnimation == animation) {
                // hide the panel once animated out
                toggleEntry.container.setVisibility(View.GONE);
                // The fragment is told the panel closed only once it is gone.
                fragment.adjustForPanel(toggleEntry.tab, false);
                // show the toggle that was waiting for this one to close
                for (ToggleEntry next : allEntries()) {
                    if (next.awaitingRelease) {
                        // Cleared before the call so the waiting toggle takes the no-other-panel
                        // path and animates in.
                        next.awaitingRelease = false;
                        onButtonToggled(next.toggle, true, onComplete);
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onConfigChanged(Configuration newConfig, String saveTitle) {
        // clear saved scroll positions between configuration changes
        for (ToggleEntry toggleEntry : allEntries()) {
            toggleEntry.scrollOffset = 0;
        }
    }
}
