/*
 * Models one content item, such as a video, gallery or series, built from a JSON object, and
 * carries it between Android components as a Parcelable. The JSON constructor reads the common
 * fields. For video and audio it hands either the item itself or its first alternate media entry
 * to parseVariantDetails, which builds a height-keyed map of playable versions. It then builds a
 * combined stream URL, with the token query attached, through buildHlsUrl and setSourceUrl. copyTo
 * and copyPlaybackFrom move fields between instances, while the static tables back the id and name
 * lookups of the nested enums.
 */
package com.sellalia.common.network.content;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.JsonUtils;
import com.sellalia.common.network.MembershipManager;
import com.sellalia.common.view.thumbnail.ThumbnailContent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a piece of content.
 * 
 * IMPORTANT: this included in parcelable functionality, which needs to be updated as data is added into the class
 */
@SuppressWarnings({ "UnusedDeclaration" })
public class Content implements Parcelable, ThumbnailContent
{
    // Content type enumeration
    public static enum ContentType2
    {
        /**
         * The ids are the values of the JSON contentType field and are not contiguous: 9 and 10
         * have no constant, so typeById returns null for them and both JSON parsing paths fall
         * back to VIDEO.
         */
        VIDEO(1, "Video"),
        IMAGE(2, "Image"),
        GALLERY(3, "Gallery"),
        PLAYLIST(4, "Playlist"),
        SERIES(5, "Series"),
        PLUG(6, "Plug"),
        GAME(7, "Game"),
        ARTICLE(8, "Article"),
        AUDIO(11, "Audio"),
        POLL(12, "Poll");

        /**
         * Every constant is entered in typesById under this id when Content is initialised.
         */
        public final int id;
        /**
         * Key of typesByName; the lookup is an exact HashMap match, so "video" finds nothing while
         * "Video" finds VIDEO.
         */
        public final String name;

        ContentType2(int id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Video subtypes are checked before plug types, and their ids (1 and 2 against 0, 10 and
         * 12) don't overlap. Example: 10 misses subTypesById and returns PlugType.PARTNER, while 7
         * misses both tables and returns null.
         */
        public static SubType subTypeById(int id)
        {
            SubType result = subTypesById.get(id);

            // 0 is what a missing contentSubType reads as; it gives no subtype, not a plug type.
            if (result == null && id != PlugType.STANDARD.id)
                result = plugsById.get(id);

            return result;
        }

        public static ContentType2 typeByName(String name)
        {
            return typesByName.get(name);
        }

        /**
         * Returns null for any id without a constant, including 0, which is what optInt gives for
         * a missing contentType.
         */
        public static ContentType2 typeById(int id)
        {
            return typesById.get(id);
        }

        /**
         * Once type is non-null the result depends only on the id; a null type yields null
         * whatever the id.
         */
        @SuppressWarnings("UnusedParameters")
        public static SubType subTypeFor(ContentType2 type, int id)
        {
            SubType subType = null;
            if (type != null)
                subType = subTypeById(id);

            return subType;
        }
    }

    // Common view of VideoSubType and PlugType so the subType field can hold either; getId is what
    // writeToParcel stores and the Parcel constructor resolves again through subTypeById.
    public interface SubType
    {
        public int getId();
        public String getLabel();
    }

    public static enum VideoSubType implements SubType
    {
        /**
         * Ids 1 and 2 are contentSubType values read from JSON; MOVIE also forces videoCount to 0
         * in the JSON constructor.
         */
        MOVIE(1, "Movie"),
        TRAILER(2, "Trailer");

        public final int id;
        public final String label;

        VideoSubType(int id, String label)
        {
            this.id = id;
            this.label = label;
        }

        @Override
        public final int getId()
        {
            return id;
        }

        @Override
        public final String getLabel()
        {
            return label;
        }

        /**
         * Looks only in subTypesById, so a plug id such as 10 gives null here although
         * ContentType2.subTypeById resolves it.
         */
        public static VideoSubType fromId(int id)
        {
            return subTypesById.get(id);
        }
    }

    public static enum PlugType implements SubType
    {
        /**
         * STANDARD sits in plugsById under key 0, but ContentType2.subTypeById skips id 0, so it
         * is never returned from there.
         */
        STANDARD(0, "None"),
        PARTNER(10, "PartnerPlug"),
        CONTENT(12, "ContentPlug");

        public final int id;
        public final String label;

        PlugType(int id, String label)
        {
            this.id = id;
            this.label = label;
        }

        @Override
        public final int getId()
        {
            return id;
        }

        @Override
        public final String getLabel()
        {
            return label;
        }
    }

    // Marker interface
    public static interface Mappable {}

    // Supplies heading and subheading labels
    public static interface DisplayLabels
    {
        public String getHeading();

        public String getSubheading();
    }

    /* package */ static final SparseArray<VideoSubType> subTypesById;
    // One entry per VideoSubType keyed by id, with the SparseArray sized to the constant count.
    static
    {
        VideoSubType[] subTypes = VideoSubType.values();
        subTypesById = new SparseArray<VideoSubType>(subTypes.length);
        for (VideoSubType subType : subTypes)
        {
            subTypesById.put(subType.id, subType);
        }
    }

    /* package */ static final SparseArray<PlugType> plugsById;
    // Same pattern for plug types, STANDARD included at key 0.
    static
    {
        PlugType[] plugTypes = PlugType.values();
        plugsById = new SparseArray<PlugType>(plugTypes.length);
        for (PlugType plugType : plugTypes)
        {
            plugsById.put(plugType.id, plugType);
        }
    }

