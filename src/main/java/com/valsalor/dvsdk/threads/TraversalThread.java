/*
 * Scans the current activity's window for views that look like ads and reports them to a
 * TraversalThreadDelegate. A pass first drops entries whose views were collected or, on API 19 and
 * later, were detached from the window. It then walks the whole view tree and adds each view whose
 * class name or content description starts with a configured prefix. The adViews map keeps its
 * entries between passes and is handed to the delegate together with the activity and the keys
 * dropped in this pass. setCurrentActivity must be called first; with no activity, the pass only
 * logs an error.
 */
package com.valsalor.dvsdk.threads;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.ViewWrapper;
import com.valsalor.dvsdk.managers.ErrorManager;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LayoutTraverserUtilImpl;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class TraversalThread
 */
public class TraversalThread extends Thread {
    /**
     * Keyed by view hash code, so a view found again in a later pass replaces its own entry
     * instead of adding a second one.
     */
    private final Map<Integer, ViewWrapper> adViews;
    private final BootstrapData bootstrapData;
    private Activity currentActivity;
    private final TraversalThreadDelegate traversalThreadDelegate;
    private final LogsDispatcher logsDispatcher;
    private final ErrorManager errorManager;
    private final LayoutTraverserUtil layoutTraverserUtil;

    public TraversalThread(BootstrapData bootstrapData, TraversalThreadDelegate traversalThreadDelegate,
                           ErrorManager errorManager, LogsDispatcher logsDispatcher, LayoutTraverserUtil layoutTraverserUtil) {
        this.adViews = new HashMap<>();
        this.bootstrapData = bootstrapData;
        this.traversalThreadDelegate = traversalThreadDelegate;
        this.errorManager = errorManager;
        this.logsDispatcher = logsDispatcher;
        this.layoutTraverserUtil = layoutTraverserUtil;
    }

    @Override
    public void run() {
        try {
            if (currentActivity == null) {
                logsDispatcher.dispatchMessage("inspectedView == null, aborting js inspection", LogLevel.ERROR);
            } else {
                // Collects the keys removed in this pass so the delegate learns which views left.
                final ArrayList<Integer> goneAdViews = new ArrayList<>();
                Iterator<Integer> keyIterator = adViews.keySet().iterator();
                while (keyIterator.hasNext()) {
                    Integer key = keyIterator.next();
                    WeakReference<View> inspectedView = adViews.get(key).getView();
                    if (inspectedView == null || inspectedView.get() == null) {
                        goneAdViews.add(key);
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while walking the key set.
                        keyIterator.remove();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) // Since API 19 (KitKat)
                        {
                            // isAttachedToWindow exists only from API 19, so on older devices a
                            // detached view that is still referenced stays in the map.
                            if (!inspectedView.get().isAttachedToWindow()) {
                                goneAdViews.add(key);
                                keyIterator.remove();
                            }
                        }

                    }
                }
                // If the root view is not a ViewGroup, the cast throws and the catch below passes
                // the exception to the error manager, so nothing is reported.
                ViewGroup rootLayout = (ViewGroup) currentActivity.getWindow().getDecorView().getRootView();
                layoutTraverserUtil.traverse(rootLayout, new LayoutTraverserUtilImpl.LayoutTraverserProcessor() {
                    @Override
                    public void process(View view) {
                        logsDispatcher.dispatchMessage("found class " + view.getClass().getCanonicalName() + " of activity " + currentActivity.getLocalClassName(), LogLevel.VERBOSE);
                        //match with class names
                        if (matchWithClassName(view)) {
                            WeakReference<View> inspectedView = new WeakReference<View>(view);
                            int hashCode = inspectedView.get().hashCode();

                            if (inspectedView.get() != null) {
                                // Class-name matches are stored with false as the wrapper's second
                                // argument, and content-description matches with true.
                                adViews.put(hashCode, new ViewWrapper(inspectedView, false));
                            } else {
                                goneAdViews.add(hashCode);
                            }
                            //match with content description
                        } else if (view.getContentDescription() != null && matchWithContentDescription(view)) {
                            WeakReference<View> inspectedView = new WeakReference<View>(view);
                            int hashCode = inspectedView.get().hashCode();

                            if (inspectedView.get() != null) {
                                //get parent list
                                ViewParent parent = inspectedView.get().getParent();
                                // Walks up the ancestors; the first one whose own parent is a
                                // ListView becomes the stored view and key in place of the matched
                                // view. Example: a matched image inside row layout R in ListView L
                                // is stored as R under R's hash code; with no ListView above it,
                                // the matched view itself is kept.
                                while (parent != null) {
                                    ViewParent parentParent = parent.getParent();
                                    if (parentParent instanceof ListView) {
                                        inspectedView = new WeakReference<View>((View) parent);
                                        hashCode = parent.hashCode();
                                        break;
                                    }
                                    parent = parent.getParent();
                                }
                                adViews.put(hashCode, new ViewWrapper(inspectedView, true));
                            } else {
                                goneAdViews.add(hashCode);
                            }
                        }

                    }
                });

                if (traversalThreadDelegate != null) {
                    // The live map is passed, so the delegate holds the same object that this
                    // thread changes on the next pass.
                    traversalThreadDelegate.traversalThreadReturnedWithAdViews(adViews, new WeakReference<Activity>(currentActivity), goneAdViews);
                }
            }
        } catch (Exception e) {
            errorManager.handleError(e);
        }
    }

    /**
     * Method matchWithClassName.
     *
     * @param view - View  //
     * @return boolean - If the class of this view matches with our class list.
     */
    private boolean matchWithClassName(View view) {
        // A view matches only if both its width and its height are non-zero, so zero-sized views
        // are skipped whatever their class. getName gives the binary name, so a prefix com.ads
        // matches com.ads.BannerView and also a nested class such as com.ads.BannerView$Inner.
        boolean result = false;
        for (String adClass : bootstrapData.getAdClasses()) {
            if (view.getWidth() != 0 && view.getHeight() != 0 && view.getClass().getName().startsWith(adClass)) {
                logsDispatcher.dispatchMessage("matchWithClassName found class" + view.getClass().getName(), LogLevel.VERBOSE);
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Method matchWithContentDescription.
     *
     * @param view - View  //
     * @return boolean - If the match with a preset array of content descriptions.
     */
    private boolean matchWithContentDescription(View view) {
        boolean result = false;
        for (String contentDescription : bootstrapData.getContentDescriptions()) {
            // The caller checks for a null description first, since toString would fail on null;
            // an empty prefix list never matches.
            if (view.getContentDescription().toString().startsWith(contentDescription)) {
                logsDispatcher.dispatchMessage("matchWithContentDescription found contentDescription " + contentDescription, LogLevel.DEBUG);
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Read by run; a later call changes which window the next pass scans.
     */
    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }
}
