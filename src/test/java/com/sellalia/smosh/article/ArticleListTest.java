package com.sellalia.smosh.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.network.content.PageModule;
import com.sellalia.smosh.content.ContentItemFactory;
import com.smosh.standin.StandInServers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Paging of the articles hub channel against the stand-in (3 articles). */
@RunWith(RobolectricTestRunner.class)
public class ArticleListTest {

	@Test
	public void pagingEndsAtTheFirstEmptyPage() throws Exception {
		StandInServers.start();
		ArticleModuleLoader hub = new ArticleModuleLoader(new JSONObject(
				"{\"ItemId\":3,\"Title\":\"Articles\",\"NavigationUrl\":\"https://videos.example/hub/articles/all\"}"),
				ContentItemFactory.getInstance());
		ArrayList<PageModule> modules = hub.fetchModules(null, null, null);
		ArticleList list = (ArticleList) modules.get(0);
		assertEquals(3, list.getItems().size());
		assertTrue("more may follow a full first page", list.hasMore());

		ContentManager.loadItems(list, RuntimeEnvironment.getApplication());
		assertEquals(3, list.getItems().size());
		assertFalse("the empty page at start=3 ends paging", list.hasMore());
	}
}