    /* package */ static final SparseArray<ContentType2> typesById;
    /* package */ static final HashMap<String, ContentType2> typesByName;
    // Fills both ContentType2 tables in one pass; if two constants shared an id or a name, the
    // later one would replace the earlier entry.
    static
    {
        ContentType2[] types = ContentType2.values();
        typesById = new SparseArray<ContentType2>(types.length);
        typesByName = new HashMap<String, ContentType2>(types.length);
        for (ContentType2 type : types)
        {
            typesById.put(type.id, type);
            typesByName.put(type.name, type);
        }
    }

    // Factories produce new Content (or subclass) instances.
    public interface ContentFactory
    {
        public Content create(JSONObject data) throws JSONException;
    }

    // Public and mutable: fromJson builds through whatever factory is stored here, so assigning
    // one that returns a subclass makes every fromJson call produce that subclass. This default
    // returns plain Content.
    public static ContentFactory factory = new ContentFactory()
    {
        @Override
        public Content create(JSONObject data) throws JSONException
        {
            return new Content(data);
        }
    };

    // Creator for Parcelable
    public static final Parcelable.Creator<Content> CREATOR
            = new Parcelable.Creator<Content>()
    {
        // Rebuilds through the Parcel constructor, which must read fields in exactly the order
        // writeToParcel wrote them.
        @Override
        public Content createFromParcel(Parcel in)
        {
            return new Content(in);
        }

        @Override
        public Content[] newArray(int size)
        {
            return new Content[size];
        }
    };

    // Creates a new Content object using the current content factory.
    public static Content fromJson(JSONObject fromData) throws JSONException
    {
        // Any JSONException from the factory, such as one for a missing id or title, propagates to
        // the caller.
        return factory.create(fromData);
    }

    // Returns the type of the specified json content
    public static ContentType2 typeFrom(JSONObject fromData)
    {
        // A null object or a missing or unknown contentType gives null; optInt turns a missing
        // field into 0, which has no constant.
        ContentType2 type = null;
        if (fromData != null)
            type = ContentType2.typeById(fromData.optInt("contentType"));

        return type;
    }

    public static enum ExternalSource
    {
        /**
         * The only constant; the JSON constructor assigns it whenever a third-party id is present,
         * and the Parcel stores its ordinal.
         */
        YOU_TUBE("YouTube");

        public final String label;

        private ExternalSource(String label)
        {
            this.label = label;
        }
    }

    // Runtime class of the instance, so log lines from the shared parsing code name the subclass
    // actually built.
    public final Class<?> contentClass = this.getClass();
    public ContentType2 type;
    public int id;
    public int siteId;
    public String title;
    public String description;
    // Holds a VideoSubType or a PlugType, or null when the type was unrecognised or the subtype id
    // is unknown or 0.
    public SubType subType;
    public int viewCount;
    public int totalShares;
    public String thumbnailUrl;
    public String sourceUrl;
    public String overrideUrl;
    // Keyed by video height in pixels, or by a value derived from the bitrate, as in
    // parseVariantDetails; SparseArray keeps keys sorted, so index order is ascending key.
    public SparseArray<VideoVersion> versions;
    public String playbackUrl;
    public String shareUrl;
    public String audioUri;
    public String tokenQuery;
    public boolean hasHd;
    public int videoCount;
    public String partnerName;
    // Set to 3 when the JSON field is missing or null.
    public int prerollAllowed;
    public String mpaaRating;
    public ArrayList<ContentRef> channels;
    public ArrayList<Tag> tags;
    public String seriesName;
    public int seriesId;
    public int runLength;
    public ArrayList<String> categories;
    public String uri;
    public boolean alternateMediaUsed;
    public int alternateId;
    public String alternateTitle;
    public String externalId;
    public ExternalSource externalSource;
    public boolean isStream;
    public Date liveDate;
    public ArrayList<AdBreak> adBreaks;
    // Like mappable, not read from JSON, not written to the Parcel and not copied by copyTo or
    // copyPlaybackFrom; it lives only on the instance it was set on.
    public Object extra;
    public boolean merged;
    public String avatarUrl;
    public String uploadedBy;
    // -1 is the unset value; it is parcelled and always copied by copyTo, even in merge mode.
    public int playheadIndex = -1;
    public int watchPosition;
    public int minimumSubscriptionLevel;
    public int freePreviewViewCount;
    public int remainingFreePreviewViews;
    public boolean sponsored;
    // Episode of a series, as reported to comScore: with isEpisode set, episodeTitle is sent in
    // place of title. Not parsed or parcelled, and nothing sets them yet: the title is sent.
    public boolean isEpisode;
    public String episodeTitle;

    // Together these cache the sized thumbnail URL for the last max passed to
    // getThumbnailUrl(Context, int, int); thumbnailMode starts at 0, which selects the small size.
    // Neither is parcelled or copied.
    private int thumbnailMode;
    private String cachedThumbnailUrl;
    public String embedCode;
    // Read from isPremium in JSON and always copied by copyTo, merge mode included.
    protected boolean premium;

    public Mappable mappable;

    public Content() {}

