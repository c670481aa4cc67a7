/*
 * Stand-in for the comScore Streaming Tag's (3.x API) com.comscore.streaming.ContentType.
 */
package com.comscore.streaming;

public enum ContentType
{
	UserGeneratedLive,
	UserGeneratedShortFormOnDemand,
	UserGeneratedLongFormOnDemand,
	Live,
	ShortFormOnDemand,
	LongFormOnDemand
}
