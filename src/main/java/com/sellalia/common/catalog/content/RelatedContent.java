/*
 * Builds a related catalog item by first parsing the nested "content" object through the parent
 * class, then letting the outer relatedTo fields override id, type, site and title. Each override
 * falls back to the value the parent parse left when its key is absent.
 */
package com.sellalia.common.catalog.content;

import com.sellalia.common.network.content.Content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which represents a related catalog content item.
 */
public final class RelatedContent extends CatalogContent {

	public static enum RelationType
	{
		EMPTY(1), BEHIND_THE_SCENES(5), PREVIEW(6), LINK_TO(11);
		
		public final int code;
		private RelationType(int c) {
			this.code = c;
		}
		
		/**
		 * Keeps the last constant whose code matches; unknown codes, including a missing
		 * relationType read as 0, give EMPTY.
		 */
		public static RelationType fromCode(int c) {
			RelationType rt = EMPTY;
			for (RelationType t : RelationType.values()) {
				if (t.code == c) rt = t;
			}
			return rt;
		}
	}	
	
	public RelationType relationType;
	
	public RelatedContent(JSONObject rootObject) throws JSONException {
		super(rootObject.optJSONObject("content"));
		
		relationType = RelationType.fromCode(rootObject.optInt("relationType"));
		id = rootObject.optInt("relatedToContentId", id);
		type = Content.ContentType2.typeByName(rootObject.optString("relatedToContentTypeString", type == null ? null : type.name));
		setSiteId(rootObject.optInt("relatedToSiteId", siteId));
		title = rootObject.optString("relatedToTitle", title);
	}
}
