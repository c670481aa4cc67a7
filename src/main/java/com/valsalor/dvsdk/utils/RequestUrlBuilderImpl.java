package com.valsalor.dvsdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.valsalor.dvsdk.R;
import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.gps.ClientMetadata;
import com.valsalor.dvsdk.utils.gps.GpsHelper;

import java.net.URLEncoder;
import java.util.Random;

/**
 * Implementation of {@link RequestUrlBuilder}
 */
public class RequestUrlBuilderImpl implements RequestUrlBuilder, GpsHelper.GpsHelperListener
{

    // Builders Constants
    private static final String URL_JSE = "&jse=";

    // Bootstrap Request Constants
    private static final String URL_ApiKey = "?apikey=";
    /**
     * Each constant carries its own separator, so the order of appends matters. Only a parameter
     * right after the path may use one that starts with '?'. All others start with '&'.
     */
    private static final String URL_NAN = "&nan=";
    private static final String URL_NAPT = "&napt=";
    private static final String URL_NAPR = "&napr=";
    private static final String URL_NAID = "&naid=";
    private static final String URL_ABC = "&abc=";
    private static final String URL_ADHGT = "&adhgt=";
    private static final String URL_ADID = "&adid=";
    private static final String URL_ADSRV = "&adsrv=";
    private static final String URL_AVMAX = "&avmax=";
    private static final String URL_AVMIN = "&avmin=";
    private static final String URL_DSV = "&dsv=";
    private static final String URL_SESSID = "&sessid=";
    private static final String URL_CACHEBUSTER = "&cbust=";
    private static final String URL_AWVU = "&awvu=";
    private static final String URL_DWVS = "&dwvs=";
    private static final String URL_TAGTYPE = "&tagtype=";
    private static final String URL_PLC = "&plc=";
    private static final String URL_IDFA = "&idfa=";
    private static final String URL_UID = "&uid=";

    // View Ad Request Constants
    private static final String URL_ISBXDMS = "&isbxdms=";
    private static final String URL_ISHEMS = "&ishems=";
    private static final String URL_ISIABVMS = "&isiabvms=";
    private static final String URL_ISNFIABVMS = "&isnsiabvms=";
    private static final String URL_ISMMS = "&ismms=";
    private static final String URL_ISAVMMS = "&isavmms=";
    private static final String URL_ISPNVMS = "&ispvms=";
    private static final String URL_ISDVVID = "&isdvvid=";
    /**
     * Starts with '?', unlike the other View Ad constants.
     */
    private static final String URL_IMPID = "?impid=";
    private static final String URL_GEO_LATITUDE = "&la=";
    private static final String URL_GEO_LONGITUDE = "&lo=";
    private static final String URL_CMP = "&cmp=";
    private static final String URL_VIEWABLE_PORTRAIT_ACCUMULATION = "&vmsp=";
    private static final String URL_VIEWABLE_LANDSCAPE_ACCUMULATION = "&vmsl=";
    private static final String URL_TOTAL_PORTRAIT_ACCUMULATION = "&tmsp=";
    private static final String URL_TOTAL_LANDSCAPE_ACCUMULATION = "&tmsl=";
    private static final String URL_WINDOW_NAME = "&winname=";

    // Builders Constants
    private static final String URL_DVTAGVER = "&dvtagver=";
    private static final String URL_VPWDTH = "&vpwdth=";
    private static final String URL_ADWDTH = "&adwdth=";
    private static final String URL_VPHGT = "&vphgt=";
    private static final String URL_SID = "&sid=";
    private static final String URL_COMPIMPID = "&compImpId=";
    private static final String URL_CTX = "&ctx=";

    // Http Constants
    private static final String PROTOCOL_TO_USE = "https://";

    /**
     * Supplies the app label, package name, SDK version string and display metrics for every URL.
     */
    private Context context;
    /**
     * Null until setBootstrapData is called. Every builder except buildBootstrapUrl reads the host
     * and session id from it, so it must be set first.
     */
    private BootstrapData bootstrapData;
    private WebView webView;
    /**
     * Filled in later by onFetchAdInfoCompleted. While it is null or empty, every builder leaves
     * out the idfa parameter.
     */
    private String advertisingId;


