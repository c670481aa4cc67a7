/*
 * Keeps header view sets, one for each orientation, in a small list. display adds a set,
 * findHeader and fromEnum look one up by orientation, and refresh empties the list. The panel,
 * text and container accessors read the separate public header field instead of the list, so they
 * throw a NullPointerException until that field is assigned.
 */
package com.sellalia.common.catalog.activity;

import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the header views for each orientation.
 *
 */
public final class PageHeaderHolder extends CommentSupport {
	
	public enum Orientation { LANDSCAPE, PORTRAIT }
	
	/**
	 * Sized for the two orientations.
	 */
	private List<HeaderViews> headers = new ArrayList<PageHeaderHolder.HeaderViews>(2);
	
	public HeaderViews header;

	@Override
	public final Object fromEnum(Enum section) {
		return findHeader(section);
	}

	@Override
	public final void display(Object header) {
		// The cast fails for anything but HeaderViews, and nothing checks for duplicates.
		headers.add((HeaderViews) header);
	}

	@Override
	public final void refresh() {
		if (headers != null) {
			// After this the list is empty, so later display or findHeader calls start
			// afresh. The null check makes repeated calls harmless.
			headers.clear();
			headers = new ArrayList<PageHeaderHolder.HeaderViews>(2);
		}
	}

	@Override
	public final boolean hasCommentsPanel() {
		// True when the current header has a portrait frame.
		return header.portraitFrame != null;
	}

	@Override
	public final boolean hasRelatedPanel() {
		return header.subtitleFrame != null;
	}

	@Override
	public final TextView getTextView() {
		return header.titleView;
	}

	@Override
	public final ViewGroup getContainer() {
		return header.portraitFrame;
	}

	public final HeaderViews findHeader(Enum section) {
		for (HeaderViews h : headers) {
			// Compares by identity and returns the first match, so an earlier duplicate hides
			// later ones; returns null when none matches.
			if (h.orientation == section) return h;
		}
		return null;
	}
	
	@Override
	public final void onConfigChanged(Configuration config, String title) {
		// Acts only when a portrait header has been registered; the title is then written through
		// the header field, not the found set.
		if (findHeader(Orientation.PORTRAIT) != null) {
			fragment.updateOrientation(config.orientation == Configuration.ORIENTATION_LANDSCAPE);
			header.titleView.setText(title);
		}
	}

	@Override
	public final void showMessage(String title, String mainMessage, boolean changeContent) {
		TextView titleView = header.titleView;
		// Only the title is applied, and a missing title view is tolerated.
		if (titleView != null) titleView.setText(title);
	}

	/**
	 * Header views of one orientation.
	 *
	 */
	public static final class HeaderViews {
		
		public final Orientation orientation;
		public final ViewGroup landscapeFrame, portraitFrame;
		public final TextView titleView, subtitleView;
		public final ViewGroup subtitleFrame, actionFrame;
	
		
		public HeaderViews(Orientation orientation, ViewGroup landscape, ViewGroup portrait, TextView title, ViewGroup subtitleFrame, TextView subtitle, ViewGroup actionFrame) {
			this.orientation = orientation;
			landscapeFrame = landscape;
			portraitFrame = portrait;
			subtitleView = subtitle;
			this.subtitleFrame = subtitleFrame;
			this.actionFrame = actionFrame;
			titleView = title;
		}
	}
}
