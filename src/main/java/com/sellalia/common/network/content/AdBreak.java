/*
 * Immutable ad break position, parsed from JSON and passed between components as a Parcelable.
 */
package com.sellalia.common.network.content;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public final class AdBreak implements Parcelable {
    public final int timeInMilliseconds;
    public final boolean adPod;

    public static final Parcelable.Creator<AdBreak> CREATOR = new Parcelable.Creator<AdBreak>() {

        @Override
        public final AdBreak createFromParcel(Parcel source) {
            return new AdBreak(source);
        }

        @Override
        public final AdBreak[] newArray(int size) {
            return new AdBreak[size];
        }

    };

    @Override
    public final int describeContents() {
        return 0;
    }

    public AdBreak(JSONObject json) {
        // Missing keys fall back to 0 and false instead of throwing.
        timeInMilliseconds = json.optInt("timeInMilliseconds");
        adPod = json.optBoolean("adPod");
    }

    private AdBreak(Parcel source) {
        // Reads must follow the order used by writeToParcel: the time first, then the flag stored
        // as an int with 1 meaning true.
        timeInMilliseconds = source.readInt();
        adPod = source.readInt() != 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(timeInMilliseconds);
        dest.writeInt(adPod ? 1 : 0);
    }
}
