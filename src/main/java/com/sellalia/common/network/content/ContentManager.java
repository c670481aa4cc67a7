package com.sellalia.common.network.content;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.sellalia.common.R;
import com.sellalia.common.network.feed.PagedSource;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helper for downloading application content.
 */
public class ContentManager {

    /** Browsing content list */
    public interface ContentList<T> {
	    /** @see ContentListModule */
        public boolean hasMore();
        /** @see ContentListModule */
        public ArrayList<T> getItems();
        /** @see ContentListModule */
		public void replaceItems(List<? extends T> items);
		/** @see ContentListModule */
		public void addItems(List<? extends T> items);
    }
    
    /** Parses menu items from JSON */
    public static interface ItemParser {
    	/** Parse a {@link NavigationItem} from JSON */
    	public NavigationItem parse(JSONObject jsonitem);
    }

    /** Content list that can be paged via the API */
    public interface PagedContentList<T> extends ContentList<T> {
        /** @see PagedSource */
    	public PagedSource<T> getPage(int number);
    	/**
         * For the API request parameters for content filtered by page number and page size.
         *
         * @param number current page number
         * @param size maximum number of items per response
         */
        public void setPageRange(int number, int size);
        /** @see PagedSource */
        public int getCurrentPage();
    }
    
    public static interface PageListener<T> {
    	public void onHasMore(ContentList<T> list, Object listener);
    }
    
    public static interface LoadCallback<T> {
        public void onLoaded(ContentList<T> list, ArrayList<T> items, Object listener);
        public void onLoadFailed(ContentList<T> list, Object listener);
    }
    
    public static interface DownloadListener {
    	public void onItemsLoaded(ArrayList<NavigationItem> items);
    	public void onError();
    }
	
	private static Map<String, PageModule.PageModuleFactory> moduleFactories = 
			new HashMap<String, PageModule.PageModuleFactory>();
    
    private static boolean initialized;
    static String siteId;
    private static int siteIdNumber;
    static String siteName;
    static String appName;
    /** default page size */
    static int pageSize;
    
    /**
     * Configure the application.  Must be called before any API requests.
     *
     * @param appName name recognised by API (if empty uses a resource value)
     * @param defaultPageSize default page size for all content
     */
    public static void configure(Context context, String appName, int defaultPageSize, String props) {
    	// Only the first call takes effect. Later calls are ignored, even with different
    	// arguments, so the app name, page size and properties are fixed after that.
    	if (!initialized) {
    		initialized = true;
    		
    		siteName = context.getString(R.string.page_builder_site_name);
    		if (TextUtils.isEmpty(appName)) {
                ContentManager.appName = context.getString(R.string.api_app_name);
            }
            else {
                ContentManager.appName = appName;
            }
    		siteId = context.getString(R.string.page_builder_site_id);
    		
    		// A non-numeric site ID is logged and only zeroes the number returned by
    		// getSiteIdNumber. The string siteId is still sent in requests.
    		try {
    			siteIdNumber = Integer.parseInt(siteId);
    		}
    		catch (NumberFormatException e) {
    			DebugLog.log(ContentManager.class, "Cannot parse site ID to an integer: "+siteId);
    			siteIdNumber = 0;
    		}
    		
    		pageSize = defaultPageSize;
    		requestedProperties = props;
    	}
    }
    
    /**
     * Register to handle the module type of a particular JSON view name.
     * 
     * @see PageModule.PageModuleFactory
     */
    public static void registerModuleFactory(PageModule.PageModuleFactory factory) {
    	// Factories are keyed by type name, so registering a second factory with the same name
    	// replaces the first.
    	moduleFactories.put(factory.getTypeName(), factory);
    }

    /**
     * Create a {@link PageModule} if we have handling for it.
     * @param json JSON object containing at least a view name
     * @return the module, or null if the view name is not handled
     * @see PageModule.PageModuleFactory
     */
    public static PageModule createModule(JSONObject json) {
        PageModule module = null;
        // A missing viewName yields no module, the same result as a view name with no registered
        // factory.
        String viewName = json.optString("viewName");
        if (!TextUtils.isEmpty(viewName)) {
            PageModule.PageModuleFactory factory = moduleFactories.get(viewName);
            if (factory != null) {
                try {
                    module = factory.create(json);
                    if (module != null) {
                        // Stamps the registry key that selected the factory onto the module after
                        // it is created.
                        module.viewName = viewName;
                    }
                }
                catch (JSONException e) {
                    // A factory parse failure is only logged, and the caller gets null.
                    DebugLog.logWarn(ContentManager.class, "Error parsing module");
                }
            }
        }
        return module;
    }    

