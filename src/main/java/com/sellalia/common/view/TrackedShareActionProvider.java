/*
 * Share menu provider that records which share target the user picks. The constructor registers
 * the instance as its own selection listener. onShareTargetSelected turns the package of the
 * chosen intent's component into a readable label with getName and sends it to AnalyticsTracker as
 * a menu click event, then returns false.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.ShareActionProvider;

import com.sellalia.common.analytics.AnalyticsTracker;

/**
 * Syntactic sugar wrapper for ShareActionProvider.  Allows tracking of common share events.
 *
 * In menu XML, do this:
 *     android:actionProviderClass="com.sellalia.common.view.TrackedShareActionProvider"
 */
public class TrackedShareActionProvider extends ShareActionProvider implements ShareActionProvider.OnShareTargetSelectedListener {

    public TrackedShareActionProvider(Context context) {
        super(context);
        // Without this registration onShareTargetSelected is never called and no share is tracked.
        setOnShareTargetSelectedListener(this);
    }

    @Override
    public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
        String item = getName(intent);
        // The label is prefixed with "Share: ", so a mapped target is sent as, for example,
        // "Share: Email".
        AnalyticsTracker.trackEvent("Menu", "click", "Share: " + item);
        return false;
    }

    /**
     * Maps known package names to fixed labels; any other package is returned as its package name,
     * so unrecognized targets are still tracked.
     */
    public static String getName(Intent intent) {
        String name = intent.getComponent().getPackageName();

        if (name.equals("com.facebook.katana")) {
            name = "Facebook";
        }
        else if (name.equals("com.twitter.android")) {
            name = "Twitter";
        }
        else if (name.equals("com.google.android.apps.plus")) {
            name = "Google+";
        }
        else if (name.equals("com.android.email")) {
            name = "Email";
        }
        else if (name.equals("com.google.android.gm")) {
            name = "Gmail";
        }
        else if (name.equals("com.android.mms")) {
            name = "SMS";
        }
        else if (name.equals("com.google.android.apps.docs")) {
            name = "Clipboard";
        }
        else if (name.equals("com.skype.raider")) {
            name = "Skype";
        }
        else if (name.equals("com.google.android.apps.googlevoice")) {
            name = "Google Voice";
        }
        else if (name.equals("com.android.bluetooth")) {
            name = "Bluetooth";
        }
        else if (name.equals("com.linkedin.android")) {
            name = "LinkedIn";
        }
        else if (name.equals("com.google.android.googlequicksearchbox")) {
            name = "Google Search";
        }
        else if (name.equals("com.box.android")) {
            name = "Box";
        }

        // Holds either the mapped label or the unchanged package name.
        return name;
    }

}
