/*
 * Measures one ad view. run asks the ViewabilityManager to check the view and passes itself as the
 * callback. Each result is turned into a percentage, recorded in buckets and used to count
 * continuous viewable time. When that time reaches the threshold given to the constructor while
 * the view is at least half visible, one viewed request is sent through the APIManager. Every
 * result is also logged and forwarded to the optional ViewabilityThreadCallback.
 */
package com.valsalor.dvsdk.threads;

import android.media.AudioManager;
import android.view.View;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.ViewWrapper;
import com.valsalor.dvsdk.managers.APIManager;
import com.valsalor.dvsdk.managers.BucketsManager;
import com.valsalor.dvsdk.managers.ErrorManager;
import com.valsalor.dvsdk.managers.ViewabilityManager;
import com.valsalor.dvsdk.managers.ViewabilityManagerCallback;
import com.valsalor.dvsdk.utils.LogsDispatcher;

/**
 * Class ViewabilityThread
 */
public class ViewabilityThread extends Thread implements ViewabilityManagerCallback {
    /**
     * Thresholds in milliseconds for display, native and video ads. This class does not read them;
     * it compares against the value passed in as viewableThreasholdMS.
     */
    public static final int IAB_DISPLAY_VIEWABLE_THRESHOLD_MS = 1000;
    public static final int IAB_NATIVE_VIEWABLE_THRESHOLD_MS = 500;
    public static final int IAB_VIDEO_VIEWABLE_THRESHOLD_MS = 2000;
    /**
     * Milliseconds of continuous viewability, advanced by the bootstrap viewability interval for
     * each qualifying result and reset when half or less of the view is visible.
     */
    private long iabViewabilityCount;
    private final int inspectedViewHashCode;
    private boolean didSendIABViewabilityReport;
    private boolean hasAudio;
    private final ViewWrapper inspectedView;
    private final BootstrapData bootstrapData;
    private ViewabilityThreadCallback viewabilityThreadCallback;
    private final APIManager apiManager;
    private final BucketsManager bucketsManager;
    private final ViewabilityManager viewabilityManager;
    private final AudioManager audioManager;
    private final LogsDispatcher logsDispatcher;
    private final ErrorManager errorManager;
    private final int viewableThreasholdMS;
    private final String adId;

    public ViewabilityThread(BootstrapData bootstrapData,
                             ViewWrapper inspectedView, APIManager apiManager,
                             BucketsManager bucketsManager,
                             ViewabilityManager viewabilityManager,
                             AudioManager audioManager,
                             LogsDispatcher logsDispatcher,
                             ErrorManager errorManager,
                             int viewableThreasholdMS,
                             String adId) {
        this.bootstrapData = bootstrapData;
        this.inspectedView = inspectedView;
        this.apiManager = apiManager;
        this.bucketsManager = bucketsManager;
        this.viewabilityManager = viewabilityManager;
        this.audioManager = audioManager;
        this.viewableThreasholdMS = viewableThreasholdMS;
        iabViewabilityCount = 0;
        didSendIABViewabilityReport = false;
        this.logsDispatcher = logsDispatcher;
        this.errorManager = errorManager;
        this.adId = adId;
        // When an ad id is given, it takes priority as the identity sent with buckets, reports and
        // logs. Without one, the view must still be reachable here or the constructor throws.
        this.inspectedViewHashCode = this.adId == null ? inspectedView.getView().get().hashCode() : adId.hashCode();
        this.hasAudio = false;
    }

    public void setViewabilityThreadCallback(ViewabilityThreadCallback viewabilityThreadCallback) {
        this.viewabilityThreadCallback = viewabilityThreadCallback;
    }

    @Override
    public void run() {
        try {
            if (inspectedView.getView().get() == null) {
                logsDispatcher.dispatchMessage("inspectedView == null, aborting js inspection", LogLevel.ERROR);
            } else {

                this.viewabilityManager.startViewabilityCheck(inspectedView.getView(), this);
            }
        } catch (Exception e) {
            errorManager.handleError(e);
        }
    }

    /**
     * Method viewabilityCheckFinished. Callback indicating that the viewability check has finished
     *
     * @param view            - View //
     * @param viewableAmmount - float
     */
    @Override
    public void viewabilityCheckFinished(View view, float viewableAmmount) {
        // The manager gives a fraction, so 0.62 becomes 62 before the bucket and threshold checks.
        handleBucketsAndIABViewed(viewableAmmount * 100);
        if (viewabilityThreadCallback != null) {
            viewabilityThreadCallback.viewabilityCheckFinished(inspectedView.getView());
        }
    }

    /**
     * Method handleBucketsAndIABViewed. Method verifies and records whether a view is in the viewability state
     *
     * @param viewableAmount - float
     */
    private void handleBucketsAndIABViewed(float viewableAmount) {
        // hasAudio only ever turns on: once the music stream volume is above zero for any result,
        // it stays true for this view.
        if (audioManager != null) {
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
                hasAudio = true;
            }
        }

        if (bucketsManager.recordBuckets(viewableAmount, hasAudio, inspectedViewHashCode) && viewableAmount >= 50.0f) {
            // The count is checked before it grows, so with an interval of 100 and a threshold of
            // 1000 the report goes out on the eleventh qualifying result in a row, when the count
            // reads 1000.
            if (iabViewabilityCount >= viewableThreasholdMS && !didSendIABViewabilityReport) {
                apiManager.executeViewedRequest(inspectedViewHashCode,
                        bucketsManager.getViewablePortraitAccumulation(),
                        bucketsManager.getViewableLandscapeAccumulation(),
                        bucketsManager.getTotalPortraitAccumulation(),
                        bucketsManager.getTotalLandscapeAccumulation(),
                        inspectedView.isNative());
                // Keeps the viewed request to one per thread.
                didSendIABViewabilityReport = true;
            }
            iabViewabilityCount += bootstrapData.getViewabilityInterval();
            //if viewable amount is 50% or less - reset counter.
        } else if (viewableAmount <= 50f) {
            // A result of exactly 50 can still count as viewable above when its buckets are
            // recorded. A result above 50 whose buckets are not recorded leaves the count
            // unchanged.
            iabViewabilityCount = 0;
        }

        logsDispatcher.dispatchViewabilityChangedNotification(viewableAmount, this.inspectedViewHashCode);
        logsDispatcher.dispatchViewabilityStateChangedNotification(iabViewabilityCount, this.inspectedViewHashCode);
    }
}
