/*
 * Stand-in for the Branch Metrics SDK's io.branch.referral.BranchError (an error from a Branch call).
 */
package io.branch.referral;

public class BranchError
{
	private final String message;

	public BranchError(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}
}
