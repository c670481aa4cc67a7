/*
 * Growable list of primitive ints kept in a public array, where only the first size slots hold
 * list values. Growth goes through ensureCapacity, and removals shift later values left to keep
 * the list packed.
 */
package com.sellalia.common.util;

public final class IntList
{
	public int[] values;
	public int size;

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The private constructor copies the whole backing array and takes its length as size, so
		// setSize then trims the copy back to this list's size.
		final IntList copy = new IntList(values);
		copy.setSize(size);
		return copy;
	}

	public IntList()
	{
		this(64);
	}

	public IntList(int capacity)
	{
		this.values = new int[capacity];
	}

	private IntList(int[] values)
	{
		this.size = values.length;
		this.values = new int[size];
		System.arraycopy(values, 0, this.values, 0, size);
	}

	public final void ensureCapacity(int reserve)
	{
		if (reserve > values.length)
		{
            // Grows to 32 slots past the request, e.g. a full 64-slot list plus one add gets 97
            // slots.
            reserve += 32;
            final int[] newData = new int[reserve];
            System.arraycopy(values, 0, newData, 0, size);
			values = newData;
		}
	}

	public final void setSize(int newSize)
	{
		// Slots past the old size may hold stale values after a shrink, so growing zeroes them;
		// shrinking only lowers size.
		if (newSize > size)
		{
			ensureCapacity(newSize);
			for (int i = size; i < newSize; i++)
				values[i] = 0;
		}
		size = newSize;
	}

	public final boolean add(int v)
	{
		// Appends v at the end and always returns true.
		final int index = size;
		if ((index < 0) || (index > size))
			throw new IndexOutOfBoundsException("Unable to add item at index: " + index);
		ensureCapacity(size + 1);
		if (index < size)
			System.arraycopy(values, index, values, index + 1, size-index);
		values[index] = v;
		size++;
		return true;
	}

	public final int get(int index)
	{
		if ((index < 0) || (index >= size))
			throw new IndexOutOfBoundsException("Unable to get item at index: " + index);
		return values[index];
	}

	public final int removeAt(int index)
	{
		if ((index < 0) || (index >= size))
			throw new IndexOutOfBoundsException("Unable to remove item at index: " + index);
		final int result = values[index];
		size--;
		if (index < size)
			System.arraycopy(values, index + 1, values, index, size-index);
		return result;
	}

	public final boolean remove(int v)
	{
		int index = -1;
		// Only the first matching value is removed.
		for (int i = 0; i < size; i++)
		{
			if (values[i] == v)
			{
				index = i;
				break;
			}
		}
		if (index >= 0)
		{
			removeAt(index);
			return true;
		}
		else
			return false;
	}

	public final int[] toArray()
	{
		final int[] result = new int[size];
		System.arraycopy(values, 0, result, 0, size);
		return result;
	}
}
