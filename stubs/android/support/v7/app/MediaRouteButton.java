/*
 * Stand-in for the support mediarouter-v7 library's android.support.v7.app.MediaRouteButton (the
 * Cast button). A plain View: no Cast device is ever found here, so it never offers a route.
 */
package android.support.v7.app;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View
{
	private MediaRouteSelector selector;

	public MediaRouteButton(Context context)
	{
		super(context);
	}

	public MediaRouteButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public void setRouteSelector(MediaRouteSelector selector)
	{
		this.selector = selector;
	}
}
