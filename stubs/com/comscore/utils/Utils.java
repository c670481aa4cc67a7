/*
 * Stand-in for the comScore SDK's com.comscore.utils.Utils (only isEmpty is used).
 */
package com.comscore.utils;

public final class Utils
{
	private Utils()
	{
	}

	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}
}
