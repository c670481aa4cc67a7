/*
 * Puts one comment at the top of a CommentListAdapter's wrapped CommentArrayAdapter, then notifies
 * the outer adapter so the list redraws; as a Runnable it can be posted to the list's thread.
 */
package com.sellalia.common.catalog.activity.adapters;

import com.sellalia.common.catalog.content.Comment;

public final class CommentInsertRunnable implements Runnable {

	final CommentListAdapter adapter;
	final Comment comment;
	
	public CommentInsertRunnable(CommentListAdapter adapter, Comment comment) {
		this.adapter = adapter;
		this.comment = comment;
	}
	
	@Override
	public void run() {
		final CommentListAdapter.CommentArrayAdapter arrayAdapter = (CommentListAdapter.CommentArrayAdapter)adapter.getWrappedAdapter();
		arrayAdapter.insert(comment, 0);
		adapter.notifyDataSetChanged();
	}
}
