package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.valsalor.dvsdk.DVCallback;
import com.valsalor.dvsdk.DVException;
import com.valsalor.dvsdk.LoggerMode;
import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.ViewWrapper;
import com.valsalor.dvsdk.threads.TraversalThread;
import com.valsalor.dvsdk.threads.TraversalThreadDelegate;
import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.DisplayBucketsSelectorImpl;
import com.valsalor.dvsdk.utils.FlowStateDefinition;
import com.valsalor.dvsdk.utils.GZipUtil;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LayoutTraverserUtilImpl;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.LogsDispatcherImpl;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;
import com.valsalor.dvsdk.utils.RequestUrlBuilderImpl;
import com.valsalor.dvsdk.utils.VastFileReader;
import com.valsalor.dvsdk.utils.VideoBucketsSelectorImpl;
import com.valsalor.dvsdk.utils.ViewUtils;
import com.valsalor.dvsdk.utils.ViewUtilsImpl;
import com.google.gson.Gson;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * DVSDKServiceImpl is a singleton class and the core of SDK orchestration.
 * It holds instances of managers, global vars and callbacks reference
 */
public class DVSDKServiceImpl implements Application.ActivityLifecycleCallbacks, BootstrapRequestCallback, TraversalThreadDelegate {

    private static final int BOOTSTRAP_MAX_RETRY_COUNT = 5;
    private static final String DV_SHARED_PREFERENCES_KEY = "DV_SHARED_PREFERENCES";
    private static final String DV_BOOTSTRAP_DATA_KEY = "DV_BOOTSTRAP_DATA_KEY";

    private static DVSDKServiceImpl instance;

    private Activity currentActivity;
    private boolean wasInit = false;
    private Map<Integer, FlowManager> flowManagers = new HashMap<>();
    private LogsDispatcher logsDispatcher;
    private AudioManager audioManager;
    private String apiKey;

    private BootstrapData bootstrapData;
    private TraversalThread traversalThread;
    private APIManager apiManager;
    private RequestManager requestManager;
    private ErrorManagerImpl errorManager;
    private ScheduledExecutorService traversalExecutor;
    private ScheduledFuture scheduledTraversal;
    private RequestUrlBuilder requestUrlBuilder;
    private int bootstrapRetryCount;
    private long initializedMs;
    private DVCallback dvCallback;
    private Map<String, Integer> adidToVideoStateMap;
    private Map<String, Map<String,String>> adVastMap;
    private ViewUtils viewUtils;
    private LayoutTraverserUtil layoutTraverserUtil;
    private ViewabilityManager viewabilityManager;
    private Application appContext;
    private GZipUtil gZipUtil;

    private BucketsSelector videoBucketsSelector, displayBucketsSelector;
    private LocationService locationService;

    /**
     * Both bucket selectors are created once here and shared by every display or video flow
     * manager.
     */
    private DVSDKServiceImpl() {
        // buckets selectors
        displayBucketsSelector = new DisplayBucketsSelectorImpl();
        videoBucketsSelector = new VideoBucketsSelectorImpl();
    }

    public static DVSDKServiceImpl getInstance() {
        // The instance is created lazily on the first call, and every caller shares it afterwards.
        if (null == instance) {
            instance = new DVSDKServiceImpl();
        }
        return instance;
    }

    /**
     * initialization of required managers , requesting for bootstrap using the API Key and fetching the advertising id
     * @param context - context of the containing Android Activity
     * @param apiKey - API key required to validate your account.
     */
    public void init(Context context, String apiKey) {
        // wasInit is set once the context has been checked, so a call that throws below does not
        // count as the initialization.
        if(!wasInit) {
            this.apiKey = apiKey;

            if (context instanceof Activity) {
                currentActivity = (Activity) context;
                appContext = ((Activity) context).getApplication();
            } else {
                // Only an Activity is accepted. currentActivity is later used for the local
                // broadcast and for the buckets managers.
                throw new DVException("Context passed is not the activity context");
            }
            wasInit = true;
            logsDispatcher = new LogsDispatcherImpl(appContext);
            initializedMs = System.currentTimeMillis();

            // init connection manager
            new DVConnectivityManager(context);
            // init audio manager (for volume checking)
            audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

            // init of general objects / managers
            adVastMap = new HashMap<>();
            requestUrlBuilder = new RequestUrlBuilderImpl(appContext);
            requestUrlBuilder.fetchAdvertising(); // getting advertising id
            requestManager = new RequestManagerImpl(appContext, logsDispatcher, requestUrlBuilder);
            apiManager = new APIManagerImpl(appContext, null, initializedMs, requestUrlBuilder, logsDispatcher, requestManager);
            // The bootstrap request goes out before errorManager and traversalExecutor are created
            // further down. handleBootstrapReturn uses both, so the bootstrap callback has to
            // arrive after init has returned.
            apiManager.executeBootstrapRequest(apiKey, this);

            gZipUtil = new GZipUtil();
            errorManager = new ErrorManagerImpl(apiManager, gZipUtil);
            viewUtils = new ViewUtilsImpl();
            layoutTraverserUtil = new LayoutTraverserUtilImpl();

            // init viewability Manager
            viewabilityManager = new ViewabilityManagerImpl(viewUtils);

            locationService = new LocationService(logsDispatcher);

            // A single worker thread, so traversal runs never overlap one another.
            this.traversalExecutor = new ScheduledThreadPoolExecutor(1);
            adidToVideoStateMap = new HashMap<>();

        }
    }