    /**
     * Constructor of the Builder
     * @param context -- the current context of the app.
     */
    public RequestUrlBuilderImpl(Context context)
    {



        this.context = context;

    }



    @Override
    public void fetchAdvertising()
    {
        // Only fetch the advertising id if ad tracking is not limited
        if(!GpsHelper.isLimitAdTrackingEnabled(context)) {
            // The result arrives later through onFetchAdInfoCompleted on this instance. URLs built
            // before then have no idfa.
            GpsHelper.fetchAdvertisingInfoAsync(context, this);
        }
    }

    @Override
    public void setBootstrapData(BootstrapData bootstrapData)
    {
        this.bootstrapData = bootstrapData;
    }

    @Override
    public String buildBootstrapUrl(String apiKey)
    {
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        // A labelRes of 0 means the label was declared as a literal string.
        final int stringId = applicationInfo.labelRes;

        // Android App name
        String appName = stringId == 0 ? String.valueOf(applicationInfo.nonLocalizedLabel) : context.getString(stringId);

        // Android App Id
        String appIdentity = context.getPackageName();

        // ValsaLor Sdk Version
        String sdkVersion = context.getString(R.string.dv_sdk_version);

        // Constructs the request url
        StringBuilder urlBuilder = new StringBuilder();

        // Add the Bootstrap Server Url (already includes the protocol)
        urlBuilder.append(Constants.BOOTSTRAP_URL);

        // Add the api Key
        urlBuilder.append(URL_ApiKey).append(apiKey);

        // Add the Application Id
        urlBuilder.append(URL_NAID).append(appIdentity);

        // Add the Application Name
        urlBuilder.append(URL_NAN).append(appName);

        // Add the Application package as abc
        Random rng = new Random();
        // abc and naid both carry the package name. The Random created above is used only for the
        // cache buster.
        urlBuilder.append(URL_ABC).append(appIdentity);

        // Add the Dv Sdk version
        urlBuilder.append(URL_DSV).append(sdkVersion);

        // Add the advertising id
        if(advertisingId != null && !advertisingId.isEmpty())
            urlBuilder.append(URL_IDFA).append(advertisingId);

        // Add the Get Request cacheBuster
        urlBuilder.append(URL_CACHEBUSTER).append(rng.nextInt());

        // None of the values here are URL-encoded, so the app label is sent exactly as declared.
        return urlBuilder.toString();

    }



    @Override
    public String buildVisitUrl(String apiKey, String appViewabilityEstimation,
                                String windowName, int viewState, boolean jsetEnabled, double longitude,
                                double latitude)
    {


        // Android App name and id
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        // Same label handling as in buildBootstrapUrl.
        final int stringId = applicationInfo.labelRes;
        String appName = stringId == 0 ? String.valueOf(applicationInfo.nonLocalizedLabel) : context.getString(stringId);
        String appIdentity = context.getPackageName();
        String sdkVersion = context.getString(R.string.dv_sdk_version);

        // Constructs the request url
        StringBuilder urlBuilder = new StringBuilder();

        // Protocol
        urlBuilder.append(PROTOCOL_TO_USE);

        // Selected DNS
        urlBuilder.append(bootstrapData.getTpsDnsName());

        // Visit URL
        urlBuilder.append(Constants.VISIT_URL);

        // Add the apikey.
        urlBuilder.append(URL_ApiKey).append(apiKey);

        // Add the Application Name
        urlBuilder.append(URL_NAN).append(appName);

        // Add the Application Id
        urlBuilder.append(URL_NAID).append(appIdentity);

        // Add the Application package as abc
        Random rng = new Random();
        // abc repeats the package name, as in the bootstrap URL.
        urlBuilder.append(URL_ABC).append(appIdentity);

        // Add the Dv Sdk version
        urlBuilder.append(URL_DSV).append(sdkVersion);

        // The Session id
        urlBuilder.append(URL_SESSID).append(bootstrapData.getSessionId());

        // Adding the Application viewability
        urlBuilder.append(URL_AWVU).append(appViewabilityEstimation);

        // Window state on Open
        urlBuilder.append(URL_DWVS).append(viewState);

        // winname is sent only when a window name is known.
        if(windowName != null)
            urlBuilder.append(URL_WINDOW_NAME).append(windowName);

        // jse is sent only when JavaScript is off. Leaving it out means enabled.
        if(!jsetEnabled)
            urlBuilder.append(URL_JSE).append("false");

        // Add the advertising id
        if(advertisingId != null && !advertisingId.isEmpty())
            urlBuilder.append(URL_IDFA).append(advertisingId);

        // Skipped when either coordinate is exactly 0.
        addLocationData(longitude, latitude, urlBuilder);

        // Add the Get Request cacheBuster
        urlBuilder.append(URL_CACHEBUSTER).append(rng.nextInt());


        // Parameter order here: apikey, nan, naid, abc, dsv, sessid, awvu, dwvs, optional
        // winname/jse/idfa/location, then cbust.
        return urlBuilder.toString();
    }

