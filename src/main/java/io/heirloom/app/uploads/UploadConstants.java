/*
 * Shared upload settings: path prefixes, a default chunk size of 262,144 bytes, S3 connection
 * limits and a 30-second socket timeout.
 */
package io.heirloom.app.uploads;

public class UploadConstants {

    public static final String UPLOADER_DEST_PREFIX = "uploads/";
    public static final int UPLOADER_CHUNK_SIZE_DEFAULT = 256 * 1024;

    public static final String S3_DEST_PREFIX = "android-uploads/";
    public static final int S3_MAX_CONNECTIONS = 5;
    public static final int S3_SOCKET_TIMEOUT = 30000;

    public static final String S3_STORAGE_KEY_SUFFIX = ".jpg";
}
