/*
 * Stand-in for the SlidingMenu library's (a fork of jfeinstein's SlidingMenu)
 * com.slidingmenu.lib.CustomViewAbove: the layer of a SlidingMenu that holds the content and slides
 * aside to show the menu behind it. The sliding itself is done by SlidingMenu.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.widget.FrameLayout;

public class CustomViewAbove extends FrameLayout
{
	public CustomViewAbove(Context context)
	{
		super(context);
	}
}
