/*
 * Stand-in for the SlidingMenu fork's com.slidingmenu.lib.actionbar.ActionBarSlideIcon: the action
 * bar home icon that goes with a SlidingMenu. It shows the given drawable as the home indicator and
 * describes the action the home button will take (open or close the menu).
 */
package com.slidingmenu.lib.actionbar;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public class ActionBarSlideIcon
{
	private final Activity activity;
	private final int drawableRes;
	private final int openContentDescRes;
	private final int closeContentDescRes;

	public ActionBarSlideIcon(Activity activity, int drawableRes, int openContentDescRes, int closeContentDescRes)
	{
		this.activity = activity;
		this.drawableRes = drawableRes;
		this.openContentDescRes = openContentDescRes;
		this.closeContentDescRes = closeContentDescRes;
	}

	/** Called by SlidingMenu when the icon is set and whenever its menu opens or closes. */
	public void setMenuOpen(boolean open)
	{
		if(activity instanceof AppCompatActivity)
		{
			ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
			if(actionBar != null)
			{
				actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(activity, drawableRes));
				actionBar.setHomeActionContentDescription(open ? closeContentDescRes : openContentDescRes);
			}
		}
	}
}
