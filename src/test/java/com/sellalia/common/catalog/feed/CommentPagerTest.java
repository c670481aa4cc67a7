package com.sellalia.common.catalog.feed;

import static org.junit.Assert.assertEquals;


import com.sellalia.common.catalog.content.Comment;
import com.smosh.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Job 17: paging through an item's comments (CommentPager, the comments tab's loader). */
@RunWith(RobolectricTestRunner.class)
public class CommentPagerTest {

	@Test
	public void pagerStopsAtTheLastPageAndOnAnEmptyOne() {
		StandInServers.start();
		CommentPager pager = new CommentPager(101, 1);
		ArrayList<Comment> first = pager.loadNextPage();
		// Newest first, replies right after their parent; a total below the page size ends paging.
		assertEquals(3, first.size());
		assertEquals(9003, first.get(0).commentId);
		assertEquals(first.get(1).commentId, first.get(2).parentId);
		assertEquals(-1, pager.pageNumber);

		CommentPager none = new CommentPager(104, 1);
		assertEquals(0, none.loadNextPage().size());
		assertEquals(-1, none.pageNumber);
	}
}
