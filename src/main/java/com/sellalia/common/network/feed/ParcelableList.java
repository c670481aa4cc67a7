/*
 * Lets a PagedList of Parcelable items travel in a Parcel: writeToParcel writes loadedPages,
 * pageLimit, then the items, and the Parcel constructor reads them back in that same order.
 * totalCount is not written, so it is 0 after unparceling.
 */
package com.sellalia.common.network.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public abstract class ParcelableList<T extends Parcelable> extends PagedList<T> implements Parcelable
{
	public ParcelableList()
	{
	}

	/**
	 * The reads must stay in the order of writeToParcel, or the fields are read from the wrong
	 * bytes.
	 */
	public ParcelableList(Parcel in, Creator<T> creator)
	{
		loadedPages = in.readInt();
		pageLimit = in.readInt();
		items = new ArrayList<T>();
		in.readTypedList(items, creator);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(loadedPages);
		dest.writeInt(pageLimit);
		dest.writeTypedList(items);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}
}
