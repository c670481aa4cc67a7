package com.sellalia.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;

import com.sellalia.common.network.ImageDownloader;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/** Cache for Bitmaps and GIF decoders for quick access. Cache can be cleared
 *  after a scheduled timeout. Not intended for persisting Bitmaps longer than lifetime
 *  of application. */
public class ImageCache
{
	// configuration flags
	public static boolean recycleBitmaps = false;

	// cache data and memory management
	private static LruCache<String,Object> memoryCache;
	private static final ConcurrentHashMap<String,SoftReference<Object>> softCache =
			new ConcurrentHashMap<String,SoftReference<Object>>();
	private static int memoryClass;

	/**
	 * Starts true, so refreshTrim reschedules even before any scheduleTrim call.
	 */
	private static boolean trimPending = true;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private static final Runnable trimTask = new Runnable()
	{
		public void run()
		{
			clear();
		}
	};

	public static int getMemoryClass()
	{
		return memoryClass;
	}

	/** Initialize cache. Maximum cache size is device memory class (app heap) less
	 *  'appReserveMemoryFreeMb', and this multiplied by 'appMemoryCacheFactor'.
	 *
	 * @param context context used to read the memory class
	 * @param appReserveMemoryFreeMb memory in MB kept out of the cache
	 * @param appMemoryCacheFactor share of the remaining memory used by the cache
	 * @param recycle whether Bitmaps removed manually from the cache are recycled
	 */
	public static void init(final Context context, final int appReserveMemoryFreeMb,
							final float appMemoryCacheFactor, final boolean recycle)
	{
		recycleBitmaps = recycle;
		// Only the first call builds the cache. A later call keeps the old size but still updates
		// recycleBitmaps above.
		synchronized (ImageDownloader.class)
		{
			if (memoryCache == null)
			{
				// compute maximum size
				memoryClass = AppUtils.getMemoryClass(context);
				// Size is in bytes, matching sizeOf. Example: memoryClass 64, reserve 16, factor
				// 0.5 gives 48 * 1048576 * 0.5 = 25165824 bytes (24 MB).
				int maxSize = (int)((memoryClass - appReserveMemoryFreeMb) * 1024 * 1024 * appMemoryCacheFactor);
				if (DebugLog.debugEnabled)
					DebugLog.logDebug(ImageCache.class, "Max image cache: " + maxSize/(1024*1024) + "/" + memoryClass);
				// init cache
				memoryCache = new LruCache<String,Object>(maxSize)
				{
					@Override
					protected void entryRemoved(boolean evicted, String key, Object oldValue, Object newValue)
					{
						super.entryRemoved(evicted, key, oldValue, newValue);
						if (evicted)
						{   // cache item size, save evicted to soft cache
							// Evicted entries stay reachable through the soft cache until GC
							// clears them. LruCache.evictAll also reports entries as evicted, so
							// clear() refills softCache first.
							softCache.put(key, new SoftReference<Object>(oldValue));
						}
						else if (recycleBitmaps && (oldValue.getClass() == Bitmap.class))
						{   // cache item removed manually, old value is not used
							((Bitmap) oldValue).recycle();
						}
					}

					@Override
					protected int sizeOf(String key, Object value)
					{
						// The class must match exactly. Subclasses and other types count as 0
						// bytes and never trigger eviction.
						if (value.getClass() == Bitmap.class)
							return ((Bitmap) value).getByteCount();
						else if (value.getClass() == GifDecoder.class)
							return ((GifDecoder)value).getByteCount();
						else
							return 0;
					}
				};
			}
		}
	}

	public static boolean isRecycleBitmaps()
	{
		return recycleBitmaps;
	}

	/** Save image to cache. Images are saved in the memory cache once initialized,
	 * otherwise as soft references that may go away on Garbage Collection.
	 * @param url normalized URL.
	 * @param image image to save (and reuse). */
	public static void put(String url, Object image)
	{
		if (image != null)
		{
			// Entries put before init stay in softCache, and get() can promote them into the
			// memory cache later.
			if (memoryCache != null)
				memoryCache.put(url, image);
			else
				softCache.put(url, new SoftReference<Object>(image));
		}
	}

	/** Retrieve image from cache. Return null if not available. Order of preference:
	 *  1. Memory cache, 2. Soft cache.
	 * @param url normalized URL
	 * @return image from cache, or null  */
	public static Object get(String url)
	{
		if (url == null)
			return null;
		// return from memory or soft cache
		if (memoryCache != null)
		{
			Object image;
			boolean cleanSoft = false;
			synchronized (memoryCache)
			{
				image = memoryCache.get(url);
				if (image == null)
				{   // no item in memory cache, check soft cache
					SoftReference<Object> ref = softCache.get(url);
					if (ref != null)
					{
						image = ref.get();
						cleanSoft = true;
						if (image != null)
							memoryCache.put(url, image);
					}
				}
			}
			// The soft entry is dropped even if its referent was already cleared. This runs
			// outside the memoryCache lock.
			if (cleanSoft)
				softCache.remove(url);
			return image;
		}
		else
		{
			SoftReference<Object> ref = softCache.get(url);
			return ref != null ? ref.get() : null;
		}
	}

	/** Schedule cache cleanup. Cache is emptied 30 seconds after scheduling
	 *  unless the schedule is cancelled before that. */
	public static void scheduleTrim()
	{
		synchronized (mainHandler)
		{
			// Removing first keeps at most one trim pending. The delay is 30000 ms.
			mainHandler.removeCallbacks(trimTask);
			mainHandler.postDelayed(trimTask, 30000);
			trimPending = true;
		}
	}

	/** Refresh clean up of cache. Cancel and reschedule cleanup
	 *  to trim cache 30 seconds after this call. */
	public static void refreshTrim()
	{
		if (trimPending)
			scheduleTrim();
	}

	/** Cancel scheduled cleanup of cache. Cache will not be emptied.
	 *  New scheduled action will have to be created to trim cache. */
	public static void cancelTrim()
	{
		synchronized (mainHandler)
		{
			trimPending = false;
			mainHandler.removeCallbacks(trimTask);
		}
	}

	/** Clear all items from cache. */
	public static void clear()
	{
		if (memoryCache != null)
			memoryCache.evictAll();
		// This must run after evictAll, which pushes memory entries into softCache.
		softCache.clear();
	}
}
