package com.sellalia.common.network.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sellalia.common.catalog.feed.ContentListResponse;
import com.smosh.standin.StandInServers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** The app's content manager against the content API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentManagerTest {

	@Test
	public void loadsTheMenuAndAChannelPage() throws Exception {
		StandInServers.start();
		final AtomicReference<ArrayList<NavigationItem>> menu = new AtomicReference<ArrayList<NavigationItem>>();
		ContentManager.loadMenu(new ContentManager.DownloadListener() {
			@Override
			public void onItemsLoaded(ArrayList<NavigationItem> items) {
				menu.set(items);
			}

			@Override
			public void onError() {
			}
		}, new ContentManager.ItemParser() {
			@Override
			public NavigationItem parse(JSONObject json) {
				try {
					return new NavigationItem(json);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		for (int i = 0; i < 100 && menu.get() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("the menu loaded", menu.get());
		assertEquals("Home", menu.get().get(0).name);

		ContentManager.registerModuleFactory(new ContentListResponse.ContentListResponseFactory());
		ContentManager.registerModuleFactory(new com.sellalia.common.catalog.feed.FeaturedModule.FeaturedModuleFactory());
		ContentManager.registerModuleFactory(new com.sellalia.common.catalog.feed.CollectionModule.CollectionParser());
		ContentManager.registerModuleFactory(new com.sellalia.common.catalog.feed.FilterCollectionModule.FilterCollectionFactory());
		ContentManager.registerModuleFactory(new com.sellalia.common.catalog.feed.SingleContentItem.SingleContentFactory());
		ContentManager.registerModuleFactory(new com.sellalia.common.catalog.json.HeroResponse.HeroFactory());
		final AtomicReference<String> error = new AtomicReference<String>();
		ArrayList<PageModule> modules = menu.get().get(0).fetchModules(null, new ContentBase.ModuleListener() {
			@Override
			public void onLoaded(ContentBase source, ArrayList<PageModule> result, Object token) {
			}

			@Override
			public void onError(ContentBase source, String reason, Object token) {
				error.set(reason);
			}
		}, null);
		assertEquals(null, error.get());
		assertTrue(modules.size() > 0);
	}
}
