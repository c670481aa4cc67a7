/*
 * Holds one section of an article: optional trimmed HTML text plus an optional related content
 * item. It is built from JSON through CatalogContent.createRelatedFromJson and passed between
 * Android components as a Parcelable, whose parcel constructor must read the two fields in the
 * order writeToParcel writes them.
 */
package com.sellalia.common.catalog.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sellalia.common.catalog.view.contentlist.ContentListItemBase;
import com.sellalia.common.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleSection implements Parcelable {

	public final String htmlContent;
	public ContentListItemBase contentItem;

	public ArticleSection(JSONObject json) {
		String s = json.optString("htmlContent");
		// optString gives an empty string for a missing key, so a missing or empty "htmlContent"
		// becomes null rather than "", and callers need to test for null only.
		htmlContent = !TextUtils.isEmpty(s) ? s.trim() : null;

		CatalogContent c;
		JSONObject itemJson = json.optJSONObject("content");
		if (itemJson != null) {
			try {
				c = CatalogContent.createRelatedFromJson(itemJson);
			} catch (JSONException e) {
				c = null;
				DebugLog.log(getClass(), "Error in json parsing: " + e.getMessage());
			}
			// Only factory results that are ContentListItemBase are kept, and they are marked
			// selected. A JSON parse error or any other content class leaves contentItem null.
			if (c instanceof ContentListItemBase) {
				((ContentListItemBase) c).selected = true;
				contentItem = (ContentListItemBase) c;
			}
		}
	}


	protected ArticleSection(Parcel p) {
		htmlContent = p.readString();
		contentItem = p.readParcelable(ContentListItemBase.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(htmlContent);
		p.writeParcelable(contentItem, flags);
	}

	public static final Creator<ArticleSection> CREATOR = new Creator<ArticleSection>() {
		@Override
		public ArticleSection createFromParcel(Parcel in) {
			return new ArticleSection(in);
		}

		@Override
		public ArticleSection[] newArray(int size) {
			return new ArticleSection[size];
		}
	};
}
