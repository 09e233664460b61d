/*
 * Keeps photos, albums, conversations and invitations in step between a local content provider,
 * image files on disk and a remote server. Remote operations all take one path: obtain a
 * RequestBuilder from AppHandles, build a Volley request (usually given a
 * ContentProviderOperationsListener bound to the context), then add it to the shared RequestQueue,
 * so results arrive later through the caller's listeners. Local work reads and writes provider
 * rows through a ContentResolver and writes JPEG files into a library directory, which is on
 * external storage when it is mounted and in the app's files directory otherwise. Each photo's
 * file names derive from its storage key: the original is the key itself, the preview is prefixed
 * and the thumbnail is suffixed. Because file writes end with updatePhoto, which addresses the row
 * by mId, a photo needs a row and a storage key, as reservePhoto creates them, before any import
 * or write method is called.
 */
package io.heirloom.app.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.BaseActivity;
import io.heirloom.app.authentication.LoginManager;
import io.heirloom.app.authentication.User;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.common.FileHelper;
import io.heirloom.app.common.NotImplementedYetException;
import io.heirloom.app.common.UriFallbackUtils;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.common.model.IContentProviderModel;
import io.heirloom.app.conversations.CreateConversationConfig;
import io.heirloom.app.conversations.Invitation;
import io.heirloom.app.images.BitmapUtils;
import io.heirloom.app.images.CacheBitmapUtils;
import io.heirloom.app.images.NetworkOrLocalImageView;
import io.heirloom.app.images.SaveToGalleryUtil;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.net.response.AlbumResponse;
import io.heirloom.app.net.response.AlbumsListResponse;
import io.heirloom.app.net.response.ConversationPostResponse;
import io.heirloom.app.net.response.ConversationResponse;
import io.heirloom.app.net.response.EmptyResponse;
import io.heirloom.app.net.response.InvitationResponse;
import io.heirloom.app.net.response.PhotosListResponse;
import io.heirloom.app.net.response.PostCommentResponse;
import io.heirloom.app.net.response.ShareResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

/**
 * This is the class that you should go through most of the time to manage photos and conversations.
 * It sends the remote requests and takes care of writing the appropriate files to disk for you.
 * You can think of it as a facade that interfaces to all the various factors needed for a Heirloom
 * client.
 * <p/>
 * The majority of the methods contained within the class return false/null when an error
 * occurs, or throw exceptions - it's up to the calling consumer to display the appropriate
 * error message.
 */
public class PhotoLibrary {

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = PhotoLibrary.class.getSimpleName();
    /**
     * Name of the subdirectory created under the top-level storage directory; clear removes this
     * whole directory, so every file written here shares its lifetime.
     */
    private static final String PHOTO_LIBRARY_DIR_NAME = "Heirloom";
    /**
     * JPEG quality for originals written from a Bitmap; writeFileForPhoto also starts from it, but
     * each valid file type replaces it.
     */
    private static final int DEFAULT_COMPRESSION_QUALITY = 95;
    /**
     * Previews are re-encoded at this lower quality; they are also the files registered in the
     * media store.
     */
    private static final int PREVIEW_COMPRESSION_QUALITY = 75;
    /**
     * Prepended to the storage key, so key "k.jpg" gives the preview file name "preview_k.jpg".
     */
    private static final String PREVIEW_PREFIX = "preview_";
    /**
     * Appended after the key's extension, so key "k.jpg" gives the thumbnail file name
     * "k.jpg__thumb".
     */
    private static final String THUMBNAIL_SUFFIX = "__thumb";
    /**
     * Same quality as previews; thumbnails are also put into the bitmap cache in
     * scaleBitmapToThumbnailAndSave.
     */
    private static final int THUMBNAIL_COMPRESSION_QUALITY = 75;

    /**
     * Empties the local database and any files written to disk
     */
    public void clear(Context context) {
        // Both branches below assign this, so the loop always has an array to walk.
        Uri[] uris = null;
        // The signed-in user decides whether the user-scoped tables can be cleared, since their
        // URIs need that user's id.
        User user = AppHandles.getLoginManager(context).queryForAuthenticatedUser(context);
        if (user != null) {
            int userId = user.mUserId;
            uris = new Uri[]{
                    PhotosContentProvider.buildContentUriPhotos(),
                    PhotosContentProvider.buildContentUriConversations(),
                    PhotosContentProvider.buildContentUriPosts(),
                    PhotosContentProvider.buildContentUriAlbums(),
                    PhotosContentProvider.buildContentUriAlbumsPhotos(),
                    PhotosContentProvider.buildContentUriUserPhotos(userId),
                    PhotosContentProvider.buildContentUriUserAlbums(userId),
                    PhotosContentProvider.buildContentUriUserConversations(userId),
                    PhotosContentProvider.buildContentUriInvitations(),
            };
        } else {
            // With no authenticated user only the five shared tables are cleared; rows in
            // user-scoped tables stay untouched.
            uris = new Uri[]{
                    PhotosContentProvider.buildContentUriPhotos(),
                    PhotosContentProvider.buildContentUriConversations(),
                    PhotosContentProvider.buildContentUriPosts(),
                    PhotosContentProvider.buildContentUriAlbums(),
                    PhotosContentProvider.buildContentUriAlbumsPhotos(),
            };
        }

        // Each URI gets a delete with no selection, which empties that table.
        ContentResolver cr = context.getContentResolver();
        for (Uri uri : uris) {
            // null deletes everything
            cr.delete(uri, null, null);
        }

        // Runs after the rows are gone, removing originals, previews and thumbnails together;
        // media store rows added for previews are not deleted by this method.
        deleteLibraryDirectory(context);
    }

    /**
     * Utility designed to dump all relevant data from all relevant tables
     */
    public void dump(Context context, String logTag, String prefix) {
        // Sections are logged in this order; the three user-scoped ones write nothing when no user
        // is authenticated.
        dumpPhotos(context, logTag, prefix);
        dumpUserPhotos(context, logTag, prefix);
        dumpAlbums(context, logTag, prefix);
        dumpUserAlbums(context, logTag, prefix);
        dumpConversations(context, logTag, prefix);
        dumpUserConversations(context, logTag, prefix);
        dumpInvitations(context, logTag, prefix);
    }