    @Override
    public String buildMeasuredUrl(String imp, int adWidth, int adHeight, String adServer,
                                 long ismsViewability, double longitude, double latitude,
                                   long vmsPortrait, long vmsLandscape, long tmsPortrait,
                                   long tmsLandscape)
    {


        // ValsaLor Version
        String sdkVersion = context.getString(R.string.dv_sdk_version);

        // Constructs the request url
        StringBuilder urlBuilder = new StringBuilder();

        // Protocol
        urlBuilder.append(PROTOCOL_TO_USE);

        // Selected DNS
        urlBuilder.append(bootstrapData.getTpsDnsName());

        // Requested Url
        urlBuilder.append(Constants.REPORT_URL);

        // Add the Publisher implementation id
        urlBuilder.append(URL_IMPID).append(imp);

        // Add the Session id
        urlBuilder.append(URL_SESSID).append(bootstrapData.getSessionId());

        // Add the Dv SDK version
        urlBuilder.append(URL_DSV).append(sdkVersion);

        //Viewport width
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Full display size in pixels, not the ad container, so width and height swap when the
        // orientation changes.
        int width = displayMetrics.widthPixels;
        // Viewport height
        int height = displayMetrics.heightPixels;
        urlBuilder.append(URL_VPWDTH).append(width);
        urlBuilder.append(URL_VPHGT).append(height);

        // Add the Ad Width
        urlBuilder.append(URL_ADWDTH).append(adWidth);

        // Add the Ad Height
        urlBuilder.append(URL_ADHGT).append(adHeight);

        // Add the Ad Time to view
        urlBuilder.append(URL_ISMMS).append(ismsViewability);

        // add advertising Id
        if(advertisingId != null && !advertisingId.isEmpty())
            urlBuilder.append(URL_IDFA).append(advertisingId);

        addLocationData(longitude,latitude, urlBuilder);

        // Add the Get Request cacheBuster
        Random rng = new Random();
        // A new Random on each call. The value may be negative, for example "&cbust=-1234", and
        // only has to vary between requests.
        urlBuilder.append(URL_CACHEBUSTER).append(rng.nextInt());

        // add the portrait and landscape viewable time
        urlBuilder.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(vmsPortrait);
        urlBuilder.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(vmsLandscape);

        // add the portrait and landscape total time
        urlBuilder.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(tmsPortrait);
        urlBuilder.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(tmsLandscape);

        // adServer is a ready-made query fragment such as "a=1&b=2". It is appended verbatim after
        // '&', and left out when null or empty.
        if(adServer != null && !adServer.isEmpty())
            urlBuilder.append("&").append(adServer);

        return urlBuilder.toString();
    }

