/*
 * One answer of a poll: a fixed id, text and position plus a vote count that Poll.onVoted raises
 * locally. It can be built from JSON, from a Parcel, or as a copy of another option.
 */
package com.sellalia.common.catalog.view.contentlist;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public final class PollOption implements Parcelable{

    public final String optionText;
    public final int optionId;
    public final int position;
    public int totalVotes;

    /**
     * Missing JSON keys give 0 for the numbers and an empty string for the text; the count comes
     * from "total".
     */
    public PollOption(JSONObject poll) {
        optionId = poll.optInt("optionId");
        optionText = poll.optString("optionText");
        position = poll.optInt("position");
        totalVotes = poll.optInt("total");
    }

    /**
     * Reads in the order writeToParcel writes: id, text, position, votes.
     */
    public PollOption(Parcel in) {
        optionId = in.readInt();
        optionText = in.readString();
        position = in.readInt();
        totalVotes = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(optionId);
        dest.writeString(optionText);
        dest.writeInt(position);
        dest.writeInt(totalVotes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PollOption> CREATOR = new Creator<PollOption>() {
        @Override
        public PollOption createFromParcel(Parcel in) {
            return new PollOption(in);
        }

        @Override
        public PollOption[] newArray(int size) {
            return new PollOption[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // All four fields take part, so an option whose vote count changes no longer equals its
        // earlier copy, and its hashCode changes with it.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PollOption that = (PollOption) o;

        if (optionId != that.optionId) return false;
        if (position != that.position) return false;
        if (totalVotes != that.totalVotes) return false;
        return optionText.equals(that.optionText);
    }

    @Override
    public int hashCode() {
        int result = optionId;
        result = 31 * result + optionText.hashCode();
        result = 31 * result + position;
        result = 31 * result + totalVotes;
        return result;
    }

    /**
     * Poll.onContentUpdated uses this copy so two polls never share a mutable option.
     */
    public PollOption(PollOption option) {
        optionId = option.optionId;
        optionText = option.optionText;
        position = option.position;
        totalVotes = option.totalVotes;
    }
}