    /** Build API request URI from resource string ID, including page builder parameters */
    public static Uri.Builder buildUriForId(int apiUrlId, String siteId) {
        String apiUrl = AppUtils.getString(apiUrlId);
        return buildSiteUriWithOptions(apiUrl, siteId, false);
    }
    
    /** Build API request URI, including page builder parameters */
    public static Uri.Builder buildSiteUri(String apiUrl, String siteId) {
        return buildSiteUriWithOptions(apiUrl, siteId, false);
    }
    
    static String requestedProperties;
    
    /**
     * Build API request URI, including page builder parameters
     * @param siteId override ("siteId" query parameter)
     */
    public static Uri.Builder buildSiteUriWithOptions(String apiUrl, String siteId, boolean removeRequestedProperties) {
    	// A null or empty override falls back to the configured site ID. Before configure runs,
    	// these parameters are null.
    	if (TextUtils.isEmpty(siteId)) {
    		siteId = ContentManager.siteId;
    	}
        Uri.Builder uriBuilder = Uri.parse(apiUrl).buildUpon()
            .appendQueryParameter("siteName", siteName)
            .appendQueryParameter("appName", appName)
            .appendQueryParameter("siteId", siteId);
        // The parameter is appended only when configure supplied non-null properties and the
        // caller has not opted out.
        if (!removeRequestedProperties && requestedProperties != null) {
            uriBuilder.appendQueryParameter("requestedProperties", requestedProperties);
        }
        return uriBuilder;
    }

    /**
     * @param downloadListener must not be null
     */
    public static void loadMenu(DownloadListener downloadListener, final ItemParser itemParser) {
        // Fail early, because the listener is only used later, inside the response callback.
        if (downloadListener == null) {
        	throw new NullPointerException("Download listener cannot be null");
        }
        final DownloadListener listener = downloadListener;
        String menuUrl = ContentManager.buildUriForId(R.string.api_menu_get, null)
            .build().toString();
        ApiRequest.ResponseListener responseListener = new ApiRequest.ResponseListener() {
        	
        	@Override
        	public final void onResponse(JSONObject response) {
    			try {
	    			ArrayList<NavigationItem> navItems = new ArrayList<NavigationItem>();
		    		JSONArray groups = response.getJSONArray("data");
		    		int groupCount = groups.length();
		    		for (int i = 0; i < groupCount; ++i) {
		                JSONObject jsonGroup = groups.getJSONObject(i);
		                // With a null parser the response is still walked, but the listener
		                // receives an empty list.
		                if (itemParser != null) {
		                	NavigationItem navItem = itemParser.parse(jsonGroup);
		                    navItems.add(navItem);
		                }
		            }
		    		listener.onItemsLoaded(navItems);
    			}
    			catch (JSONException e) {
    			    // A malformed response is reported through the same onError path as a failed
    			    // request.
    			    onFailure();
    			}
    		}
        	
        	@Override
			public final void onFailure() {
				listener.onError();
			}
        };
        
		new ApiRequest().sendRequest(menuUrl, (JSONObject) null, responseListener);
	}

	public static <T> ArrayList<T> loadItems(ContentList<T> adapterList, final Context context) {
        // Runs synchronously on the calling thread with no callback, loading the page after the
        // current items.
        return loadItemsWithCallback(adapterList, context, true, null, null);
    }
	
	public static <T> ArrayList<T> loadItemsWithCallback(ContentList<T> adapterList,
    		final Context context, boolean isNextPage, LoadCallback<T> callback, Object listener) {
		return loadItemsAsync(adapterList, context, isNextPage, null, callback, listener);
	}

