/*
 * Stand-in for the SlidingMenu library's com.slidingmenu.lib.app.SlidingActivityHelper: gives an
 * activity a SlidingMenu. The behind (menu) view and the activity's content view are registered
 * in onCreate; onPostCreate wraps the activity's window content (or, with the sliding action bar
 * disabled, only its content view) in the SlidingMenu.
 */
package com.slidingmenu.lib.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.slidingmenu.lib.SlidingMenu;

public class SlidingActivityHelper
{
	private final Activity activity;
	private SlidingMenu slidingMenu;
	private View viewAbove;
	private View viewBehind;
	private boolean slidingActionBarEnabled = true;
	private boolean postCreated;

	public SlidingActivityHelper(Activity activity)
	{
		this.activity = activity;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		slidingMenu = new SlidingMenu(activity);
	}

	public void onPostCreate(Bundle savedInstanceState)
	{
		if(viewBehind == null || viewAbove == null)
		{
			throw new IllegalStateException("Both setBehindContentView must be called in onCreate in addition to setContentView.");
		}
		postCreated = true;
		slidingMenu.attachToActivity(activity, slidingActionBarEnabled ? SlidingMenu.SLIDING_WINDOW : SlidingMenu.SLIDING_CONTENT);
	}

	public void setSlidingActionBarEnabled(boolean enabled)
	{
		if(postCreated)
		{
			throw new IllegalStateException("enableSlidingActionBar must be called in onCreate.");
		}
		slidingActionBarEnabled = enabled;
	}

	public View findViewById(int id)
	{
		return slidingMenu != null ? slidingMenu.findViewById(id) : null;
	}

	public void registerAboveContentView(View view, ViewGroup.LayoutParams params)
	{
		viewAbove = view;
	}

	public void setBehindContentView(View view, ViewGroup.LayoutParams params)
	{
		viewBehind = view;
		slidingMenu.setMenu(view);
	}

	public SlidingMenu getSlidingMenu()
	{
		return slidingMenu;
	}

	public void toggle()
	{
		slidingMenu.toggle();
	}

	public void showContent()
	{
		slidingMenu.showContent();
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing())
		{
			showContent();
			return true;
		}
		return false;
	}
}
