/*
 * Stand-in for a class of the Branch Metrics SDK that the app calls only by its obfuscated name
 * (io.branch.referral.m, a static no-argument setup call made before initSession). Its real name
 * cannot be told from that one call; with no Branch server here it does nothing.
 */
package io.branch.referral;

public final class m
{
	private m()
	{
	}

	public static void k()
	{
	}
}
