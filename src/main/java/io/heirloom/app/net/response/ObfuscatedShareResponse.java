/*
 * Holds a share's type string and the single photo it refers to, read from the type and photo
 * keys.
 */
package io.heirloom.app.net.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.content.Photo;

public class ObfuscatedShareResponse {
    @Expose
    @SerializedName("type")
    public String mType;

    @Expose
    @SerializedName("photo")
    public Photo mPhoto;
}
