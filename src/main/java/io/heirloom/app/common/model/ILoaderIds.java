/*
 * Holds twenty-one named integer IDs that together fill the range 0xC4FF to 0xC513 with no
 * repeats, so each name maps to a different value.
 */
package io.heirloom.app.common.model;

public interface ILoaderIds {
	public static final int NAVIGATION_DRAWER = 0xC4FF;
	public static final int PHOTOS = 0xC500;
	public static final int NOW_PLAYING = 0xC501;
	public static final int POSTS_FOR_CONVERSATION = 0xC502;
	public static final int CONVERSATIONS = 0xC503;
	public static final int ALBUMS = 0xC504;
	public static final int PHOTOS_FOR_ALBUM = 0xC505;
	public static final int PHOTOS_FOR_CONVERSATION = 0xC506;
	public static final int INVITATIONS_FOR_CONVERSATION = 0xC507;
    public static final int CONTACTS = 0xC509;
    public static final int CONTACT_METHODS_FOR_CONTACT = 0xC50A;
    public static final int PHOTOS_FOR_CREATE_POST_SESSION = 0xC50B;
    public static final int PHOTOS_FOR_POST = 0xC50C;
    public static final int SETTINGS_FOR_CONVERSATION = 0xC50D;
    public static final int CAMERA_ROLL_LAST_ADDED_IMAGE = 0xC50E;
    public static final int CAMERA_ROLL_IMAGE_PICKER = 0xC50F;
    public static final int REG_WALL = 0xC510;
    public static final int APP_OVERVIEW = 0xC511;
    public static final int USER_CONTACTS = 0xC512;
    public static final int CONNECTED_USERS = 0xC513;
    /**
     * Declared last but fills the 0xC508 gap between INVITATIONS_FOR_CONVERSATION and CONTACTS; a
     * new constant needs a value outside 0xC4FF..0xC513 to stay distinct.
     */
    public static final int PLATFORM_OPTIONS = 0xC508;
}
