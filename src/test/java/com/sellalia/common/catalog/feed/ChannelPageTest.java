package com.sellalia.common.catalog.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sellalia.common.catalog.json.HeroResponse;
import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.network.content.NavigationItem;
import com.sellalia.common.network.content.PageModule;
import com.smosh.standin.StandInServers;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Page modules as a channel page parses them (the module types ChannelListController registers). */
@RunWith(RobolectricTestRunner.class)
public class ChannelPageTest {

	@Before
	public void registerModules() {
		ContentManager.registerModuleFactory(new ContentListResponse.ContentListResponseFactory());
		ContentManager.registerModuleFactory(new FeaturedModule.FeaturedModuleFactory());
		ContentManager.registerModuleFactory(new CollectionModule.CollectionParser());
		ContentManager.registerModuleFactory(new FilterCollectionModule.FilterCollectionFactory());
		ContentManager.registerModuleFactory(new SingleContentItem.SingleContentFactory());
		ContentManager.registerModuleFactory(new CurrentContentResponse.CurrentContentResponseFactory());
		ContentManager.registerModuleFactory(new NextContentItem.NextContentFactory());
		ContentManager.registerModuleFactory(new HeroResponse.HeroFactory());
	}

	private static ChannelPage load(String title, String uri) throws Exception {
		ChannelPage page = new ChannelPage(new NavigationItem(new JSONObject(
				"{\"ItemId\":2,\"Title\":\"" + title + "\",\"NavigationUrl\":\"" + uri + "\",\"GraphicAssets\":[]}")));
		ArrayList<PageModule> modules = page.navigationItem.loadModules(null, null);
		page.onLoaded(page.navigationItem, modules, null);
		return page;
	}

	/** Home (stand-in data): hero, featured, a collection of singles and a content list. */
	@Test
	public void homeModulesMakeThumbnailsAndTheContentList() throws Exception {
		StandInServers.start();
		ChannelPage home = load("Home", "home");
		// featured 103 and the collection's singles 102, 105, 106; the hero stays apart
		assertEquals(4, home.getItemCount());
		assertEquals(103, ((SingleContentItem) home.thumbnails.get(0)).content.id);
		assertEquals(4, home.contentListIndex);
		assertEquals(6, home.getItems().size());
		assertEquals("content list", home.getItems().get(0).overrideUrl);
	}

	/** A filter collection: the saved filter picks its list, an unknown one falls back to the first. */
	@Test
	public void filterCollectionUsesTheSavedFilter() throws Exception {
		StandInServers.start();
		RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit()
				.putInt("ChannelSelectedFilter2", 222).commit();
		ChannelPage music = load("Music", "music");
		assertEquals(222, music.contentList.id);
		assertEquals(2, music.contentItems.size());
		assertEquals(1, music.contentListIndex);

		RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit()
				.putInt("ChannelSelectedFilter2", 999).commit();
		assertEquals(221, load("Music", "music").contentList.id);
	}

	/** Modules the server may send broken or empty are left out, not parsed wrongly. */
	@Test
	public void brokenOrEmptyModulesAreLeftOut() throws Exception {
		// no id
		assertNull(ContentManager.createModule(new JSONObject("{\"viewName\":\"single\",\"contentList\":[]}")));
		// unknown view
		assertNull(ContentManager.createModule(new JSONObject("{\"id\":1,\"viewName\":\"carousel\",\"contentList\":[]}")));
		// next content without content
		assertNull(ContentManager.createModule(new JSONObject("{\"id\":2,\"viewName\":\"next content\"}")));
		// a collection keeps its parsable modules only
		CollectionModule collection = (CollectionModule) ContentManager.createModule(new JSONObject(
				"{\"id\":3,\"viewName\":\"collection\",\"modules\":[1,{\"viewName\":\"single\"},"
						+ "{\"id\":31,\"viewName\":\"single\",\"contentTotalCount\":1,\"contentList\":[{\"id\":9,\"title\":\"A\",\"contentType\":1}]}]}"));
		assertEquals(1, collection.modules.size());
		SingleContentItem single = (SingleContentItem) collection.modules.get(0);
		assertEquals(9, single.content.id);
		assertEquals("single", single.content.overrideUrl);
		// a hero keeps its first item; an empty hero has none
		HeroResponse hero = (HeroResponse) ContentManager.createModule(new JSONObject(
				"{\"id\":4,\"viewName\":\"hero\",\"contentList\":[{\"id\":7,\"title\":\"H\",\"contentType\":1},{\"id\":8,\"contentType\":1}]}"));
		assertEquals(7, hero.content.id);
		assertNull(((HeroResponse) ContentManager.createModule(new JSONObject("{\"id\":5,\"viewName\":\"hero\",\"contentList\":[]}"))).content);
		// a single whose content is empty is no thumbnail of the page
		ChannelPage page = new ChannelPage(new NavigationItem(new JSONObject("{\"ItemId\":6,\"Title\":\"T\",\"NavigationUrl\":\"t\",\"GraphicAssets\":[]}")));
		ArrayList<PageModule> modules = new ArrayList<PageModule>();
		modules.add(ContentManager.createModule(new JSONObject("{\"id\":61,\"viewName\":\"single\",\"contentTotalCount\":0,\"contentList\":[]}")));
		page.onLoaded(page.navigationItem, modules, null);
		assertEquals(0, page.getItemCount());
		assertTrue(page.contentList == null);
	}
}
