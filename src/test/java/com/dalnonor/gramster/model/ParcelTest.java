/*
 * Round-trips User, Story, Post and its ChildPost through an android.os.Parcel and compares their
 * fields after the trip. copy writes the value, rewinds, reads it back with the type's CREATOR,
 * and checks that reading consumed exactly the bytes written. A reader that skips or over-reads a
 * field therefore fails even when the compared fields match. Each model's fields are joined into
 * one string, so one assertion checks them all in order.
 */
package com.dalnonor.gramster.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The models travel between screens as extras, so each must come back whole from a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    private static <T> T copy(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Without rewinding, createFromParcel would start reading at the end of the written data.
        parcel.setDataPosition(0);
        T result = creator.createFromParcel(parcel);
        // Position equals size only if the reader took every byte the writer put in.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
        return result;
    }

    @Test
    public void userStoryAndPostComeBackWhole() {
        User user = new User();
        user.setUsername("lena.sky");
        user.setFullName("Lena Sky");
        user.setProfilePicUrl("pic");
        user.setByLine("1.2m followers");
        user.setVerified(true);
        user.setFollow(true);
        User userCopy = copy(user, User.CREATOR);
        assertEquals("lena.sky Lena Sky pic 1.2m followers", userCopy.getUsername() + " " + userCopy.getFullName()
                + " " + userCopy.getProfilePicUrl() + " " + userCopy.getByLine());
        assertTrue(userCopy.getVerified() && userCopy.getFollow());
        // Private was never set, so it must come back as false rather than taking some other
        // value.
        assertFalse(userCopy.getPrivate());

        Story story = new Story();
        story.setType("broadcast");
        story.setSrc("video");
        story.setSrcAudio("audio");
        story.setPreview("cover");
        story.setViewersCount(57);
        Story storyCopy = copy(story, Story.CREATOR);
        assertEquals("broadcast video audio cover 57", storyCopy.getType() + " " + storyCopy.getSrc() + " "
                + storyCopy.getSrcAudio() + " " + storyCopy.getPreview() + " " + storyCopy.getViewersCount());

        ChildPost child = new ChildPost();
        child.setType(ChildPost.TYPE_VIDEO);
        child.setCroppedImageUrl("small");
        child.setFullSizeImageUrl("large");
        Post post = new Post();
        post.setDescription("Morning light");
        post.setUserNickName("lena.sky");
        post.setFullName("Lena Sky");
        post.setProfileImgUrl("pic");
        post.setLikeCount(1520);
        // The child list is set directly, and the copy must rebuild it with its child inside.
        post.childList = Collections.singletonList(child);
        Post postCopy = copy(post, Post.CREATOR);
        assertEquals("Morning light lena.sky Lena Sky pic 1520", postCopy.getDescription() + " "
                + postCopy.getUserNickName() + " " + postCopy.getFullName() + " " + postCopy.getProfileImgUrl()
                + " " + postCopy.getLikeCount());
        ChildPost childCopy = postCopy.childList.get(0);
        // The video type constant appears as its int value 2 in the joined string.
        assertEquals("2 small large", childCopy.getType() + " " + childCopy.getCroppedImageUrl() + " "
                + childCopy.getFullSizeImageUrl());
    }
}
