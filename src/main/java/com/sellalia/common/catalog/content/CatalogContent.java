/*
 * Catalog content model that extends Content with category, thumbnail, related video and poll,
 * article section and playlist data. Instances come from JSON through the static factory, from the
 * typed ContentItem subclasses, by copying another Content, or from a Parcel. The parcel
 * constructor must read the catalog fields in exactly the order writeToParcel writes them, after
 * the superclass part. Source thumbnail URLs are kept per index, and cropped variants are cached
 * per thumbnail mode and cleared whenever a source URL changes.
 */
package com.sellalia.common.catalog.content;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.network.MembershipManager;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.Tag;
import com.sellalia.common.network.content.VideoVersion;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.JsonUtils;
import com.sellalia.common.view.image.DownloadableContent;
import com.sellalia.common.view.thumbnail.ThumbnailContent;
import com.sellalia.common.catalog.view.contentlist.Poll;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogContent extends Content implements DownloadableContent, ThumbnailContent, Comparable {
	public int categoryId;
	public int channelId;
	public int childContentCount;
	public String posterArtUrl;
	public int commentCount;
	public ArrayList<Comment> comments;
	public float ratingAverage;
	public Date publishDate;
	public String seriesName2;
	public int ratingCount;
	public boolean inFavorites;
	public String partnerName2;
	public boolean editSelected;
	public ArrayList<RelatedContent> relatedVideos;
	public ArrayList<Poll> relatedPolls;
	public CatalogContent nextArticle;
	public ArrayList<ArticleSection> articleSections;
	public ArrayList<CatalogContent> playlistContents;
	/**
	 * Number of items in a playlist.
	 */
	public int childrenCount;

	/**
	 * Source thumbnail URLs by index. setThumbnailUrl allocates four slots lazily; the ContentItem
	 * constructor sizes the array from the item's thumbnail count.
	 */
	private String[] thumbnailUrls;
	/**
	 * Cropped URLs cached per index for resizedThumbnailMode. A slot is cleared when its source
	 * URL is replaced.
	 */
	private String[] resizedThumbnails;
	/**
	 * -1 marks the crop cache as unbuilt; copyTo resets dest to this value whenever it replaces
	 * dest's thumbnails.
	 */
	private int resizedThumbnailMode = -1;

	/**
	 * Factory hook for substituting a CatalogContent subclass: parseContent builds detail objects
	 * and polls, and createRelated builds content nested inside an article section.
	 */
	public static interface ContentFactory extends Content.ContentFactory {
		CatalogContent parseContent(JSONObject json) throws JSONException;

		CatalogContent createRelated(JSONObject json) throws JSONException;
	}

	private static ContentFactory catalogFactory;

	static {
		// Installed when the class loads, so every static parse path returns plain CatalogContent
		// until setFactory is called.
		setFactory(new ContentFactory() {
			@Override
			public final Content create(JSONObject json) throws JSONException {
				return parseContent(json);
			}

			@Override
			public final CatalogContent parseContent(JSONObject json) throws JSONException {
				return new CatalogContent(json);
			}

			@Override
			public final CatalogContent createRelated(JSONObject json) throws JSONException {
				return new CatalogContent(json);
			}
		});
	}

	/**
	 * Sets both this class's factory and the inherited Content factory, so generic Content parsing
	 * yields the same type as the catalog entry points.
	 */
	public static void setFactory(ContentFactory f) {
		catalogFactory = f;
		factory = f;
	}

	public static CatalogContent parseVariantDetails(JSONObject json) throws JSONException {
		return catalogFactory.parseContent(json);
	}

	public static CatalogContent createRelatedFromJson(JSONObject json) throws JSONException {
		return catalogFactory.createRelated(json);
	}

	public CatalogContent() {}

	/**
	 * Shared base for the typed constructors. It copies the ids, date and counts common to every
	 * ContentItem, and fills the thumbnail array with as many URLs as both arrays hold: a count of
	 * 3 with 5 URLs copies the first 3, and a count of 0 leaves thumbnailUrls null.
	 */
	private CatalogContent(ContentItem item) {
		type = item.type;
		subType = (type == null) ? null : VideoSubType.fromId(item.subTypeId);
		id = item.contentId;
		categoryId = item.categoryId;
		shareUrl = item.shareUrl;
		publishDate = item.publishedAt;
		int len = item.getThumbnailCount();
		if (len > 0) {
			thumbnailUrls = new String[len];
			String[] urls = thumbnailUrls;
			if (item.thumbnailUrls != null) {
				len = Math.min(item.thumbnailUrls.length, urls.length);
				System.arraycopy(item.thumbnailUrls, 0, urls, 0, len);
			}
		}
		childContentCount = item.contentCount;
		viewCount = item.viewCount;
		setSiteId(item.siteId);
		seriesId = item.seriesId;
	}

	/**
	 * Every field comes from content.copyAllTo; a null content leaves a blank object.
	 */
	public CatalogContent(Content content) {
		if (content != null) {
			content.copyAllTo(this);
		}
	}

	public CatalogContent(ArticleContent article) {
		this((ContentItem)article);
		title = article.title;
		description = article.description;
	}

	public CatalogContent(GalleryContent gallery) {
		this((ContentItem)gallery);
		title = gallery.title;
		description = gallery.description;
		tokenQuery = gallery.token;
	}

	public CatalogContent(ImageContent image) {
		this((ContentItem)image);
		title = image.title;
		description = image.description;
		sourceUrl = image.staticUrl;
		commentCount = image.commentCount;
	}

	public CatalogContent(VideoContent video) {
		this((ContentItem)video);
		title = video.title;
		description = video.description;
		avatarUrl = video.avatarUrl;
		articleSections = video.articleSections;
		// A non-empty thirdPartyId marks the item as a YouTube source with that id.
		if (!TextUtils.isEmpty(video.thirdPartyId)) {
			externalSource = ExternalSource.YOU_TUBE;
			externalId = video.thirdPartyId;
		}
		tokenQuery = video.token;
		if (video.contentTags != null) {
			tags = new ArrayList<Tag>(video.contentTags);
		}
		setSiteId(video.siteId);
		partnerName = video.partnerName;
		prerollAllowed = video.prerollAllowed;
		categories = video.categories;
		mpaaRating = video.mpaaRating;
		nextArticle = video.nextArticle;
		minimumSubscriptionLevel = video.adRequirement;
		// The premium gate, as Content(JSONObject) has it: the detail parser keeps "isPremium" in
		// isFavorite. Without access the first alternate media entry plays in place of the item's.
		premium = video.isFavorite;
		remainingFreePreviewViews = video.height2;
		// premium and the free-preview counter are assigned before canAccess(this) runs, so the
		// check sees them.
		alternateMediaUsed = !MembershipManager.canAccess(this);
		// The alternate item is used only when access is denied and an alternate exists. Otherwise
		// the item's own stream fields are read and alternateId and alternateTitle stay unset.
		VideoContent media = alternateMediaUsed && video.alternateMedia != null ? video.alternateMedia : video;
		if (media != video) {
			alternateId = media.contentId;
			alternateTitle = media.title;
		}
		setHlsThumbnails(media.hlsUri, media.mediaFiles);
		sourceUrl = media.streamUrl;
		// The stream fields, as Content(JSONObject) reads them: the parser keeps "isStream" in isLive.
		isStream = media.isLive;
		liveDate = media.liveStreamDate;
		playbackUrl = media.playbackUrl;
		adBreaks = video.adBreaks;
		watchPosition = video.watchPosition;
		partnerName2 = video.channelId;
		embedCode = video.embedCode;
		sponsored = video.sponsored;
		channels = video.channels;
		seriesName2 = seriesName = video.seriesName;
		freePreviewViewCount = video.width2;
	}

	/**
	 * Reads the shared fields through Content(JSONObject), then the extras for each type: related
	 * videos and polls for video and audio; thumbnail, next article and sections for articles;
	 * deduplicated items for playlists.
	 */
	public CatalogContent(JSONObject json) throws JSONException {
		super(json);
		if (json == null)
			return;

		String s = json.optString("publishDate");

		// Poster art is kept only for movies; any other subtype leaves it null.
		posterArtUrl = (subType == VideoSubType.MOVIE) ? json.optString("posterArt") : null;

		// publishDate falls back to "dateCreated" when "publishDate" is missing or empty. If both
		// are empty, publishDate stays null.
		if (CatalogUtils.isEmptyOrNull(s))
			s = json.optString("dateCreated");
		if (!CatalogUtils.isEmptyOrNull(s))
			publishDate = CatalogUtils.parseDate(s);
		JSONObject nj = json.optJSONObject("contentLicense");
		// The licence partner name is taken only when the licence sets "showLicenseMessage".
		if (nj != null
		    && nj.optBoolean("showLicenseMessage"))
			partnerName2 = nj.optString("partnerName");

		switch (type) {
		case VIDEO:
		case AUDIO:
			JSONArray za = json.optJSONArray("contentRelations");
			if (za != null) {
				int n = za.length();
				// An empty or missing "contentRelations" array leaves relatedVideos and
				// relatedPolls null rather than empty.
				if (n > 0) {
					// Related entries are kept only when their siteId is 0 or equals this
					// page-builder id. The string resource has to parse as an integer, or
					// NumberFormatException ends the constructor.
					int pbSiteId = Integer.parseInt(BaseApplication.getAppResources().getString(
						R.string.page_builder_site_id));
					// idSet starts with this item's own id, so neither list can contain the item
					// itself. After that each id is accepted once: if a poll and a video share an
					// id, whichever comes first wins.
					HashSet<Integer> idSet = new HashSet<Integer>();
					idSet.add(id);
					ArrayList<RelatedContent> related = new ArrayList<RelatedContent>(n);
					ArrayList<Poll> polls = new ArrayList<Poll>(n);
					for (int i = 0; i < n; ++i) {
						JSONObject ji = za.getJSONObject(i);
						ContentType2 type = ContentType2.typeByName(ji
							.optString("relatedToContentTypeString"));
						if (ContentType2.POLL == type) {
							JSONObject jp = ji.optJSONObject("content");
							// Polls go through parseContent, so the installed factory decides the
							// class, and anything that is not a Poll is skipped.
							CatalogContent pollContent = (jp != null) ? catalogFactory.parseContent(jp) : null;
							if (pollContent instanceof Poll && !idSet.contains(pollContent.id)) {
								Poll poll = (Poll)pollContent;
								// The event time is read in seconds and stored in milliseconds;
								// for example, 90 becomes 90000.
								poll.eventTimeMs = ji.optInt("relatedPollEventTime") * 1000;
								polls.add(poll);
								idSet.add(poll.id);
							}
						} else {
							RelatedContent rv = new RelatedContent(ji);
							if (!idSet.contains(rv.id)
							    && (rv.siteId == 0 || rv.siteId == pbSiteId)) {
								related.add(rv);
								idSet.add(rv.id);
							}
						}
					}
					// Both lists were sized for all n entries, so trimming drops the capacity that
					// filtering left unused.
					related.trimToSize();
					polls.trimToSize();
					relatedVideos = related;
					relatedPolls = polls;
				}
			}
			break;
		case ARTICLE: {
			s = json.optString("defaultThumbnail");
			if (!CatalogUtils.isEmptyOrNull(s))
				setThumbnailUrl(s, 0);
			JSONObject nextJ = json.optJSONObject("nextArticle");
			if (nextJ != null) {
				// The next article is parsed with this constructor directly, so it is a plain
				// CatalogContent whatever factory is installed.
				nextArticle = new CatalogContent(nextJ);
				s = nextJ.optString("defaultThumbnail");
				if (!CatalogUtils.isEmptyOrNull(s))
					nextArticle.setThumbnailUrl(s, 0);
			}
			articleSections = JsonUtils.parseList(json.optJSONArray("articleSections"), new JsonUtils.JsonObjectParser<ArticleSection>() {
				@Override
				public ArticleSection parse(JSONObject json) {
					return new ArticleSection(json);
				}
			});
			break;
		}
		case PLAYLIST:
			playlistContents = JsonUtils.parseList(json.optJSONArray("contents"), new JsonUtils.JsonObjectParser<CatalogContent>() {

				@Override
				public CatalogContent parse(JSONObject json) {
					return parsePlaylistItem(json);
				}

				// A playlist item that throws while parsing is logged with the playlist's id and
				// returned as null instead of aborting the whole playlist.
				private CatalogContent parsePlaylistItem(JSONObject json) {
					CatalogContent playlistContent;
					try {
						playlistContent = new CatalogContent(json);
						playlistContent.merged = true;
					} catch (Exception e) {
						playlistContent = null;
						DebugLog.log(getClass(), "Unable to parse playlist contents for content ID "
							+ id);
					}
					return playlistContent;
				}
			});
			if (!CatalogUtils.isEmptyList(playlistContents)) {
				// Duplicates are removed by equals (id, title and description), keeping first-seen
				// order: items A, B, A become A, B.
				playlistContents = new ArrayList<>(new LinkedHashSet<>(playlistContents));
			}
			// Becomes 0 when the key is absent; getVideoCount reports it for playlists.
			childrenCount = json.optInt("childrenCount");
			break;
		default:
			break;
		}
	}

	/**
	 * relatedVideos, relatedPolls and nextArticle are not read from or written to the parcel, so
	 * they are null after unparcelling.
	 */
	protected CatalogContent(Parcel in) {
		super(in);
		channelId = in.readInt();
		categoryId = in.readInt();
		shareUrl = in.readString();
		childContentCount = in.readInt();
		// A count of 0 means writeToParcel wrote no array, and thumbnailUrls stays null.
		int c = in.readInt();
		if (c > 0) {
			thumbnailUrls = new String[c];
			in.readStringArray(thumbnailUrls);
		}
		posterArtUrl = in.readString();
		commentCount = in.readInt();
		comments = in.readArrayList(Comment.class.getClassLoader());
		long publishTime = in.readLong();
		// The -1 that writeToParcel uses for a null date maps back to null; any negative time
		// reads as null.
		publishDate = publishTime < 0 ? null : new Date(publishTime);
		ratingAverage = in.readFloat();
		ratingCount = in.readInt();
		seriesName2 = in.readString();
		tags = in.readArrayList(Tag.class.getClassLoader());
		inFavorites = in.readByte() == 1;
		editSelected = in.readByte() == 1;
		articleSections = in.readArrayList(ArticleSection.class.getClassLoader());
		playlistContents = in.readArrayList(CatalogContent.class.getClassLoader());
		childrenCount = in.readInt();
	}

	@Override
	public int describeContents() {
		return super.describeContents();
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		super.writeToParcel(p, flags);
		p.writeInt(channelId);
		p.writeInt(categoryId);
		p.writeString(shareUrl);
		p.writeInt(childContentCount);
		// The count is written first so the reader knows whether an array follows; a null array
		// writes 0 and nothing else.
		int c = thumbnailUrls == null ? 0 : thumbnailUrls.length;
		p.writeInt(c);
		if (c > 0) {
			p.writeStringArray(thumbnailUrls);
		}
		p.writeString(posterArtUrl);
		p.writeInt(commentCount);
		p.writeList(comments);
		p.writeLong(publishDate == null ? -1L : publishDate.getTime());
		p.writeFloat(ratingAverage);
		p.writeInt(ratingCount);
		p.writeString(seriesName2);
		p.writeList(tags);
		p.writeByte((byte)(inFavorites ? 1 : 0));
		p.writeByte((byte)(editSelected ? 1 : 0));
		p.writeList(articleSections);
		p.writeList(playlistContents);
		p.writeInt(childrenCount);
	}

	public static final Parcelable.Creator<CatalogContent> CREATOR = new Parcelable.Creator<CatalogContent>() {
		@Override
		public CatalogContent createFromParcel(Parcel in) {
			return new CatalogContent(in);
		}

		@Override
		public CatalogContent[] newArray(int size) {
			return new CatalogContent[size];
		}
	};

	@Override
	public int compareTo(@NonNull Object another) {
		// Orders newest first by comparing the other item's date with this one's, so a 2-day-old
		// item sorts before a 5-day-old one.
		return ((CatalogContent) another).publishDate.compareTo(publishDate);
	}

	@Override
	public final void copyPlaybackFrom(Content dest) {
		// After the superclass has copied playback state, comment count and the licence partner
		// name are taken from dest when it is a CatalogContent.
		super.copyPlaybackFrom(dest);
		if (dest instanceof CatalogContent) {
			CatalogContent c = (CatalogContent)dest;
			commentCount = c.commentCount;
			partnerName2 = c.partnerName2;
		}
	}

	@Override
	public final void copyAllTo(Content dest) {
		// With partial set to false, every field, including nulls and zeros, overwrites dest.
		copyTo(dest, false);
	}

	@Override
	public final void copyTo(Content dest, boolean partial) {
		// With partial true, only values that carry information (positive counts, non-empty
		// strings, a non-null date or list, a non-zero rating) overwrite dest, so a sparse update
		// keeps fields that are already known. inFavorites, editSelected and childrenCount are
		// copied in both modes. Lists are copied into new ArrayLists that share their elements.
		super.copyTo(dest, partial);
		if (dest instanceof CatalogContent) {
			CatalogContent c = (CatalogContent)dest;
			if (!partial || channelId > 0)
				c.channelId = channelId;
			if (!partial || categoryId > 0)
				c.categoryId = categoryId;
			if (!partial || !CatalogUtils.isEmptyOrNull(shareUrl))
				c.shareUrl = shareUrl;
			if (!partial || childContentCount > 0)
				c.childContentCount = childContentCount;
			if (thumbnailUrls != null) {
				// dest gets four slots holding at most four source URLs, and its crop cache is
				// reset so crops of its old URLs are not reused.
				c.thumbnailUrls = new String[4];
				System.arraycopy(thumbnailUrls, 0, c.thumbnailUrls, 0, Math.min(thumbnailUrls.length, 4));
				c.resizedThumbnailMode = -1;
				c.resizedThumbnails = null;
			} else if (!partial) {
				c.thumbnailUrls = null;
				c.resizedThumbnailMode = -1;
				c.resizedThumbnails = null;
			}
			if (!partial || !CatalogUtils.isEmptyOrNull(posterArtUrl))
				c.posterArtUrl = posterArtUrl;
			if (!partial || commentCount > 0)
				c.commentCount = commentCount;
			if (!partial || publishDate != null)
				c.publishDate = publishDate;
			if (!partial || ratingAverage != 0)
				c.ratingAverage = ratingAverage;
			if (!partial || ratingCount > 0)
				c.ratingCount = ratingCount;
			if (!partial || viewCount > 0)
				c.viewCount = viewCount;
			if (!partial || !CatalogUtils.isEmptyOrNull(seriesName2))
				c.seriesName2 = seriesName2;
			if (!partial || !CatalogUtils.isEmptyOrNull(partnerName2))
				c.partnerName2 = partnerName2;
			if (tags != null) {
				c.tags = new ArrayList<Tag>(tags);
			} else if (!partial) {
				c.tags = null;
			}
			c.inFavorites = inFavorites;
			c.editSelected = editSelected;
			if (relatedVideos != null) {
				c.relatedVideos = new ArrayList<RelatedContent>(relatedVideos);
			} else if (!partial) {
				c.relatedVideos = null;
			}
			if (relatedPolls != null) {
				c.relatedPolls = new ArrayList<Poll>(relatedPolls);
			} else if (!partial) {
				c.relatedPolls = null;
			}
			if (articleSections != null) {
				c.articleSections = new ArrayList<ArticleSection>(articleSections);
			} else if (!partial) {
				c.articleSections = null;
			}
			if (playlistContents != null) {
				c.playlistContents = new ArrayList<CatalogContent>(playlistContents);
			} else if (!partial) {
				c.playlistContents = null;
			}
			c.childrenCount = childrenCount;
		}
	}

	@Override
	public final void setThumbnailUrl(String url) {
		setThumbnailUrl(url, 0);
	}

	public final void setThumbnailUrl(String url, int thumbnailIndex) {
		// A null or empty URL is ignored, so an existing slot is never cleared here. Replacing a
		// URL clears the cached crop for that index only.
		if (url != null && url.length() > 0) {
			if (thumbnailUrls == null)
				thumbnailUrls = new String[4];
			thumbnailUrls[thumbnailIndex] = url;
			if (resizedThumbnails != null)
				resizedThumbnails[thumbnailIndex] = null;
		}
	}

	public final boolean hasThumbnail() {
		// True when slot 0 is set or the superclass yields a URL for a null Context without the
		// background flag.
		return (thumbnailUrls != null && thumbnailUrls[0] != null)
		    || super.getThumbnailUrl(null, false) != null;
	}

	@Override
	public String getThumbnailUrl(Context c, boolean backgroundImage) {
		String url = (thumbnailUrls == null) ? null : thumbnailUrls[0];
		// Falls back to the superclass URL and stores it in slot 0 so later calls skip the lookup;
		// a null result is not stored.
		if (url == null) {
			url = super.getThumbnailUrl(c, backgroundImage);
			setThumbnailUrl(url, 0);
		}
		if (backgroundImage && url != null) {
			//Resolve thumbnail dimensions and pixel density
			Resources r = c.getResources();
			DisplayMetrics dm = r.getDisplayMetrics();
			//Maximum dimensions
			int maxWidth = r.getDimensionPixelSize(R.dimen.thumbnail_max_width);
			int maxHeight = r.getDimensionPixelSize(R.dimen.thumbnail_max_height);
			// On low-memory devices both limits are halved; for example, a max width of 1280
			// becomes 640.
			if (CatalogUtils.isLowMemoryDevice(c)) {
				//Low memory device, scale down resolution for memory efficiency.
				maxWidth /= 2;
				maxHeight /= 2;
			}
			// When there is no width limit but there is a height limit, the crop is by height: the
			// smallest screen width in dp, capped at maxHeight, so 360 with maxHeight 300 gives
			// 300.
			if (maxWidth <= 0 && maxHeight > 0) {
				int w = Math.min(r.getConfiguration().smallestScreenWidthDp, maxHeight);
				url = CatalogUtils.getCroppedUrl(url, 0, w);
			} else {
				//Width by screen
				int w = Math.min(Math.max(dm.widthPixels, dm.heightPixels), maxWidth);
				url = CatalogUtils.getCroppedUrl(url, w, 0);
			}
		}
		return url;
	}

	@Override
	public String getThumbnailUrl(Context c, int index, int thumbnailMode) {
		String url = null;
		// With no local array, the superclass URL is stored in slot 0. If that is null too, the
		// method returns null.
		if (thumbnailUrls == null) {
			setThumbnailUrl(super.getThumbnailUrl(c, index, thumbnailMode), 0);
			if (thumbnailUrls == null) {
				return url;
			}
		}
		// A new mode discards the whole cache and allocates one sized to the source array, so
		// switching between modes 1 and 2 recomputes every crop.
		if (thumbnailMode != resizedThumbnailMode) {
			resizedThumbnailMode = thumbnailMode;
			resizedThumbnails = new String[thumbnailUrls.length];
		}
		if (resizedThumbnails != null && resizedThumbnails.length > index) {
			url = resizedThumbnails[index];
		}
		if (url == null) {

			// The inherited thumbnailUrl, when set, is used for every index ahead of the per-index
			// array.
			url = thumbnailUrl;
			if (url == null && index < thumbnailUrls.length) {
				url = thumbnailUrls[index];
			}
			if (url != null) {
				int w, h;
				Resources r = c.getResources();
				// Mode 1 selects the medium size, 2 the large size, and any other value the small
				// size.
				switch (thumbnailMode) {
				case 1:
					w = r.getDimensionPixelSize(R.dimen.thumbnail_video_medium_width);
					h = r.getDimensionPixelSize(R.dimen.thumbnail_video_medium_height);
					break;
				case 2:
					w = r.getDimensionPixelSize(R.dimen.thumbnail_video_large_width);
					h = r.getDimensionPixelSize(R.dimen.thumbnail_video_large_height);
					break;
				default:
					w = r.getDimensionPixelSize(R.dimen.thumbnail_video_small_width);
					h = r.getDimensionPixelSize(R.dimen.thumbnail_video_small_height);
					break;
				}
				// A width above 550 crops to width 550 with free height; otherwise a height above
				// 309 crops to height 309 with free width. For example, 600x338 becomes 550x0 and
				// 400x320 becomes 0x309.
				if (w > 550) {
					w = 550;
					h = 0;
				} else if (h > 309) {
					h = 309;
					w = 0;
				}
				url = CatalogUtils.getCroppedUrl(url, w, h);
				resizedThumbnails[index] = url;
			}
		}
		return url;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same three fields as equals, so equal objects hash alike, which the playlist
		// deduplication through LinkedHashSet relies on.
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match: a subclass instance does not equal a plain CatalogContent with the
		// same fields.
		if (getClass() != obj.getClass())
			return false;
		CatalogContent other = (CatalogContent)obj;
		return id == other.id
		    && (title == other.title || (title != null && title.equals(other.title)))
		    && (description == other.description || (description != null && description.equals(other.description)));
	}

	@Override
	public int getCommentCount() {
		return commentCount;
	}

	@Override
	public final void setOverrideUrl(String overrideUrl) {
		// Only the first non-empty override is kept, and later calls leave it unchanged. It is
		// pushed to each related video present at that moment, so videos added afterwards don't
		// get it.
		if (TextUtils.isEmpty(this.overrideUrl) && !TextUtils.isEmpty(overrideUrl)) {
			this.overrideUrl = overrideUrl;
			if (relatedVideos != null) {
				for (RelatedContent content : relatedVideos) {
					content.setOverrideUrl(this.overrideUrl);
				}
			}
		}
	}

	private void setHlsThumbnails(String hlsUrl, ArrayList<MediaRendition> hlsVariants) {
		// Without an HLS URL or renditions, nothing changes. Otherwise one VideoVersion per usable
		// rendition is added to the inherited versions map, keyed by width, and buildHlsUrl is
		// then called with the base URL.
		if (!TextUtils.isEmpty(hlsUrl) && (hlsVariants != null) && hlsVariants.size() != 0) {
			int size = hlsVariants.size();
			if (versions == null) {
				versions = new SparseArray<>(size);
			}
			for (MediaRendition variant : hlsVariants) {
				// Renditions with a negative width or a bit rate under 64 are skipped.
				if (variant.width < 0 || variant.bitRate < 64)
					continue;
				// The URI is the HLS URL, the bit rate and the postfix resource joined by commas:
				// base, 800 and the postfix give "base,800,postfix". Renditions with the same
				// width replace each other, and the last one wins.
				String uri = hlsUrl
				    + ","
				    + variant.bitRate
				    + ","
				    + BaseApplication.getAppResources().getString(
				    R.string.hls_play_list_postfix);
				VideoVersion v = new VideoVersion(uri, variant.width, variant.bitRate);
				versions.put(variant.width, v);
			}
			buildHlsUrl(hlsUrl);
		}
	}

	@Override
	public int getVideoCount() {
		// Playlists report childrenCount from the JSON or the parcel instead of the superclass
		// count.
		return type == ContentType2.PLAYLIST ? childrenCount : super.getVideoCount();
	}
}