    /**
     * Load the next page of items to an adapter list syncronously or asynchronously if callback is specified.
     * 
     * @param contentList content list to populate
     * @param isNextPage if false loads page 1, if true loads next page beyond current items if applicable
     * @param callback if specified calls onLoaded
     * @param listener passed back to callback
     * @return items if loaded syncronously
     */
    public static <T> ArrayList<T> loadItemsAsync(final ContentList<T> contentList, final Context context, 
            final boolean isNextPage, PageListener<T> pageListener, 
            final LoadCallback<T> callback, final Object listener) {
        
        ArrayList<T> items;
        // When the list reports no more items, a next-page request returns the current items
        // without fetching. Any callback is not invoked.
        if (!contentList.hasMore() && isNextPage) {
            items = contentList.getItems();
        }
        else if (callback == null) {
            items = loadNextPage(contentList, isNextPage, pageListener, callback, listener);
        }
        else {
            // With a callback, the caller gets the current items at once. onLoaded or onLoadFailed
            // then runs on the background thread.
            items = contentList.getItems();  // returns current items immediately
            final Thread thread = new Thread(new Runnable() {
                
                @Override
                public void run() {
                    loadNextPage(contentList, isNextPage, pageListener, callback, listener);
                };
            }, "loadContentItems");
            thread.start();
        }
        return items;
    }

    /**
     * Load items into the content list synchronously.
     */
    @SuppressWarnings("unchecked")
    static <T> ArrayList<T> loadNextPage(ContentList<T> contentList, boolean isNextPage, 
    		PageListener<T> pageListener, LoadCallback<T> callback, Object listener) {
        ArrayList<T> result = null;
        try {
			// Locks the list so concurrent loads of the same list cannot interleave fetching and
			// appending.
			synchronized (contentList) {
				if (contentList instanceof ContentListModule) {
					ContentListModule module = (ContentListModule) contentList;
					ContentListModule.ContentPager pager = module.createPager();
					module.addItems(pager.fetch());
					module.remainingCount = pager.remainingAmount;
					if (pageListener != null && pager.loadFailed) {
						pageListener.onHasMore(contentList, listener);
					}
				}
				else if (contentList instanceof PagedContentList) {
				    PagedContentList<T> pagedList = (PagedContentList<T>) contentList;
				    PagedSource<T> page = null;
				    ArrayList<T> curItems = pagedList.getItems();
				    // A null item list or a first-page request reloads page 1 and replaces all
				    // items.
				    if (curItems != null && isNextPage) {
	                    page = pagedList.getPage(pagedList.getCurrentPage() + 1);
	                    if (page != null) {
	                        List<T> apiItems = page.fetchItems();
                            if (curItems.isEmpty()) {
                                pagedList.addItems(apiItems);
                            }
                            else {
                                // Add only the items after the current last item,
                                // or the whole page if the last item is not found in it
                                T lastItem = curItems.get(curItems.size() - 1);
                                // Example: if the last current item equals apiItems[2] of 5, only
                                // items 3 and 4 are added. If it equals the final item, nothing is
                                // added. If it is absent, the whole page is added.
                                List<T> nextItems = apiItems;
                                int i = 0;
                                int count = apiItems.size();
                                while (i < count) {
                                    T item = apiItems.get(i);
                                    if (lastItem.equals(item)) {
                                        i++;
                                        if (i == count) {
                                            nextItems = null;
                                        }
                                        else {
                                            nextItems = apiItems.subList(i, count);
                                        }
                                        break;
                                    }
                                    i++;
                                }
                                if (nextItems != null) {
                                    pagedList.addItems(nextItems);
                                }
                              
                            }
	                    }
				    }
				    else {
				        page = pagedList.getPage(1);
				        if (page != null) {
	                        pagedList.replaceItems(page.fetchItems());
				        }
				    }
				    // The page number and limit are stored so the next call requests
				    // getCurrentPage() + 1.
				    if (page != null) {
			            pagedList.setPageRange(page.getPageNumber(), page.getPageLimit());
				    }
				}
				result = contentList.getItems();
			}
			// The callback runs outside the lock. A null item list is reported as a failure.
			if (callback != null) {
			    if (result != null) {
			        callback.onLoaded(contentList, result, listener);
			    }
			    else {
			        callback.onLoadFailed(contentList, listener);
			    }
			}
		}
        catch (Exception e) {
        	// Exceptions thrown by onLoaded also land here, so onLoadFailed can follow onLoaded.
        	DebugLog.logWarn(ContentManager.class, "Error loading next page of feed items: " + e);
        	if (callback != null) {
        	    StringBuilder error = 
        	            new StringBuilder(e.getClass().getSimpleName())
        	            .append(": ").append(e.getMessage());
        	    callback.onLoadFailed(contentList, listener);
        	}
        }
        // The result is null whenever an exception was caught.
        return result;
    }

    public static int getPageSize() {
        return pageSize;
    }
    
    public static int getSiteIdNumber() {
        return siteIdNumber;
    }
}
