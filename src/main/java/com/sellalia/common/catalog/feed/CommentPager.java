/*
 * Pages through the comments of one content item with synchronous API requests and posts new
 * comments. loadNextPage builds the get url from content id, site id, the page-size resource and
 * pageNumber, parses the reply, then advances pageNumber or sets it to -1 once no further page is
 * expected. A loading flag guarded by this object's lock lets only one call fetch at a time.
 */
package com.sellalia.common.catalog.feed;

import android.net.Uri;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.content.Comment;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.network.content.ApiRequest;
import com.sellalia.common.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CommentPager
{

	public int totalCount;
	public int pageNumber = 1;
	private final int pageSize;
	private boolean loading;
	private int contentId, contentSiteId;
	
	public CommentPager(int contentId, int contentSiteId) 
	{	
		this.contentId = contentId;
		this.contentSiteId = contentSiteId;
		pageSize = BaseApplication.getAppResources().getInteger(R.integer.content_list_page_size);
	}
	
	public ArrayList<Comment> loadNextPage()
	{
		boolean proceed = false;
		
		synchronized (this) {
			// A call made while another is loading returns null at once without a request.
			if (!loading) {
				proceed = true;
				loading = true;
			}
		}
		
		// Stays null when the call is skipped, when the request returns null or when it throws; an
		// empty list means the reply held no comments.
		ArrayList<Comment> list = null;
		if (proceed) {
			try {
				Uri uri = Uri.parse(CatalogUtils.getString(R.string.api_comment_get));
				
				Uri.Builder builder = uri.buildUpon()
					.appendQueryParameter("contentId", String.valueOf(contentId))
					.appendQueryParameter("contentSiteId", String.valueOf(contentSiteId))
					.appendQueryParameter("pageSize", String.valueOf(pageSize))
					.appendQueryParameter("pageNumber", String.valueOf(pageNumber));
	
				ApiRequest request = new ApiRequest();
				JSONObject response = request.requestSync(builder.build().toString(), null);
				if (response != null) {
					list = new ArrayList<Comment>();
					
					totalCount = response.optInt("totalCountWithChildren");
					List<Comment> comments = Comment.parseComments(response);
					// E.g. with page size 20, a totalCount of 45 moves page 1 to 2, while a
					// totalCount of 12 sets -1.
					if (comments != null && !comments.isEmpty()) {
						list.addAll(comments);
						
						// a total count below the page size means there are no more pages to load
						if (totalCount < pageSize)
							pageNumber = -1;
						else
							pageNumber++;
					} else {
						pageNumber = -1;
					}
				}
			}
			catch (Exception e) {
				DebugLog.logException(getClass(), "exception in get comment", e);
			} 
			finally {
				// Cleared in finally so an exception does not leave the pager stuck in loading.
				synchronized (this) {
					loading = false;
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Sends the text as a JSON body {"comment": text} and returns true for any non-null response;
	 * exceptions are logged and give false.
	 */
	public static boolean postComment(int contentId, int contentSiteId, String text)
	{
		boolean ok = false;
		try {
			Uri uri = Uri.parse(CatalogUtils.getString(R.string.api_comment_post));
			
			Uri.Builder builder = uri.buildUpon()
				.appendQueryParameter("contentId", String.valueOf(contentId))
				.appendQueryParameter("contentSiteId", String.valueOf(contentSiteId));

			ApiRequest request = new ApiRequest();
			
			JSONObject data = new JSONObject();
			data.put("comment", text);	
			
			JSONObject response = request.requestSync(builder.build().toString(), data);
			if (response != null) {
				ok = true;
			}
		}
		catch (Exception e) {
			DebugLog.logException(CommentPager.class, "exception in postComments", e);
		}
		return ok;
	}	
	
}
