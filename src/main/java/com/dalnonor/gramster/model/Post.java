/*
 * Holds one feed post (its text, author fields, like count and item list) and makes it Parcelable
 * so it can travel as an Intent extra. writeToParcel writes the five plain fields and then
 * childList. The Parcel constructor, reached through CREATOR, reads them back in the same order,
 * and ChildPost's own CREATOR rebuilds each item.
 */
package com.dalnonor.gramster.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One post of the feed with its items (a single photo or video, or a carousel) in childList.
 */
public class Post implements Parcelable {

    private String description;
    private String userNickName;
    private String fullName;
    private String profileImgUrl;
    private int likeCount;
    /**
     * Public with no accessors; PostsAdapter reads its first element directly and copies it into
     * the Intent.
     */
    public List<ChildPost> childList;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public void setUserNickName(String userNickName) {
        this.userNickName = userNickName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getProfileImgUrl() {
        return profileImgUrl;
    }

    public void setProfileImgUrl(String profileImgUrl) {
        this.profileImgUrl = profileImgUrl;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    /**
     * Empty constructor for building a post field by field with the setters.
     */
    public Post(){}

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    protected Post(Parcel in) {
        description = in.readString();
        userNickName = in.readString();
        fullName = in.readString();
        profileImgUrl = in.readString();
        likeCount = in.readInt();
        // createTypedArrayList returns null when writeTypedList was given null, so a post sent
        // without items comes back with a null childList.
        childList = in.createTypedArrayList(ChildPost.CREATOR);
    }

    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A new field needs a read at the same position in the Parcel constructor, or every later
        // field is read from the wrong place.
        parcel.writeString(description);
        parcel.writeString(userNickName);
        parcel.writeString(fullName);
        parcel.writeString(profileImgUrl);
        parcel.writeInt(likeCount);
        parcel.writeTypedList(childList);
    }
}