    @Override
    public String buildMuteUrl(String imp, String adServer, double longitude, double latitude,
                               long vmsPortrait, long vmsLandscape, long tmsPortrait, long tmsLandscape)
    {

        // ValsaLor Version
        String sdkVersion = context.getString(R.string.dv_sdk_version);

        // Constructs the request url
        StringBuilder urlBuilder = new StringBuilder();

        // Protocol
        urlBuilder.append(PROTOCOL_TO_USE);

        // Selected DNS
        urlBuilder.append(bootstrapData.getTpsDnsName());

        // Requested Url
        urlBuilder.append(Constants.REPORT_URL);

        // Add the Publisher implementation id
        urlBuilder.append(URL_IMPID).append(imp);

        // Add the Session id
        urlBuilder.append(URL_SESSID).append(bootstrapData.getSessionId());

        // Add the Dv SDK version
        urlBuilder.append(URL_DSV).append(sdkVersion);

        // Location data
        addLocationData(longitude,latitude, urlBuilder);

        // In the event builders, adServer and cbust come before the vms/tms parameters.
        // buildMeasuredUrl puts adServer last.
        if(adServer != null && !adServer.isEmpty())
            urlBuilder.append("&").append(adServer);

        // Add the Get Request cacheBuster
        Random rng = new Random();
        urlBuilder.append(URL_CACHEBUSTER).append(rng.nextInt());

        // add the portrait and landscape viewable time
        urlBuilder.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(vmsPortrait);
        urlBuilder.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(vmsLandscape);

        // add the portrait and landscape total time
        urlBuilder.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(tmsPortrait);
        urlBuilder.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(tmsLandscape);


        return urlBuilder.toString();
    }

    @Override
    public String buildStartUrl(String imp, String adServer, double longitude, double latitude,
                                long vmsPortrait, long vmsLandscape, long tmsPortrait, long tmsLandscape)
    {


        // ValsaLor Version
        String sdkVersion = context.getString(R.string.dv_sdk_version);

        // Constructs the request url
        StringBuilder urlBuilder = new StringBuilder();

        // Protocol
        urlBuilder.append(PROTOCOL_TO_USE);

        // Selected DNS
        urlBuilder.append(bootstrapData.getTpsDnsName());

        // Requested Url
        urlBuilder.append(Constants.REPORT_URL);

        // Add the Publisher implementation id
        urlBuilder.append(URL_IMPID).append(imp);

        // Add the Session id
        urlBuilder.append(URL_SESSID).append(bootstrapData.getSessionId());

        // Add the Dv SDK version
        urlBuilder.append(URL_DSV).append(sdkVersion);

        // Location data
        addLocationData(longitude,latitude, urlBuilder);

        if(adServer != null && !adServer.isEmpty())
            urlBuilder.append("&").append(adServer);

        // Add the Get Request cacheBuster
        Random rng = new Random();
        urlBuilder.append(URL_CACHEBUSTER).append(rng.nextInt());

        // add the portrait and landscape viewable time
        urlBuilder.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(vmsPortrait);
        urlBuilder.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(vmsLandscape);

        // add the portrait and landscape total time
        urlBuilder.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(tmsPortrait);
        urlBuilder.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(tmsLandscape);


        return urlBuilder.toString();
    }

    @Override
    public String buildPauseUrl(String imp, String adServer, double longitude, double latitude,
                                long vmsPortrait, long vmsLandscape, long tmsPortrait, long tmsLandscape)
    {

        // ValsaLor Version
        String sdkVersion = context.getString(R.string.dv_sdk_version);

        // Constructs the request url
        StringBuilder urlBuilder = new StringBuilder();

        // Protocol
        urlBuilder.append(PROTOCOL_TO_USE);

        // Selected DNS
        urlBuilder.append(bootstrapData.getTpsDnsName());

        // Requested Url
        urlBuilder.append(Constants.REPORT_URL);

        // Add the Publisher implementation id
        urlBuilder.append(URL_IMPID).append(imp);

        // Add the Session id
        urlBuilder.append(URL_SESSID).append(bootstrapData.getSessionId());

        // Add the Dv SDK version
        urlBuilder.append(URL_DSV).append(sdkVersion);

        // Location parameters
        addLocationData(longitude,latitude, urlBuilder);

        if(adServer != null && !adServer.isEmpty())
            urlBuilder.append("&").append(adServer);

        // Add the Get Request cacheBuster
        Random rng = new Random();
        urlBuilder.append(URL_CACHEBUSTER).append(rng.nextInt());

        // add the portrait and landscape viewable time
        urlBuilder.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(vmsPortrait);
        urlBuilder.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(vmsLandscape);

        // add the portrait and landscape total time
        urlBuilder.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(tmsPortrait);
        urlBuilder.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(tmsLandscape);


        return urlBuilder.toString();
    }