    // id and title are required: getInt and getString throw JSONException when either is missing,
    // and the exception leaves the constructor. A null data gives an object holding only the field
    // defaults, as the no-argument constructor does.
    public Content(JSONObject data) throws JSONException
    {
        if (data != null)
        {
            id = data.getInt("id");
            // Goes through setSiteId, so a missing or non-positive siteId becomes the configured
            // page builder site id.
            setSiteId(data.optInt("siteId", 0));
            title = data.getString("title");

            // An unrecognised type is logged and treated as VIDEO, which also sends the item
            // through the media parsing below.
            type = typeFrom(data);
            if (type == null)
            {
                DebugLog.log(contentClass,
                    "Unrecognized content type id ("
                    + data.optInt("contentType")+ ") "
                    + "for content: " + data.optInt("id"));

                type = ContentType2.VIDEO;
            }

            // set premium status
            premium = data.optBoolean("isPremium");
            // These access fields are set before MembershipManager.canAccess below, which is
            // handed this object while only the fields above it are filled in.
            minimumSubscriptionLevel = data.optInt("minimumSubscriptionLevel");

            // The free preview counts stay 0 when the freePreviewView object is absent.
            JSONObject freePreview = data.optJSONObject("freePreviewView");
            if (freePreview != null)
            {
                freePreviewViewCount = freePreview.optInt("freePreviewViewCount");
                remainingFreePreviewViews = freePreview.optInt("remainingFreePreviewViewCount");
            }

            // Only video and audio items get media parsing; other types keep versions null and
            // alternateMediaUsed false.
            if (type == ContentType2.VIDEO || type == ContentType2.AUDIO)
            {
                // Alternate media is considered only when access is refused, and only its first
                // entry is used; with access granted, or with no non-empty alternateMedia array,
                // the item's own media fields are parsed.
                alternateMediaUsed = !MembershipManager.canAccess(this);

                JSONArray alternateMedia = alternateMediaUsed ? data.optJSONArray("alternateMedia") : null;
                JSONObject variantData = alternateMedia != null && alternateMedia.length() > 0 ?
                        alternateMedia.getJSONObject(0) : null;

                // use the first alternate media entry when present, else the content itself
                if (variantData != null)
                {
                    // parseVariantDetails also replaces type with the entry's own contentType, so
                    // an alternate entry of another type changes the type of the whole item.
                    parseVariantDetails(variantData);

                    // Save the id/title of the alternate title - separate from the media details
                    alternateId = variantData.optInt("id");
                    // optString gives an empty string when the entry has no title.
                    alternateTitle = variantData.optString("title");
                }
                else
                    parseVariantDetails(data);
            }

            description = data.optString("description");
            // Uses the type read from JSON, not the VIDEO fallback, so an unrecognised contentType
            // leaves subType null; a missing contentSubType reads as 0 and also gives null.
            subType = Content.typeFrom(data) != null ? ContentType2.subTypeById(data.optInt("contentSubType")) : null;

            // There are a few different ways that thumbnail URLs are provided depending on the data context
            String thumbUrl = null;
            // defaultThumbnail may be an object with a url field or a plain string; optString
            // returns an empty string when the field is absent.
            JSONObject thumb = data.optJSONObject("defaultThumbnail");
            if (thumb != null)
            {
                thumbUrl = thumb.optString("url");
            } else
            {
                thumbUrl = data.optString("defaultThumbnail");
            }

            if (!AppUtils.isEmptyOrNull(thumbUrl))
            {
                setThumbnailUrl(thumbUrl);
            } else
            {
                JSONArray thumbnails = data.optJSONArray("thumbnails");
                if (thumbnails != null && thumbnails.length() > 0)
                {
                    // Only the first thumbnails entry is used, and getString throws JSONException
                    // if it has no url.
                    setThumbnailUrl(thumbnails.getJSONObject(0).getString("url"));
                }
            }

            // isNull is true for both a missing field and a JSON null; optString turns a number
            // into text, so 12 and "12" both parse to 12. A value Integer.parseInt can't read,
            // such as "12.5", throws NumberFormatException out of the constructor.
            String rawVideoCount = data.isNull("videoCount") ? null : data.optString("videoCount");

            // no video count for movies
            if (TextUtils.isEmpty(rawVideoCount) || subType == VideoSubType.MOVIE)
                videoCount = 0;
            else
                videoCount = Integer.parseInt(rawVideoCount);

            // isNull has already excluded missing and null values, so these get calls throw only
            // when a value can't be coerced, such as a non-numeric prerollAllowed.
            partnerName = data.isNull("contentPartnerName") ? null : data.getString("contentPartnerName");
            prerollAllowed = data.isNull("prerollAllowed") ? 3 : data.getInt("prerollAllowed");
            mpaaRating = data.isNull("mpaaRating") ? "" : data.getString("mpaaRating");

            // Each channel object becomes a ContentRef and, below, each tag object a Tag, through
            // the parser callback.
            channels = JsonUtils.parseList(data.optJSONArray("channels"), new JsonUtils.JsonObjectParser()
            {
                @Override
                public Object parse(JSONObject json)
                {
                    return new ContentRef(json);
                }
            });

            tags = JsonUtils.parseList(data.optJSONArray("contentTags"), new JsonUtils.JsonObjectParser()
            {
                @Override
                public Object parse(JSONObject json)
                {
                    return new Tag(json);
                }
            });

            // optString gives an empty string for a missing field, so an empty series name is
            // normalised to null here.
            seriesName = data.optString("seriesName");
            if (AppUtils.isEmptyOrNull(seriesName))
                seriesName = null;

            categories = JsonUtils.parseList(data.optJSONArray("category"), new JsonUtils.JsonObjectParser()
                    {
                        @Override
                        public Object parse(JSONObject json)
                        {
                            return json.optString("categoryName");
                        }
                    });
            // categories is never left null after parsing; only the categoryName of each object is
            // kept.
            if (categories == null)
                categories = new ArrayList<String>();

            // urlToUse is kept for the shareUrl fallback below; uri stays null when the field is
            // absent or empty.
            String urlToUse = data.optString("uri");
            if (!TextUtils.isEmpty(urlToUse))
                uri = urlToUse;

            totalShares = data.optInt("totalShares");
            viewCount = data.optInt("viewCount");
            seriesId = data.optInt("seriesId");

            // thirdPartyUniqueId takes priority; whichever is non-empty marks the item as external
            // and becomes externalId.
            String thirdPartyId = data.optString("thirdPartyUniqueId");

            // fall back to thirdPartyId when thirdPartyUniqueId is empty
            if (AppUtils.isEmptyOrNull(thirdPartyId))
                thirdPartyId = data.optString("thirdPartyId");

            if (!AppUtils.isEmptyOrNull(thirdPartyId))
            {
                externalSource = ExternalSource.YOU_TUBE; // assumed to be YouTube
                externalId = thirdPartyId;
            }

            // Falls back from shareUrl to siteUrl and then to the uri read above; when all are
            // empty shareUrl ends as an empty string, not null.
            shareUrl = data.optString("shareUrl");
            if (TextUtils.isEmpty(shareUrl))
            {
                shareUrl = data.optString("siteUrl");
                if (TextUtils.isEmpty(shareUrl) && !TextUtils.isEmpty(urlToUse))
                    shareUrl = urlToUse;
            }

            avatarUrl = data.optString("avatarUrl");
            uploadedBy = data.optString("siteUserUploadedBy");

            // last watch position
            JSONObject lastWatched = data.optJSONObject("memberLastWatch");
            // watchPosition stays 0 without a memberLastWatch object.
            if(lastWatched != null)
                watchPosition = lastWatched.optInt("videoPositionInSeconds");

            // run length
            runLength = data.optInt("runLength");

            // sponsored
            sponsored = data.optBoolean("sponsored");
        }
    }