    /**
     * Logs a short summary of every row in the photos table.
     */
    public static void dumpPhotosSummary(Context context, String logTag) {
        // Stays null if the query throws, in which case only the error is logged and the summary
        // is skipped.
        Cursor cursor = null;
        try {
            Uri uri = PhotosContentProvider.buildContentUriPhotos();
            // Column order here fixes the cursor indices 0 to 3 read in the loop below.
            String[] projection = {
                    "_id",
                    "photo_id",
                    "processing_state",
                    "uri_thumbnail_local",
            };
            String selection = null;
            // An empty argument array goes with the null selection, so no placeholders are bound.
            String[] selectionArgs = new String[0];
            String sortOrder = null;
            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(
                    uri,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder);
        } catch (Exception e) {
            Log.e(logTag, "Error querying photo DB: " + e);
        }

        if (cursor != null) {
            // The whole summary is built into one string so it goes out in a single log call.
            String msg = "Photo DB has " + cursor.getCount() + " rows:";

            // One line per row; with two rows the message is the header plus two indented lines.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                msg += "\n  id = " + cursor.getInt(0);
                msg += " photoId = " + cursor.getInt(1);
                msg += " processingState = " + cursor.getString(2);
                msg += " thumbnailLocal = " + cursor.getString(3);
            }

            Log.d(logTag, msg);
            // The cursor is closed only after the whole message has been logged.
            cursor.close();
        }
    }

    /**
     * Logs a short summary of every user photo row of the authenticated user.
     */
    public static void dumpUserPhotosSummary(Context context, String logTag) {
        Cursor cursor = null;
        try {
            LoginManager loginManager = AppHandles.getLoginManager(context);
            User user = loginManager.queryForAuthenticatedUser(context);

            // A null user makes this line throw inside the try, so that case is logged as a query
            // error and no summary follows.
            Uri uri = PhotosContentProvider.buildContentUriUserPhotos(user.mUserId);
            // The photo id column is qualified with the UserPhoto table name; cursor index 0 is
            // this column and index 1 is user_id.
            String[] projection = {
                    new UserPhoto().getTableName() + ".photo_id",
                    "user_id",
            };
            String selection = null;
            String[] selectionArgs = new String[0];
            String sortOrder = null;
            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(
                    uri,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder);
        } catch (Exception e) {
            // Any failure, including a missing user, ends here and leaves the cursor null.
            Log.e(logTag, "Error querying user photo DB: " + e);
        }

        if (cursor != null) {
            // Header gives the row count before each row's photo and user ids.
            String msg = "UserPhoto DB has " + cursor.getCount() + " rows:";

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                msg += "\n";
                msg += "  photoId = " + cursor.getInt(0);
                msg += "  userId = " + cursor.getInt(1);
            }

            Log.d(logTag, msg);
            cursor.close();
        }
    }

    /**
     * Reserves a Photo by creating an empty row in the database. Use this when receiving image
     * data asynchronously (e.g. via ACTION SEND) and you need a row to bind it to.
     */
    public Photo reservePhoto(Context context) {
        // Stays null only if the storage key comes back empty; then no row is inserted.
        Photo photo = null;

        // The key becomes the original's file name and the base for the preview and thumbnail
        // names, so it has to be set before the row exists.
        String storageKey = createRandomStorageKey();
        if (!TextUtils.isEmpty(storageKey)) {
            photo = new Photo();
            photo.mStorageKey = storageKey;
            photo.mCreatedAtDate = new Date();
            // Left null; the taken date is filled in later if the image data supplies it.
            photo.mTakenDate = null; // we will set this later if we can get the data

            // Inserts the row with the values set so far; the provider returns the new row's URI.
            Uri photoUri = createRowForPhoto(context, photo);
            // The trailing id of the returned URI becomes mId, which updatePhoto and
            // deleteRowForPhoto later use to address this row; the long is narrowed to int.
            photo.mId = (int) ContentUris.parseId(photoUri);
        }

        return photo;
    }

    /**
     * Returns the file path of the camera roll image, or null if it could not be found.
     */
    private String getFileUriForCameraRollId(Context context, long cameraRollImageId) {
        // Holds the media store's DATA column, a filesystem path rather than a URI string, or null
        // when no image has this id.
        String retVal = null;

        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        String[] projection = {MediaStore.Images.ImageColumns.DATA};
        // The id is a long, so concatenating it puts only digits and an optional minus sign into
        // the selection.
        String selection = "_id=" + cameraRollImageId;

        try {
            cursor = cr.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    null,
                    null);
            // Only the first matching row is read; a null cursor or no match leaves the result
            // null.
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                retVal = cursor.getString(columnIndex);
            }
        } finally {
            // The cursor is closed even if the column lookup throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return retVal;
    }

    /**
     * Imports the provided cameraRollImageId as the original local file for photo.
     * orientation should be set to the original rotational EXIF value for the image.
     * Returns true if the photo was successfully updated, false otherwise.
     */
    public boolean importCameraRollImage(
            Context context,
            long cameraRollImageId,
            int orientation,
            Photo photo) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        // Negative ids are rejected; zero passes through to the lookup.
        if (cameraRollImageId < 0) {
            throw new IllegalArgumentException("cameraRollImageId");
        }

        if (photo == null) {
            throw new IllegalArgumentException("photo");
        }

        // No file is copied: the row points at the media store's own file, and a failed lookup
        // stores null; mRotation is left as it was.
        photo.mUriOriginalLocal = getFileUriForCameraRollId(context, cameraRollImageId);
        photo.mOrientation = orientation;
        // Success means the provider reported at least one updated row; an mId with no row gives
        // false.
        int updated = updatePhoto(context, photo);
        return updated > 0;
    }

    /**
     * Imports the provided byte array as the original local file for photo.
     * orientation should be set to the original rotational EXIF value for the image.
     * Returns true if the photo's file was successfully set and updated.
     */
    public boolean importBytesForPhoto(Context context, byte[] data, int orientation, Photo photo)
            throws IOException {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        // Unlike importCameraRollImage, the id to use comes from photo.mStorageKey, so the photo
        // must already carry a key.
        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        if (photo == null) {
            throw new IllegalArgumentException("photo");
        }

        // Writes the bytes unchanged into the library directory under the storage key; an
        // IOException propagates to the caller.
        String pathToFile = writeFileForBytes(context, photo.mStorageKey, data);
        // Because the bytes are written as-is, any EXIF orientation survives and can be read back
        // here; the orientation argument is stored separately.
        int rotation = getImageRotationFromFile(pathToFile);
        // Rotation from the file and the caller's orientation go to the row together.
        return checkFileAndUpdatePhoto(context, pathToFile, orientation, rotation, photo);
    }

    /**
     * Imports the provided Bitmap as the original local file for photo. orientation should be set
     * to the original rotational EXIF value for the image. Returns true if the photo's file was
     * successfully set and updated.
     */
    public boolean importBitmapForPhoto(
            Context context,
            Bitmap bitmap,
            int orientation,
            Photo photo) throws IOException {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap");
        }

        if (photo == null) {
            throw new IllegalArgumentException("photo");
        }
        
        // Compresses the bitmap as JPEG at quality 95 into the file named by the storage key,
        // replacing any file of that name.
        String pathToFile = writeFileForBitmap(
                context,
                photo.mStorageKey,
                bitmap);

        // Rotation is recorded as 0 since a Bitmap carries no EXIF orientation for the written
        // JPEG to pick up.
        return checkFileAndUpdatePhoto(context, pathToFile, orientation, 0, photo);
    }

    /**
     * given a path to a file on disk return how much it is rotated
     * @param pathToFile - the path to the file to check.
     * @return the amount of rotation in degrees (0, 90, 180, 270).
     */
    public static int getImageRotationFromFile(String pathToFile) {
        // Stays 0 for normal, flipped or transposed orientations, and when the file cannot be
        // read.
        int rotation = 0;
        try {
            ExifInterface exifInterfaceFromFile = new ExifInterface(pathToFile);
            // A missing orientation tag reads as 1, the normal orientation, which maps to no
            // rotation.
            int orientation = exifInterfaceFromFile.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            // Only the three pure rotations are mapped; for example ORIENTATION_ROTATE_270 gives
            // 270.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (Exception ex) {
            // safe to drop on the floor
        }
        // Always one of 0, 90, 180 or 270.
        return rotation;
    }

    /**
     * given a bitmap and a degree of rotation return a rotated bitmap.
     *
     * @param bitmapIn - the bitmap to be rotated
     * @param rotation - the rotation in degrees
     * @return a rotated bitmap.
     */
    public static Bitmap rotateBitmap(Bitmap bitmapIn, int rotation) {
        // A fresh matrix, so the only transform applied is the rotation below.
        Matrix matrix = new Matrix();

        // Rotation about the origin; createBitmap computes the rotated bounds, so a 400x300 bitmap
        // rotated by 90 comes back 300x400.
        matrix.postRotate(rotation);

        // Covers the whole source and filters while transforming; bitmapIn is not recycled here,
        // so the caller still owns it.
        return Bitmap.createBitmap(bitmapIn, 0, 0,
                bitmapIn.getWidth(), bitmapIn.getHeight(),
                matrix, true);
    }

    /**
     * Returns false if pathToFile is empty, otherwise will
     * update the photo record.
     *
     * @param context - the context used to reach the database
     * @param pathToFile - fully qualified path to the file
     * @param orientation - user selected orientation
     * @param rotation - the rotation of the file in degrees
     * @param photo - the photo record to be updated
     * @return success code
     */
    private boolean checkFileAndUpdatePhoto(Context context, String pathToFile, int orientation, int rotation, Photo photo) throws IOException {
        // False unless both the path and its URI form are non-empty and the update touches a row.
        boolean retVal = false;

        // An empty path returns false before any field of photo is changed.
        if (!TextUtils.isEmpty(pathToFile)) {

            String uriOriginalLocal = uriStringFromPath(pathToFile);
            if (!TextUtils.isEmpty(uriOriginalLocal)) {
                // The caller's photo object is changed before the update, so it holds the new
                // values even when no row is updated.
                photo.mUriOriginalLocal = uriOriginalLocal;
                photo.mOrientation = orientation;
                photo.mRotation = rotation; // the rotation of the file
                int updated = updatePhoto(context, photo);

                // At least one updated row counts as success.
                retVal = (updated > 0);
            }
        }

        return retVal;
    }

    /**
     * Returns an int[] of photo IDs for each content ID in contentIds such that each element in
     * retVal is the photo ID whose content ID matched contentIds at that index. For any items in
     * contentIds that could not be matched with an id from our database the value is set to zero.
     */
    public int[] getPhotoIdsForContentIds(Context context, Collection<Long> contentIds) {
        // Null rather than an empty array is returned when contentIds is empty.
        int[] retVal = null;

        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        if (contentIds == null) {
            throw new IllegalArgumentException("contentIds");
        }

        if (contentIds.size() > 0) {
            // Every requested id is seeded with 0 so ids with no matching row come out as 0;
            // duplicate ids share one map entry.
            HashMap<Long, Integer> photoIdsByContentId = new HashMap<Long, Integer>();
            for (Long contentId : contentIds) {
                photoIdsByContentId.put(contentId, 0);
            }

            Cursor cursor = null;
            try {
                Uri uri = PhotosContentProvider.buildContentUriPhotos();
                ContentResolver cr = context.getContentResolver();
                // Reads the whole photo table with no selection and filters in memory against the
                // map.
                cursor = cr.query(
                        uri,
                        null,
                        null,
                        null,
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    // The content id is the local row _id, and the value returned for it is that
                    // row's photo_id.
                    int idColumnIndex = cursor.getColumnIndexOrThrow("_id");
                    int photoIdColumnIndex = cursor.getColumnIndexOrThrow("photo_id");
                    do {
                        long contentId = cursor.getLong(idColumnIndex);
                        // Rows not asked about are skipped, so the map never gains keys beyond the
                        // requested ids.
                        if (photoIdsByContentId.containsKey(contentId)) {
                            int photoId = cursor.getInt(photoIdColumnIndex);
                            photoIdsByContentId.put(contentId, photoId);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // One slot per element of contentIds, in its iteration order, duplicates included.
            retVal = new int[contentIds.size()];

            int i = 0;
            for (Long contentId : contentIds) {
                // For ids [5, 9] where row 5 has photo_id 42 and no row 9 exists, the result is
                // [42, 0].
                retVal[i] = photoIdsByContentId.get(contentId);
                ++i;
            }
        }

        return retVal;
    }

    /**
     * Sends a request to create a new conversation remotely.
     * <p/>
     * This method is asynchronous so the conversation will not get a remote ID until the
     * remote request completes.
     */
    public void createConversation(
            Context context,
            CreateConversationConfig config,
            Response.Listener<ConversationResponse> successListener,
            Response.ErrorListener errorListener) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        if (config == null) {
            throw new IllegalArgumentException("config");
        }

        // Stays null when the builder throws for an unauthenticated user, which skips enqueueing
        // below.
        Request request = null;
        RequestBuilder builder = AppHandles.getRequestBuilder(context);
        try {
            // The builder also receives a ContentProviderOperationsListener bound to this context
            // alongside the caller's listeners.
            request = builder.buildRequestPostConversations(
                    context,
                    config,
                    successListener,
                    errorListener,
                    new ContentProviderOperationsListener(context));
        } catch (UserNotAuthenticatedException e) {
            // An unauthenticated user is shown the exception through the activity behind the
            // context instead of having it thrown to the caller.
            BaseActivity activity = BaseActivity.from(context);
            activity.showException(e);
        }

        // The method returns before the request finishes; success and error arrive later through
        // the listeners.
        if (request != null) {
            RequestQueue rq = AppHandles.getRequestQueue(context);
            rq.add(request);
        }
    }

    /**
     * Removes the user as a remote member from conversation.
     */
    public void leaveConversation(
            Context context,
            Conversation conversation,
            Response.Listener<EmptyResponse> successListener,
            Response.ErrorListener errorListener) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        if (conversation == null) {
            throw new IllegalArgumentException("conversation");
        }

        Request request = null;
        RequestBuilder builder = AppHandles.getRequestBuilder(context);
        try {
            // Follows the same build, report and enqueue steps as createConversation, with the
            // conversation as the request's subject.
            request = builder.buildRequestPostConversationLeave(
                    context,
                    conversation,
                    successListener,
                    errorListener,
                    new ContentProviderOperationsListener(context));
        } catch (UserNotAuthenticatedException e) {
            BaseActivity activity = BaseActivity.from(context);
            activity.showException(e);
        }

        if (request != null) {
            RequestQueue rq = AppHandles.getRequestQueue(context);
            rq.add(request);
        }
    }

    /**
     * Updates the name of the conversation
     */
    public void editConversationName(
            Context context,
            Conversation conversation,
            String newConversationName,
            Response.Listener<ConversationResponse> listener,
            Response.ErrorListener errorListener) {
        // No argument checks are made here; context, conversation and name go straight to the
        // builder.
        Request request = null;
        RequestBuilder builder = AppHandles.getRequestBuilder(context);
        try {
            // The new name is handed to a PUT request for the conversation, together with a
            // provider operations listener.
            request = builder.buildRequestPutConversationName(
                    context,
                    conversation,
                    newConversationName,
                    listener,
                    errorListener,
                    new ContentProviderOperationsListener(context));
        } catch (UserNotAuthenticatedException e) {
            BaseActivity activity = BaseActivity.from(context);
            activity.showException(e);
        }

        if (request != null) {
            RequestQueue rq = AppHandles.getRequestQueue(context);
            rq.add(request);
        }
    }

    /**
     * Marks the conversation as closed such that no more posts may be added.
     */
    public void closeConversation(
            Context context,
            Conversation conversation,
            Response.Listener<EmptyResponse> successListener,
            Response.ErrorListener errorListener) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        if (conversation == null) {
            throw new IllegalArgumentException("conversation");
        }

        Request request = null;
        RequestBuilder builder = AppHandles.getRequestBuilder(context);
        try {
            // Same pattern as leaveConversation; only the builder method differs.
            request = builder.buildRequestPostConversationClose(
                    context,
                    conversation,
                    successListener,
                    errorListener,
                    new ContentProviderOperationsListener(context));
        } catch (UserNotAuthenticatedException e) {
            BaseActivity activity = BaseActivity.from(context);
            activity.showException(e);
        }

        if (request != null) {
            RequestQueue rq = AppHandles.getRequestQueue(context);
            rq.add(request);
        }
    }

    /**
     * Save a photo to the device's camera roll. The photo is retrieved from wherever it
     * exists at the highest quality possible.
     */
    public void savePhotoToCameraRoll(Context context, Photo photo) {
        // Null arguments end the call quietly instead of throwing, unlike the remote-request
        // methods.
        if (context == null) {
            return;
        }

        if (photo == null) {
            return;
        }

        // Picks the best available source in getUriForPhoto's order; an empty result means nothing
        // is saved and no message shown.
        String url = getUriForPhoto(photo);
        if (!TextUtils.isEmpty(url)) {
            // The view is never attached to a layout; it serves only to load the image, and the
            // override catches any bitmap handed to it instead of drawing it.
            NetworkOrLocalImageView networkOrLocalImageView = new NetworkOrLocalImageView(context) {
                @Override
                public void setImageBitmap(Bitmap bitmap) {
                    // A null bitmap is ignored, so a failed load gives no feedback.
                    if (bitmap != null) {
                        // Inserted with no title or description; a non-empty returned value is
                        // taken as success.
                        String url = SaveToGalleryUtil.insertImage(context.getContentResolver(),
                                bitmap, null, null);

                        if (!TextUtils.isEmpty(url)) {
                            // Only success shows a toast; a failed insert stays silent.
                            Toast.makeText(context, R.string.add_photo_to_device_success,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            };

            // Starts the load that ends in setImageBitmap above.
            networkOrLocalImageView.setImageUrl(url);
        }
    }

    /**
     * Returns the highest quality image URI available for photo.
     */
    public String getUriForPhoto(Photo photo) {
        String retVal;

        // Order sets priority: remote original, then local preview, local original, then the small
        // image.
        String[] values = new String[] {
                photo.mUriOriginalRemote,
                photo.mUriPreviewLocal,
                photo.mUriOriginalLocal,
                photo.mUriImageSmall,
        };

        UriFallbackUtils fallbackUtils = new UriFallbackUtils();
        // The choice among the candidates is left to UriFallbackUtils; a null photo fails on the
        // array above.
        retVal = fallbackUtils.findFallback(values);

        return retVal;
    }

    /**
     * Marks all of the posts in the conversation as being read
     */
    public void readConversation(
            Context context,
            Conversation conversation,
            Date readDate,
            Response.Listener<EmptyResponse> successListener,
            Response.ErrorListener errorListener) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        if (conversation == null) {
            throw new IllegalArgumentException("conversation");
        }

        // The read date is required because it is sent with the request.
        if (readDate == null) {
            throw new IllegalArgumentException("readDate");
        }

        Request request = null;
        RequestBuilder builder = AppHandles.getRequestBuilder(context);
        try {
            // Builds the mark-read request for the given date; an unauthenticated user is reported
            // through the activity, as elsewhere.
            request = builder.buildRequestPostConversationRead(
                    context,
                    conversation,
                    readDate,
                    successListener,
                    errorListener,
                    new ContentProviderOperationsListener(context));
        } catch (UserNotAuthenticatedException e) {
            BaseActivity activity = BaseActivity.from(context);
            activity.showException(e);
        }

        if (request != null) {
            RequestQueue rq = AppHandles.getRequestQueue(context);
            rq.add(request);
        }
    }

    /**
     * Returns the local conversation row whose remote conversation_id matches, or null when none
     * exists.
     */
    public Conversation queryConversationForConversationId(Context context, int conversationId) {
        Conversation retVal = null;

        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        try {
            Uri uri = PhotosContentProvider.buildContentUriConversations();
            // The int is concatenated into the selection, so only digits and an optional minus
            // sign can appear.
            String selection = "conversation_id=" + conversationId;
            cursor = cr.query(
                    uri,
                    null,
                    selection,
                    null,
                    null);
            // Only the first matching row is turned into a model.
            if (cursor != null && cursor.moveToFirst()) {
                retVal = ContentProviderModelUtils.fromCursor(
                        cursor,
                        Conversation.class);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retVal;
    }

    /**
     * Adds the provided invitations as remote members of conversation.
     */
    public void addInvitationToConversation(
            Context context,
            Collection<Invitation> invitations,
            Conversation conversation,
            Response.Listener<InvitationResponse[]> listener,
            Response.ErrorListener errorListener) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        // A null collection and an empty one are rejected with the same message.
        if (invitations == null) {
            throw new IllegalArgumentException("invitations");
        } else if (invitations.size() <= 0) {
            throw new IllegalArgumentException("invitations");
        }

        if (conversation == null) {
            throw new IllegalArgumentException("conversation");
        }

        Request request = null;
        RequestBuilder builder = AppHandles.getRequestBuilder(context);
        try {
            // All invitations go in one request against the conversation.
            request = builder.buildRequestPostConversationInvitations(
                    context,
                    conversation,
                    invitations,
                    listener,
                    errorListener,
                    new ContentProviderOperationsListener(context));
        } catch (UserNotAuthenticatedException e) {
            BaseActivity activity = BaseActivity.from(context);
            activity.showException(e);
        }

        if (request != null) {
            RequestQueue rq = AppHandles.getRequestQueue(context);
            rq.add(request);
        }
    }

    /**
     * Add a conversationPost object with the photos with the given photoIds to
     * the provided conversation.
     */
    public void createPhotosPost(Context context,
                                 Conversation conversation,
                                 ConversationPost post,
                                 int[] photoIds,
                                 Response.Listener<ConversationPostResponse> successListener,
                                 Response.ErrorListener errorListener) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        if (conversation == null) {
            throw new IllegalArgumentException("conversation");
        }

        if (post == null) {
            throw new IllegalArgumentException("post");
        }

        // photoIds is not checked here and is passed to the builder as given.
        Request request = null;
        RequestBuilder builder = AppHandles.getRequestBuilder(context);
        try {
            // The post and the ids of its photos travel in one request to the conversation.
            request = builder.buildRequestPostConversationPosts(
                    context,
                    conversation,
                    post,
                    photoIds,
                    successListener,
                    errorListener,
                    new ContentProviderOperationsListener(context));
        } catch (UserNotAuthenticatedException e) {
            BaseActivity activity = BaseActivity.from(context);
            activity.showException(e);
        }

        if (request != null) {
            RequestQueue rq = AppHandles.getRequestQueue(context);
            rq.add(request);
        }

    }

    /**
     * Given a preview bitmap and a partly filled in photo object,
     * call the appropriate methods to scale the bitmap and create other size representations
     * and cache and files and write out this info to the provided photo's columns.
     */
    public static Bitmap scaleBitmapToThumbnailAndSave(
            Context context,
            Photo photo,
            Bitmap bigBitmap) {
        Bitmap thumbnailBitmap = null;

        // A null photo means nothing is written and null is returned.
        if (photo != null) {
            // A key is assigned if missing, so the file names below can be built from it.
            if (TextUtils.isEmpty(photo.mStorageKey)) {
                photo.mStorageKey = createRandomStorageKey();
            }

            // The photo's orientation is passed to the scaler along with the full bitmap.
            thumbnailBitmap = BitmapUtils.scaleBitmapToThumbnail(
                    context,
                    photo.mOrientation,
                    bigBitmap);

            // If scaling yields nothing, no file is written and the row is not updated.
            if (thumbnailBitmap != null) {
                // Has to run before the cache call, since it sets mUriThumbnailLocal, the key the
                // cache uses.
                writeThumbnailForPhoto(context, thumbnailBitmap, photo);
                CacheBitmapUtils cache = new CacheBitmapUtils();
                // Caches the thumbnail under its local file URI so later lookups by that URI need
                // not decode the file.
                cache.putBitmap(context, photo.mUriThumbnailLocal, thumbnailBitmap);
                // The preview is written from the full-size bitmap, not the thumbnail, and is
                // registered in the media store; the boolean results of both writes are not
                // checked.
                writePreviewForPhoto(context, bigBitmap, photo);

                // Persists the photo once more with the thumbnail and preview URIs and any storage
                // key assigned above.
                updatePhoto(context, photo);
            }
        }

        // The scaled bitmap is returned to the caller, which can show it right away.
        return thumbnailBitmap;
    }

    /**
     * Convenience function around writeFileForPhoto for thumbnails only. The photo is
     * updated with the new thumbnail's URI as well as written to the provided context's database.
     */
    public static boolean writeThumbnailForPhoto(Context context, Bitmap bitmap, Photo photo) {
        // Writes storageKey plus the thumbnail suffix at quality 75 and updates the row.
        return writeFileForPhoto(context, bitmap, photo, IPhotoFileTypes.THUMBNAIL);
    }

    /**
     * Convenience function around writeFileForPhoto for preview only. The photo is
     * updated with the new preview's URI as well as written to the provided context's database.
     */
    public static boolean writePreviewForPhoto(Context context, Bitmap bitmap, Photo photo) {
        // Writes the preview prefix plus storageKey at quality 75, registers it in the media store
        // and updates the row.
        return writeFileForPhoto(context, bitmap, photo, IPhotoFileTypes.PREVIEW);
    }

    /**
     * Use this very carefully - this will manufacture files and update the row for you. Only use
     * this if you know what you're doing in regards to Heirloom file handling.
     *
     * @param context - the context used to reach the file system and the database
     * @param bitmap - the bitmap you want to write to disk
     * @param photo - the model for the bitmap, must supply valid
     * @param photoFileType - the type of file you want to write
     * @return true on success, false otherwise.
     */
    public static boolean writeFileForPhoto(Context context,
                                            Bitmap bitmap,
                                            Photo photo,
                                            int photoFileType) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap");
        }
        if (photo == null) {
            throw new IllegalArgumentException("photo");
        }

        // startPost returns an id that endPost takes back at the end, bracketing the file work on
        // the timeline.
        long postId = AppHandles.getTimeLine(context).startPost("PhotoLibrary.writeFileForPhoto");

        // Creates the library directory if needed; the mkdirs result is not checked.
        File libraryDirectory = createLibraryDirectory(context);
        File file = null;
        // Replaced in each valid case of the switch below.
        int compressionQuality = DEFAULT_COMPRESSION_QUALITY;
        switch (photoFileType) {
            case IPhotoFileTypes.THUMBNAIL:
                // Thumbnail path, e.g. key "k.jpg" gives "<library>/k.jpg__thumb".
                file = buildThumbnailFileForStorageKey(libraryDirectory, photo.mStorageKey);
                compressionQuality = THUMBNAIL_COMPRESSION_QUALITY;
                break;
            case IPhotoFileTypes.PREVIEW:
                // Preview path, e.g. key "k.jpg" gives "<library>/preview_k.jpg".
                file = buildPreviewFileForStorageKey(libraryDirectory, photo.mStorageKey);
                compressionQuality = PREVIEW_COMPRESSION_QUALITY;
                break;
            default:
                // Any other type value is rejected before anything is written.
                throw new IllegalArgumentException("photoFileType");
        }
        boolean retVal = false;
        // Only an IOException becomes a false result; other exceptions propagate.
        try {
            writeBitmapToFile(
                    file,
                    bitmap,
                    compressionQuality);
            retVal = true;
        } catch (IOException e) {
            // just continue
        }

        // regardless of success or fail set the URI to the file's path
        switch (photoFileType) {
            // No default case is needed, since an invalid type has already thrown.
            case IPhotoFileTypes.THUMBNAIL:
                photo.mUriThumbnailLocal = uriStringFromPath(file.getAbsolutePath());
                break;
            case IPhotoFileTypes.PREVIEW:
                photo.mUriPreviewLocal = uriStringFromPath(file.getAbsolutePath());
                break;
        }

        // If we are saving a preview, also add it to the
        // mediastore so that it shows up when the user
        // browses the camera roll.
        if (photoFileType == IPhotoFileTypes.PREVIEW) {
            try {
                // The date taken is the time of this call in milliseconds, not when the photo was
                // captured.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                // DATA holds the file's absolute path, the value deleteLocalFileFromMediaStore
                // later matches to find this row.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                ContentResolver cr = context.getContentResolver();
                // Runs whether or not the write above succeeded, and adds a new media store row
                // each time a preview is written.
                cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                // failing to register in the media store is ignored
            }
        }

        // Saves the new URI to the row addressed by mId, which the photo must already have.
        updatePhoto(context, photo);

        AppHandles.getTimeLine(context).endPost(postId);

        // True only if the bitmap was written without an IOException; the media store and update
        // results do not affect it.
        return retVal;
    }

    /**
     * Remove the photo from the remote album. This will also remove the local relationship
     * after the remote one has been successfully saved.
     */
    public void removePhotoFromAlbum(
            Context context,
            Photo photo,
            Album album,
            Response.Listener<EmptyResponse> successListener,
            Response.ErrorListener errorListener) throws UserNotAuthenticatedException {
        // Uses the photo's remote mPhotoId and the album's remote mAlbumId; authentication errors
        // propagate to the caller.
        int[] photoIds = new int[]{photo.mPhotoId};
        removePhotosFromAlbum(context, photoIds, album.mAlbumId, successListener, errorListener);
    }

    /**
     * Keeps only the photos for which mPhotoId is zero
     */
    private Collection<Photo> filterListForLocalPhotos(Collection<Photo> photos) {
        // Photos with no remote id yet, i.e. mPhotoId of zero.
        return filterListForPhotos(photos, false);
    }

    /**
     * Keeps only the photos for which mPhotoId is NOT zero
     */
    private Collection<Photo> filterListForRemotePhotos(Collection<Photo> photos) {
        // Photos that already have a remote id.
        return filterListForPhotos(photos, true);
    }

    /**
     * Filters the photos in the original collection based on the performedQuery
     * argument. If true, only photos for which mPhotoId is NOT zero will be returned, otherwise
     * only photos for which mPhotoId is zero will be returned.
     */
    private Collection<Photo> filterListForPhotos(
            Collection<Photo> photos,
            boolean performedQuery) {
        // Results go into a new list; the input collection is left unchanged.
        Collection<Photo> retVal = new ArrayList<Photo>();

        for (Photo photo : photos) {
            // A photo with mPhotoId 0 and performedQuery false compares false == false and is
            // kept; mPhotoId 12 with true is kept as remote.
            if ((photo.mPhotoId != 0) == performedQuery) {
                retVal.add(photo);
            }
        }

        return retVal;
    }

    /**
     * Builds a request to add the photo to the remote library and enqueues it; no provider
     * operations listener is passed.
     */
    public void addPhotoToLibrary(Context context, Photo photo, Response.Listener<Photo> listener,
                                  Response.ErrorListener errorListener) {

        Request request = null;
        RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
        try {
            request = requestBuilder.buildRequestPostPhotoAdd(context, photo,
                    listener, errorListener);
        } catch (UserNotAuthenticatedException unae) {
            BaseActivity baseActivity = BaseActivity.from(context);
            baseActivity.showException(unae);
            // Returning here keeps a null request out of the queue.
            return;
        }

        RequestQueue rq = AppHandles.getRequestQueue(context);
        rq.add(request);
    }
    /**
     * Delete the given photos, locally and remotely.
     */
    public void deletePhotos(Context context, Collection<Photo> photos, Response.Listener<PhotosListResponse> listener,
            Response.ErrorListener errorListener) {

        // Local rows and files go first and unconditionally, so they are already gone if the
        // remote request later fails.
        deletePhotosLocal(context, photos); // No need for a success listener here

        // Only photos with a remote id are sent to the server; local-only photos need no request.
        Collection<Photo> remotePhotos = filterListForRemotePhotos(photos);
        if (remotePhotos.size() > 0) {
            deletePhotosRemote(context, remotePhotos, listener, errorListener);
        } else {
            if (listener != null) {
                // With nothing remote to delete, the listener is told synchronously with an empty
                // response so callers finish the same way; errorListener is not called.
                listener.onResponse(new PhotosListResponse()); // Give an empty response.
            }
        }
    }

    private void deletePhotosLocal(Context context, Collection<Photo> photos) {
        for (Photo photo : photos) {
            // Each photo is removed in turn; one photo's failure to delete its row is not caught
            // here.
            deleteLocalPhoto(context, photo);
        }
    }

    /**
     * Deletes the photo's row and its local files.
     */
    public void deleteLocalPhoto(Context context, Photo photo) {
        // The row is deleted before the files; the file URIs still come from the passed object,
        // which keeps them.
        deleteRowForPhoto(context, photo);
        deleteFilesForPhoto(context, photo);
    }

    private void deletePhotosRemote(Context context, Collection<Photo> photos,
            Response.Listener<PhotosListResponse> listener, Response.ErrorListener errorListener) {

        Request request = null;
        ContentProviderOperationsListener cpListener = new ContentProviderOperationsListener(context);
        RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
        // The remote ids fill the array in the collection's iteration order.
        int[] photoIds = new int[photos.size()];
        int i = 0;
        for (Photo photo : photos) {
            photoIds[i] = photo.mPhotoId;
            ++i;
        }
        try {
            request = requestBuilder.buildRequestDeletePhotos(context,  photoIds, listener, errorListener, cpListener);
        } catch (UserNotAuthenticatedException unae) {
            BaseActivity baseActivity = BaseActivity.from(context);
            baseActivity.showException(unae);
            // On an authentication failure nothing is enqueued and the listeners are never called.
            return;
        }

        RequestQueue rq = AppHandles.getRequestQueue(context);
        rq.add(request);

    }

    /**
     * Delete the given albums remotely.
     */
    public void deleteAlbums(Context context, Collection<Album> albumsToDelete, Response.Listener<AlbumsListResponse> listener,
            Response.ErrorListener errorListener) {

        // An empty collection means no request and no listener call.
        if (albumsToDelete.size() > 0) { // no point in making the request if nothing to delete

            Request request = null;
            ContentProviderOperationsListener cpListener = new ContentProviderOperationsListener(context);
            RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
            int[] albumIds = new int[albumsToDelete.size()];
            int i = 0;
            for (Album album : albumsToDelete) {
                // A null album throws partway through, before any request has been built.
                if (album == null) {
                    throw new IllegalArgumentException("album is null");
                }
                // Remote album ids are sent, not local row ids.
                albumIds[i] = album.mAlbumId;
                ++i;
            }

            try {
                request = requestBuilder.buildRequestDeleteAlbums(context,  albumIds, listener, errorListener, cpListener);
            } catch (UserNotAuthenticatedException unae) {
                BaseActivity baseActivity = BaseActivity.from(context);
                baseActivity.showException(unae);
                return;
            }

            RequestQueue rq = AppHandles.getRequestQueue(context);
            rq.add(request);
        }
    }

    public static String uriStringFromPath(String path) {
        return TextUtils.isEmpty(path) ? null : Uri.fromFile(new File(path)).toString();
    }

    public static File fileFromUriString(String uriString) {
        return TextUtils.isEmpty(uriString) ? null : new File(Uri.parse(uriString).getPath());
    }

    /**
     * Add a comment to the post.
     */
    public void createCommentForPost(Context context, ConversationPost post, PostComment comment,
                                     Response.Listener<PostCommentResponse> listener,
                                     Response.ErrorListener errorListener) {
        Request request = null;
        RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
        try {
            // Adds the comment to the post remotely; an unauthenticated user is reported and
            // nothing is enqueued.
            request = requestBuilder.buildRequestPostPostComments(
                    context,
                    post,
                    comment,
                    listener,
                    errorListener,
                    new ContentProviderOperationsListener(context));
        } catch (UserNotAuthenticatedException unae) {
            BaseActivity baseActivity = BaseActivity.from(context);
            baseActivity.showException(unae);
            return;
        }
        if (request != null) {
            RequestQueue rq = AppHandles.getRequestQueue(context);
            rq.add(request);
        }
    }

    /**
     * Sends an accept request for the invitation; unlike most callers here it lets
     * UserNotAuthenticatedException reach the caller and passes no provider operations listener.
     */
    public void acceptInvitation(Context context,
                                 Invitation invitation,
                                 Response.Listener<EmptyResponse> listener,
                                 Response.ErrorListener errorListener)
            throws UserNotAuthenticatedException {
        RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
        Request request = requestBuilder.buildRequestAcceptConversationInvitation(
                context,
                invitation,
                listener,
                errorListener);
        if (request != null) {
            RequestQueue rq = AppHandles.getRequestQueue(context);
            rq.add(request);
        }
    }

    /**
     * Sends a revoke request for the invitation; as with acceptInvitation, authentication failures
     * propagate to the caller.
     */
    public void revokeInvitation(Context context,
                                 Invitation invitation,
                                 Response.Listener<EmptyResponse> listener,
                                 Response.ErrorListener errorListener)
            throws UserNotAuthenticatedException {
        RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
        Request request = requestBuilder.buildRequestRevokeConversationInvitation(
                context,
                invitation,
                listener,
                errorListener);
        if (request != null) {
            RequestQueue rq = AppHandles.getRequestQueue(context);
            rq.add(request);
        }
    }

    /**
     * @param selectedIds selectedIds to filter
     * @param photoIdsInAlbum ids that are already in the album
     * @return Id's which are in selectedIds but not in photoIdsInAlbum.
     */
    private int[] filterPhotoIds(int[] selectedIds, int[] photoIdsInAlbum) {
        // A set makes each membership check below constant time.
        HashSet<Integer> hashedPhotoIds = new HashSet<Integer>();
        for (int photoId: photoIdsInAlbum) {
            hashedPhotoIds.add(photoId);
        }

        ArrayList<Integer> filteredIds = new ArrayList<Integer>();
        // Keeps selectedIds' order and repeats; selected [3, 5, 7] with album [5] gives [3, 7].
        for (int selectedId: selectedIds) {
            if (!hashedPhotoIds.contains(selectedId)) {
                filteredIds.add(selectedId);
            }
        }

        // Copied into a primitive array, since the builder takes int[].
        int[] retVal = new int[filteredIds.size()];
        for (int i = 0; i < filteredIds.size(); i++) {
            retVal[i] = filteredIds.get(i);
        }

        return retVal;
    }

    /**
     * Insert photos into album.
     *
     * Only Insert photos not already in an album.
     */
    public void addAlbumPhotos(Context context,
                               int albumId,
                               int[] photoIds,
                               Response.Listener<EmptyResponse> successListener,
                               Response.ErrorListener errorListener) {

        Request request = null;
        RequestBuilder builder = AppHandles.getRequestBuilder(context);

        // Membership comes from local rows, so the filter is only as current as the local album
        // table.
        int[] photoIdsInAlbum = getPhotoIdsForAlbum(context, albumId);
        // May be empty when every selected photo is already in the album; the request is still
        // built with that empty array.
        int[] filteredPhotoIds = filterPhotoIds(photoIds, photoIdsInAlbum);

        try {
            request = builder.buildRequestPostAlbumPhotos(
                    context,
                    albumId,
                    filteredPhotoIds,
                    successListener,
                    errorListener,
                    new ContentProviderOperationsListener(context));
        } catch (UserNotAuthenticatedException ex) {
            BaseActivity baseActivity = BaseActivity.from(context);
            baseActivity.showException(new NotImplementedYetException());
        }
        if (request != null) {
            RequestQueue rq = AppHandles.getRequestQueue(context);
            rq.add(request);
        }
    }

    /**
     * Edit Album cover art for album.
     */
    public void editAlbumCoverArt(Context context,
                           Album album,
                           int coverArtPhotoId,
                           Response.Listener<AlbumResponse> successListener,
                           Response.ErrorListener errorListener)
            throws UserNotAuthenticatedException {
        // Keeps the album's current name and changes only the cover photo.
        editAlbum(context, album, album.mName, coverArtPhotoId, successListener, errorListener);
    }

    /**
     * Edit Album name for album.
     */
    public void editAlbumName(Context context,
                           Album album,
                           String albumName,
                           Response.Listener<AlbumResponse> successListener,
                           Response.ErrorListener errorListener)
            throws UserNotAuthenticatedException {
        // Keeps the current cover photo and changes only the name.
        editAlbum(context, album, albumName, album.mCoverArtPhotoId, successListener, errorListener);
    }

    /**
     * Create an album with the given photos
     */
    public void createAlbum(Context context,
                            String albumName,
                            int[] photoIds,
                            Response.Listener<AlbumResponse> successListener,
                            Response.ErrorListener errorListener) throws UserNotAuthenticatedException {
        // A transient Album carrying only the name; no local row is written here.
        Album album = new Album();
        album.mName = albumName;

        RequestBuilder builder = AppHandles.getRequestBuilder(context);

        Request request = builder.buildRequestPostAlbum(
                context,
                album,
                photoIds,
                successListener,
                errorListener,
                new ContentProviderOperationsListener(context));


        // The request is enqueued only when the builder returns one.
        if (request != null) {
            RequestQueue requestQueue = AppHandles.getRequestQueue(context);
            requestQueue.add(request);
        }
    }

    /**
     * Ask the server to give us the share text and url for this set of photos.
     */
    public void sharePhotos(Context context, Photo[] photos) throws UserNotAuthenticatedException {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        if (photos.length <= 0) {
            throw new IllegalArgumentException("photos");
        }

        int[] photoIds = new int[photos.length];
        for (int i=0; i < photos.length; i++) {
            // Remote ids are used, so a photo not yet uploaded contributes 0.
            photoIds[i] = photos[i].mPhotoId;
        }

        String shareType = "photo";
        // One photo shares as "photo", more than one as "photo_set".
        if (photoIds.length > 1) {
            shareType = "photo_set";
        }
        shareContent(context, shareType, photoIds);
    }

    /**
     * @return the photo Ids of the photos in the given album
     */
    public int[] getPhotoIdsForAlbum(
            Context context,
            int albumId) {

        Cursor cursor = null;
        // Album-scoped URI; rows come from the album-to-photo relation for this remote album id.
        Uri photosForAlbumUri = PhotosContentProvider.buildContentUriAlbumPhotos(albumId);
        ContentResolver cr = context.getContentResolver();
        ArrayList<Integer> photoIdsList = new ArrayList<Integer>();
        try {
            cursor = cr.query(photosForAlbumUri, null, null, null, null);
            if (cursor != null) {
                // The column index is taken before moving, so a cursor without photo_id throws
                // even when it is empty.
                int photoIdColumnIndex = cursor.getColumnIndexOrThrow("photo_id");
                if (cursor.moveToFirst()) {
                    do {
                        int photoId = cursor.getInt(photoIdColumnIndex);
                        photoIdsList.add(photoId);
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // An album with no local rows gives an empty array, never null.
        int retVal[] = new int[photoIdsList.size()];
        for (int i = 0; i < photoIdsList.size(); i++) {
            retVal[i] = photoIdsList.get(i);
        }

        return retVal;
    }

    /**
     * @return The local Album Row for the albumId.
     */
    public Album queryAlbumForId(Context context, int albumId) {
        Album retVal = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        // album_id is the remote id, not the local row _id.
        String selection = "album_id=" + albumId;
        try {
            cursor = cr.query(PhotosContentProvider.buildContentUriAlbums(),
                              null, /*projection*/
                              selection,
                              null, /*selection args*/
                              null); /*sort order*/

            if (cursor != null && cursor.moveToFirst()) {
                // Only the first matching row is turned into an Album.
                retVal = ContentProviderModelUtils.fromCursor(cursor, Album.class);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return retVal;
    }

    /** @return The local Photo Row for the photoId. */
    public Photo queryPhotoForId(Context context, Integer id) {
        Photo photo = null;
        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        Uri photosUri = PhotosContentProvider.buildContentUriPhotos();
        try {
            // Reads every photo row and matches in memory instead of selecting by photo_id.
            cursor = cr.query(photosUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idColumnIndex = cursor.getColumnIndexOrThrow("photo_id");
                do {
                    long photoId = cursor.getLong(idColumnIndex);
                    // id is unboxed for this comparison, so a null id throws NullPointerException
                    // once a row exists.
                    if (photoId == id) {
                            photo = ContentProviderModelUtils.fromCursor(
                                    cursor,
                                    Photo.class);
                            // The first row with a matching remote id wins and the scan stops.
                            break;
                        }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return photo;
    }

    /**
     * Give a conversation post, return the associated photo.
     * This assumes that posts have only one photo.
     *
     * @param context - the context used to query the database
     * @param post - the post you want the photo for
     * @return the photo corresponding to the post provided.
     */
    public Photo queryPhotoForConversationPost(Context context, ConversationPost post) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        if (post == null) {
            throw new IllegalArgumentException("post");
        }

        Photo photo = null;

        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        // Post-scoped URI built from the post's remote id.
        Uri uri = PhotosContentProvider.buildContentUriPostPhotos(post.mPostId);
        try {
            cursor = cr.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is used; any further photos of the post are ignored.
                photo = ContentProviderModelUtils.fromCursor(cursor, Photo.class);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return photo;
    }

    /**
     * Give a conversation post, return the associated photos.
     * Conversation posts can have multiple photos.
     *
     * @param context - the context used to query the database
     * @param post - the post you want the photos for
     * @return the photos corresponding to the post provided, or null if there are none.
     */
    public ArrayList<Photo> queryPhotosForConversationPost(Context context, ConversationPost post) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        if (post == null) {
            throw new IllegalArgumentException("post");
        }

        // Stays null when the post has no photos, so callers must check for null rather than an
        // empty list.
        ArrayList<Photo> retVal = null;
        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        Uri uri = PhotosContentProvider.buildContentUriPostPhotos(post.mPostId);
        try {
            cursor = cr.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (retVal == null) { // lazy initialization
                        retVal = new ArrayList<Photo>();
                    }
                    Photo photo = ContentProviderModelUtils.fromCursor(cursor, Photo.class);
                    // One Photo per row, in the cursor's order.
                    retVal.add(photo);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retVal;
    }

    /**
     * Delete a post at the server endpoint.
     */
    public void deletePost(
            Context context,
            ConversationPost post,
            Response.Listener<EmptyResponse> listener,
            Response.ErrorListener errorListener) throws UserNotAuthenticatedException {
        RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
        // Builds the delete request for the post; authentication errors propagate to the caller.
        Request request = requestBuilder.buildRequestDeletePost(
                context,
                post,
                listener,
                errorListener,
                new ContentProviderOperationsListener(context));
        if (request != null) {
            RequestQueue rq = AppHandles.getRequestQueue(context);
            rq.add(request);
        }
    }

    /**
     * @return a new, unique, storage key.
     */
    public static String createRandomStorageKey() {
        // A random 36-character UUID string plus ".jpg"; the extension is fixed even though
        // previews and thumbnails derive their names from it.
        return UUID.randomUUID().toString() + ".jpg";
    }

    /**
     * Deletes the original, removing its media store entry too, and the thumbnail; the preview
     * file and the database row are not touched.
     */
    public static void deleteLocalFilesForPhoto(Context context, Photo photo) {
        if (photo != null) {
            deleteLocalFile(context, photo.mUriOriginalLocal, true);
            deleteLocalFile(context, photo.mUriThumbnailLocal, false);
        }
    }

    private static void deleteLocalFile(
            Context context,
            String uri,
            boolean deleteFromMediaStore) {
        // Any exception, including a malformed URI, is swallowed so deletion never fails the
        // caller.
        try {
            if (!TextUtils.isEmpty(uri)) {
                // Resolves the URI string to a File and uses the File overload.
                deleteLocalFile(context, fileFromUriString(uri), deleteFromMediaStore);
            }
        } catch (Exception e) {
        }
    }

    private static void deleteLocalFile(
            Context context,
            File file,
            boolean deleteFromMediaStore) {
        try {
            // A missing file is a no-op, which keeps repeated deletes harmless.
            if (file != null && file.exists()) {
                boolean success = file.delete();
                // The media store row is removed only after the file itself was deleted.
                if (success && deleteFromMediaStore) {
                    deleteLocalFileFromMediaStore(context, file);
                }
            }

        } catch (Exception e) {
        }
    }

    private static void deleteLocalFileFromMediaStore(
            Context context,
            File file) {
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.MediaColumns._ID};
            // Matches by absolute path with a bound argument, the same value writeFileForPhoto
            // stores in DATA.
            String selection = MediaStore.MediaColumns.DATA + " = ?";
            String[] selectionArgs = {file.getAbsolutePath()};
            Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(queryUri, projection, selection, selectionArgs, null);
            // Only the first matching media store row is deleted.
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                long id = cursor.getLong(columnIndex);
                // The row's URI is the images collection URI with the found id appended.
                Uri deleteUri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id);
                contentResolver.delete(deleteUri, null, null);
            }
        } catch (Exception e) {
        } finally {
            cursor.close();
        }
    }

    private void editAlbum(Context context,
                           Album album,
                           String albumName,
                           int coverArtPhotoId,
                           Response.Listener<AlbumResponse> successListener,
                           Response.ErrorListener errorListener) throws UserNotAuthenticatedException {

        RequestBuilder builder = AppHandles.getRequestBuilder(context);

        // Both name and cover photo are always sent; the public wrappers fill in whichever one is
        // unchanged.
        Request request = builder.buildRequestPatchAlbum(
                context,
                album,
                albumName,
                coverArtPhotoId,
                successListener,
                errorListener,
                new ContentProviderOperationsListener(context));

        // A null request is turned into an IllegalStateException instead of being skipped quietly.
        if (request == null) {
            throw new IllegalStateException("Cannot have null request");
        }

        if (request != null) {
            RequestQueue requestQueue = AppHandles.getRequestQueue(context);
            requestQueue.add(request);
        }
    }

    /**
     * Scans all photo rows and returns those whose row id is in ids.
     */
    private Collection<Photo> queryPhotosForIds(Context context, Collection<Long> ids) {
        // Matches local row _id values; results follow the cursor's order, not the order of ids,
        // and unknown ids are ignored.
        Collection<Photo> retVal = new ArrayList<Photo>();

        // A set gives constant-time lookups while scanning every photo row.
        HashSet<Long> idsLookup = new HashSet<Long>();
        for (Long id : ids) {
            idsLookup.add(id);
        }

        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        Uri photosUri = PhotosContentProvider.buildContentUriPhotos();
        try {
            cursor = cr.query(photosUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idColumnIndex = cursor.getColumnIndexOrThrow("_id");
                do {
                    long photoId = cursor.getLong(idColumnIndex);
                    if (idsLookup.contains(photoId)) {
                        Photo photo = ContentProviderModelUtils.fromCursor(
                                cursor,
                                Photo.class);
                        retVal.add(photo);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retVal;
    }

    /**
     * context is final so the anonymous success listener below can capture it.
     */
    private void shareContent(
            final Context context,
            String shareType,
            int[] shareIds) throws UserNotAuthenticatedException {

        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        if (TextUtils.isEmpty(shareType)) {
            throw new IllegalArgumentException("shareType");
        }
        // An empty id array is rejected before any request is built.
        if (shareIds.length <= 0) {
            throw new IllegalArgumentException("shareIds");
        }

        RequestBuilder builder = AppHandles.getRequestBuilder(context);

        // Both listeners route to private handlers, so callers of sharePhotos get no callback.
        Request request = builder.buildRequestPostShare(
                context,
                shareType,
                shareIds,
                new Response.Listener<ShareResponse>() {
                    @Override
                    public void onResponse(ShareResponse response) {
                        onShareContentResponseSuccess(context, response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onShareContentResponseError(error);
                    }
                });

        if (request != null) {
            RequestQueue requestQueue = AppHandles.getRequestQueue(context);
            requestQueue.add(request);
        }
    }

    private void onShareContentResponseSuccess(Context context, ShareResponse response) {
        // The chooser title comes from resources; subject and body come from the server's
        // response.
        String title = context.getString(R.string.intent_chooser_title_share_photo);
        nativeShare(context, title, response.mSubject, response.mBody);
    }

    // share errors are ignored
    private void onShareContentResponseError(VolleyError error) {
    }

    private void nativeShare(
            Context context,
            String intentChooserTitle,
            String shareSubject,
            String shareContent) {
        // A plain-text send intent carrying the server's subject and body.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareContent);
        // Wrapping in a chooser shows the app picker each time instead of a remembered default.
        Intent nativeShareIntent = Intent.createChooser(intent, intentChooserTitle);
        BaseActivity activity = BaseActivity.from(context);
        // When the context resolves to an activity, the chooser starts for a result with request
        // code 1; otherwise it starts from the context directly.
        if (activity != null) {
            activity.startActivityForResult(nativeShareIntent, 1);
        } else {
            context.startActivity(nativeShareIntent);
        }
    }

    private void deleteRowForPhoto(Context context, Photo photo) {
        ContentResolver cr = context.getContentResolver();
        // The row is addressed by the local mId, not the remote photo id.
        Uri photoUri = PhotosContentProvider.buildContentUriPhoto(photo.mId);
        cr.delete(photoUri, null, null);
    }

    private void deleteFilesForPhoto(Context context, Photo photo) {
        // An empty original URI gives null, which skips this step.
        File originalFile = fileFromUriString(photo.mUriOriginalLocal);
        if (originalFile != null) {
            // The original and the preview are also removed from the media store. This code
            // registers no thumbnail there.
            deleteLocalFile(context, originalFile, true);
        }

        // Thumbnails are never registered in the media store, so only the file is removed.
        File thumbnailFile = fileFromUriString(photo.mUriThumbnailLocal);
        if (thumbnailFile != null) {
            deleteLocalFile(context, thumbnailFile, false);
        }

        // The string overload handles an empty preview URI itself, so no null check is needed
        // here.
        deleteLocalFile(context, photo.mUriPreviewLocal, true);
    }

    private String writeFileForBytes(
            Context context,
            String storageKey,
            byte[] data) throws IOException {
        // The directory is created before writing so the file's parent exists.
        File libraryDirectory = createLibraryDirectory(context);
        // The original's file name is the bare storage key.
        File photoFile = buildFileForStorageKey(libraryDirectory, storageKey);
        // Raw bytes are written unchanged, keeping any EXIF data that getImageRotationFromFile
        // then reads.
        writeBytesToFile(data, photoFile);
        return photoFile.getAbsolutePath();
    }

    private String writeFileForBitmap(
            Context context,
            String storageKey,
            Bitmap bitmap) throws IOException {
        File libraryDirectory = createLibraryDirectory(context);
        File photoFile = buildFileForStorageKey(libraryDirectory, storageKey);
        // Re-encoded as JPEG at the default quality 95.
        writeBitmapToFile(photoFile, bitmap);
        return photoFile.getAbsolutePath();
    }

    public static void deleteFilesForPhotosThatHaveBeenUploaded(Context context) {
        // Delegates wholly to PhotosLocalFilesReaper.
        PhotosLocalFilesReaper reaper = new PhotosLocalFilesReaper();
        reaper.deleteFilesForPhotosThatHaveBeenUploaded(context);
    }

    private Uri createRowForPhoto(
            Context context,
            Photo photo) {
        ContentResolver cr = context.getContentResolver();
        Uri photosUri = PhotosContentProvider.buildContentUriPhotos();
        // Every field set on the photo becomes a column value of the new row.
        ContentValues contentValues = photo.toContentValues();
        // The provider returns the new row's URI, whose id reservePhoto parses.
        return cr.insert(photosUri, contentValues);
    }

    private static File createLibraryDirectory(Context context) {
        File retVal = buildLibraryDirectory(context);
        // mkdirs also creates missing parents; an existing directory is left alone.
        if (!retVal.exists()) {
            retVal.mkdirs();
        }
        return retVal;
    }

    private static void deleteLibraryDirectory(Context context) {
        File libraryDirectory = buildLibraryDirectory(context);
        FileHelper fileHelper = new FileHelper();
        // Removes the library directory and what it contains through FileHelper.
        fileHelper.deleteAll(libraryDirectory);
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only or absent medium reports not writable.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static File getTopLevelLibraryDirectory(Context context) {
        // External storage is preferred and the app's files directory is the fallback; it is
        // recomputed on each call, so it follows the current mount state.
        File retVal = getExternalTopLevelLibraryDirectory(context);
        if (retVal == null) {
            retVal = getInternalTopLevelLibraryDirectory(context);
        }
        return retVal;
    }

    private static File getExternalTopLevelLibraryDirectory(Context context) {
        // The shared external storage root, not an app-specific directory.
        return !isExternalStorageWritable() ? null :
            Environment.getExternalStorageDirectory();
    }

    private static File getInternalTopLevelLibraryDirectory(Context context) {
        return context.getFilesDir();
    }

    private static File buildLibraryDirectory(Context context) {
        File topLevel = getTopLevelLibraryDirectory(context);
        // Yields "<top level>/" followed by the library directory name.
        return topLevel != null ? new File(topLevel, PHOTO_LIBRARY_DIR_NAME) : null;
    }

    private static File buildFileForStorageKey(File libraryDirectory, String storageKey) {
        File outFile = new File(libraryDirectory, storageKey);
        return outFile;
    }

    private static File buildPreviewFileForStorageKey(File libraryDirectory, String storageKey) {
        File outFile = new File(libraryDirectory, PREVIEW_PREFIX + storageKey);
        return outFile;
    }

    private static File buildThumbnailFileForStorageKey(File libraryDirectory, String storageKey) {
        File outFile = new File(libraryDirectory, storageKey + THUMBNAIL_SUFFIX);
        return outFile;
    }

    private static void writeBytesToFile(byte[] data, File outFile) throws IOException {
        // Opened before the try, so a failure to open has no stream to close.
        FileOutputStream fos = new FileOutputStream(outFile);
        try {
            fos.write(data);
        } finally {
            // The stream is closed even when the write throws.
            fos.close();
        }
    }

    /**
     * Writes all of the photo's values to the row with its local mId and returns the number of
     * rows changed, 0 when no row has that id.
     */
    public static int updatePhoto(Context context, Photo photo) {
        ContentResolver cr = context.getContentResolver();
        return cr.update(
                PhotosContentProvider.buildContentUriPhoto(photo.mId),
                photo.toContentValues(),
                null,
                null);
    }

    private static void writeBitmapToFile(File outFile, Bitmap bitmap) throws IOException {
        // Uses the default quality of 95.
        writeBitmapToFile(outFile, bitmap, DEFAULT_COMPRESSION_QUALITY);
    }

    private static void writeBitmapToFile(
            File outFile,
            Bitmap bitmap,
            int compressionQuality) throws IOException {
        OutputStream os = null;
        try {
            // Always JPEG, whatever extension the file name has.
            os = new FileOutputStream(outFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, compressionQuality, os);
        } finally {
            // A null stream means opening failed, so there is nothing to close.
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Remove photos from the remote album. This will also remove the local relationship
     * after the remote one has been successfully saved.
     */
    public void removePhotosFromAlbum(Context context,
                                      int[] photoIds,
                                      int albumId,
                                      Response.Listener<EmptyResponse> successListener,
                                      Response.ErrorListener errorListener) throws UserNotAuthenticatedException
    {
        RequestBuilder builder = AppHandles.getRequestBuilder(context);
        ContentProviderOperationsListener cpListener =
                new ContentProviderOperationsListener(context);
        // Sends the remote album id and photo ids with a provider operations listener for the
        // local relation rows.
        Request request = builder.buildRequestDeleteAlbumPhoto(
                context,
                albumId,
                photoIds,
                successListener,
                errorListener,
                cpListener);
        RequestQueue requestQueue = AppHandles.getRequestQueue(context);
        // The request is enqueued without a null check; authentication failures reach the caller
        // as exceptions.
        requestQueue.add(request);
    }

    private void dumpPhotos(Context context, String logTag, String prefix) {
        Uri uri = PhotosContentProvider.buildContentUriPhotos();
        dumpContentProviderModel(context, logTag, prefix, uri, Photo.class);
    }

    private void dumpUserPhotos(Context context, String logTag, String prefix) {
        // Without an authenticated user this section is skipped silently.
        User user = AppHandles.getLoginManager(context).queryForAuthenticatedUser(context);
        if (user != null) {
            int userId = user.mUserId;
            Uri uri = PhotosContentProvider.buildContentUriUserPhotos(userId);
            dumpContentProviderModel(context, logTag, prefix, uri, UserPhoto.class);
        }
    }

    private void dumpAlbums(Context context, String logTag, String prefix) {
        Uri uri = PhotosContentProvider.buildContentUriAlbums();
        dumpContentProviderModel(context, logTag, prefix, uri, Album.class);
    }

    private void dumpUserAlbums(Context context, String logTag, String prefix) {
        User user = AppHandles.getLoginManager(context).queryForAuthenticatedUser(context);
        if (user != null) {
            int userId = user.mUserId;
            Uri uri = PhotosContentProvider.buildContentUriUserAlbums(userId);
            dumpContentProviderModel(context, logTag, prefix, uri, UserAlbum.class);
        }
    }

    private void dumpConversations(Context context, String logTag, String prefix) {
        Uri uri = PhotosContentProvider.buildContentUriConversations();
        dumpContentProviderModel(context, logTag, prefix, uri, Conversation.class);
    }

    private void dumpUserConversations(Context context, String logTag, String prefix) {
        User user = AppHandles.getLoginManager(context).queryForAuthenticatedUser(context);
        if (user != null) {
            int userId = user.mUserId;
            Uri uri = PhotosContentProvider.buildContentUriUserConversations(userId);
            dumpContentProviderModel(context, logTag, prefix, uri, UserConversation.class);
        }
    }

    private void dumpInvitations(Context context, String logTag, String prefix) {
        Uri uri = PhotosContentProvider.buildContentUriInvitations();
        dumpContentProviderModel(context, logTag, prefix, uri, Invitation.class);
    }

    private void dumpContentProviderModel(
            Context context,
            String logTag,
            String prefix,
            Uri uri,
            Class<? extends IContentProviderModel> modelClass) {
        // Start and end markers wrap the rows, so an empty table still logs both lines.
        Log.d(logTag, prefix + " dump: [" + uri + "] - start");

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Each row becomes an instance of the given model class, and the model's own
                    // dump writes its fields.
                    IContentProviderModel model = ContentProviderModelUtils.fromCursor(
                            cursor,
                            modelClass);
                    model.dump(logTag, prefix);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Log.d(logTag, prefix + " dump: [" + uri + "] - end");
    }

    /**
     * Constants that represent the different types of files that writeFileForPhoto can write
     * to disk
     */
    private interface IPhotoFileTypes {
        /**
         * Scaled-down thumbnail file
         */
        int THUMBNAIL = 0;

        /**
         * Preview file, also added to the media store
         */
        int PREVIEW = 1;
    }
}
