/*
 * Stand-in for the support mediarouter-v7 library's android.support.v7.media.MediaRouter (finds
 * media routes such as Cast devices). No device is ever found here: callbacks are kept but never
 * called, and no route is available.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter
{
	public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
	public static final int AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE = 1;

	private static MediaRouter instance;

	private final List<Callback> callbacks = new ArrayList<Callback>();

	private MediaRouter()
	{
	}

	public static synchronized MediaRouter getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new MediaRouter();
		}
		return instance;
	}

	/**
	 * The selector and flags are ignored here, while the real router filters callbacks by the
	 * selector.
	 */
	public void addCallback(MediaRouteSelector selector, Callback callback, int flags)
	{
		if(!callbacks.contains(callback))
		{
			callbacks.add(callback);
		}
	}

	public void removeCallback(Callback callback)
	{
		callbacks.remove(callback);
	}

	/**
	 * This always answers false here, while the real MediaRouter answers true when a route matches
	 * the selector.
	 */
	public boolean isRouteAvailable(MediaRouteSelector selector, int flags)
	{
		return false;
	}

	public abstract static class Callback
	{
		public void onRouteSelected(MediaRouter router, RouteInfo route)
		{
		}

		public void onRouteUnselected(MediaRouter router, RouteInfo route)
		{
		}

		public void onRouteAdded(MediaRouter router, RouteInfo route)
		{
		}

		public void onRouteRemoved(MediaRouter router, RouteInfo route)
		{
		}

		public void onRouteChanged(MediaRouter router, RouteInfo route)
		{
		}
	}

	public static final class RouteInfo
	{
		private final Bundle extras;

		RouteInfo(Bundle extras)
		{
			this.extras = extras;
		}

		public Bundle getExtras()
		{
			return extras;
		}
	}
}