    // Sets media details (such as version map, audio URI) based on data contained within the data param.
    // Side effects:
    //  * type field is set
    //  * versions field is set
    //  * audioUri field is set
    //  * hasHd field is set
    //  * sourceUrl is set to the combined HLS URI when versions were found
    private void parseVariantDetails(JSONObject data) throws JSONException
    {
        // Runs on either the item's JSON or its first alternate media entry, so type, versions,
        // audioUri and the URLs below all come from whichever object was chosen.
        type = typeFrom(data);
        if (type == null)
        {
            DebugLog.logInfo(contentClass,
                "Unrecognized content type id ("
                + data.optInt("contentType")+ ") "
                    + "in variable details of content: " + data.optInt("id"));

            type = ContentType2.VIDEO;
        }

        audioUri = data.optString("audioFileUri");

        // mediaFiles is preferred; contentMedia is used only when mediaFiles is absent or empty.
        JSONArray mediaFiles = data.optJSONArray("mediaFiles");
        if (mediaFiles == null || mediaFiles.length() <= 0)
        {
            mediaFiles = data.optJSONArray("contentMedia");
        }

        if (mediaFiles != null && mediaFiles.length() > 0)
        {
            final Resources resources = BaseApplication.getAppResources();
            String hlsUri = data.optString("hlsUri");
            final int count = mediaFiles.length();
            // versions is created here even if no entry qualifies, so after this branch it is
            // non-null but may be empty.
            versions = new SparseArray<VideoVersion>(count);
            boolean hasHdVersion = false;
            VideoVersion fallbackVersion = null; // a version to use if any version with a calculable height is not available
            VideoVersion lowBitrateVersion = null;
            for (int i = 0; i < count; ++i)
            {
                VideoVersion version;
                try
                {
                    // An entry missing a field VideoVersion requires is logged and skipped rather
                    // than failing the whole item.
                    version = new VideoVersion(mediaFiles.getJSONObject(i));
                } catch (JSONException e)
                {
                    DebugLog.logException(contentClass, "Video version data missing required field", e);
                    continue;
                }

                // Only "play" entries, matched in any case, are considered, and only when hlsUri
                // is non-empty; other entries are never stored and count neither as fallback nor
                // as lowest bitrate.
                if (!TextUtils.isEmpty(hlsUri) && version.mediaPurpose.equalsIgnoreCase("play"))
                {
                    // A height of 0 or more from the data is used as is; only a negative height
                    // triggers the derivation below.
                    int height = version.height;
                    if (height < 0)
                    {
                        String uri = version.uri;
                        // Derives the height from the uri text between the last '-' and the last
                        // "_kbps". For example, ".../clip-720_kbps.mp4" gives 720. A non-numeric
                        // segment there leaves the height unset, so the bitrate is used below.
                        int lastHyphen = uri.lastIndexOf('-');
                        int kbpsStart = uri.lastIndexOf("_kbps");
                        if (lastHyphen > 0 && kbpsStart > lastHyphen)
                        {
                            try
                            {
                                height = Integer.parseInt(uri.substring(lastHyphen + 1, kbpsStart));
                            } catch (NumberFormatException e)
                            {
                                // height stays unset; the bitrate is used below
                            }
                        }

                        // The bitrate stands in when no height could be derived. Example: bitRate
                        // 3000 is above 2000, so the key becomes 3000 / 1024 = 2, while bitRate
                        // 1500 stays 1500.
                        if (height <= 0)
                        {
                            height = version.bitRate;
                            if (height > 2000)
                                height = height / 1024;    // scale down large bitrate values
                        }
                    }

                    // Accepted entries need a non-negative key and a bitrate of at least 64. Their
                    // uri is rewritten to the HLS form: hlsUri "H" and bitrate 800 give "H,800,"
                    // followed by the playlist postfix string. A later entry with the same key
                    // replaces an earlier one. hasHd tests the height reported in the data, not
                    // the derived key.
                    if (height >= 0 && version.bitRate >= 64)
                    {
                        version.uri = hlsUri + "," + version.bitRate + "," + resources.getString(R.string.hls_play_list_postfix);
                        versions.put(height, version);
                        hasHdVersion |= (version.height >= 720);
                    } else if (fallbackVersion == null)
                    {
                        // The first rejected play entry is kept, with its original uri, to stand
                        // in when nothing qualifies.
                        fallbackVersion = version;
                    }

                    // Tracks the lowest bitrate over all play entries, accepted or rejected; on a
                    // tie the earlier entry stays.
                    if (lowBitrateVersion == null || version.bitRate < lowBitrateVersion.bitRate)
                        lowBitrateVersion = version;
                }
            }

            // A non-empty audioFileUri wins; otherwise audio uses the HLS variant of the
            // lowest-bitrate entry.
            if (TextUtils.isEmpty(audioUri) && lowBitrateVersion != null)
                audioUri = hlsUri + "," + lowBitrateVersion.bitRate + "," + resources.getString(R.string.hls_play_list_postfix);

            // With no accepted entry the fallback, if any, is stored under key 0 and sourceUrl is
            // not rebuilt; otherwise the combined HLS URL becomes the source.
            if (versions.size() == 0)
            {
                if (fallbackVersion != null)
                    versions.put(0, fallbackVersion);
                DebugLog.logInfo(contentClass, "No videos with height or bitrate included");
            } else
                buildHlsUrl(hlsUri);
            hasHd = hasHdVersion;
        } else
        {
            // With no media array at all, versions becomes null, unlike the possibly empty map
            // above.
            versions = null;
            hasHd = false;
        }

        playbackUrl = data.optString("playbackUrl");
        // Run length comes from the first contentMedia entry only, even when the versions were
        // built from mediaFiles.
        JSONArray contentMedia = data.optJSONArray("contentMedia");
        if ((contentMedia != null) && (contentMedia.length() > 0))
        {
            runLength = (contentMedia.getJSONObject(0).optInt("runLength"));
        }

        isStream = data.optBoolean("isStream");
        // parseDate receives an empty string when livestreamDate is absent.
        liveDate = AppUtils.parseDate(data.optString("livestreamDate"));
        adBreaks = JsonUtils.parseList(data.optJSONArray("adBreaks"), new JsonUtils.JsonObjectParser()
        {
            @Override
            public Object parse(JSONObject json)
            {
                return new AdBreak(json);
            }
        });

        embedCode = data.optString("embedCode");
    }

