/*
 * Stand-in for SessionEvents of the old Facebook SDK samples (com.facebook.android.SessionEvents):
 * hands login and logout results to the registered listeners.
 */
package com.facebook.android;

import java.util.LinkedList;

/**
 * Logout listeners are kept but never called here; the SDK sample also fires onLogoutBegin and
 * onLogoutFinish.
 */
public class SessionEvents
{
	private static final LinkedList<AuthListener> authListeners = new LinkedList<AuthListener>();
	private static final LinkedList<LogoutListener> logoutListeners = new LinkedList<LogoutListener>();

	public static void addAuthListener(AuthListener listener)
	{
		authListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener)
	{
		logoutListeners.add(listener);
	}

	public static void onLoginSuccess()
	{
		for(AuthListener listener : authListeners)
		{
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error)
	{
		for(AuthListener listener : authListeners)
		{
			listener.onAuthFail(error);
		}
	}

	public static interface AuthListener
	{
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public static interface LogoutListener
	{
		public void onLogoutBegin();

		public void onLogoutFinish();
	}
}