    //region Bootstrap Request callbacks

    @Override
    public void bootstrapRequestFinished(BootstrapData data) {
        // The data is serialised with Gson under DV_BOOTSTRAP_DATA_KEY so that
        // bootstrapRequestFailed can reuse it after the retries run out. apply() writes
        // asynchronously.
        this.bootstrapData = data;
        // save last successful bootstrap (data) in SharedPreferences
        SharedPreferences prefs = appContext.getSharedPreferences(DV_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        Gson gson = new Gson();
        String data_str = gson.toJson(this.bootstrapData);
        edit.putString(DV_BOOTSTRAP_DATA_KEY, data_str);
        edit.apply();
        handleBootstrapReturn();
    }

    private void handleBootstrapReturn() {
        // set data to various managers
        errorManager.setBootstrapData(bootstrapData);
        apiManager.setBootstrapData(bootstrapData);
        // A local broadcast reaches receivers in this process only, and it is sent each time
        // bootstrap data is applied, whether fresh or from the cache.
        Intent intent = new Intent("bootstrap_received");
        LocalBroadcastManager.getInstance(currentActivity).sendBroadcast(intent);
        // start traversal thread here
        startTraversalThread();

        // Lifecycle callbacks are registered only after bootstrap data exists, because
        // startTraversalThread reads the traversal interval from bootstrapData. Activity events
        // before that point are not seen.
        appContext.registerActivityLifecycleCallbacks(this);
    }

    private void startTraversalThread() {
        // init the traversal Thread
        if(null == traversalThread) {
            // The traversal thread is created once and reused on every restart. It keeps the
            // bootstrapData it was built with.
            traversalThread = new TraversalThread(bootstrapData, this, errorManager, logsDispatcher, layoutTraverserUtil);
        }
        if(null != currentActivity) {
            // re-setting activity to the current view hierarchy
            traversalThread.setCurrentActivity(currentActivity);
        }
        // Each call schedules a new periodic run with no initial delay. getTraversalInterval is
        // read as milliseconds.
        scheduledTraversal = traversalExecutor.scheduleAtFixedRate(traversalThread, 0,
                bootstrapData.getTraversalInterval(), TimeUnit.MILLISECONDS);
    }

    private void stopTraversalThread() {
        // This checks traversalThread rather than scheduledTraversal. The two are always assigned
        // together in startTraversalThread. cancel(true) interrupts a traversal that is in
        // progress.
        if (null != traversalThread) {
            scheduledTraversal.cancel(true);
        }
    }

    // notify to FlowManage to pause immediately
    private void pauseFlowManagers(String adId) {
        if(null != flowManagers) {
            for (Map.Entry<Integer, FlowManager> entry : flowManagers.entrySet()) {
                FlowManager fm = entry.getValue();
                String url = "";
                if(adVastMap.containsKey(adId) && adVastMap.get(adId).containsKey("firstQuartile")){
                    url = adVastMap.get(adId).get("firstQuartile");
                }
                fm.paused(url);
            }
        }
    }

    // notify to FlowManage to stop immediately
    private void stopFlowManagers() {
        if(null != flowManagers) {
            for (Map.Entry<Integer, FlowManager> entry : flowManagers.entrySet()) {
                FlowManager fm = entry.getValue();
                fm.stop();
            }
            flowManagers.clear();
        }
    }

    @Override
    public void bootstrapRequestFailed(String cause) {
        // The counter is never reset. init sends the first request, and each failure below the
        // limit sends one more. With a limit of 5, failures 1 to 4 each trigger a retry, so there
        // are 5 requests in all. The 5th failure falls back to the cached data.
        bootstrapRetryCount++;
        if(bootstrapRetryCount < BOOTSTRAP_MAX_RETRY_COUNT) {
            apiManager.executeBootstrapRequest(apiKey, this);
        } else {
            // get last successful bootstrap request if available
            SharedPreferences prefs = appContext.getSharedPreferences(DV_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
            Gson gson = new Gson();
            // The default of "" means nothing was ever cached. In that case bootstrapData stays
            // null, lifecycle callbacks are never registered, and display traversal never starts.
            String data_str = prefs.getString(DV_BOOTSTRAP_DATA_KEY, "");
            if(!data_str.isEmpty()) {
                logsDispatcher.dispatchMessage("TAKING LAST SUCCESSFUL BOOTSTRAP DATA", LogLevel.DEBUG);
                BootstrapData data = gson.fromJson(data_str, BootstrapData.class);
                // Gson can still return null, for example when the stored text is the JSON literal
                // null. The cached data is then ignored in the same way as an empty cache.
                if (data != null) {
                    this.bootstrapData = data;
                    handleBootstrapReturn();
                }
            } else {
                logsDispatcher.dispatchMessage("NO PREVIOUS BOOTSTRAP DATA - BAILING", LogLevel.DEBUG);
            }
        }
    }
    /**
     * ************************************** TraversalThread callback - main place to create DisplayFlow ************************************ //
     */
    /**
     * @param adIdToViewWrapperMap - good adViews to be measured
     * @param currentActivityReference
     * @param obsoleteViewIds - ids of view that need FM destruction , they are already there but the weakview is not valid anymore ie: rootView is different
     */
    @Override
    public void traversalThreadReturnedWithAdViews(Map<Integer, ViewWrapper> adIdToViewWrapperMap, WeakReference<Activity> currentActivityReference, ArrayList<Integer> obsoleteViewIds) {

        //un-schedule FlowManagers of stale obsolete views
        for(Integer adIdForObsoleteView : obsoleteViewIds) {
            // Each obsolete id must already have a flow manager here, or get() returns null. The
            // manager is stopped before it is dropped from the map.
            flowManagers.get(adIdForObsoleteView).stop();
            flowManagers.remove(adIdForObsoleteView);
        }

        // loop over all found views
        for (ViewWrapper vw : adIdToViewWrapperMap.values() ) {

            WeakReference<View> adView = vw.getView();
            // The weak reference is dereferenced twice, so the view must still be reachable
            // throughout this loop.
            logsDispatcher.dispatchMessage("VIEW FOUND " + adView.get().getClass().getSimpleName(), LogLevel.DEBUG);
            // possible objects hashCodes collision - we assume is a negligible possibility
            int adId = adView.get().hashCode();
            if(!flowManagers.containsKey(adId)) {
                // Every new flow manager gets its own three executors, each with a core size of 3.
                ScheduledThreadPoolExecutor viewabilityExecutor = new ScheduledThreadPoolExecutor(3);
                ScheduledThreadPoolExecutor tagInjectionExecutor = new ScheduledThreadPoolExecutor(3);
                ScheduledThreadPoolExecutor viewSearchExecutor = new ScheduledThreadPoolExecutor(3);
                // creation
                BucketsManager bucketsM = new DisplayBucketsManagerImpl(currentActivity, bootstrapData, apiManager, displayBucketsSelector, logsDispatcher);
                int viewableThresholdMs = vw.isNative() ? ViewabilityThread.IAB_NATIVE_VIEWABLE_THRESHOLD_MS : ViewabilityThread.IAB_DISPLAY_VIEWABLE_THRESHOLD_MS;
                ViewabilityThread viewabilityThread = new ViewabilityThread(bootstrapData, vw, apiManager, bucketsM, viewabilityManager, audioManager, logsDispatcher, errorManager, viewableThresholdMs, null);
                // The size of the current traversal result is passed in, meaning the number of ad
                // views found in this pass.
                FlowManager flowManager = new DisplayFlowManagerImpl(appContext, locationService, apiManager, viewabilityThread, bucketsM, apiKey, bootstrapData, viewabilityExecutor, tagInjectionExecutor, viewSearchExecutor, initializedMs, adView, currentActivityReference, requestUrlBuilder, displayBucketsSelector, viewabilityManager, logsDispatcher, layoutTraverserUtil, errorManager, adIdToViewWrapperMap.size(), null);
                // bookkeeping
                flowManagers.put(adId, flowManager);
                // starting
                flowManager.load();
            }
        }
    }

    /**
     * ************************************** Activity Lifecycle callbacks to manage traversal thread ************************************ //
     */

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Each started activity becomes the current one, and the traversal thread is pointed at
        // its view hierarchy before it is rescheduled.
        currentActivity = activity;
        startTraversalThread();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (scheduledTraversal.isCancelled()) {
            currentActivity = activity;
            startTraversalThread();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Set<String> adIds = adidToVideoStateMap.keySet();
        // Display traversal stops whenever an activity pauses. onActivityStarted or
        // onActivityResumed restarts it.
        stopTraversalThread();
        for (String adId : adIds) {
            if(adidToVideoStateMap.containsKey(adId) && FlowStateDefinition.adStartedDef == FlowStateDefinition.fromInteger(adidToVideoStateMap.get(adId))) {
                adPaused(adId);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Set<String> adIds = adidToVideoStateMap.keySet();
        // display traversal thread destruction, and with it the video flows, only when the
        // current activity goes
        if (currentActivity != activity) {
            return;
        }
        stopTraversalThread();
        currentActivity = null;
        if (null != traversalThread) {
            traversalThread.setCurrentActivity(null);
        }
        /*
            video element has no concept of onDestroy
            only accessible from the hosting  activity
         */
        for (String adId : new ArrayList<>(adIds)) {
            if(adidToVideoStateMap.containsKey(adId) && FlowStateDefinition.adStartedDef == FlowStateDefinition.fromInteger(adidToVideoStateMap.get(adId))) {
                adStopped(adId);
            } else if(adidToVideoStateMap.containsKey(adId) && FlowStateDefinition.adLoadedDef == FlowStateDefinition.fromInteger(adidToVideoStateMap.get(adId))) {
                FlowManager fm = flowManagers.remove(adId.hashCode());
                if(null != fm) {
                    fm.stop();
                }
                adidToVideoStateMap.remove(adId);
            }
        }
    }

    /**
     * ************************************** VIDEO Flow entrypoints ************************************ //
     *  - adLoadedEvent
     *  - adStartedEvent
     *  - adStoppedEvent
     *  - adImpression
     *  - playing
     *  - ...
     */

    /**
     * Used to setup sdk logger mode.
     * @param mode - logger mode to apply
     */
    public void setLoggerMode(LoggerMode mode) {
        logsDispatcher.setLoggerMode(mode);
    }

    /***
     * Video player holding the video should pass to this method its [adLoadedEvent, inputStream, Ad id]
     * inputStream - will be used to getUrl to Event
     * @param vastStream is the stream holding the vast response
     * @param adId UUID generated by the customer let DV identify Ad
     */
    public void adLoaded(DVCallback dvCallback, View playerView, InputStream vastStream, String adId) {

        int adIdInt;
        if(null != adId && !adId.isEmpty()) {
            // The flow manager key is the String hashCode of adId. The same adId always maps to
            // the same manager, and two adIds with equal hash codes share one manager.
            adIdInt = adId.hashCode();
            // dvCallback is a single field, and each valid adLoaded call replaces it for all ads.
            this.dvCallback = dvCallback;
        } else {
            logsDispatcher.dispatchMessage("Empty Ad ID ", LogLevel.ERROR);
            return;
        }

        int adLoadedEventOrdinal = FlowStateDefinition.adLoadedDef.ordinal();

        // The VAST stream is optional. Without it, every event URL passed to the flow manager
        // below is "".
        if(null != vastStream) {
            Map<String,String> vastDic = VastFileReader.GetVastUrlParams(vastStream);
            adVastMap.put(adId, vastDic);
        }

        // A repeated adLoaded resets the state to loaded even when a flow manager for this ad
        // already exists.
        adidToVideoStateMap.put(adId, adLoadedEventOrdinal);

        // a flow manager for this ad may already exist
        if(!flowManagers.containsKey(adIdInt)) {
            // creation
            ScheduledThreadPoolExecutor viewabilityExecutor = new ScheduledThreadPoolExecutor(3);
            ScheduledThreadPoolExecutor tagInjectionExecutor = new ScheduledThreadPoolExecutor(3);
            ScheduledThreadPoolExecutor viewSearchExecutor = new ScheduledThreadPoolExecutor(3);

            // we dont have a viewabilityThread nor bucketsManager here
            WeakReference<View> playerViewWR = new WeakReference<>(playerView);
            WeakReference<Activity> currentActivityWR = new WeakReference<>(currentActivity);
            // The viewability thread and buckets manager are null here. adStarted or adResumed
            // supplies them later. The count of views is fixed at 1 for video.
            FlowManager flowManager = new VideoFlowManagerImpl(appContext, locationService, apiManager, null, null, apiKey, bootstrapData, viewabilityExecutor, tagInjectionExecutor, viewSearchExecutor, initializedMs, playerViewWR, currentActivityWR, requestUrlBuilder, videoBucketsSelector, viewabilityManager, logsDispatcher, layoutTraverserUtil, errorManager, 1 , adId);
            // bookkeeping
            flowManagers.put(adIdInt, flowManager);
            // starting
            flowManager.load();
        }
    }

    /**
     * The video has been clicked by the user - doesn't necessarily start playing the content
     * but considered a continuation of video ad flow (viewability and bucket measurement)
     * @prerequisite  adLoaded has been called
     * @param playerView - the hosting video player of invoked by adStarted event
     * @param adId UUID
     */
    public void adStarted(View playerView, String adId) {

        int adIdInt;
        if(null != adId && !adId.isEmpty()) {
            adIdInt = adId.hashCode();
        } else {
            logsDispatcher.dispatchMessage("Empty Ad ID ", LogLevel.ERROR);
            return;
        }

        if(null == playerView) {
            logsDispatcher.dispatchMessage("Empty player view ", LogLevel.ERROR);
            return;
        }

        // Only the loaded to started transition is accepted. A second adStarted for an ad that is
        // already started is logged and ignored.
        if(adidToVideoStateMap.containsKey(adId) && FlowStateDefinition.adLoadedDef == FlowStateDefinition.fromInteger(adidToVideoStateMap.get(adId))) {
            int adStartedEventOrdinal = FlowStateDefinition.adStartedDef.ordinal();
            adidToVideoStateMap.put(adId, adStartedEventOrdinal);
        } else {
            logsDispatcher.dispatchMessage("TRYING TO START: VIDEO NOT LOADED YET", LogLevel.DEBUG);
            return;
        }


        // The state has already moved to started, even when no flow manager exists for this key.
        if(flowManagers.containsKey(adIdInt)) {

            FlowManager flowManager = flowManagers.get(adIdInt);

            WeakReference<View> playerViewWR = new WeakReference<>(playerView);
            ViewWrapper vw = new ViewWrapper(playerViewWR, false);

            BucketsManager bucketsManager = new VideoBucketsManagerImpl(currentActivity, bootstrapData, apiManager, videoBucketsSelector, logsDispatcher);
            // A video ad must stay viewable for 2000 ms, compared with 500 or 1000 ms for display
            // views.
            ViewabilityThread viewabilityThread = new ViewabilityThread(bootstrapData, vw, apiManager, bucketsManager, viewabilityManager, audioManager, logsDispatcher, errorManager, ViewabilityThread.IAB_VIDEO_VIEWABLE_THRESHOLD_MS, adId);
            // setting them to FlowManager - since they havent created on init
            flowManager.setViewabilityThreadandBucketsManager(viewabilityThread, bucketsManager);

            String url = "";
            if(adVastMap.containsKey(adId) && adVastMap.get(adId).containsKey("start")){
                url = adVastMap.get(adId).get("start");
            }
            flowManager.start(playerView, url);
        }
    }

    /**
     * The video player has stopped , completed or is no more visible.
     * @param adId UUID associated to the video
     */
    public void adStopped(String adId) {

        int adIdInt;
        if(null != adId && !adId.isEmpty()) {
            adIdInt = adId.hashCode();
        } else {
            logsDispatcher.dispatchMessage("Empty Ad ID ", LogLevel.ERROR);
            return;
        }

        // The empty branch means proceed. Only a started ad can be stopped, and a paused ad still
        // counts as started because adPaused leaves the state unchanged.
        if(adidToVideoStateMap.containsKey(adId) && FlowStateDefinition.adStartedDef == FlowStateDefinition.fromInteger(adidToVideoStateMap.get(adId))) {
        } else {
            logsDispatcher.dispatchMessage("TRYING TO STOP: VIDEO NOT STARTED YET", LogLevel.DEBUG);
            return;
        }

        if(flowManagers.containsKey(adIdInt)) {
            FlowManager fm = flowManagers.get(adIdInt);
            fm.stop();
            flowManagers.remove(adIdInt);
        }

        // removing from dictionary
        adidToVideoStateMap.remove(adId);

    }

    /**
     * Video player should pass every adVideo event
     * @param eventName
     * @param eventData
     * @param adId
     */
    public void adVideoEvent(String eventName, Dictionary eventData, String adId) {
        int adIdInt;
        if(null != adId && !adId.isEmpty()) {
            adIdInt = adId.hashCode();
        } else {
            logsDispatcher.dispatchMessage("Empty Ad ID ", LogLevel.ERROR);
            return;
        }
        // The event is forwarded with no state or flow manager check, keyed by the adId hash.
        apiManager.executeVideoRequest(adIdInt, eventData);
    }

    /**
     * Video player should call adImpression
     * @param adId UUID associated to the video
     */
    public void adImpression(String adId) {

        int adIdInt;
        if(null != adId && !adId.isEmpty()) {
            adIdInt = adId.hashCode();
        } else {
            logsDispatcher.dispatchMessage("Empty Ad ID ", LogLevel.ERROR);
            return;
        }

        // Impressions are accepted only while the ad is loaded, that is, before adStarted moves it
        // on.
        if(adidToVideoStateMap.containsKey(adId) && FlowStateDefinition.adLoadedDef == FlowStateDefinition.fromInteger(adidToVideoStateMap.get(adId))) {
        } else {
            logsDispatcher.dispatchMessage("TRYING TO START: VIDEO NOT LOADED YET", LogLevel.DEBUG);
            return;
        }

        if(flowManagers.containsKey(adIdInt)) {
            FlowManager flowManager = flowManagers.get(adIdInt);
            flowManager.adImpression();
        }
    }

    /**
     * The video player signals the request for linearity change for the respective Ad
     * @param adId UUID associated to the video
     */
    public void adLinearChange(String adId) {

        int adIdInt;
        if(null != adId && !adId.isEmpty()) {
            adIdInt = adId.hashCode();
        } else {
            logsDispatcher.dispatchMessage("Empty Ad ID ", LogLevel.ERROR);
            return;
        }

        // There is no state check here. Any existing flow manager for the key receives the linear
        // change.
        if(flowManagers.containsKey(adIdInt)) {
            FlowManager flowManager = flowManagers.get(adIdInt);
            flowManager.linearChange();
        }
    }


    /**
     * Video player should call adPaused
     * @param adId Ad identifier
     */
    public void adPaused(String adId) {

        int adIdInt;
        if(null != adId && !adId.isEmpty()) {
            adIdInt = adId.hashCode();
        } else {
            logsDispatcher.dispatchMessage("Empty Ad ID ", LogLevel.ERROR);
            return;
        }

        // Pausing does not change the recorded state. The ad stays started, so quartiles, resume
        // and stop are still accepted afterwards.
        if(adidToVideoStateMap.containsKey(adId) && FlowStateDefinition.adStartedDef == FlowStateDefinition.fromInteger(adidToVideoStateMap.get(adId))) {
            String url = "";
            if(adVastMap.containsKey(adId)) {
                Map<String, String> vastDic = adVastMap.get(adId);
                if(vastDic.containsKey("pause")) {
                    url = vastDic.get("pause");
                }
            }

            if(flowManagers.containsKey(adIdInt)) {
                FlowManager flowManager = flowManagers.get(adIdInt);
                flowManager.paused(url);
            }
        } else {
            logsDispatcher.dispatchMessage("TRYING TO PAUSE: VIDEO NOT STARTED YET", LogLevel.DEBUG);
            return;
        }

    }

    /**
     * Video player should call FlowManager.resumed
     * @param playerView - component receiving touch interaction
     * @param adId Ad identifier
     */
    public void adResumed(View playerView, String adId) {

        int adIdInt;
        if(null != adId && !adId.isEmpty()) {
            adIdInt = adId.hashCode();
        } else {
            logsDispatcher.dispatchMessage("Empty Ad ID ", LogLevel.ERROR);
            return;
        }

        if(adidToVideoStateMap.containsKey(adId) && FlowStateDefinition.adStartedDef == FlowStateDefinition.fromInteger(adidToVideoStateMap.get(adId))) {
        } else {
            logsDispatcher.dispatchMessage("TRYING TO PAUSE: VIDEO NOT STARTED YET", LogLevel.DEBUG);
            return;
        }

        if(flowManagers.containsKey(adIdInt)) {

            WeakReference<View> playerViewWR = new WeakReference<>(playerView);
            ViewWrapper vw = new ViewWrapper(playerViewWR, false);

            // The existing buckets manager is reused so that bucket measurement continues across
            // the pause. Only the viewability thread is rebuilt on each resume.
            BucketsManager bucketsManager = flowManagers.get(adIdInt).getBucketsManager();
            // bucketsManager may not have been set on the flow manager yet
            if(null == bucketsManager) {
                bucketsManager = new VideoBucketsManagerImpl(currentActivity, bootstrapData, apiManager, videoBucketsSelector, logsDispatcher);
            }

            ViewabilityThread viewabilityThread = new ViewabilityThread(bootstrapData, vw, apiManager, bucketsManager, viewabilityManager, audioManager, logsDispatcher, errorManager, ViewabilityThread.IAB_VIDEO_VIEWABLE_THRESHOLD_MS, adId);
            flowManagers.get(adIdInt).setViewabilityThreadandBucketsManager(viewabilityThread, bucketsManager);
            flowManagers.get(adIdInt).resumed( viewabilityThread);

        }

    }

    /**
     * Video player should call FlowManager.Mute
     * @param adId Ad identifier
     */
    public void adMute(String adId) {

        int adIdInt;
        if(null != adId && !adId.isEmpty()) {
            adIdInt = adId.hashCode();
        } else {
            logsDispatcher.dispatchMessage("Empty Ad ID ", LogLevel.ERROR);
            return;
        }

        // Mute is accepted in any recorded state, including loaded.
        if(adidToVideoStateMap.containsKey(adId)) {

            if (flowManagers.containsKey(adIdInt)) {
                String url = "";
                if(adVastMap.containsKey(adId)) {
                    Map<String, String> vastDic = adVastMap.get(adId);
                    if(vastDic.containsKey("mute")) {
                        url = vastDic.get("mute");
                    }
                }
                FlowManager flowManager = flowManagers.get(adIdInt);
                flowManager.mute(url);
            }
        } else {
            logsDispatcher.dispatchMessage("TRYING TO PAUSE: VIDEO NOT STARTED YET", LogLevel.DEBUG);
            return;
        }
    }

    /**
     * Video player should call FlowManager.Playing - only the ad id is validated
     * @param adId Ad identifier
     */
    public void adPlaying(String adId) {

        // The method has no further effect. It only logs an empty adId.
        if(null == adId || adId.isEmpty()) {
            logsDispatcher.dispatchMessage("Empty Ad ID ", LogLevel.ERROR);
        }
    }

    /**
     * Video player should call FlowManager.firstQuartile
     * @param adId Ad identifier
     */
    public void adVideoFirstQuartile(String adId) {

        int adIdInt;
        if(null != adId && !adId.isEmpty()) {
            adIdInt = adId.hashCode();
        } else {
            logsDispatcher.dispatchMessage("Empty Ad ID ", LogLevel.ERROR);
            return;
        }

        // Quartile and complete events are reported only for started ads that also have a flow
        // manager. A missing VAST entry sends "".
        if(adidToVideoStateMap.containsKey(adId) && FlowStateDefinition.adStartedDef == FlowStateDefinition.fromInteger(adidToVideoStateMap.get(adId))) {
            if(flowManagers.containsKey(adIdInt)) {
                String url = "";
                if(adVastMap.containsKey(adId)) {
                    Map<String, String> vastDic =  adVastMap.get(adId);
                    if(vastDic.containsKey("firstQuartile")) {
                        url = vastDic.get("firstQuartile");
                    }
                }

                FlowManager flowManager = flowManagers.get(adIdInt);
                flowManager.firstQuartile(url);
            }
        } else {
            logsDispatcher.dispatchMessage("TRYING TO SEND BUCKETS: VIDEO NOT STARTED YET", LogLevel.DEBUG);
        }
    }

    /**
     * Video player should call FlowManager.midpoint
     * @param adId Ad identifier
     */
    public void adVideoMidpoint(String adId) {

        int adIdInt;
        if(null != adId && !adId.isEmpty()) {
            adIdInt = adId.hashCode();
        } else {
            logsDispatcher.dispatchMessage("Empty Ad ID ", LogLevel.ERROR);
            return;
        }

        if(adidToVideoStateMap.containsKey(adId) && FlowStateDefinition.adStartedDef == FlowStateDefinition.fromInteger(adidToVideoStateMap.get(adId))) {
            if(flowManagers.containsKey(adIdInt)) {

                String url = "";
                if(adVastMap.containsKey(adId)) {
                    Map<String, String> vastDic =  adVastMap.get(adId);
                    if(vastDic.containsKey("midpoint")) {
                        url = vastDic.get("midpoint");
                    }
                }

                FlowManager flowManager = flowManagers.get(adIdInt);
                flowManager.midpoint(url);
            }
        } else {
            logsDispatcher.dispatchMessage("TRYING TO SEND BUCKETS: VIDEO NOT STARTED YET", LogLevel.DEBUG);
        }
    }

    /**
     * Video player should call FlowManager.thirdQuartile
     * @param adId - associated to FlowManager
     */
    public void adVideoThirdQuartile(String adId) {

        int adIdInt;
        if(null != adId && !adId.isEmpty()) {
            adIdInt = adId.hashCode();
        } else {
            logsDispatcher.dispatchMessage("Empty Ad ID ", LogLevel.ERROR);
            return;
        }

        if(adidToVideoStateMap.containsKey(adId) && FlowStateDefinition.adStartedDef == FlowStateDefinition.fromInteger(adidToVideoStateMap.get(adId))) {
            if (flowManagers.containsKey(adIdInt)) {

                String url = "";
                if(adVastMap.containsKey(adId)) {
                    Map<String, String> vastDic =  adVastMap.get(adId);
                    if(vastDic.containsKey("thirdQuartile")) {
                        url = vastDic.get("thirdQuartile");
                    }
                }

                FlowManager flowManager = flowManagers.get(adIdInt);
                flowManager.thirdQuartile(url);
            }
        } else {
            logsDispatcher.dispatchMessage("TRYING TO SEND BUCKETS: VIDEO NOT STARTED YET", LogLevel.DEBUG);
        }
    }

    /**
     * Video player should call FlowManager.complete
     * @param adId - associated to FlowManager
     */
    public void adVideoComplete(String adId) {

        int adIdInt;
        if(null != adId && !adId.isEmpty()) {
            adIdInt = adId.hashCode();
        } else {
            logsDispatcher.dispatchMessage("Empty Ad ID ", LogLevel.ERROR);
            return;
        }

        if(adidToVideoStateMap.containsKey(adId) && FlowStateDefinition.adStartedDef == FlowStateDefinition.fromInteger(adidToVideoStateMap.get(adId))) {
            if (flowManagers.containsKey(adIdInt)) {

                String url = "";
                if(adVastMap.containsKey(adId)) {
                    Map<String, String> vastDic =  adVastMap.get(adId);
                    if(vastDic.containsKey("complete")) {
                        url = vastDic.get("complete");
                    }
                }

                FlowManager flowManager = flowManagers.get(adIdInt);
                flowManager.complete(url);
            }
        } else {
            logsDispatcher.dispatchMessage("TRYING TO SEND BUCKETS: VIDEO NOT STARTED YET", LogLevel.DEBUG);
        }
    }


    /**
     * The video player signals the volume change for the respective Ad
     * @param adId - UUID associated to the video
     */
    public void adVolumeChange(String adId) {

        int adIdInt;
        if(null != adId && !adId.isEmpty()) {
            adIdInt = adId.hashCode();
        } else {
            logsDispatcher.dispatchMessage("Empty Ad ID ", LogLevel.ERROR);
            return;
        }

        // Volume and duration changes skip the state check and reach any existing flow manager for
        // the key.
        if(flowManagers.containsKey(adIdInt)) {
            FlowManager flowManager = flowManagers.get(adIdInt);
            flowManager.volumeChange();
        }
    }

    /**
     * The video player signals the duration change for the respective Ad
     * @param adId UUID associated to the video
     */
    public void adDurationChange(String adId) {

        int adIdInt;
        if(null != adId && !adId.isEmpty()) {
            adIdInt = adId.hashCode();
        } else {
            logsDispatcher.dispatchMessage("Empty Ad ID ", LogLevel.ERROR);
            return;
        }

        if(flowManagers.containsKey(adIdInt)) {
            FlowManager flowManager = flowManagers.get(adIdInt);
            flowManager.durationChange();
        }
    }
}
