package com.valsalor.dvsdk.threads;

import android.app.Activity;

import com.valsalor.dvsdk.entities.ViewWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

/**
 * Receives the ad views found by each layout traversal and the ids of views gone since.
 */
public interface TraversalThreadDelegate {

    void traversalThreadReturnedWithAdViews(Map<Integer, ViewWrapper> adIdToViewWrapperMap, WeakReference<Activity> currentActivityReference, ArrayList<Integer> obsoleteViewIds);
}