    // Builds a single HLS url listing the version bitrates and sets it as the source url.
    public final void buildHlsUrl(String hlsUri)
    {
        // Walks versions in ascending key order, appending each bitrate that passes the filter.
        // Example: hlsUri "H" with versions at 800 and 3000 kbps gives "H,800," plus the postfix
        // string. versions must be non-null. The result goes through setSourceUrl, so the token
        // query is applied and the URL may be added to versions at key 0.
        Context context = BaseApplication.getAppContext();
        int count = versions.size();
        int networkQuality = AppUtils.getNetworkQuality(context);

        StringBuilder bitrateBuilder = new StringBuilder(200);
        bitrateBuilder.append(hlsUri);
        for (int i = 0; i < count; ++i)
        {
            VideoVersion version = versions.valueAt(i);
            if (version.bitRate < 2500 ||
                    networkQuality == Integer.MAX_VALUE)
            {
                // bitrates of 2500 and above are only included when network quality has its max value
                bitrateBuilder.append(",");
                bitrateBuilder.append(version.bitRate);
            }
        }

        setSourceUrl(bitrateBuilder.append(",").append(context.getString(R.string.hls_play_list_postfix)).toString());
    }

    /**
     * Copies over video content and ad breaks from the given content.
     * @param source Content to copy.
     */
    public void copyPlaybackFrom(Content source) {
        // URL strings and versions are taken only when the source has a value, but the other
        // fields are copied as they are, so a null adBreaks or liveDate in the source clears them
        // here. versions, when taken, and adBreaks become the same objects as the source's, so
        // later changes show in both.
        merged = true;
        audioUri = !AppUtils.isEmptyOrNull(source.audioUri) ? source.audioUri : audioUri;
        versions = source.versions != null ? source.versions : versions;
        sourceUrl = !AppUtils.isEmptyOrNull(source.sourceUrl) ? source.sourceUrl : sourceUrl;
        playbackUrl = !AppUtils.isEmptyOrNull(source.playbackUrl) ? source.playbackUrl : playbackUrl;
        isStream = source.isStream;
        liveDate = source.liveDate;
        adBreaks = source.adBreaks;
        watchPosition = source.watchPosition;
        embedCode = source.embedCode;
        freePreviewViewCount = source.freePreviewViewCount;
        remainingFreePreviewViews = source.remainingFreePreviewViews;
        alternateMediaUsed = source.alternateMediaUsed;
    }

    /**
     * Copies ALL fields from this object to the target.
     * @param target The target to copy to.
     */
    public void copyAllTo(Content target) {
        // Full mode: every field copyTo handles is overwritten, nulls and zeros included.
        copyTo(target, false);
    }

