/*
 * Holds one rendition of a video, with its URI, size, bit rate and purpose, built from JSON or
 * from given values and passed between Android components as a Parcelable. The JSON constructor
 * forces the URI to end in .mp4 unless it already ends in .mp4 or .m3u8. The Parcel constructor
 * must read fields in exactly the order writeToParcel writes them.
 */
package com.sellalia.common.network.content;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoVersion implements Parcelable {
    
    public String uri;
    public final int height;
    public final int width;
    public final int bitRate;
    public final String mediaPurpose;
    
    public VideoVersion(JSONObject json) throws JSONException {
        String uri = json.getString("uri");
        // The last dot is compared with the last slash so only a dot in the final path segment
        // counts as an extension: "a/b.flv" becomes "a/b.mp4", while "a.b/c" becomes "a.b/c.mp4".
        if (!uri.endsWith(".mp4") && !uri.endsWith(".m3u8")) {
            int extensionIndex = uri.lastIndexOf('.');
            int slashIndex = uri.lastIndexOf('/');
            if (extensionIndex > slashIndex) {
                uri = uri.substring(0, extensionIndex) + ".mp4";
            }
            else {
                uri = uri + ".mp4";
            }
        }
        this.uri = uri;
        // A missing height defaults to -1, whereas width and bit rate default to 0 and
        // mediaPurpose to "play".
        height = json.optInt("height", -1);
        width = json.optInt("width", 0);
        bitRate = json.optInt("bitRate", 0);
        mediaPurpose = json.optString("mediaPurpose", "play");
    }
    
    public VideoVersion(String uri, int height) {
        this(uri, height, 0);
    }
    
    /**
     * Versions built this way always have width 0 and purpose "play", and the URI is kept as
     * given.
     */
    public VideoVersion(String uri, int height, int bitRate) {
        this.uri = uri;
        this.height = height;
        this.width = 0;
        this.bitRate = bitRate;
        this.mediaPurpose = "play";
    }

    @Override
    public String toString() {
        return "VideoVersion{" + bitRate + ", " + width + "x" + height + 
                ", " + mediaPurpose + ", " + uri + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeInt(height);
        out.writeInt(width);
        out.writeInt(bitRate);
        out.writeString(mediaPurpose);
    }

    public static final Parcelable.Creator<VideoVersion> CREATOR = new Parcelable.Creator<VideoVersion>() {
        public VideoVersion createFromParcel(Parcel in) {
            return new VideoVersion(in);
        }

        public VideoVersion[] newArray(int size) {
            return new VideoVersion[size];
        }
    };

    public VideoVersion(Parcel in) {
        uri = in.readString();
        height = in.readInt();
        width = in.readInt();
        bitRate = in.readInt();
        mediaPurpose = in.readString();
    }
}
