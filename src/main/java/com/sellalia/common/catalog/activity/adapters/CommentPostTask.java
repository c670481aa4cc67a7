package com.sellalia.common.catalog.activity.adapters;

import com.sellalia.common.catalog.content.Comment;
import com.sellalia.common.util.AppUtils;

/**
 * Runs off the UI thread once a comment was posted; hands the comment to the UI thread, where
 * CommentInsertRunnable puts it at the top of the comment list.
 */
public final class CommentPostTask implements Runnable {

	final CommentListAdapter adapter;
	final Comment comment;

	public CommentPostTask(CommentListAdapter adapter, Comment comment) {
		this.adapter = adapter;
		this.comment = comment;
	}

	@Override
	public void run() {
		AppUtils.postToMainThread(new CommentInsertRunnable(adapter, comment));
	}
}