    /**
     * Copies fields from this object to the target; in merge mode only non-empty values are copied.
     * @param target The target to copy to.
     */
    public void copyTo(Content target, boolean mergeMode) {
        // In merge mode, strings are copied only when non-empty, numbers only when positive and
        // references only when non-null; otherwise the target keeps its own value. hasHd,
        // categories, alternateMediaUsed, isStream, merged, playheadIndex, premium and sponsored
        // are always copied, prerollAllowed only in full mode, and extra, mappable, isEpisode and
        // episodeTitle never.
        if (!mergeMode || type != null)
            target.type = type;
        if (!mergeMode || id > 0)
            target.id = id;
        if (!mergeMode || siteId > 0)
            target.siteId = siteId;
        if (!mergeMode || !TextUtils.isEmpty(title))
            target.title = title;
        if (!mergeMode || !TextUtils.isEmpty(description))
            target.description = description;
        if (!mergeMode || subType != null)
            target.subType = subType;
        if (!mergeMode || viewCount > 0)
            target.viewCount = viewCount;
        if (!mergeMode || !TextUtils.isEmpty(thumbnailUrl) )
            target.thumbnailUrl = thumbnailUrl;
        if (!mergeMode || !TextUtils.isEmpty(sourceUrl))
            target.sourceUrl = sourceUrl;
        // The target's map is cleared and refilled rather than replaced, so other holders of that
        // map see the new entries; the VideoVersion objects are shared with this instance.
        if (versions != null) {
            int count = versions.size();

            if (target.versions == null)
                target.versions = new SparseArray<VideoVersion>(count);
            else
                target.versions.clear();

            for (int i = 0; i < count; ++i) {
                int key = versions.keyAt(i);
                VideoVersion value = versions.valueAt(i);
                target.versions.put(key, value);
            }
        } else if (!mergeMode)
            target.versions = null;
        if (!mergeMode || !TextUtils.isEmpty(playbackUrl))
            target.playbackUrl = playbackUrl;
        if (!mergeMode || !TextUtils.isEmpty(audioUri))
            target.audioUri = audioUri;
        if (!mergeMode || !TextUtils.isEmpty(tokenQuery))
            target.tokenQuery = tokenQuery;
        target.hasHd = hasHd;
        if (!mergeMode || videoCount > 0)
            target.videoCount = videoCount;
        if (!mergeMode || !TextUtils.isEmpty(partnerName))
            target.partnerName = partnerName;
        if (!mergeMode)
            target.prerollAllowed = prerollAllowed;
        if (!mergeMode || !TextUtils.isEmpty(mpaaRating))
            target.mpaaRating = mpaaRating;
        // Channels, tags and ad breaks go into new ArrayLists, so adding or removing entries on
        // one object doesn't affect the other, though the elements are shared; categories is
        // assigned as the same list.
        if (channels != null)
            target.channels = new ArrayList<ContentRef>(channels);
        else if (!mergeMode)
            target.channels = null;
        if (tags != null)
            target.tags = new ArrayList<Tag>(tags);
        else if (!mergeMode)
            target.tags = null;
        if (!mergeMode || !TextUtils.isEmpty(seriesName))
            target.seriesName = seriesName;
        target.categories = categories;
        if (!mergeMode || !TextUtils.isEmpty(uri))
            target.uri = uri;
        if (!mergeMode || runLength > 0)
            target.runLength = runLength;
        target.alternateMediaUsed = alternateMediaUsed;
        if (!mergeMode || !TextUtils.isEmpty(overrideUrl))
            target.overrideUrl = overrideUrl;
        if (!mergeMode || totalShares > 0)
            target.totalShares = totalShares;
        if (!mergeMode || alternateId > 0)
            target.alternateId = alternateId;
        if (!mergeMode || !TextUtils.isEmpty(alternateTitle))
            target.alternateTitle = alternateTitle;
        if (!mergeMode || seriesId > 0)
            target.seriesId = seriesId;
        if (!mergeMode || externalSource != null)
            target.externalSource = externalSource;
        if (!mergeMode || !TextUtils.isEmpty(externalId))
            target.externalId = externalId;
        if (adBreaks != null)
            target.adBreaks = new ArrayList<AdBreak>(adBreaks);
        else if (!mergeMode)
            target.adBreaks = null;
        target.isStream = isStream;
        // Copied as a new Date, so the two objects don't share one mutable instance.
        if (liveDate != null)
            target.liveDate = new Date(liveDate.getTime());
        else if (!mergeMode)
            target.liveDate = null;
        // Re-sets the thumbnail through setThumbnailUrl so that a subclass override of that method
        // runs on the copied value.
        if (target.thumbnailUrl != null)
            target.setThumbnailUrl(target.thumbnailUrl);
        target.merged = merged;
        target.playheadIndex = playheadIndex;
        if (!mergeMode || !TextUtils.isEmpty(avatarUrl))
            target.avatarUrl = avatarUrl;
        if (!mergeMode || !TextUtils.isEmpty(uploadedBy))
            target.uploadedBy = uploadedBy;
        if (!mergeMode || !TextUtils.isEmpty(shareUrl))
            target.shareUrl = shareUrl;
        if (!mergeMode || watchPosition > 0)
            target.watchPosition = watchPosition;
        target.premium = premium;
        if (!mergeMode || minimumSubscriptionLevel > 0)
            target.minimumSubscriptionLevel = minimumSubscriptionLevel;
        if (!mergeMode || !AppUtils.isEmptyOrNull(embedCode))
            target.embedCode = embedCode;
        if (!mergeMode || freePreviewViewCount > 0)
            target.freePreviewViewCount = freePreviewViewCount;
        if (!mergeMode || remainingFreePreviewViews > 0)
            target.remainingFreePreviewViews = remainingFreePreviewViews;
        target.sponsored = sponsored;
    }

    /**
     * Sets the main video url (with the token query appended) and adds it to the versions
     * when no version has the same url.
     */
    public final void setSourceUrl(String url)
    {
        // An empty url is ignored and leaves the previous sourceUrl in place.
        if (TextUtils.isEmpty(url))
            return;

        // Any ".flv" becomes ".mp4", and an existing query is replaced by tokenQuery when that is
        // non-empty.
        url = url.replace(".flv", ".mp4");
        url = appendQuery(url, tokenQuery);
        sourceUrl = url;
        // If no version already has this url, ignoring case, it is added at key 0;
        // SparseArray.append falls back to put when 0 is not past the last key, so an existing
        // key-0 entry is replaced.
        if (versions != null)
        {
            int count = versions.size();
            boolean foundMatch = false;
            for (int i = 0; i < count; ++i)
            {
                VideoVersion version = versions.valueAt(i);
                if (url.equalsIgnoreCase(version.uri))
                {
                    foundMatch = true;
                    break;
                }
            }

            if (!foundMatch)
                versions.append(0, new VideoVersion(url, 0));
        }
    }

