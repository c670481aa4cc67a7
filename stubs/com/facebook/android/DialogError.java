/*
 * Stand-in for the old Facebook SDK's com.facebook.android.DialogError (a login dialog error).
 */
package com.facebook.android;

public class DialogError extends Throwable
{
	public DialogError(String message)
	{
		super(message);
	}
}
