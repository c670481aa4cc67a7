/*
 * Extends the base flow for display ads. load runs the base visit request and then calls start at
 * once, passing the inspected view and no tracking URL. In publisher mode it also begins
 * viewability polling without waiting for tag injection. paused cancels the polling future and
 * resumed schedules the given thread again. stop lets the base class cancel its inspectors and
 * then sends display buckets for hashId.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.ModeDefinition;
import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DisplayFlowManagerImpl extends FlowManagerImpl {

    public DisplayFlowManagerImpl(final Context context, final LocationService locationService,
                                  final APIManager apiManager, final ViewabilityThread viewabilityThread,
                                  final BucketsManager bucketsManager, final String apiKey, final BootstrapData bootstrapData,
                                  final ScheduledThreadPoolExecutor viewabilityExecutorService,
                                  final ScheduledThreadPoolExecutor tagInjectionExecutorService,
                                  final ScheduledThreadPoolExecutor viewSearchExecutorService, final long initializedMs,
                                  final WeakReference<View> inspectedView, final WeakReference<Activity> currentActivity,
                                  final RequestUrlBuilder requestUrlBuilder, final BucketsSelector bucketsSelector,
                                  final ViewabilityManager viewabilityManager, final LogsDispatcher logsDispatcher, final LayoutTraverserUtil layoutTraverserUtil,
                                  final ErrorManager errorManager, final int webViewsFoundCount, final String adId) {
        super(context, locationService, apiManager, viewabilityThread, bucketsManager, apiKey, bootstrapData,  viewabilityExecutorService, tagInjectionExecutorService,
                viewSearchExecutorService, initializedMs,
                inspectedView, currentActivity,
                requestUrlBuilder, bucketsSelector, viewabilityManager, logsDispatcher, layoutTraverserUtil, errorManager, webViewsFoundCount, adId);
    }

    @Override
    public void stop() {
        super.stop();
        // Checked because setViewabilityThreadandBucketsManager can set it to null.
        if(this.bucketsManager != null) {
            this.bucketsManager.sendBuckets(this.hashId, BucketsManager.BucketsType.DisplayBuckets, "");
        }
    }
    @Override
    public void paused(final String trackingUrl){
        super.paused(trackingUrl);
        // The future is cancelled but kept, so startViewabilityInspection would not reschedule
        // polling; resumed schedules it directly instead.
        if(this.scheduledViewabilityThread != null) {
            this.scheduledViewabilityThread.cancel(true);
        }
    }

    @Override
    public void load(){
        super.load();
        // If the weak reference is cleared, start sees null for both views and returns without a
        // measured request or a WebView search.
        super.start(this.inspectedView.get(), null);

        // In other modes polling begins only when tag injection succeeds.
        if(bootstrapData.getMode() == ModeDefinition.PublisherMode) {
            startViewabilityInspection();
        }
    }

    @Override
    public void resumed(final ViewabilityThread viewabilityThread) {
        super.resumed(viewabilityThread);
        this.viewabilityThread = viewabilityThread;
        // Restarts polling with no initial delay at the bootstrap interval and replaces the stored
        // future, without the null check used by startViewabilityInspection.
        this.scheduledViewabilityThread = this.viewabilityExecutor.scheduleAtFixedRate(viewabilityThread, 0,
                        bootstrapData.getViewabilityInterval(), TimeUnit.MILLISECONDS);

    }


}