    /**
     * Where we support multiple versions of a video, use this method to
     * add them.
     */
    public final void addVersion(String url, int height)
    {
        // The first call seeds the map with the existing sourceUrl at key 0, using the height
        // passed in for the new version.
        if (versions == null)
        {
            versions = new SparseArray<VideoVersion>();
            if (sourceUrl != null)
                versions.append(0, new VideoVersion(sourceUrl, height));
        }
        // The token query is applied before the comparison below, matching the form in which
        // setSourceUrl stores sourceUrl.
        url = appendQuery(url, tokenQuery);

        // If we already have a sourceUrl that's the same as the version being added,
        // remove the version at key 0
        if (sourceUrl != null && sourceUrl.equalsIgnoreCase(url))
            versions.remove(0);

        // Stored under its height, so a second version with the same height replaces the first;
        // the first version added becomes the source when none was set.
        versions.append(height, new VideoVersion(url, height));
        if (sourceUrl == null)
            sourceUrl = url;
    }

    public String getSourceUrl()
    {
        return sourceUrl;
    }

    public final void setTokenQuery(String tokenQuery)
    {
        // sourceUrl goes through appendQuery, so an empty tokenQuery leaves it unchanged; each
        // version's uri has any existing query removed and tokenQuery attached after a "?".
        this.tokenQuery = tokenQuery;
        if (sourceUrl != null)
            sourceUrl = appendQuery(sourceUrl, tokenQuery);
        if (versions != null)
        {
            int count = versions.size();
            for (int i = 0; i < count; ++i)
            {
                VideoVersion version = versions.valueAt(i);
                String url = version.uri;
                int qIdx = url.indexOf('?');
                if (qIdx >= 0)
                    url = url.substring(0, qIdx);
                version.uri = url + "?" + tokenQuery;
            }
        }
    }

    private static String appendQuery(String url, String query)
    {
        // Replaces rather than adds: "a.mp4?x=1" with query "t=2" becomes "a.mp4?t=2". A null or
        // empty query returns url untouched, old query included.
        if (!AppUtils.isEmptyOrNull(query))
        {
            int qIdx = url.indexOf('?');
            if (qIdx >= 0)
                url = url.substring(0, qIdx);
            url = url + "?" + query;
        }
        return url;
    }


    public void setThumbnailUrl(String thumbnailUrl)
    {
        this.thumbnailUrl = thumbnailUrl;
    }

    // A large thumbnail is cropped to the screen's 16:9 size, limited to the max thumbnail size
    @Override
    public String getThumbnailUrl(Context context, boolean isLarge)
    {
        // Small requests, a null context or a missing thumbnail return thumbnailUrl as is.
        String urlToUse = thumbnailUrl;
        if (isLarge && urlToUse != null && context != null)
        {
            // return the minimum of the max thumbnail size or screen size
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            final int maxWidth = context.getResources().getDimensionPixelSize(R.dimen.max_thumbnail_width);
            final int maxHeight = context.getResources().getDimensionPixelSize(R.dimen.max_thumbnail_height);
            final int width;
            final int height;

            // Cross-multiplying compares aspect ratios without division: a 1080x1920 screen gives
            // 9720 <= 30720, so width drives and the size is 1080x607; a 2400x1080 screen gives
            // 21600 > 17280, so height drives and the size is 1920x1080. Each side is then capped
            // by the max thumbnail dimensions.
            if (metrics.widthPixels * 9 <= metrics.heightPixels * 16)
            {
                // width is too short!  use width
                width = metrics.widthPixels;
                height = width * 9 / 16;
            } else
            {
                // height is too short.  use height
                height = metrics.heightPixels;
                width = height * 16 / 9;
            }

            urlToUse = AppUtils.getCroppedUrl(urlToUse, Math.min(width, maxWidth), Math.min(height, maxHeight));
        }

        return urlToUse;
    }

    // index is not used; the result depends only on max and thumbnailUrl.
    @Override
    public String getThumbnailUrl(Context context, int index, int max)
    {
        // The cache holds one URL for the last max seen, and a change of max discards it;
        // setThumbnailUrl leaves the cache as it is.
        if (max != thumbnailMode)
        {
            cachedThumbnailUrl = null;
            thumbnailMode = max;
        }

        // With a null thumbnailUrl and nothing cached for this max, null is returned.
        if (cachedThumbnailUrl == null && thumbnailUrl != null)
        {
            final Resources resources = context.getResources();

            final int maxWidth = resources.getDimensionPixelSize(R.dimen.max_thumbnail_width);
            final int maxHeight = resources.getDimensionPixelSize(R.dimen.max_thumbnail_height);
            final int widthId;
            final int heightId;

            // max 1 selects the medium dimensions, 2 the large ones, and any other value, 0 and
            // negatives included, the small ones; each side is capped by the max thumbnail size.
            switch (max)
            {
                case 1:
                    widthId = R.dimen.thumbnail_medium_width;
                    heightId = R.dimen.thumbnail_medium_height;
                    break;
                case 2:
                    widthId = R.dimen.thumbnail_large_width;
                    heightId = R.dimen.thumbnail_large_height;
                    break;
                default:
                    widthId = R.dimen.thumbnail_small_width;
                    heightId = R.dimen.thumbnail_small_height;
                    break;
            }


            cachedThumbnailUrl = AppUtils.getCroppedUrl(thumbnailUrl,
                    Math.min(resources.getDimensionPixelSize(widthId), maxWidth),
                    Math.min(resources.getDimensionPixelSize(heightId), maxHeight));
        }
        return cachedThumbnailUrl;
    }

