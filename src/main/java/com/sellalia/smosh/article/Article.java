/*
 * Builds an article content record from one JSON entry of the article API and carries it through
 * Android parcels. The JSON constructor fills the inherited Content fields, resolves the link URL
 * and tags the record as ARTICLE. The parcel constructor must read fields in the order
 * writeToParcel writes them: base fields first, url last.
 */
package com.sellalia.smosh.article;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.network.content.Content;
import com.smosh.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class Article extends Content {

	public static final Parcelable.Creator<Article>   CREATOR = new Parcelable.Creator<Article>() {
		@Override
		public Article createFromParcel(final Parcel source) {
			return new Article(source);
		}

		@Override
		public Article[] newArray(final int size) {
			return new Article[size];
		}
	};
	public final        String         url;

	/**
	 * Missing keys fall back to org.json defaults (0 or an empty string) instead of throwing.
	 */
	public Article(final JSONObject data) throws JSONException {
		this.id = data.optInt("_id");
		this.title = data.optString("title");
		this.description = data.optString("description");
		this.viewCount = data.optInt("viewcount");
		final StringBuilder url = new StringBuilder();
		final String path = data.optString("path");
		// relative paths are resolved against the article detail API base
		if ( !TextUtils.isEmpty(path) && !path.contains("http://") && !path.contains("https://") ) {
			// For a path of "/123", url becomes the api_article_detail string followed by "/123".
			url.append(CatalogUtils.getString(R.string.api_article_detail));
			url.append(path);
		} else {
			// An absolute path is kept as is, and an empty path gives an empty url.
			url.append(path);
		}
		this.url = url.toString();
		this.thumbnailUrl = data.optString("image");
		this.type = ContentType2.ARTICLE;
	}

	public Article(final Parcel source) {
		super(source);
		this.url = source.readString();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		// Written after the base fields, which matches the read order in the parcel constructor.
		dest.writeString(this.url);
	}
}
