/*
 * Stand-in for the support mediarouter-v7 library's android.support.v7.app.MediaRouteActionProvider
 * (the Cast menu item). No Cast device is ever found here, so, like the real provider with no
 * route available, it keeps its menu item hidden.
 */
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;

public class MediaRouteActionProvider extends ActionProvider
{
	private MediaRouteSelector selector;

	public MediaRouteActionProvider(Context context)
	{
		super(context);
	}

	public void setRouteSelector(MediaRouteSelector selector)
	{
		this.selector = selector;
	}

	@Override
	public View onCreateActionView()
	{
		MediaRouteButton button = new MediaRouteButton(getContext());
		button.setRouteSelector(selector);
		return button;
	}

	@Override
	public boolean overridesItemVisibility()
	{
		return true;
	}

	@Override
	public boolean isVisible()
	{
		return false;
	}
}