    @Override
    public String buildViewedUrl(String imp, long measuredTime, long ismsViewability, double longitude,
                                 double latitude, long vmsPortrait, long vmsLandscape,
                                 long tmsPortrait, long tmsLandscape, boolean isInForeground)
    {

        // ValsaLor Version
        String sdkVersion = context.getString(R.string.dv_sdk_version);
        // Elapsed milliseconds between measuredTime and now. The absolute value keeps it
        // non-negative if measuredTime is ahead of the clock: 1000 ms ahead still gives 1000.
        long endTime = Math.abs(System.currentTimeMillis() - measuredTime);

        // Constructs the request url
        StringBuilder urlBuilder = new StringBuilder();

        // Protocol
        urlBuilder.append(PROTOCOL_TO_USE);

        // Selected DNS
        urlBuilder.append(bootstrapData.getTpsDnsName());

        // Requested Url
        urlBuilder.append(Constants.REPORT_URL);

        // Add the Publisher implementation id
        urlBuilder.append(URL_IMPID).append(imp);

        // Add the Session id
        urlBuilder.append(URL_SESSID).append(bootstrapData.getSessionId());

        // Add the Dv SDK version
        urlBuilder.append(URL_DSV).append(sdkVersion);

        // Application state
        urlBuilder.append(URL_ISPNVMS).append(isInForeground);

        // Add the Ad Time to view
        if (isInForeground)
            urlBuilder.append(URL_ISNFIABVMS).append(endTime);
        else
            urlBuilder.append(URL_ISIABVMS).append(endTime);
        // ismms is sent whatever the foreground state. Only the parameter carrying endTime depends
        // on isInForeground.
        urlBuilder.append(URL_ISMMS).append(ismsViewability);

        // add advertising Id
        if(advertisingId != null && !advertisingId.isEmpty())
            urlBuilder.append(URL_IDFA).append(advertisingId);

        // location data
        addLocationData(longitude,latitude, urlBuilder);

        // Add the Get Request cacheBuster
        Random rng = new Random();
        urlBuilder.append(URL_CACHEBUSTER).append(rng.nextInt());

        // add the portrait and landscape viewable time
        urlBuilder.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(vmsPortrait);
        urlBuilder.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(vmsLandscape);

        // add the portrait and landscape total time
        urlBuilder.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(tmsPortrait);
        urlBuilder.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(tmsLandscape);


        return urlBuilder.toString();

    }

    @Override
    public String buildBucketsUrl(String imp, long ismsViewability, long[] buckets, double longitude, double latitude,
                                  long vmsPortrait, long vmsLandscape, long tmsPortrait, long tmsLandscape)
    {


        // ValsaLor Version
        String sdkVersion = context.getString(R.string.dv_sdk_version);

        // Constructs the request url
        StringBuilder urlBuilder = new StringBuilder();

        // Protocol
        urlBuilder.append(PROTOCOL_TO_USE);

        // Selected DNS
        urlBuilder.append(bootstrapData.getTpsDnsName());

        // Requested Url
        urlBuilder.append(Constants.REPORT_URL);

        // Add the Publisher implementation id
        urlBuilder.append(URL_IMPID).append(imp);

        // Add the Session id
        urlBuilder.append(URL_SESSID).append(bootstrapData.getSessionId());

        // Add the Dv SDK version
        urlBuilder.append(URL_DSV).append(sdkVersion);


        // Add the Ad Time to view
        urlBuilder.append(URL_ISMMS).append(ismsViewability);

        // Sum of every bucket except the last. For example, {100, 200, 300, 50} gives
        // b0=100&b1=200&b2=300, isbxdms=600 and napt=50. buckets must be non-null with at least
        // one element, because the last one is always read.
        long isbxdms = 0;
        // init the url with the first n-1 objects from the array
        for (int i = 0; i < buckets.length -1; i++)
        {
            // Parameter names come from the array index: b0, b1, and so on.
            urlBuilder.append("&b").append(i).append("=").append(buckets[i]);
            isbxdms += buckets[i];
        }

        // Add the isbxdms
        urlBuilder.append(URL_ISBXDMS).append(isbxdms);

        // Add the last bucket
        urlBuilder.append(URL_NAPT).append(buckets[buckets.length - 1]);

        // add the advertising Id
        if(advertisingId != null && !advertisingId.isEmpty())
            urlBuilder.append(URL_IDFA).append(advertisingId);

        addLocationData(longitude, latitude, urlBuilder);

        // Add the Get Request cacheBuster
        Random rng = new Random();
        urlBuilder.append(URL_CACHEBUSTER).append(rng.nextInt());

        // add the portrait and landscape viewable time
        urlBuilder.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(vmsPortrait);
        urlBuilder.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(vmsLandscape);

        // add the portrait and landscape total time
        urlBuilder.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(tmsPortrait);
        urlBuilder.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(tmsLandscape);


        return urlBuilder.toString();
    }

