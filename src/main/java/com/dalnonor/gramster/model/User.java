/*
 * Holds a profile's name fields, picture URL, byline and three flags (verified, private and
 * followed) and makes it Parcelable; the tests pass it to AccountActivity as the "User" extra.
 * writeToParcel writes the four strings and then each flag as one byte, 1 for true and 0 for
 * false. The Parcel constructor, reached through CREATOR, reads them in the same order.
 */
package com.dalnonor.gramster.model;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {

    private String username;
    private String fullName;
    private String profilePicUrl;
    private String byLine;
    private boolean verified;
    /**
     * private is a Java keyword, so the field carries the is prefix while getPrivate and
     * setPrivate do not.
     */
    private boolean isPrivate;
    private boolean follow;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public String getByLine() {
        return byLine;
    }

    public void setByLine(String byLine) {
        this.byLine = byLine;
    }

    public boolean getVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean getPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public boolean getFollow() {
        return follow;
    }

    public void setFollow(boolean follow) {
        this.follow = follow;
    }

    /**
     * Empty constructor; the tests build users with it and fill them with the setters.
     */
    public User(){}

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    protected User(Parcel in) {
        username = in.readString();
        fullName = in.readString();
        profilePicUrl = in.readString();
        byLine = in.readString();
        // Any nonzero byte reads as true, while writeToParcel only ever writes 0 or 1.
        verified = in.readByte() != 0;
        isPrivate = in.readByte() != 0;
        follow = in.readByte() != 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(username);
        parcel.writeString(fullName);
        parcel.writeString(profilePicUrl);
        parcel.writeString(byLine);
        // Each flag becomes one byte. For example, verified true, isPrivate false and follow true
        // are written as 1, 0, 1, and the constructor turns them back into true, false, true.
        parcel.writeByte((byte) (verified ? 1 : 0));
        parcel.writeByte((byte) (isPrivate ? 1 : 0));
        parcel.writeByte((byte) (follow ? 1 : 0));
    }
}
