/*
 * Represents a photo's owner as deserialized by Gson: numeric id, name, username, a pending-user
 * flag, and an avatar that is itself a complete nested Photo.
 */
package io.heirloom.app.content;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhotoOwner {
    @Expose
    @SerializedName("id")
    public int mId;
    @Expose
    @SerializedName("name")
    public String mName;
    @Expose
    @SerializedName("username")
    public String mUsername;
    @Expose
    @SerializedName("pending_user")
    public boolean mPendingUser;
    @Expose
    @SerializedName("avatar_photo")
    public Photo mAvatarPhoto;
}