    @Override
    public String buildVideoBucketsUrl(String imp, int qNumber, long ismsViewability, long[] buckets, long adMs, String adServer
                                        , double longitude, double latitude, long vmsPortrait, long vmsLandscape,
                                        long tmsPortrait, long tmsLandscape)
    {


        String sdkVersion = context.getString(R.string.dv_sdk_version);

        // Constructs the request url
        StringBuilder urlBuilder = new StringBuilder();

        // Protocol
        urlBuilder.append(PROTOCOL_TO_USE);

        // Selected DNS
        urlBuilder.append(bootstrapData.getTpsDnsName());

        // Requested Url
        urlBuilder.append(Constants.REPORT_URL);


        // Add the Publisher implementation id
        urlBuilder.append(URL_IMPID).append(imp);

        // Add the Session id
        urlBuilder.append(URL_SESSID).append(bootstrapData.getSessionId());

        // Add the Dv SDK version
        urlBuilder.append(URL_DSV).append(sdkVersion);


        // Add the Ad Time to view
        urlBuilder.append(URL_ISMMS).append(ismsViewability);

        // Add the Ad Time to view (video)
        urlBuilder.append(URL_ISAVMMS).append(ismsViewability);

        // Add the ad server
        if(adServer != null && !adServer.isEmpty())
            urlBuilder.append("&").append(adServer);

        // Same contract as buildBucketsUrl: at least one bucket, with the last reported separately
        // as napt.
        long isbxdms = 0;
        // For example, qNumber 2 gives the prefix "q2", so the names become q2b0, q2b1 and q2ad.
        String prefix = "q" + qNumber;

        // init the url with the first n-1 non-zero objects from the array
        for (int i = 0; i < buckets.length -1; i++)
        {
            // Zero buckets are left out, so the indexes can skip numbers. For example, {0, 40, 0,
            // 10} with qNumber 2 gives only q2b1=40, then isbxdms=40 and napt=10.
            if(buckets[i] != 0)
            {
                urlBuilder.append("&").append(prefix).append("b").append(i).append("=").append(buckets[i]);
                isbxdms += buckets[i];
            }
        }


        // Add the ad in q0,q1,q2,q3
        urlBuilder.append("&").append(prefix).append("ad=").append(adMs);

        // Add the isbxdms
        urlBuilder.append(URL_ISBXDMS).append(isbxdms);

        // Add the last bucket
        urlBuilder.append(URL_NAPT).append(buckets[buckets.length - 1]);


        // add advertising Id
        if (advertisingId != null && !advertisingId.isEmpty())
            urlBuilder.append(URL_IDFA).append(advertisingId);

        // Add the Location data
        addLocationData(longitude, latitude, urlBuilder);

        // Add the Get Request cacheBuster
        Random rng = new Random();
        urlBuilder.append(URL_CACHEBUSTER).append(rng.nextInt());


        // add the portrait and landscape viewable time
        urlBuilder.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(vmsPortrait);
        urlBuilder.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(vmsLandscape);

        // add the portrait and landscape total time
        urlBuilder.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(tmsPortrait);
        urlBuilder.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(tmsLandscape);


        return urlBuilder.toString();

    }

