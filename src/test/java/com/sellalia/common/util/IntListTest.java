/*
 * Checks two behaviours of IntList: growing the size after a shrink yields zeros in the reopened
 * slots, and remove drops only the first match and reports a miss.
 */
package com.sellalia.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The position list that the content list adapter reuses between scans. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IntListTest {

	@Test
	public void growingAfterAShrinkZeroesTheStaleSlots() {
		IntList list = new IntList(2);
		list.add(7);
		list.add(8);
		list.add(9);
		// Shrinking to 1 keeps only 7; growing back to 3 must show 0, 0, not the earlier 8 and 9.
		list.setSize(1);
		list.setSize(3);
		assertArrayEquals(new int[] {7, 0, 0}, list.toArray());
	}

	@Test
	public void removeTakesOnlyTheFirstOccurrence() {
		IntList list = new IntList();
		list.add(4);
		list.add(5);
		list.add(4);
		list.remove(4);
		assertArrayEquals(new int[] {5, 4}, list.toArray());
		// Removing an absent value returns false and leaves the size at 2.
		assertFalse(list.remove(6));
		assertEquals(2, list.size);
	}
}