    // Generic parcelable transfer constructor
    public Content(Parcel in)
    {
        // Reads in exactly the order writeToParcel writes, so a new field needs the same position
        // in both. A null type was written as ordinal 0 and so comes back as VIDEO.
        type = ContentType2.values()[in.readInt()];
        id = in.readInt();
        siteId = in.readInt();
        title = in.readString();
        description = in.readString();
        // -1 was written for no subtype; other ids are resolved again through subTypeById.
        final int subTypeId = in.readInt();
        if (subTypeId >= 0 && type != null)
        {
            subType = ContentType2.subTypeById(subTypeId);
        }
        viewCount = in.readInt();
        thumbnailUrl = in.readString();
        sourceUrl = in.readString();
        // versions travels through writeValue and readValue, with VideoVersion's class loader so
        // its entries can be rebuilt.
        versions = (SparseArray<VideoVersion>)in.readValue(VideoVersion.class.getClassLoader());
        playbackUrl = in.readString();
        audioUri = in.readString();
        tokenQuery = in.readString();
        // Some booleans are stored as bytes and others as ints; each read must use the same width
        // as its write.
        hasHd = in.readByte() == 1;
        videoCount = in.readInt();
        partnerName = in.readString();
        prerollAllowed = in.readInt();
        mpaaRating = in.readString();
        channels = in.readArrayList(ContentRef.class.getClassLoader());
        tags = in.readArrayList(Tag.class.getClassLoader());
        seriesName = in.readString();
        categories = in.readArrayList(String.class.getClassLoader());
        uri = in.readString();
        totalShares = in.readInt();
        runLength = in.readInt();
        alternateMediaUsed = in.readByte() == 1;
        overrideUrl = in.readString();
        isStream = (in.readInt() == 1);
        seriesId = in.readInt();
        // -1 marks a null externalSource; otherwise the value indexes ExternalSource.values().
        final int rawExternalSourceId = in.readInt();
        if (rawExternalSourceId >= 0)
            externalSource = ExternalSource.values()[rawExternalSourceId];
        externalId = in.readString();
        adBreaks = in.readArrayList(AdBreak.class.getClassLoader());
        // -1 stands for a null liveDate.
        final long liveDateMillis = in.readLong();
        if (liveDateMillis >= 0)
            liveDate = new Date(liveDateMillis);
        merged = (in.readInt() == 1);
        avatarUrl = in.readString();
        uploadedBy = in.readString();
        premium = in.readInt() == 1;
        minimumSubscriptionLevel = in.readInt();
        embedCode = in.readString();
        shareUrl = in.readString();
        sponsored = in.readInt() == 1;
        watchPosition = in.readInt();
        alternateId = in.readInt();
        alternateTitle = in.readString();
        freePreviewViewCount = in.readInt();
        remainingFreePreviewViews = in.readInt();
        // playheadIndex is the last value; extra, mappable, isEpisode, episodeTitle and the
        // thumbnail cache are not transferred.
        playheadIndex = in.readInt();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This write order defines the layout the Parcel constructor reads back; type and
        // externalSource are stored as ordinals, so reordering those enum constants changes how
        // existing parcels decode.
        dest.writeInt(type == null ? 0 : type.ordinal());
        dest.writeInt(id);
        dest.writeInt(siteId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(subType == null ? -1 : subType.getId());
        dest.writeInt(viewCount);
        dest.writeString(thumbnailUrl);
        dest.writeString(sourceUrl);
        dest.writeValue(versions);
        dest.writeString(playbackUrl);
        dest.writeString(audioUri);
        dest.writeString(tokenQuery);
        dest.writeByte((byte) (hasHd ? 1 : 0));
        dest.writeInt(videoCount);
        dest.writeString(partnerName);
        dest.writeInt(prerollAllowed);
        dest.writeString(mpaaRating);
        dest.writeList(channels);
        dest.writeList(tags);
        dest.writeString(seriesName);
        dest.writeList(categories);
        dest.writeString(uri);
        dest.writeInt(totalShares);
        dest.writeInt(runLength);
        dest.writeByte((byte)(alternateMediaUsed ? 1 : 0));
        dest.writeString(overrideUrl);
        dest.writeInt(isStream ? 1 : 0);
        dest.writeInt(seriesId);
        dest.writeInt(externalSource != null ? externalSource.ordinal() : -1);
        dest.writeString(externalId);
        dest.writeList(adBreaks);
        dest.writeLong(liveDate == null ? -1 : liveDate.getTime());
        dest.writeInt(merged ? 1 : 0);
        dest.writeString(avatarUrl);
        dest.writeString(uploadedBy);
        dest.writeInt(premium ? 1 : 0);
        dest.writeInt(minimumSubscriptionLevel);
        dest.writeString(embedCode);
        dest.writeString(shareUrl);
        dest.writeInt(sponsored ? 1 : 0);
        dest.writeInt(watchPosition);
        dest.writeInt(alternateId);
        dest.writeString(alternateTitle);
        dest.writeInt(freePreviewViewCount);
        dest.writeInt(remainingFreePreviewViews);
        dest.writeInt(playheadIndex);
    }

    // A site id of 0 or less falls back to the configured page builder site id
    public final void setSiteId(int siteId)
    {
        // Example: 0 or -5 is replaced by the integer parsed from the page_builder_site_id string
        // resource; a non-numeric resource makes Integer.parseInt throw NumberFormatException.
        if (siteId <= 0)
            siteId = Integer.parseInt(BaseApplication.getAppResources().getString(R.string.page_builder_site_id));
        this.siteId = siteId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    // Plain content has no flag resource and no comment count, so both getters return 0.
    @Override
    public int getFlagResId(int type) {
        return 0;
    }

    @Override
    public int getCommentCount() {
        return 0;
    }

    // Gives 0 for movies, since the JSON constructor zeroes the count for the MOVIE subtype.
    @Override
    public int getVideoCount() {
        return videoCount;
    }

    @Override
    public String getContentPartnerName() {
        return partnerName;
    }

    @Override
    public int getPrerollAllowed() {
        return prerollAllowed;
    }

    public final boolean isPremium()
    {
        return premium;
    }

    public void setOverrideUrl(String overrideUrl)
    {
        // Empty or null values are ignored, so this method can't clear an override once set;
        // copyTo assigns the field directly instead.
        if (!TextUtils.isEmpty(overrideUrl))
        {
            this.overrideUrl = overrideUrl;
        }
    }
}
