/*
 * Stand-in for the comScore Streaming Tag's (3.x API) com.comscore.streaming.AdType.
 */
package com.comscore.streaming;

public enum AdType
{
	LinearLive,
	LinearOnDemandPreRoll,
	LinearOnDemandMidRoll
}
