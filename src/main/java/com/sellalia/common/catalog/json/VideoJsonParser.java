/*
 * Parses one video item's JSON into an ArticleContent through a lazily created singleton.
 * VideoField constants register themselves, under their lower-cased JSON key, in a static map that
 * is handed to ItemJsonParser. The base class then calls parseItem with the matching constant for
 * each field. Only the title, description, legacy URL and posting date change the article; every
 * other constant reaches the default branch and sets nothing.
 */
package com.sellalia.common.catalog.json;

import com.sellalia.common.catalog.content.ArticleContent;
import com.sellalia.common.catalog.content.ContentItem;
import com.sellalia.common.catalog.content.DateInfo;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the JSON of an individual video item.
 */
public final class VideoJsonParser extends ItemJsonParser {

  private static VideoJsonParser instance;

  /**
   * Declared before the static block, so the map exists by the time VideoField's constructors
   * write into it.
   */
  private static HashMap<String, VideoField> registry = new HashMap<String, VideoField>();

  static {
    // Loads the enum so that its constructors fill the registry
    VideoField.values();
  }

  /**
   * Passes the filled map; for example "contentDatePosted" is found under "contentdateposted".
   */
  private VideoJsonParser() {
    super(registry);
  }

  public static VideoJsonParser getInstance() {
    if (instance == null) {
      instance = new VideoJsonParser();
    }
    return instance;
  }

  @Override
  protected final Object createItem() {
    // The base class supplies this object as the item argument of parseItem.
    return new ArticleContent();
  }

  @Override
  protected final void parseItem(JSONObject jsonItem, Enum field, ContentItem item) throws JSONException {
    // Both casts rely on the base class passing a VideoField and the item made by createItem.
    VideoField videoField = (VideoField) field;
    ArticleContent article = (ArticleContent) item;

    switch (videoField) {
      case TITLE:
        // getString throws JSONException when the key is missing or null.
        article.title = jsonItem.getString(videoField.jsonKey);
        break;

      case DESCRIPTION:
        article.description = jsonItem.getString(videoField.jsonKey);
        break;

      case LEGACY_URL:
        // A shareUrl that is already set is kept, so legacyUrl only fills it when nothing earlier did.
        if (article.shareUrl == null) {
          article.shareUrl = jsonItem.getString(videoField.jsonKey);
        }
        break;

      case CONTENT_DATE_POSTED:
        // The posted-date object is parsed by its own parser; when it yields no date, the article
        // keeps its previous publishedAt.
        DateInfo dateInfo = (DateInfo) PostedDateParser.getInstance()
            .parse(jsonItem.getJSONObject(videoField.jsonKey));
        if (dateInfo.date != null) {
          article.publishedAt = dateInfo.date;
        }
        break;

      default:
        String jsonKey = videoField.jsonKey;
        break;
    }
  }

  enum VideoField {
    TITLE("title"),
    DESCRIPTION("description"),
    UPLOADED_BY("uploadedBy"),
    URI("uri"),
    WIDTH("width"),
    HEIGHT("height"),
    IS_FLASH_MOVIE("isFlashMovie"),
    BYTE_RANGE_ENABLED("byteRangeEnabled"),
    USE_PRIVATE_CDN("usePrivateCdn"),
    CONTENT_URL("contentUrl"),
    HIGH_RES_CONTENT_URL("highResContentUrl"),
    HIGHEST_RES_CONTENT_URL("highestResContentUrl"),
    IS_PUBLISHED("isPublished"),
    IS_PAID("isPaid"),
    NEXT_VIDEO("nextVideo"),
    LEGACY_URL("legacyUrl"),
    CONTENT_DATE_POSTED("contentDatePosted");


    public final String jsonKey;

    private VideoField(String jsonKey) {
      this.jsonKey = jsonKey;
      // Locale.US keeps lower-casing stable; under a Turkish locale "isPaid" would get a dotless i
      // and no longer match.
      registry.put(jsonKey.toLowerCase(Locale.US), this);
    }
  }
}
