package com.valsalor.dvsdk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Which time bucket a viewable percentage is counted in (the managers index arrays of 13 and 7). */
public class BucketsSelectorTest {

	@Test
	public void displayBucketsAreTenPercentBandsWithSeparateBucketsForUnderOnePercentAndHidden() {
		BucketsSelector display = new DisplayBucketsSelectorImpl();
		assertEquals(0, display.getBucket(100));
		assertEquals(1, display.getBucket(99.9f));
		assertEquals(1, display.getBucket(90));
		assertEquals(2, display.getBucket(89.9f));
		assertEquals(5, display.getBucket(50));
		assertEquals(10, display.getBucket(1));
		assertEquals(11, display.getBucket(0.5f));
		assertEquals(12, display.getBucket(0));
		assertEquals(12, display.getBucket(-3));
		assertEquals(0, display.getBucket(140));
	}

	@Test
	public void videoBucketsAreTwentyPercentBandsWithinSeven() {
		BucketsSelector video = new VideoBucketsSelectorImpl();
		assertEquals(0, video.getBucket(100));
		assertEquals(1, video.getBucket(99.9f));
		assertEquals(1, video.getBucket(80));
		assertEquals(2, video.getBucket(79.9f));
		assertEquals(3, video.getBucket(50));
		assertEquals(5, video.getBucket(0.5f));
		assertEquals(6, video.getBucket(0));
		assertEquals(6, video.getBucket(-1));
	}
}
