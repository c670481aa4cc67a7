package com.ixdenor.analytics.mobile.tracker;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixdenor.analytics.mobile.dfy.base.exception.ExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracks one video ad: trackVideoAd keeps the ad (weakly), its ids and metadata and starts
 * tracking; each dispatched event becomes JSON that goes to the PlaybackListener and, when the ad
 * container holds a WebView, to the JavaScript bridge in that page. A complete, stopped or skipped
 * ad stops tracking, and the bridge session is shut down a second later.
 */
abstract class BaseVideoTracker<T> {
    private static final String TAG = "IxdenorTracker";
    private static final long SHUTDOWN_DELAY_MS = 1000;

    /** The bridge put into the ad's page: a function that keeps every event in its events array. */
    static final JsBridgeInfo EVENT_BRIDGE = new JsBridgeInfo() {
        @Override
        public String getScript() {
            final String name = getCallbackName();
            return "(function(){if(typeof window." + name + "!=='function'){"
                    + "var f=function(e){f.events.push(e);return true;};f.events=[];"
                    + "window." + name + "=f;}return true;})()";
        }

        @Override
        public String getCallbackName() {
            return "ixdenorTrackerEvent";
        }
    };

    protected final String uid;
    protected final PlaybackListener listener;
    protected final DebugSettings debugSettings;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected WeakReference<T> targetRef = new WeakReference<T>(null);
    protected final Map<MoatAdEventType, Integer> sentQuartileEvents =
            new HashMap<MoatAdEventType, Integer>();
    protected final MoatAdEventType[] quartileEvents = {MoatAdEventType.AD_EVT_FIRST_QUARTILE,
            MoatAdEventType.AD_EVT_MID_POINT, MoatAdEventType.AD_EVT_THIRD_QUARTILE};
    JsInjector session;
    private WeakReference<View> containerRef = new WeakReference<View>(null);
    private Map<String, String> adIds = new HashMap<String, String>();
    private Map<String, Object> videoMetadata = new HashMap<String, Object>();
    private boolean stopped;

    BaseVideoTracker(String uid, PlaybackListener listener, DebugSettings debugSettings) {
        this.uid = uid;
        this.listener = listener;
        this.debugSettings = debugSettings;
    }

    /** Metadata of the tracked ad (duration, width, height), read once when tracking starts. */
    protected abstract Map<String, Object> getVideoMetadata();

    public boolean trackVideoAd(Map<String, String> adIds, T target, View adContainer) {
        try {
            log("Tracking ad " + adIds);
            this.adIds = new HashMap<String, String>(adIds);
            targetRef = new WeakReference<T>(target);
            containerRef = new WeakReference<View>(adContainer);
            videoMetadata = getVideoMetadata();
            startTracking();
            return true;
        } catch (Exception ex) {
            ExceptionHandler.report(ex);
            return false;
        }
    }

    /** Builds the event JSON and sends it; events after the tracker stopped are dropped. */
    public void dispatchEvent(MoatAdEvent event) {
        try {
            if (isStopped()) {
                log("Tracker stopped; dropping " + event.eventType);
                return;
            }
            for (MoatAdEventType quartile : quartileEvents) {
                if (quartile == event.eventType && !sentQuartileEvents.containsKey(quartile)) {
                    sentQuartileEvents.put(quartile, 1);
                }
            }
            final JSONObject json = buildEventJson(event);
            log("Dispatching " + json);
            if (listener != null) {
                listener.onPlaybackEvent(json);
            }
            if (session != null) {
                session.send(json.toString());
            }
            if (event.eventType == MoatAdEventType.AD_EVT_COMPLETE
                    || event.eventType == MoatAdEventType.AD_EVT_STOPPED
                    || event.eventType == MoatAdEventType.AD_EVT_SKIPPED) {
                stopTracking();
            }
        } catch (Exception ex) {
            ExceptionHandler.report(ex);
        }
    }

    /**
     * {"uid", "type", "adPlayhead" (left out when unknown), "adVolume", "timeStamp", "adIds",
     * "metadata"}.
     */
    protected JSONObject buildEventJson(MoatAdEvent event) {
        final JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("type", event.eventType.name());
            if (event.adPlayhead != null && !event.adPlayhead.equals(MoatAdEvent.TIME_UNAVAILABLE)) {
                json.put("adPlayhead", event.adPlayhead.intValue());
            }
            final double volume = event.adVolume == null || event.adVolume.isNaN()
                    ? getVolume() : event.adVolume;
            json.put("adVolume", volume);
            json.put("timeStamp", event.timeStamp);
            json.put("adIds", new JSONObject(adIds));
            json.put("metadata", new JSONObject(videoMetadata));
        } catch (JSONException ex) {
            ExceptionHandler.report(ex);
        }
        return json;
    }

    /** Opens the bridge session when the ad container holds a WebView. */
    protected void startTracking() {
        final WebView webView = findWebView(containerRef.get());
        if (webView != null) {
            log("Starting tracking with WebView bridge.");
            session = new JsInjector(webView, EVENT_BRIDGE, debugSettings);
            session.start();
        } else {
            log("Starting tracking; no WebView in the ad container.");
        }
    }

    protected void stopTracking() {
        if (stopped) {
            return;
        }
        stopped = true;
        log("Stopping tracking.");
        if (session != null) {
            handler.postDelayed(new ShutdownTask(this), SHUTDOWN_DELAY_MS);
        }
    }

    protected boolean isStopped() {
        return stopped;
    }

    /** Media volume of the device, 0 to 1; 1 when the ad container is gone. */
    protected double getVolume() {
        final View container = containerRef.get();
        if (container == null) {
            return 1.0;
        }
        final AudioManager audioManager =
                (AudioManager) container.getContext().getSystemService(Context.AUDIO_SERVICE);
        final int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return max > 0 ? (double) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max : 0.0;
    }

    /** At the end when the playhead has reached 95% of the duration. */
    protected boolean isPlayheadAtEnd(int playhead, int duration) {
        return duration > 0 && playhead >= duration * 0.95;
    }

    void log(String msg) {
        if (debugSettings.isDebugEnabled()) {
            Log.d(TAG, "[" + uid + "] " + getClass().getSimpleName() + ": " + msg);
        }
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
