/*
 * Holds the items of a paged feed in memory and counts the pages added, so hasMore can tell
 * whether another page should be fetched. Each non-null addItems call counts as one page, while
 * replaceItems clears the list and restarts the count at that page. setPageRange stores the
 * server's page total and sets totalCount from it.
 */
package com.sellalia.common.network.feed;

import com.sellalia.common.network.content.ContentManager;

import java.util.ArrayList;
import java.util.List;

public abstract class PagedList<T> implements ContentManager.PagedContentList<T>
{
	/**
	 * Null until the first non-null page arrives.
	 */
	protected ArrayList<T> items;
	protected int loadedPages;
	protected int pageLimit;
	public int totalCount;

	@Override
	public final ArrayList<T> getItems()
	{
		return items;
	}

	@Override
	public synchronized void replaceItems(List<? extends T> newItems)
	{
		if(items != null)
		{
			items.clear();
		}
		this.loadedPages = 0;
		// Replacing with null leaves an empty list and a page count of 0.
		addItems(newItems);
	}

	@Override
	public synchronized void addItems(List<? extends T> newItems)
	{
		if(newItems != null)
		{
			if(items != null)
			{
				items.addAll(newItems);
			}
			else
			{
				items = new ArrayList<T>(newItems);
			}
			loadedPages++;
		}
	}

	@Override
	public boolean hasMore()
	{
		// A limit of 0 or less means the total is unknown, so more is assumed; with limit 3, two
		// loaded pages give true and three give false.
		return pageLimit <= 0 || loadedPages < pageLimit;
	}

	@Override
	public final int getCurrentPage()
	{
		return loadedPages;
	}

	@Override
	public final void setPageRange(int totalPages, int totalItems)
	{
		this.pageLimit = totalPages;
		// once all pages are loaded, the count is the number of items held
		if(loadedPages >= pageLimit)
		{
			// E.g. totalPages 2 with 2 pages and 37 items loaded gives totalCount 37, whatever
			// totalItems says.
			this.totalCount = items.size();
		}
		else
		{
			this.totalCount = totalItems;
		}
	}

	public final T getLast()
	{
		T item = null;
		if((items != null) && (items.size() > 0))
		{
			item = items.get(items.size() - 1);
		}
		return item;
	}
}
