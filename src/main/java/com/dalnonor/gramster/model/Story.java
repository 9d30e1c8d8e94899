/*
 * Holds one story page's type, media URLs, preview and optional viewer count, and makes it
 * Parcelable for Intent extras. writeToParcel and the Parcel constructor, reached through CREATOR,
 * must handle the fields in the same order. viewersCount is a boxed Integer, so a page without a
 * count can leave it null.
 */
package com.dalnonor.gramster.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One story page. The type is "image", "video", "broadcast" (a saved broadcast with separate
 * video and audio URLs) or "onAir" (a live broadcast with its viewer count).
 */
public class Story implements Parcelable {

    private String type;
    private String src;
    private String srcAudio;
    private String preview;
    private Integer viewersCount;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getSrcAudio() {
        return srcAudio;
    }

    public void setSrcAudio(String srcAudio) {
        this.srcAudio = srcAudio;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public Integer getViewersCount() {
        return viewersCount;
    }

    public void setViewersCount(Integer viewersCount) {
        this.viewersCount = viewersCount;
    }

    /**
     * Empty constructor; the tests build stories this way and fill them with the setters.
     */
    public Story(){}

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    protected Story(Parcel in) {
        type = in.readString();
        src = in.readString();
        srcAudio = in.readString();
        preview = in.readString();
        // readValue reads back the type tag that writeValue stored, so a null count survives the
        // round trip, which readInt could not carry.
        viewersCount = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Creator<Story> CREATOR = new Creator<Story>() {
        @Override
        public Story createFromParcel(Parcel in) {
            return new Story(in);
        }

        @Override
        public Story[] newArray(int size) {
            return new Story[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(type);
        parcel.writeString(src);
        parcel.writeString(srcAudio);
        parcel.writeString(preview);
        // writeValue rather than writeInt, because writeInt would unbox a null viewersCount and
        // throw.
        parcel.writeValue(viewersCount);
    }
}