    /**
     * The tag impression id goes out as impid. compImpId is added only when non-null and
     * non-empty.
     */
    @Override
    public String buildSyncUrl(String dvTagImpId, String companionImpressionId, double longitude, double latitude)
    {



        // ValsaLor Version
        String sdkVersion = context.getString(R.string.dv_sdk_version);

        // Constructs the request url
        StringBuilder urlBuilder = new StringBuilder();

        // Protocol
        urlBuilder.append(PROTOCOL_TO_USE);

        // Selected DNS
        urlBuilder.append(bootstrapData.getTpsDnsName());

        // Requested Url
        urlBuilder.append(Constants.REPORT_URL);


        // Add the Publisher implementation id
        urlBuilder.append(URL_IMPID).append(dvTagImpId);

        // Add the Session id
        urlBuilder.append(URL_SESSID).append(bootstrapData.getSessionId());

        // Add the Dv SDK version
        urlBuilder.append(URL_DSV).append(sdkVersion);

        // add advertising Id
        if (advertisingId != null && !advertisingId.isEmpty())
            urlBuilder.append(URL_IDFA).append(advertisingId);

        // Add the companion impression id
        if(companionImpressionId != null && !companionImpressionId.isEmpty())
            urlBuilder.append(URL_COMPIMPID).append(companionImpressionId);


        // Add the Location data
        addLocationData(longitude, latitude, urlBuilder);

        // Add the Get Request cacheBuster
        Random rng = new Random();
        urlBuilder.append(URL_CACHEBUSTER).append(rng.nextInt());



        return urlBuilder.toString();


    }

    /**
     * Here sessid comes right after the path and impid is optional. A null imp leaves it out.
     * errorMsg is URL-encoded and appended as napr.
     */
    @Override
    public String buildErrorUrl(String imp, long errorTime, String errorMsg, double longitude, double latitude)
    {


        // ValsaLor Version
        String sdkVersion = context.getString(R.string.dv_sdk_version);

        // Constructs the request url
        StringBuilder urlBuilder = new StringBuilder();

        // Protocol
        urlBuilder.append(PROTOCOL_TO_USE);

        // Selected DNS
        urlBuilder.append(bootstrapData.getTpsDnsName());

        // Requested Url
        urlBuilder.append(Constants.REPORT_URL);

        // Add the session id (the first parameter, after '?')
        urlBuilder.append("?sessid=").append(bootstrapData.getSessionId());

        // add the publisher implementation id
        if(imp != null)
            urlBuilder.append("&impid=").append(imp);

        // Add the Dv SDK version
        urlBuilder.append(URL_DSV).append(sdkVersion);

        // Add the error time
        urlBuilder.append(URL_ISHEMS).append(errorTime);

        // Add napr
        try
        {
            urlBuilder.append(URL_NAPR).append(URLEncoder.encode(String.valueOf(errorMsg), "utf-8"));
        }
        catch (Exception exception)
        {
            // Encoding failures are ignored
        }

        // add advertising id
        if(advertisingId != null && !advertisingId.isEmpty())
            urlBuilder.append(URL_IDFA).append(advertisingId);

        // Add the Get Request cacheBuster
        Random rng = new Random();
        urlBuilder.append(URL_CACHEBUSTER).append(rng.nextInt());

        // Add the Location data
        addLocationData(longitude, latitude, urlBuilder);



        return urlBuilder.toString();
    }

    @Override
    public void onFetchAdInfoCompleted()
    {
        // Replaces any earlier id. Every builder treats a null or empty value as no advertising
        // id.
        this.advertisingId = ClientMetadata.getInstance(context).getDeviceId();
    }




    /**
     * Adds lo and then la, only when both coordinates are non-zero. A point exactly on the equator
     * or prime meridian is therefore sent without location.
     */
    private void addLocationData(double longitude, double latitude, StringBuilder urlBuilder)
    {
        if(longitude != 0 && latitude != 0)
        {
            // utf-8 is a charset every Java platform must support, so the ignored catch is not
            // expected to run in practice.
            try
            {
                urlBuilder.append(URL_GEO_LONGITUDE).append(URLEncoder.encode(String.valueOf(longitude),"utf-8"));
                urlBuilder.append(URL_GEO_LATITUDE).append(URLEncoder.encode(String.valueOf(latitude),"utf-8"));
            }
            catch (Exception exception)
            {
                // Encoding failures are ignored
            }
        }
    }



}
