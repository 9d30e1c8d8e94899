/*
 * Carries one item of a post as a type code and two image URLs, and lets Android copy it between
 * components through a Parcel. Objects are filled through setters, or rebuilt by the Parcel
 * constructor via CREATOR.
 */
package com.dalnonor.gramster.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChildPost implements Parcelable {

    /**
     * These are the intended values for type. setType accepts any int, and an object built with
     * the no-argument constructor holds 0 until set.
     */
    public final static int TYPE_PHOTO = 1;
    public final static int TYPE_VIDEO = 2;

    private int type;
    private String croppedImageUrl;
    private String fullSizeImageUrl;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCroppedImageUrl() {
        return croppedImageUrl;
    }

    public void setCroppedImageUrl(String croppedImageUrl) {
        this.croppedImageUrl = croppedImageUrl;
    }

    public String getFullSizeImageUrl() {
        return fullSizeImageUrl;
    }

    public void setFullSizeImageUrl(String fullSizeImageUrl) {
        this.fullSizeImageUrl = fullSizeImageUrl;
    }

    public ChildPost(){}

    /**
     * Reads fields in the exact order writeToParcel writes them: cropped URL, full URL, then type.
     * Changing either order alone corrupts the restored object.
     */
    protected ChildPost(Parcel in) {
        croppedImageUrl = in.readString();
        fullSizeImageUrl = in.readString();
        type = in.readInt();
    }

    public static final Creator<ChildPost> CREATOR = new Creator<ChildPost>() {
        @Override
        public ChildPost createFromParcel(Parcel in) {
            return new ChildPost(in);
        }

        @Override
        public ChildPost[] newArray(int size) {
            return new ChildPost[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(croppedImageUrl);
        parcel.writeString(fullSizeImageUrl);
        parcel.writeInt(type);
    }
}
