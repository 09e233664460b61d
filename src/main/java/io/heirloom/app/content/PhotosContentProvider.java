/*
 * Exposes one SQLite database as an Android content provider under the io.heirloom.photos
 * authority. It maps content uris for photos, conversations, posts, albums, comments, invitations,
 * sessions and uploads onto tables described by model objects. A static UriMatcher turns each
 * incoming uri into an IMatches code, and query, insert, delete and update switch on that code to
 * a private per-route method. That method usually extends the caller's selection with
 * SQLSelectionBuilder and hands the work to one shared ContentProviderUtils instance. The static
 * buildContentUri* helpers produce the uris the matcher accepts, and writes notify observers
 * unless they run inside applyBatch on the same thread.
 */
package io.heirloom.app.content;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import io.heirloom.app.common.ContentProviderUtils;
import io.heirloom.app.common.ModelSQLiteOpenHelper;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.common.model.IContentProviderModel;
import io.heirloom.app.conversations.ConversationPostSessionPhoto;
import io.heirloom.app.conversations.ConversationSettingsModel;
import io.heirloom.app.conversations.Invitation;

import java.util.ArrayList;

public class PhotosContentProvider extends ContentProvider {
    /**
     * Authority shared by every registered route and every built uri; the resolver only routes a
     * uri here when its authority matches the one the provider is declared with.
     */
    public static final String AUTHORITY = "io.heirloom.photos";
    private static final String LOG_TAG = PhotosContentProvider.class.getSimpleName();

    /**
     * Name and version are handed unchanged to the ModelSQLiteOpenHelper super constructor from
     * DBHelper.
     */
    private static final String DB_NAME = "io.heirloom.photos.db";
    private static final int DB_VERSION = 60;

    /**
     * Prefix that mBaseContentUri is parsed from; each builder appends a relative path after its
     * trailing slash.
     */
    private static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";
    /**
     * Built once in the static initializer and shared by every provider instance. match returns
     * UriMatcher.NO_MATCH (-1) for an unregistered uri, and since no IMatches code is -1 such uris
     * fall to the default branch of each switch and throw IllegalArgumentException.
     */
    private static UriMatcher mUriMatcher = null;
    private static Uri mBaseContentUri = Uri.parse(CONTENT_AUTHORITY_SLASH);
    /**
     * Single static helper used by every instance for model queries, inserts, deletes, updates,
     * uri segment parsing and batch notification; every call passes mDb explicitly.
     */
    private static ContentProviderUtils mUtils = new ContentProviderUtils();

    // Reusable model instances, mainly used for their table names when building selections.
    private final Invitation mInvitationLW = new Invitation();
    private final ConversationPostSessionPhoto mSessionPhotoLW = new ConversationPostSessionPhoto();
    private final Photo mPhotoLW = new Photo();
    private final PostPhoto mPostPhotoLW = new PostPhoto();
    private final ConversationPhoto mConversationPhotoLW = new ConversationPhoto();
    private final PostComment mPostCommentLW = new PostComment();
    /**
     * Used only for its table name in queryConversationSettings; queryConversations still builds a
     * fresh Conversation for the read itself.
     */
    private Conversation mConversationLW = new Conversation();
    /**
     * The capture and edit session instances are handed directly to the query, update and delete
     * helpers, and they also supply the table name for the raw mDb.insert calls in
     * insertCaptureSession and insertEditSession.
     */
    private CaptureSession mCaptureSessionLW = new CaptureSession();
    private EditSession mEditSessionLW = new EditSession();
    private Album mAlbumLW = new Album();
    private UserAlbum mUserAlbumLW = new UserAlbum();
    private UserPhoto mUserPhotoLW = new UserPhoto();
    /**
     * Supplies the table for insertUploads and updateUpload, while queryUpload and deleteUpload
     * build their own Upload instance.
     */
    private Upload mUploadLW = new Upload();

    /**
     * Opened once in onCreate and read by every route, directly or through mUtils; no route closes
     * it, and returned cursors read from it, so it has to stay open for the provider's whole
     * lifetime.
     */
    private SQLiteDatabase mDb = null;
    /**
     * Instance-wide flag that is true while applyBatch runs. On its own it does not silence
     * anything: notifyChange also requires mBatchOnThisThread to hold TRUE on the calling thread.
     */
    private boolean mApplyingBatch = false;
    /**
     * Set only on the thread running applyBatch, so calls arriving on other threads still notify.
     */
    private final ThreadLocal<Boolean> mBatchOnThisThread = new ThreadLocal<Boolean>();

    private PhotoSetting mPhotoSettingLW = new PhotoSetting();

    // THE URI PATTERN LISTING
    private interface IMatches {
        /**
         * Route codes returned by mUriMatcher.match. They only need to be distinct and different
         * from NO_MATCH, since they serve as case labels in the four dispatch switches and two
         * equal labels in one switch would not compile. Their numeric order carries no meaning,
         * e.g. INVITATIONS is 7 while PHOTOS_WITH_FILES_TODELETE is 37.
         */
        int PHOTOS = 1;
        int PHOTOS_WITH_FILES_TODELETE = 37;
        int PHOTOS_CURRENTLY_PROCESSING = 38;
        int PHOTO = 2;
        int CONVERSATIONS = 3;
        int CONVERSATION = 4;
        int POSTS = 5;
        int POST = 6;
        int USER_PHOTOS = 9;
        int USER_PHOTO = 10;
        int USER_CONVERSATIONS = 11;
        int USER_CONVERSATION = 12;
        int INVITATIONS = 7;
        int INVITATION = 8;
        int ALBUMS = 13;
        int ALBUM = 14;
        int USER_ALBUMS = 15;
        int USER_ALBUM = 16;
        int ALBUMS_PHOTOS = 17;
        int ALBUM_PHOTOS = 18;
        int SESSIONS_CREATE_POSTS = 19;
        int SESSIONS_CREATE_POST = 20;
        int SESSIONS_CREATE_POSTS_PHOTOS = 21;
        int POSTS_PHOTOS = 22;
        int POSTS_PHOTO = 23;
        int POST_PHOTOS = 24;
        int CONVERSATIONS_PHOTOS = 25;
        int CONVERSATIONS_PHOTO = 26;
        int CONVERSATION_PHOTOS = 27;
        int POSTS_COMMENTS = 28;
        int POSTS_COMMENT = 29;
        int POST_COMMENTS = 30;
        int CONVERSATION_SETTINGS = 31;
        int CAPTURE_SESSION = 32;
        int EDIT_SESSION = 33;
        // POST PROCESSING
        int SETTINGS_FOR_PHOTO = 34;
        // UPLOADS
        int UPLOADS = 35;
        /**
         * UPLOAD has a case only in query, and UPLOADS only in insert and update. A query on the
         * uploads collection, or a delete on either upload uri, therefore reaches the default
         * branch and throws.
         */
        int UPLOAD = 36;
    }

    static {
        // In UriMatcher "#" stands for a run of digits, so the literal segments "filestodelete",
        // "processing" and "photos" never collide with the numeric routes beside them, whatever
        // the registration order. Example: "photos/42" yields PHOTO, "photos/processing" yields
        // PHOTOS_CURRENTLY_PROCESSING, and "photos/abc" yields NO_MATCH.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(AUTHORITY, "photos", IMatches.PHOTOS);
        mUriMatcher.addURI(AUTHORITY, "photos/#", IMatches.PHOTO);
        mUriMatcher.addURI(AUTHORITY, "conversations", IMatches.CONVERSATIONS);
        mUriMatcher.addURI(AUTHORITY, "conversations/#", IMatches.CONVERSATION);
        mUriMatcher.addURI(AUTHORITY, "posts", IMatches.POSTS);
        mUriMatcher.addURI(AUTHORITY, "posts/#", IMatches.POST);
        // The nested user routes put the user id at path segment index 1 and the child id at index
        // 3, which is where the handlers read them with parseUriSegmentId(uri, 1) and
        // parseUriSegmentId(uri, 3); "users/5/photos/9" gives user 5 and photo 9.
        mUriMatcher.addURI(AUTHORITY, "users/#/photos", IMatches.USER_PHOTOS);
        mUriMatcher.addURI(AUTHORITY, "users/#/photos/#", IMatches.USER_PHOTO);
        mUriMatcher.addURI(AUTHORITY, "users/#/conversations", IMatches.USER_CONVERSATIONS);
        mUriMatcher.addURI(AUTHORITY, "users/#/conversations/#", IMatches.USER_CONVERSATION);
        mUriMatcher.addURI(AUTHORITY, "invitations", IMatches.INVITATIONS);
        mUriMatcher.addURI(AUTHORITY, "invitations/#", IMatches.INVITATION);
        mUriMatcher.addURI(AUTHORITY, "albums", IMatches.ALBUMS);
        mUriMatcher.addURI(AUTHORITY, "albums/#", IMatches.ALBUM);
        mUriMatcher.addURI(AUTHORITY, "users/#/albums", IMatches.USER_ALBUMS);
        mUriMatcher.addURI(AUTHORITY, "users/#/albums/#", IMatches.USER_ALBUM);
        // "albums_photos" is the flat link-table route, separate from the per-album
        // "albums/#/photos", and only delete has a case for ALBUMS_PHOTOS.
        mUriMatcher.addURI(AUTHORITY, "albums_photos", IMatches.ALBUMS_PHOTOS);
        mUriMatcher.addURI(AUTHORITY, "albums/#/photos", IMatches.ALBUM_PHOTOS);
        mUriMatcher.addURI(AUTHORITY, "sessions/create/posts", IMatches.SESSIONS_CREATE_POSTS);
        mUriMatcher.addURI(AUTHORITY, "sessions/create/posts/#", IMatches.SESSIONS_CREATE_POST);
        mUriMatcher.addURI(AUTHORITY, "sessions/create/posts/photos", IMatches.SESSIONS_CREATE_POSTS_PHOTOS);
        mUriMatcher.addURI(AUTHORITY, "posts_photos", IMatches.POSTS_PHOTOS);
        mUriMatcher.addURI(AUTHORITY, "posts_photos/#", IMatches.POSTS_PHOTO);
        mUriMatcher.addURI(AUTHORITY, "posts/#/photos", IMatches.POST_PHOTOS);
        mUriMatcher.addURI(AUTHORITY, "conversations_photos", IMatches.CONVERSATIONS_PHOTOS);
        mUriMatcher.addURI(AUTHORITY, "conversations_photos/#", IMatches.CONVERSATIONS_PHOTO);
        mUriMatcher.addURI(AUTHORITY, "conversations/#/photos", IMatches.CONVERSATION_PHOTOS);
        // Comments use top-level "comments" paths, while "posts/#/comments" narrows them to one
        // post.
        mUriMatcher.addURI(AUTHORITY, "comments", IMatches.POSTS_COMMENTS);
        mUriMatcher.addURI(AUTHORITY, "comments/#", IMatches.POSTS_COMMENT);
        mUriMatcher.addURI(AUTHORITY, "posts/#/comments", IMatches.POST_COMMENTS);
        // Both settings routes are answered by loading a single model row and building a new
        // cursor from it, rather than by returning a table cursor straight from the helper.
        mUriMatcher.addURI(AUTHORITY, "conversations/#/settings", IMatches.CONVERSATION_SETTINGS);
        mUriMatcher.addURI(AUTHORITY, "capture_session", IMatches.CAPTURE_SESSION);
        mUriMatcher.addURI(AUTHORITY, "edit_session", IMatches.EDIT_SESSION);
        mUriMatcher.addURI(AUTHORITY, "photos/#/settings", IMatches.SETTINGS_FOR_PHOTO);
        mUriMatcher.addURI(AUTHORITY, "uploads", IMatches.UPLOADS);
        mUriMatcher.addURI(AUTHORITY, "uploads/#", IMatches.UPLOAD);
        mUriMatcher.addURI(AUTHORITY, "photos/filestodelete", IMatches.PHOTOS_WITH_FILES_TODELETE);
        mUriMatcher.addURI(AUTHORITY, "photos/processing", IMatches.PHOTOS_CURRENTLY_PROCESSING);
    }

    /**
     * Open helper for the provider's database; beyond what ModelSQLiteOpenHelper supplies it adds
     * only the file name, the version and the list of models.
     */
    private static class DBHelper extends ModelSQLiteOpenHelper {
        public DBHelper(Context context) {
            super(context, DB_NAME, DB_VERSION);
        }

        /**
         * Returns new model instances on each call, separate from the provider's LW fields; a
         * model type absent from this array is not among those handed to the base helper.
         */
        @Override
        public IContentProviderModel[] buildContentProviderModels() {
            final IContentProviderModel[] models = new IContentProviderModel[] {
                    new Photo(),
                    new Conversation(),
                    new ConversationPost(),
                    new UserPhoto(),
                    new UserConversation(),
                    new Album(),
                    new UserAlbum(),
                    new AlbumPhoto(),
                    new Invitation(),
                    new ConversationPostSessionPhoto(),
                    new PostPhoto(),
                    new ConversationPhoto(),
                    new PostComment(),
                    new CaptureSession(),
                    new EditSession(),
                    new Upload()
            };
            return models;
        }
    }

    /**
     * Capture and edit sessions use fixed uris with no id segment, and insertCaptureSession and
     * insertEditSession return these same uris whichever row they create.
     */
    public static Uri buildContentUriCaptureSession() {
        return Uri.withAppendedPath(mBaseContentUri, "capture_session");
    }

    public static Uri buildContentUriEditSession() {
        return Uri.withAppendedPath(mBaseContentUri, "edit_session");
    }

    public static Uri buildContentUriConversationSettings(int conversationId) {
        return Uri.withAppendedPath(mBaseContentUri, "conversations/" + conversationId + "/settings");
    }

    public static Uri buildContentUriPostsComments() {
        return Uri.withAppendedPath(mBaseContentUri, "comments");
    }

    /**
     * Builds "comments/{id}", the form insertPostsComments returns for a new row; the long
     * parameter takes a row id straight from the insert.
     */
    public static Uri buildContentUriPostsComment(long commentId) {
        return Uri.withAppendedPath(mBaseContentUri, "comments/" + commentId);
    }

    /**
     * Example: postId 7 gives "posts/7/comments", which queryPostComments narrows to comments
     * whose post_id is 7.
     */
    public static Uri buildContentUriPostComments(int postId) {
        return Uri.withAppendedPath(mBaseContentUri, "posts/" + postId + "/comments");
    }

    public static Uri buildContentUriConversationsPhotos() {
        return Uri.withAppendedPath(mBaseContentUri, "conversations_photos");
    }

    /**
     * "conversations_photos/{id}" is the uri insertConversationsPhotos returns, built from the
     * inserted row id.
     */
    public static Uri buildContentUriConversationsPhoto(long id) {
        return Uri.withAppendedPath(mBaseContentUri, "conversations_photos/" + id);
    }

    /**
     * Wraps the collection uri with the shared helper. The insert switch still has to match the
     * wrapped uri to a collection route, and insert then passes the request uri unchanged to
     * insertContentProviderModel.
     */
    public static Uri buildContentUriConversationsPhotoInsertOrReplace() {
        final Uri uri = PhotosContentProvider.buildContentUriConversationsPhotos();
        return mUtils.buildContentUriInsertAndReplace(uri);
    }

    public static Uri buildContentUriConversationPhotos(int conversationId) {
        return Uri.withAppendedPath(mBaseContentUri, "conversations/" + conversationId + "/photos");
    }

    public static Uri buildContentUriPostsPhotos() {
        return Uri.withAppendedPath(mBaseContentUri, "posts_photos");
    }

    /**
     * Same wrapping as buildContentUriConversationsPhotoInsertOrReplace, applied to the
     * "posts_photos" collection.
     */
    public static Uri buildContentUriPostsPhotosInsertOrderReplace() {
        Uri uri = PhotosContentProvider.buildContentUriPostsPhotos();
        return mUtils.buildContentUriInsertAndReplace(uri);
    }

    public static Uri buildContentUriPostsPhoto(long id) {
        return Uri.withAppendedPath(mBaseContentUri, "posts_photos/" + id);
    }

    /**
     * Example: postId 7 gives "posts/7/photos", which queryPostPhotos joins to the photo table and
     * orders by order_index unless told otherwise.
     */
    public static Uri buildContentUriPostPhotos(int postId) {
        return Uri.withAppendedPath(mBaseContentUri,  "posts/" + postId + "/photos");
    }

    public static Uri buildContentUriSessionsCreatePosts() {
        return Uri.withAppendedPath(mBaseContentUri, "sessions/create/posts");
    }

    /**
     * Example: sessionPhotoId 3 gives "sessions/create/posts/3", the form
     * insertSessionsCreatePosts returns for a new row.
     */
    public static Uri buildContentUriSessionsCreatePost(long sessionPhotoId) {
        return Uri.withAppendedPath(mBaseContentUri, "sessions/create/posts/" + sessionPhotoId);
    }

    /**
     * Because "photos" is not numeric, this uri matches SESSIONS_CREATE_POSTS_PHOTOS and not
     * SESSIONS_CREATE_POST.
     */
    public static Uri buildContentUriSessionsCreatePostPhotos() {
        return Uri.withAppendedPath(mBaseContentUri, "sessions/create/posts/photos");
    }

    public static Uri buildContentUriPhotos() {
        return Uri.withAppendedPath(mBaseContentUri, "photos");
    }

    /**
     * The uri carries no parameters; queryPhotosWithFilesToDelete adds the whole filter (state
     * 'ready' and at least one local file column set).
     */
    public static Uri buildContentUriPhotosWithLocalFilesToDelete() {
        return Uri.withAppendedPath(mBaseContentUri, "photos/filestodelete");
    }

    /**
     * Same shape as the files-to-delete uri; queryPhotosCurrentlyProcessing applies the inverse
     * state test.
     */
    public static Uri buildContentUriPhotosCurrentlyProcessing() {
        return Uri.withAppendedPath(mBaseContentUri, "photos/processing");
    }

    /**
     * Insert-or-replace form of the "photos" collection uri, which still matches PHOTOS once
     * wrapped only if the helper keeps the path intact.
     */
    public static Uri buildContentUriPhotosInsertOrReplace() {
        Uri uri = PhotosContentProvider.buildContentUriPhotos();
        return mUtils.buildContentUriInsertAndReplace(uri);
    }

    public static Uri buildContentUriPhoto(long id) {
        return Uri.withAppendedPath(mBaseContentUri, "photos/" + id);
    }

    public static Uri buildContentUriPhotoInsertOrReplace(long id) {
        Uri uri = PhotosContentProvider.buildContentUriPhoto(id);
        return mUtils.buildContentUriInsertAndReplace(uri);
    }

    public static Uri buildContentUriConversations() {
        return Uri.withAppendedPath(mBaseContentUri, "conversations");
    }

    public static Uri buildContentUriConversation(long id) {
        return Uri.withAppendedPath(mBaseContentUri, "conversations/" + id);
    }

    public static Uri buildContentUriPosts() {
        return Uri.withAppendedPath(mBaseContentUri, "posts");
    }

    public static Uri buildContentUriPost(long id) {
        return Uri.withAppendedPath(mBaseContentUri, "posts/" + id);
    }

    public static Uri buildContentUriInvitations() {
        return Uri.withAppendedPath(mBaseContentUri, "invitations");
    }

    public static Uri buildContentUriInvitation(long id) {
        return Uri.withAppendedPath(mBaseContentUri, "invitations/" + id);
    }

    /**
     * Example: userId 5 gives "users/5/photos"; query joins photo rows through the user-photo link
     * table for that user.
     */
    public static Uri buildContentUriUserPhotos(int userId) {
        return Uri.withAppendedPath(mBaseContentUri, "users/" + userId + "/photos");
    }

    public static Uri buildContentUriUserPhotosInsertOrReplace(int userId) {
        Uri uri = PhotosContentProvider.buildContentUriUserPhotos(userId);
        return mUtils.buildContentUriInsertAndReplace(uri);
    }

    /**
     * Appends the photo id as one more segment, e.g. user 5 and photo 9 give "users/5/photos/9",
     * the form insertUserPhotos returns.
     */
    public static Uri buildContentUriUserPhoto(int userId, int photoId) {
        return Uri.withAppendedPath(buildContentUriUserPhotos(userId), String.valueOf(photoId));
    }

    public static Uri buildContentUriUserConversations(int userId) {
        return Uri.withAppendedPath(mBaseContentUri, "users/" + userId + "/conversations");
    }

    /**
     * Example: user 5 and conversation 12 give "users/5/conversations/12", read back by
     * queryUserConversation from segment index 3.
     */
    public static Uri buildContentUriUserConversation(int userId, int conversationId) {
        return Uri.withAppendedPath(PhotosContentProvider.buildContentUriUserConversations(userId), String.valueOf(conversationId));
    }

    public static Uri buildContentUriAlbums() {
        return Uri.withAppendedPath(mBaseContentUri, "albums");
    }

    public static Uri buildContentUriAlbum(long id) {
        return Uri.withAppendedPath(mBaseContentUri, "albums/" + id);
    }

    /**
     * Takes a long userId, while buildContentUriUserAlbum and
     * buildContentUriUserAlbumsInsertOrReplace pass an int that widens implicitly.
     */
    public static Uri buildContentUriUserAlbums(long userId) {
        return Uri.withAppendedPath(mBaseContentUri, "users/" + userId + "/albums");
    }

    public static Uri buildContentUriUserAlbum(int userId, int albumId) {
        return Uri.withAppendedPath(PhotosContentProvider.buildContentUriUserAlbums(userId), String.valueOf(albumId));
    }

    /**
     * Insert-or-replace form of "users/{userId}/albums", routed by insert to insertUserAlbums.
     */
    public static Uri buildContentUriUserAlbumsInsertOrReplace(int userId) {
        Uri uri = PhotosContentProvider.buildContentUriUserAlbums(userId);
        return mUtils.buildContentUriInsertAndReplace(uri);
    }

    public static Uri buildContentUriAlbumsPhotos() {
        return Uri.withAppendedPath(mBaseContentUri, "albums_photos");
    }

    public static Uri buildContentUriAlbumPhotos(int albumId) {
        return Uri.withAppendedPath(mBaseContentUri, "albums/" + albumId + "/photos");
    }

    /**
     * Insert-or-replace form of "albums/{albumId}/photos", routed by insert to insertAlbumPhotos.
     */
    public static Uri buildContentUriAlbumPhotosInsertOrReplace(int albumId) {
        Uri uri = PhotosContentProvider.buildContentUriAlbumPhotos(albumId);
        return mUtils.buildContentUriInsertAndReplace(uri);
    }

    /**
     * Private builder for "albums/{albumId}/photos/{photoId}", used only for the value
     * insertAlbumPhotos returns.
     */
    private static Uri buildContentUriAlbumPhoto(int albumId, int photoId) {
        return Uri.withAppendedPath(mBaseContentUri, "albums/" + albumId + "/photos/" + photoId);
    }

    /**
     * Example: photoId 42 gives "photos/42/settings", which matches SETTINGS_FOR_PHOTO and is
     * answered by querySettingsForPhoto.
     */
    public static Uri buildContentUriSettingsForPhoto(int photoId) {
        return Uri.withAppendedPath(mBaseContentUri, "photos/" + photoId + "/settings");
    }

    public static Uri buildContentUriSettingForPhoto(int photoId, int id) {
        return Uri.withAppendedPath(mBaseContentUri, "photos/" + photoId + "/settings/" + id);
    }

    /* Uploads */

    public static Uri buildContentUriUploads() {
        // Collection uri that insert and update accept through UPLOADS.
        return Uri.withAppendedPath(mBaseContentUri, "uploads");
    }

    /**
     * "uploads/{id}" is the form insertUploads returns; only query handles it.
     */
    public static Uri buildContentUriUpload(long uploadId) {
        return Uri.withAppendedPath(mBaseContentUri, "uploads/" + uploadId);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // The platform calls onCreate after attaching the provider, so getContext() is usable
        // here. The database is opened eagerly so every later call can use mDb directly, and
        // returning false when it is null reports a failed start.
        DBHelper dbHelper = new DBHelper(getContext());
        mDb = dbHelper.getWritableDatabase();
        return mDb != null;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.ContentProvider#query(android.net.Uri,
     * java.lang.String[], java.lang.String, java.lang.String[],
     * java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Each matched route returns its own cursor. An unmatched uri, and a matched code with no
        // case here such as UPLOADS or ALBUMS_PHOTOS, reaches the default branch and throws. A
        // handler may still return null: the two settings routes do when their row is missing.
        Cursor retVal = null;
        final int match = mUriMatcher.match(uri);
        switch (match) {
            case IMatches.PHOTOS:
                retVal = queryPhotos(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.PHOTO:
                retVal = queryPhoto(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.CONVERSATIONS:
                retVal = queryConversations(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.CONVERSATION:
                retVal = queryConversation(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.POSTS:
                retVal = queryPosts(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.POST:
                retVal = queryPost(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.USER_PHOTOS:
                retVal = queryUserPhotos(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.USER_PHOTO:
                retVal = queryUserPhoto(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.USER_CONVERSATIONS:
                retVal = queryUserConversations(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.USER_CONVERSATION:
                retVal = queryUserConversation(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.INVITATIONS:
                retVal = queryInvitations(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.INVITATION:
                retVal = queryInvitation(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.ALBUMS:
                retVal = queryAlbums(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.ALBUM:
                retVal = queryAlbum(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.USER_ALBUMS:
                retVal = queryUserAlbums(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.USER_ALBUM:
                retVal = queryUserAlbum(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.ALBUM_PHOTOS:
                retVal = queryAlbumPhotos(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.SESSIONS_CREATE_POSTS:
                retVal = querySessionsCreatePosts(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.SESSIONS_CREATE_POST:
                retVal = querySessionsCreatePost(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.SESSIONS_CREATE_POSTS_PHOTOS:
                retVal = querySessionsCreatePostsPhotos(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.POSTS_PHOTOS:
                retVal = queryPostsPhotos(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.POSTS_PHOTO:
                retVal = queryPostsPhoto(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.POST_PHOTOS:
                retVal = queryPostPhotos(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.CONVERSATIONS_PHOTOS:
                retVal = queryConversationsPhotos(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.CONVERSATIONS_PHOTO:
                retVal = queryConversationsPhoto(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.CONVERSATION_PHOTOS:
                retVal = queryConversationPhotos(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.POSTS_COMMENTS:
                retVal = queryPostsComments(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.POSTS_COMMENT:
                retVal = queryPostsComment(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.POST_COMMENTS:
                retVal = queryPostComments(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.CONVERSATION_SETTINGS:
                retVal = queryConversationSettings(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.CAPTURE_SESSION:
                retVal = queryCaptureSession(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.EDIT_SESSION:
                retVal = queryEditSession(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.PHOTOS_WITH_FILES_TODELETE:
                retVal = queryPhotosWithFilesToDelete(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.PHOTOS_CURRENTLY_PROCESSING:
                retVal = queryPhotosCurrentlyProcessing(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.SETTINGS_FOR_PHOTO:
                retVal = querySettingsForPhoto(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.UPLOAD:
                retVal = queryUpload(uri, projection, selection, selectionArgs, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
        }
        return retVal;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        // Returns null for every uri, matched or not, so callers get no MIME type from this
        // provider.
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.content.ContentProvider#insert(android.net.Uri,
     * android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only collection codes are routed, so an insert on an item uri such as "photos/42"
        // throws. A handler returns null when its row id is negative, and that null skips
        // notification and goes back to the caller.
        Uri retVal = null;
        final int match = mUriMatcher.match(uri);
        switch (match) {
            case IMatches.PHOTOS:
                retVal = insertPhotos(uri, values);
                break;
            case IMatches.CONVERSATIONS:
                retVal = insertConversations(uri, values);
                break;
            case IMatches.POSTS:
                retVal = insertPosts(uri, values);
                break;
            case IMatches.USER_PHOTOS:
                retVal = insertUserPhotos(uri, values);
                break;
            case IMatches.USER_CONVERSATIONS:
                retVal = insertUserConversations(uri, values);
                break;
            case IMatches.INVITATIONS:
                retVal = insertInvitations(uri, values);
                break;
            case IMatches.ALBUMS:
                retVal = insertAlbums(uri, values);
                break;
            case IMatches.USER_ALBUMS:
                retVal = insertUserAlbums(uri, values);
                break;
            case IMatches.ALBUM_PHOTOS:
                retVal = insertAlbumPhotos(uri, values);
                break;
            case IMatches.SESSIONS_CREATE_POSTS:
                retVal = insertSessionsCreatePosts(uri, values);
                break;
            case IMatches.POSTS_PHOTOS:
                retVal = insertPostsPhotos(uri, values);
                break;
            case IMatches.CONVERSATIONS_PHOTOS:
                retVal = insertConversationsPhotos(uri, values);
                break;
            case IMatches.POSTS_COMMENTS:
                retVal = insertPostsComments(uri, values);
                break;
            case IMatches.CAPTURE_SESSION:
                retVal = insertCaptureSession(uri, values);
                break;
            case IMatches.EDIT_SESSION:
                retVal = insertEditSession(uri, values);
                break;
            case IMatches.UPLOADS:
                retVal = insertUploads(uri, values);
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
        }

        if (retVal != null) {
            // Observers are told about the request uri that was passed in, not about the row uri
            // just returned.
            notifyChange(uri);
        }

        return retVal;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.content.ContentProvider#delete(android.net.Uri,
     * java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // retVal starts at -1, but every routed branch overwrites it and the default branch
        // throws, so the value returned is always the handler's own row count.
        int retVal = -1;
        final int match = mUriMatcher.match(uri);
        switch (match) {
            case IMatches.PHOTOS:
                retVal = deletePhotos(uri, selection, selectionArgs);
                break;
            case IMatches.PHOTO:
                retVal = deletePhoto(uri, selection, selectionArgs);
                break;
            case IMatches.CONVERSATIONS:
                retVal = deleteConversations(uri, selection, selectionArgs);
                break;
            case IMatches.CONVERSATION:
                retVal = deleteConversation(uri, selection, selectionArgs);
                break;
            case IMatches.POSTS:
                retVal = deletePosts(uri, selection, selectionArgs);
                break;
            case IMatches.POST:
                retVal = deletePost(uri, selection, selectionArgs);
                break;
            case IMatches.USER_PHOTOS:
                retVal = deleteUserPhotos(uri, selection, selectionArgs);
                break;
            case IMatches.USER_PHOTO:
                retVal = deleteUserPhoto(uri, selection, selectionArgs);
                break;
            case IMatches.USER_CONVERSATIONS:
                retVal = deleteUserConversations(uri, selection, selectionArgs);
                break;
            case IMatches.USER_CONVERSATION:
                retVal = deleteUserConversation(uri, selection, selectionArgs);
                break;
            case IMatches.ALBUMS:
                retVal = deleteAlbums(uri, selection, selectionArgs);
                break;
            case IMatches.ALBUM:
                retVal = deleteAlbum(uri, selection, selectionArgs);
                break;
            case IMatches.USER_ALBUMS:
                retVal = deleteUserAlbums(uri, selection, selectionArgs);
                break;
            case IMatches.USER_ALBUM:
                retVal = deleteUserAlbum(uri, selection, selectionArgs);
                break;
            case IMatches.ALBUMS_PHOTOS:
                retVal = deleteAlbumsPhotos(uri, selection, selectionArgs);
                break;
            case IMatches.ALBUM_PHOTOS:
                retVal = deleteAlbumPhotos(uri, selection, selectionArgs);
                break;
            case IMatches.INVITATIONS:
                retVal = deleteInvitations(uri, selection, selectionArgs);
                break;
            case IMatches.INVITATION:
                retVal = deleteInvitation(uri, selection, selectionArgs);
                break;
            case IMatches.SESSIONS_CREATE_POSTS:
                retVal = deleteSessionsCreatePosts(uri, selection, selectionArgs);
                break;
            case IMatches.SESSIONS_CREATE_POST:
                retVal = deleteSessionsCreatePost(uri, selection, selectionArgs);
                break;
            case IMatches.POSTS_PHOTOS:
                retVal = deletePostsPhotos(uri, selection, selectionArgs);
                break;
            case IMatches.POSTS_PHOTO:
                retVal = deletePostsPhoto(uri, selection, selectionArgs);
                break;
            case IMatches.CONVERSATIONS_PHOTOS:
                retVal = deleteConversationsPhotos(uri, selection, selectionArgs);
                break;
            case IMatches.CONVERSATIONS_PHOTO:
                retVal = deleteConversationsPhoto(uri, selection, selectionArgs);
                break;
            case IMatches.POSTS_COMMENTS:
                retVal = deletePostsComments(uri, selection, selectionArgs);
                break;
            case IMatches.POSTS_COMMENT:
                retVal = deletePostsComment(uri, selection, selectionArgs);
                break;
            case IMatches.CAPTURE_SESSION:
                retVal = deleteCaptureSession(uri, selection, selectionArgs);
                break;
            case IMatches.EDIT_SESSION:
                retVal = deleteEditSession(uri, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
        }

        // Zero affected rows means nothing changed, so no notification is sent.
        if (retVal > 0) {
            notifyChange(uri);
        }

        return retVal;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.content.ContentProvider#update(android.net.Uri,
     * android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only some routes accept updates; the user link routes, the join routes and the comment
        // routes throw here. For INVITATIONS and UPLOADS there is no item-id case, so the caller's
        // selection alone picks the rows to update.
        int retVal = -1;
        final int match = mUriMatcher.match(uri);
        switch (match) {
            case IMatches.PHOTOS:
                retVal = updatePhotos(uri, values, selection, selectionArgs);
                break;
            case IMatches.PHOTO:
                retVal = updatePhoto(uri, values, selection, selectionArgs);
                break;
            case IMatches.CONVERSATIONS:
                retVal = updateConversations(uri, values, selection, selectionArgs);
                break;
            case IMatches.CONVERSATION:
                retVal = updateConversation(uri, values, selection, selectionArgs);
                break;
            case IMatches.POSTS:
                retVal = updatePosts(uri, values, selection, selectionArgs);
                break;
            case IMatches.POST:
                retVal = updatePost(uri, values, selection, selectionArgs);
                break;
            case IMatches.ALBUMS:
                retVal = updateAlbums(uri, values, selection, selectionArgs);
                break;
            case IMatches.ALBUM:
                retVal = updateAlbum(uri, values, selection, selectionArgs);
                break;
            case IMatches.CAPTURE_SESSION:
                retVal = updateCaptureSession(uri, values, selection, selectionArgs);
                break;
            case IMatches.EDIT_SESSION:
                retVal = updateEditSession(uri, values, selection, selectionArgs);
                break;
            case IMatches.UPLOADS:
                retVal = updateUpload(uri, values, selection, selectionArgs);
                break;
            case IMatches.INVITATIONS:
                retVal = updateInvitations(uri, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
        }

        if (retVal > 0) {
            notifyChange(uri);
        }

        return retVal;
    }

    /**
     * Both flags are set before super.applyBatch, so each insert, update or delete that the
     * default implementation calls on this provider from this thread skips its own notifyChange.
     * The finally block clears both flags even when an operation throws. In that case the
     * exception leaves before notifyUrlsForBatch runs, so a failed batch sends no notification,
     * even for operations that had already been applied.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // Suppress the per-operation notifications while the batch runs, then notify the uris
        // touched by the batch once it is complete.
        mApplyingBatch = true;
        mBatchOnThisThread.set(Boolean.TRUE);
        ContentProviderResult[] retVal;
        try {
            retVal = super.applyBatch(operations);
        } finally {
            mBatchOnThisThread.remove();
            mApplyingBatch = false;
        }
        // Runs only after a successful batch and after the flags are cleared; the helper receives
        // the same operation list the batch ran.
        mUtils.notifyUrlsForBatch(getContext(), operations);
        return retVal;
    }

    /**
     * Plain table query on a fresh Photo model; the url is not used, and the caller's selection,
     * arguments and order pass through unchanged.
     */
    private Cursor queryPhotos(Uri url, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        Cursor retVal = mUtils.queryContentProviderModel(mDb, new Photo(), projection, selection, selectionArgs,
                orderBy);
        return retVal;
    }

    /**
     * The uri goes to queryContentProviderModelForId together with the caller's selection, so any
     * filtering on the "photos/#" id is left to that helper.
     */
    private Cursor queryPhoto(Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        Cursor retVal = mUtils.queryContentProviderModelForId(mDb, uri, new Photo(), projection, selection, selectionArgs, orderBy);
        return retVal;
    }

    private Cursor queryConversations(Uri url, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        Cursor retVal = mUtils.queryContentProviderModel(mDb, new Conversation(), projection, selection, selectionArgs,
                orderBy);
        return retVal;
    }

    private Cursor queryConversation(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String orderBy) {
        Cursor retVal = mUtils.queryContentProviderModelForId(mDb, uri, new Conversation(), projection, selection, selectionArgs, orderBy);
        return retVal;
    }

    private Cursor queryPosts(Uri url, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        // TextUtils.isEmpty is true for both null and "", so either falls back to newest first by
        // created_at_date; an order the caller supplies is kept.
        if (TextUtils.isEmpty(orderBy)) {
            orderBy = "created_at_date DESC";
        }
        Cursor retVal = mUtils.queryContentProviderModel(mDb, new ConversationPost(), projection, selection,
                selectionArgs, orderBy);
        return retVal;
    }

    private Cursor queryPost(Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        Cursor retVal = mUtils.queryContentProviderModelForId(mDb, uri, new ConversationPost(), projection, selection, selectionArgs, orderBy);
        return retVal;
    }

    private Cursor queryUserPhotos(Uri url, String[] projection, String selection, String[] selectionArgs,
            String orderBy) {
        if (TextUtils.isEmpty(orderBy)) {
            orderBy = "order_index";
        }
        // For "users/5/photos", segment index 1 gives 5. The caller's selection is extended with
        // user_id = 5 on the link table and a photo_id equality between link and photo tables,
        // which makes the two-model query an inner join. selectionArgs pass through untouched, so
        // placeholders in the caller's own selection still line up with their arguments.
        long userId = mUtils.parseUriSegmentId(url, 1);
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTableColumnValue(mUserPhotoLW.getTableName(), "user_id", userId)
            .appendAnd()
            .appendTablesColumnsEquals(mUserPhotoLW.getTableName(), "photo_id", mPhotoLW.getTableName(), "photo_id")
            .build();

        IContentProviderModel[] models = new IContentProviderModel[] { mPhotoLW, mUserPhotoLW };
        Cursor retVal = mUtils.queryContentProviderModels(mDb, models
                , projection, modifiedSelection
                , selectionArgs, orderBy);
        return retVal;
    }

    private Cursor queryPhotosWithFilesToDelete(Uri url, String[] projection, String selection, String[] selectionArgs,
            String orderBy) {
        // With no order given, photos come back by created_date, the same default as
        // queryPhotosCurrentlyProcessing.
        if (TextUtils.isEmpty(orderBy)) {
            orderBy = "created_date";
        }
        // The single quotes are part of the value string itself. The state is written into the
        // selection instead of added to selectionArgs, which keeps the caller's arguments aligned
        // with their placeholders. Example: a photo in state ready with only uri_original_local
        // set matches, while one with both local uri columns NULL never does, whatever its state.
        final String readyValue = "'ready'";
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTableColumnValue(mPhotoLW.getTableName(), "processing_state", readyValue)
            .appendAnd()
            .appendStartGroup()
                .appendTableColumnIsNotNull(mPhotoLW.getTableName(), "uri_thumbnail_local")
                .appendOr()
                .appendTableColumnIsNotNull(mPhotoLW.getTableName(), "uri_original_local")
            .appendEndGroup()
            .build();
        Cursor retVal = mUtils.queryContentProviderModel(mDb, new Photo(), projection, modifiedSelection, selectionArgs,
                orderBy);
        return retVal;
    }

    private Cursor queryPhotosCurrentlyProcessing(Uri url, String[] projection, String selection, String[] selectionArgs,
            String orderBy) {
        if (TextUtils.isEmpty(orderBy)) {
            orderBy = "created_date";
        }
        final String readyValue = "'ready'";
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        // Same filter shape as queryPhotosWithFilesToDelete with the state test inverted, so a
        // photo in state ready with a local file is listed there and not here, and a photo in any
        // other comparable state with a local file is listed here instead.
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTableColumnValueNotEqual(mPhotoLW.getTableName(), "processing_state", readyValue)
            .appendAnd()
            .appendStartGroup()
                .appendTableColumnIsNotNull(mPhotoLW.getTableName(), "uri_thumbnail_local")
                .appendOr()
                .appendTableColumnIsNotNull(mPhotoLW.getTableName(), "uri_original_local")
            .appendEndGroup()
            .build();
        Cursor retVal = mUtils.queryContentProviderModel(mDb, new Photo(), projection, modifiedSelection, selectionArgs,
                orderBy);
        return retVal;
    }

    private Cursor queryUserAlbums(Uri url, String[] projection, String selection, String[] selectionArgs,
            String orderBy) {
        if (TextUtils.isEmpty(orderBy)) {
            orderBy = "created_at_date";
        }
        // For "users/5/albums", segment index 1 gives 5; the selection adds user_id = 5 on the
        // user-album table and joins it to albums on album_id, ordered by created_at_date unless
        // the caller says otherwise.
        long userId = mUtils.parseUriSegmentId(url, 1);
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTableColumnValue(mUserAlbumLW.getTableName(), "user_id", userId)
            .appendAnd()
            .appendTablesColumnsEquals(mUserAlbumLW.getTableName(), "album_id", mAlbumLW.getTableName(), "album_id")
            .build();
        IContentProviderModel[] models = new IContentProviderModel[] { mAlbumLW, mUserAlbumLW };
        Cursor retVal = mUtils.queryContentProviderModels(mDb, models
                , projection, modifiedSelection
                , selectionArgs, orderBy);
        return retVal;
    }

    private Cursor queryUserAlbum(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String orderBy) {
        // For "users/5/albums/8", segment index 3 gives 8. The album filter is added to the
        // caller's selection, and the same uri then goes to queryUserAlbums, which reads user 5
        // from segment index 1 and adds the user and join conditions. The result is only the rows
        // that link user 5 to album 8.
        long albumId = mUtils.parseUriSegmentId(uri, 3);
        return queryUserAlbums(uri, projection,
                new SQLSelectionBuilder().appendSelectionIfNeeded(selection)
                        .appendTableColumnValue(mUserAlbumLW.getTableName(), "album_id", albumId).build(),
                selectionArgs, orderBy);
    }

    private Cursor queryUserPhoto(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String orderBy) {
        // Mirrors queryUserAlbum: "users/5/photos/9" adds photo_id = 9 on the user-photo table,
        // then queryUserPhotos adds user 5, the join and, when orderBy is empty, the order_index
        // default.
        UserPhoto userPhoto = new UserPhoto();
        long photoId = mUtils.parseUriSegmentId(uri, 3);
        return queryUserPhotos(uri, projection,
                new SQLSelectionBuilder().appendSelectionIfNeeded(selection)
                        .appendTableColumnValue(userPhoto.getTableName(), "photo_id", photoId).build(),
                selectionArgs, orderBy);
    }

    private Cursor queryAlbumPhotos(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String orderBy) {
        Photo photo = new Photo();
        AlbumPhoto albumPhoto = new AlbumPhoto();
        // The album id comes from segment index 1 of "albums/#/photos". Unlike the other link
        // queries, no default order is set here, so an empty orderBy reaches the helper unchanged.
        long albumId = mUtils.parseUriSegmentId(uri, 1);
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTableColumnValue(albumPhoto.getTableName(), "album_id", albumId)
            .appendAnd()
            .appendTablesColumnsEquals(albumPhoto.getTableName(), "photo_id", photo.getTableName(), "photo_id")
            .build();
        IContentProviderModel[] models = new IContentProviderModel[] { photo, albumPhoto };
        Cursor retVal = mUtils.queryContentProviderModels(mDb, models
                , projection, modifiedSelection
                , selectionArgs, orderBy);
        return retVal;
    }

    private Cursor queryUserConversations(Uri url, String[] projection, String selection, String[] selectionArgs,
            String orderBy) {
        if (TextUtils.isEmpty(orderBy)) {
            // Defaults to the most recently updated conversation first; the user id comes from
            // segment index 1, as in the other user routes.
            orderBy = "last_updated_at DESC";
        }
        UserConversation userConversation = new UserConversation();
        Conversation conversation = new Conversation();
        long userId = mUtils.parseUriSegmentId(url, 1);
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTableColumnValue(userConversation.getTableName(), "user_id", userId)
            .appendAnd()
            .appendTablesColumnsEquals(userConversation.getTableName(), "conversation_id", conversation.getTableName(), "conversation_id")
            .build();
        IContentProviderModel[] models = new IContentProviderModel[] { userConversation, conversation };
        Cursor retVal = mUtils.queryContentProviderModels(mDb, models
                , projection, modifiedSelection
                , selectionArgs, orderBy);
        return retVal;
    }

    private Cursor queryUserConversation(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String orderBy) {
        UserConversation userConversation = new UserConversation();
        // For "users/5/conversations/12", segment index 3 gives 12; queryUserConversations then
        // adds user 5, the join and the last_updated_at DESC default.
        long conversationId = mUtils.parseUriSegmentId(uri, 3);
        return queryUserConversations(uri, projection,
                new SQLSelectionBuilder().appendSelectionIfNeeded(selection)
                        .appendTableColumnValue(userConversation.getTableName(), "conversation_id", conversationId).build(),
                selectionArgs, orderBy);
    }

    private Cursor queryAlbums(Uri url, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        Cursor retVal = mUtils.queryContentProviderModel(mDb, new Album(), projection, selection, selectionArgs,
                orderBy);
        return retVal;
    }

    private Cursor queryAlbum(Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        Cursor retVal = mUtils.queryContentProviderModelForId(mDb, uri, new Album(), projection, selection, selectionArgs, orderBy);
        return retVal;
    }

    private Cursor queryInvitations(Uri url, String[] projection, String selection, String[] selectionArgs,
            String orderBy) {
        // Reuses the shared mInvitationLW rather than a fresh model, as the session, post-photo,
        // conversation-photo and comment routes do. Provider methods can run on several binder
        // threads at once, so these shared instances must not carry per-query state.
        Cursor retVal = mUtils.queryContentProviderModel(mDb, mInvitationLW, projection, selection, selectionArgs,
                orderBy);
        return retVal;
    }

    private Cursor queryInvitation(Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        Cursor retVal = mUtils.queryContentProviderModelForId(mDb, uri, mInvitationLW, projection, selection, selectionArgs, orderBy);
        return retVal;
    }

    private Cursor querySessionsCreatePosts(Uri url, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        Cursor retVal = mUtils.queryContentProviderModel(mDb, mSessionPhotoLW, projection, selection, selectionArgs,
                orderBy);
        return retVal;
    }

    private Cursor querySessionsCreatePost(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String orderBy) {
        Cursor retVal = mUtils.queryContentProviderModelForId(mDb, uri, mSessionPhotoLW, projection, selection, selectionArgs, orderBy);
        return retVal;
    }

    private Cursor querySessionsCreatePostsPhotos(Uri url, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        // Joins session rows to photos by equating the session table's PHOTO_PRIMARY_KEY_ID with
        // the photo table's photo_id. No id comes from the uri, so every session row with a
        // matching photo is returned unless the caller's selection narrows it.
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTablesColumnsEquals(mSessionPhotoLW.getTableName(), "PHOTO_PRIMARY_KEY_ID",
                    mPhotoLW.getTableName(), "photo_id")
            .build();
        IContentProviderModel[] models = new IContentProviderModel[] { mSessionPhotoLW, mPhotoLW };
        Cursor retVal = mUtils.queryContentProviderModels(mDb, models
                , projection, modifiedSelection
                , selectionArgs, orderBy);
        return retVal;
    }

    private Cursor queryPostsPhotos(Uri url, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        Cursor retVal = mUtils.queryContentProviderModel(mDb, mPostPhotoLW, projection, selection, selectionArgs,
                orderBy);
        return retVal;
    }

    private Cursor queryPostsPhoto(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String orderBy) {
        Cursor retVal = mUtils.queryContentProviderModelForId(mDb, uri, mPostPhotoLW, projection, selection, selectionArgs, orderBy);
        return retVal;
    }

    private Cursor queryPostPhotos(Uri url, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        if (TextUtils.isEmpty(orderBy)) {
            orderBy = "order_index";
        }
        // For "posts/7/photos", segment index 1 gives 7; link rows for post 7 are joined to photos
        // on photo_id and ordered by order_index by default.
        long postId = mUtils.parseUriSegmentId(url, 1);
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTableColumnValue(mPostPhotoLW.getTableName(), "post_id", postId)
            .appendAnd()
            .appendTablesColumnsEquals(mPostPhotoLW.getTableName(), "photo_id", mPhotoLW.getTableName(), "photo_id")
            .build();
        IContentProviderModel[] models = new IContentProviderModel[] { mPostPhotoLW, mPhotoLW };
        Cursor retVal = mUtils.queryContentProviderModels(mDb, models
                , projection, modifiedSelection
                , selectionArgs, orderBy);
        return retVal;
    }

    private Cursor queryConversationsPhotos(Uri url, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        Cursor retVal = mUtils.queryContentProviderModel(mDb, mConversationPhotoLW, projection, selection, selectionArgs,
                orderBy);
        return retVal;
    }

    private Cursor queryConversationsPhoto(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String orderBy) {
        Cursor retVal = mUtils.queryContentProviderModelForId(mDb, uri, mConversationPhotoLW, projection, selection, selectionArgs, orderBy);
        return retVal;
    }

    private Cursor queryConversationPhotos(Uri url, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        if (TextUtils.isEmpty(orderBy)) {
            orderBy = "order_index";
        }
        // Same pattern as queryPostPhotos, keyed on conversation_id from segment index 1 and
        // joined to photos on photo_id.
        long conversationId = mUtils.parseUriSegmentId(url, 1);
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTableColumnValue(mConversationPhotoLW.getTableName(), "conversation_id", conversationId)
            .appendAnd()
            .appendTablesColumnsEquals(mConversationPhotoLW.getTableName(), "photo_id", mPhotoLW.getTableName(), "photo_id")
            .build();
        IContentProviderModel[] models = new IContentProviderModel[] { mConversationPhotoLW, mPhotoLW };
        Cursor retVal = mUtils.queryContentProviderModels(mDb, models, projection, modifiedSelection,
                selectionArgs, orderBy);
        return retVal;
    }

    private Cursor queryPostsComments(Uri url, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        Cursor retVal = mUtils.queryContentProviderModel(mDb, mPostCommentLW, projection, selection, selectionArgs,
                orderBy);
        return retVal;
    }

    private Cursor queryPostsComment(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String orderBy) {
        Cursor retVal = mUtils.queryContentProviderModelForId(mDb, uri, mPostCommentLW, projection, selection, selectionArgs, orderBy);
        return retVal;
    }

    private Cursor queryPostComments(Uri url, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        // For "posts/7/comments", segment index 1 gives 7. The method adds post_id = 7 and reuses
        // queryPostsComments, so the comment table is queried alone, with no join and with the
        // caller's order as given.
        long postId = mUtils.parseUriSegmentId(url, 1);
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTableColumnValue(mPostCommentLW.getTableName(), "post_id", postId)
            .build();

        Cursor retVal = queryPostsComments(url, projection, modifiedSelection, selectionArgs, orderBy);
        return retVal;
    }

    /**
     * The inner read passes null for selectionArgs and for the order, since the id is embedded
     * directly in the selection built here; the caller's projection is passed through to that
     * read.
     */
    private Cursor queryConversationSettings(Uri url, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        Conversation conversation = null;
        long conversationId = mUtils.parseUriSegmentId(url, 1);
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTableColumnValue(mConversationLW.getTableName(), "conversation_id", conversationId)
            .build();
        // The conversation is read through an inner cursor, which is closed before the settings
        // cursor built from it is returned.
        Cursor innerCursor = null;
        Cursor retVal;
        try {
            innerCursor = queryConversations(url, projection, modifiedSelection, null, null);
            if (innerCursor != null && innerCursor.moveToFirst()) {
                // Only the first row is used. With no matching conversation the method returns
                // null rather than an empty cursor, and query hands that null back to the caller.
                conversation = ContentProviderModelUtils.fromCursor(innerCursor, Conversation.class);
            }
        } finally {
            if (innerCursor != null) {
                innerCursor.close();
            }
        }

        // The returned cursor is produced by ConversationSettingsModel from the loaded
        // conversation and the provider's context, after the inner cursor has been closed.
        retVal = conversation == null ? null : new ConversationSettingsModel().createCursor(getContext(), conversation);
        return retVal;
    }

    /**
     * Capture sessions have no id route, so the caller's selection alone picks rows from the whole
     * table; edit sessions are handled the same way.
     */
    private Cursor queryCaptureSession(Uri url, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        Cursor retVal = mUtils.queryContentProviderModel(mDb, mCaptureSessionLW, projection, selection, selectionArgs,
                orderBy);
        return retVal;
    }

    private Cursor queryEditSession(Uri url, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        Cursor retVal = mUtils.queryContentProviderModel(mDb, mEditSessionLW, projection, selection, selectionArgs,
                orderBy);
        return retVal;
    }

    private Cursor querySettingsForPhoto(Uri url, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        Photo photo = null;
        // Only the photo id at segment index 1 is used. The caller's projection, selection,
        // arguments and order are all dropped, because the filter is built fresh without
        // appendSelectionIfNeeded.
        long photoId = mUtils.parseUriSegmentId(url, 1);
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        String modifiedSelection = builder.appendTableColumnValue(mPhotoLW.getTableName(), "photo_id", photoId)
            .build();
        Cursor innerCursor = null;
        Cursor retVal;
        final Uri uri = PhotosContentProvider.buildContentUriPhotos();
        // Same inner cursor handling as in queryConversationSettings().
        try {
            // Goes back through the public query() with the "photos" uri, so the lookup is
            // dispatched to queryPhotos with all columns (null projection) and only the photo_id
            // filter.
            innerCursor = query(uri, null, modifiedSelection, null, null);
            if (innerCursor != null && innerCursor.moveToFirst()) {
                photo = ContentProviderModelUtils.fromCursor(innerCursor, Photo.class);
            }
        } finally {
            if (innerCursor != null) {
                innerCursor.close();
            }
        }
        // Returns null when no photo row matches, as queryConversationSettings does; otherwise
        // SettingsForPhotoModel builds the cursor from the loaded photo.
        retVal = photo == null ? null : new SettingsForPhotoModel().buildCursor(getContext(), photo);
        return retVal;
    }

    private Cursor queryUpload(Uri url, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        // Serves "uploads/#"; the id handling is left to the helper, which receives the uri.
        Cursor retVal = mUtils.queryContentProviderModelForId(mDb, url, new Upload(), projection, selection, selectionArgs, orderBy);
        return retVal;
    }

    private Uri insertPhotos(Uri uri, ContentValues values) {
        Uri retVal;
        // photo_id is given to the helper as the key column along with the request uri. A negative
        // row id becomes null, so insert() skips notification; otherwise the returned uri carries
        // the row id, e.g. 57 gives "photos/57".
        long rowId = mUtils.insertContentProviderModel(mDb, uri, "photo_id", new Photo(), values);
        retVal = rowId < 0 ? null : PhotosContentProvider.buildContentUriPhoto(rowId);
        return retVal;
    }

    private Uri insertConversations(Uri uri, ContentValues values) {
        Uri retVal;
        long rowId = mUtils.insertContentProviderModel(mDb, uri, "conversation_id", new Conversation(), values);
        retVal = rowId < 0 ? null : PhotosContentProvider.buildContentUriConversation(rowId);
        return retVal;
    }

    private Uri insertPosts(Uri uri, ContentValues values) {
        Uri retVal;
        long rowId = mUtils.insertContentProviderModel(mDb, uri, "post_id", new ConversationPost(), values);
        retVal = rowId < 0 ? null : PhotosContentProvider.buildContentUriPost(rowId);
        return retVal;
    }

    private Uri insertUserPhotos(Uri uri, ContentValues values) {
        Uri retVal = null;
        // The two columns are the key handed to the helper for this link row. The returned uri is
        // built from the values, not from rowId, so values must hold both user_id and photo_id:
        // getAsInteger gives null for a missing key, and unboxing that null to int throws
        // NullPointerException. Example: user_id 5 and photo_id 9 give "users/5/photos/9".
        String[] insertOrReplaceColumns = { "photo_id", "user_id" };
        long rowId = mUtils.insertContentProviderModel(mDb, uri, insertOrReplaceColumns, new UserPhoto(), values);
        if (rowId >= 0) {
            retVal = PhotosContentProvider.buildContentUriUserPhoto(values.getAsInteger("user_id")
                    , values.getAsInteger("photo_id"));
        }
        return retVal;
    }

    private Uri insertUserConversations(Uri uri, ContentValues values) {
        Uri retVal = null;
        // Same rule as insertUserPhotos: values must carry both user_id and conversation_id, which
        // become "users/{user}/conversations/{conversation}".
        String[] insertOrReplaceColumns = { "conversation_id", "user_id" };
        long rowId = mUtils.insertContentProviderModel(mDb, uri, insertOrReplaceColumns, new UserConversation(), values);

        if (rowId >= 0) {
            retVal = PhotosContentProvider.buildContentUriUserConversation(values.getAsInteger("user_id")
                    , values.getAsInteger("conversation_id"));
        }

        return retVal;
    }

    private Uri insertAlbums(Uri uri, ContentValues values) {
        Uri retVal;
        long rowId = mUtils.insertContentProviderModel(mDb, uri, "album_id", new Album(), values);
        retVal = rowId < 0 ? null : PhotosContentProvider.buildContentUriAlbum(rowId);
        return retVal;
    }

    private Uri insertUserAlbums(Uri uri, ContentValues values) {
        Uri retVal = null;
        // Values must carry user_id and album_id, since the returned "users/{user}/albums/{album}"
        // is built from them rather than from the row id.
        String[] insertOrReplaceColumns = { "album_id", "user_id" };
        long rowId = mUtils.insertContentProviderModel(mDb, uri, insertOrReplaceColumns, new UserAlbum(), values);
        if (rowId >= 0) {
            retVal = PhotosContentProvider.buildContentUriUserAlbum(values.getAsInteger("user_id")
                    , values.getAsInteger("album_id"));
        }
        return retVal;
    }

    private Uri insertAlbumPhotos(Uri uri, ContentValues values) {
        Uri retVal = null;
        // Keyed on album_id and photo_id; the returned uri, e.g. album 3 and photo 7 giving
        // "albums/3/photos/7", comes from the values, so both keys are required.
        String[] insertOrReplaceColumns = { "album_id", "photo_id" };
        long rowId = mUtils.insertContentProviderModel(mDb, uri, insertOrReplaceColumns, new AlbumPhoto(), values);
        if (rowId >= 0) {
            retVal = PhotosContentProvider.buildContentUriAlbumPhoto(values.getAsInteger("album_id")
                    , values.getAsInteger("photo_id"));
        }
        return retVal;
    }

    private Uri insertInvitations(Uri uri, ContentValues values) {
        Uri retVal = null;
        // Keyed on invitation_id; the returned "invitations/{rowId}" uses the row id reported by
        // the helper.
        long rowId = mUtils.insertContentProviderModel(mDb, uri, "invitation_id", mInvitationLW, values);
        retVal = rowId < 0 ? null : PhotosContentProvider.buildContentUriInvitation(rowId);
        return retVal;
    }

    private Uri insertSessionsCreatePosts(Uri uri, ContentValues values) {
        Uri retVal = null;
        // The session table's key column is PHOTO_PRIMARY_KEY_ID; a successful insert returns
        // "sessions/create/posts/{rowId}".
        long rowId = mUtils.insertContentProviderModel(mDb, uri, "PHOTO_PRIMARY_KEY_ID", mSessionPhotoLW, values);
        retVal = rowId < 0 ? null : PhotosContentProvider.buildContentUriSessionsCreatePost(rowId);
        return retVal;
    }

    private Uri insertPostsPhotos(Uri uri, ContentValues values) {
        Uri retVal = null;
        // Keyed on photo_id and post_id, but unlike the user link inserts the returned uri uses
        // the row id: "posts_photos/{rowId}", which matches POSTS_PHOTO.
        String[] insertOrReplaceColumns = { "photo_id", "post_id" };
        long rowId = mUtils.insertContentProviderModel(mDb, uri, insertOrReplaceColumns, mPostPhotoLW, values);
        retVal = rowId < 0 ? null : PhotosContentProvider.buildContentUriPostsPhoto(rowId);
        return retVal;
    }

    private Uri insertConversationsPhotos(Uri uri, ContentValues values) {
        Uri retVal = null;
        // Keyed on conversation_id and photo_id; the returned "conversations_photos/{rowId}" uses
        // the row id, as in insertPostsPhotos.
        String[] insertOrReplaceColumns = { "conversation_id", "photo_id" };
        long rowId = mUtils.insertContentProviderModel(mDb, uri, insertOrReplaceColumns, mConversationPhotoLW, values);
        retVal = rowId < 0 ? null : PhotosContentProvider.buildContentUriConversationsPhoto(rowId);
        return retVal;
    }

    private Uri insertPostsComments(Uri uri, ContentValues values) {
        Uri retVal = null;
        // The key is the single column comment_id, still passed as an array so the column-array
        // form of the helper is used.
        String[] insertOrReplaceColumns = { "comment_id" };
        long rowId = mUtils.insertContentProviderModel(mDb, uri, insertOrReplaceColumns, mPostCommentLW, values);
        retVal = rowId < 0 ? null : PhotosContentProvider.buildContentUriPostsComment(rowId);
        return retVal;
    }

    private Uri insertCaptureSession(Uri uri, ContentValues values) {
        Uri retVal = null;
        // Bypasses the model helper and inserts straight into the table. SQLiteDatabase.insert
        // returns -1 on error, which maps to null; a success returns the fixed session uri with no
        // row id in it.
        long rowId = mDb.insert(mCaptureSessionLW.getTableName(), null, values);
        retVal = rowId < 0 ? null : PhotosContentProvider.buildContentUriCaptureSession();
        return retVal;
    }

    private Uri insertEditSession(Uri uri, ContentValues values) {
        Uri retVal = null;
        // Same direct insert as insertCaptureSession, against the edit session table.
        long rowId = mDb.insert(mEditSessionLW.getTableName(), null, values);
        retVal = rowId < 0 ? null : PhotosContentProvider.buildContentUriEditSession();
        return retVal;
    }

    private Uri insertUploads(Uri uri, ContentValues values) {
        Uri retVal = null;
        // Plain insert, no insert-or-replace.
        long rowId = mDb.insert(mUploadLW.getTableName(), null, values);
        // A successful insert returns "uploads/{rowId}", which matches UPLOAD, so the caller can
        // query the new row.
        retVal = rowId >= 0 ? PhotosContentProvider.buildContentUriUpload(rowId) : null;
        return retVal;
    }

    private int deletePhotos(Uri url, String selection, String[] selectionArgs) {
        // The url adds no condition: the caller's selection and arguments alone decide which photo
        // rows the helper deletes.
        return mUtils.deleteContentProviderModel(mDb, new Photo(), selection, selectionArgs);
    }

    private int deletePhoto(Uri uri, String selection, String[] selectionArgs) {
        // The uri goes to deleteContentProviderModelForId, so any filtering on the "photos/#" id
        // is left to that helper, as in queryPhoto.
        return mUtils.deleteContentProviderModelForId(mDb, uri, new Photo(), selection, selectionArgs);
    }

    private int deleteConversations(Uri url, String selection, String[] selectionArgs) {
        return mUtils.deleteContentProviderModel(mDb, new Conversation(), selection, selectionArgs);
    }

    private int deleteConversation(Uri uri, String selection, String[] selectionArgs) {
        return mUtils.deleteContentProviderModelForId(mDb, uri, new Conversation(), selection, selectionArgs);
    }

    private int deletePosts(Uri url, String selection, String[] selectionArgs) {
        return mUtils.deleteContentProviderModel(mDb, new ConversationPost(), selection, selectionArgs);
    }

    private int deletePost(Uri uri, String selection, String[] selectionArgs) {
        return mUtils.deleteContentProviderModelForId(mDb, uri, new ConversationPost(), selection, selectionArgs);
    }

    private int deleteUserPhotos(Uri url, String selection, String[] selectionArgs) {
        UserPhoto userPhoto = new UserPhoto();
        // Deletes only link rows for the user at segment index 1; photo rows themselves stay,
        // because only the user-photo model is passed.
        long userId = mUtils.parseUriSegmentId(url, 1);
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTableColumnValue(userPhoto.getTableName(), "user_id", userId)
            .build();
        return mUtils.deleteContentProviderModel(mDb, userPhoto, modifiedSelection, selectionArgs);
    }

    private int deleteUserPhoto(Uri uri, String selection, String[] selectionArgs) {
        UserPhoto userPhoto = new UserPhoto();
        // For "users/5/photos/9", removes link rows where user_id is 5 AND photo_id is 9, in
        // addition to any condition in the caller's selection.
        long userId = mUtils.parseUriSegmentId(uri, 1);
        long photoId = mUtils.parseUriSegmentId(uri, 3);
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTableColumnValue(userPhoto.getTableName(), "user_id", userId)
            .appendAnd()
            .appendTableColumnValue(userPhoto.getTableName(), "photo_id", photoId)
            .build();
        return mUtils.deleteContentProviderModel(mDb, userPhoto, modifiedSelection, selectionArgs);
    }

    private int deleteUserConversations(Uri url, String selection, String[] selectionArgs) {
        UserConversation userConversation = new UserConversation();
        // Removes the user-conversation link rows for the user at segment index 1; the
        // conversations stay in their own table.
        long userId = mUtils.parseUriSegmentId(url, 1);
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTableColumnValue(userConversation.getTableName(), "user_id", userId)
            .build();
        return mUtils.deleteContentProviderModel(mDb, userConversation, modifiedSelection, selectionArgs);
    }

    private int deleteUserConversation(Uri uri, String selection, String[] selectionArgs) {
        UserConversation userConversation = new UserConversation();
        // For "users/5/conversations/12", removes link rows for user 5 and conversation 12 only.
        long userId = mUtils.parseUriSegmentId(uri, 1);
        long conversationId = mUtils.parseUriSegmentId(uri, 3);
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTableColumnValue(userConversation.getTableName(), "user_id", userId)
            .appendAnd()
            .appendTableColumnValue(userConversation.getTableName(), "conversation_id", conversationId)
            .build();
        return mUtils.deleteContentProviderModel(mDb, userConversation, modifiedSelection, selectionArgs);
    }

    private int deleteAlbums(Uri url, String selection, String[] selectionArgs) {
        return mUtils.deleteContentProviderModel(mDb, new Album(), selection, selectionArgs);
    }

    private int deleteAlbum(Uri uri, String selection, String[] selectionArgs) {
        return mUtils.deleteContentProviderModelForId(mDb, uri, new Album(), selection, selectionArgs);
    }

    private int deleteUserAlbums(Uri url, String selection, String[] selectionArgs) {
        UserAlbum userAlbum = new UserAlbum();
        // Removes the user-album link rows for the user at segment index 1, leaving the album rows
        // in place.
        long userId = mUtils.parseUriSegmentId(url, 1);
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTableColumnValue(userAlbum.getTableName(), "user_id", userId)
            .build();
        return mUtils.deleteContentProviderModel(mDb, userAlbum, modifiedSelection, selectionArgs);
    }

    private int deleteUserAlbum(Uri uri, String selection, String[] selectionArgs) {
        UserAlbum userAlbum = new UserAlbum();
        // For "users/5/albums/8", removes only the link row or rows joining user 5 to album 8.
        long userId = mUtils.parseUriSegmentId(uri, 1);
        long albumId = mUtils.parseUriSegmentId(uri, 3);
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTableColumnValue(userAlbum.getTableName(), "user_id", userId)
            .appendAnd()
            .appendTableColumnValue(userAlbum.getTableName(), "album_id", albumId)
            .build();
        return mUtils.deleteContentProviderModel(mDb, userAlbum, modifiedSelection, selectionArgs);
    }

    private int deleteAlbumsPhotos(Uri uri, String selection, String[] selectionArgs) {
        // Works on the album-photo link table across all albums, filtered only by the caller's
        // selection.
        return mUtils.deleteContentProviderModel(mDb, new AlbumPhoto(), selection, selectionArgs);
    }

    private int deleteAlbumPhotos(Uri url, String selection, String[] selectionArgs) {
        AlbumPhoto albumPhoto = new AlbumPhoto();
        // Narrows album-photo link deletes to the album at segment index 1 of "albums/#/photos".
        long albumId = mUtils.parseUriSegmentId(url, 1);
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTableColumnValue(albumPhoto.getTableName(), "album_id", albumId)
            .build();
        return mUtils.deleteContentProviderModel(mDb, albumPhoto, modifiedSelection, selectionArgs);
    }

    private int deleteInvitations(Uri uri, String selection, String[] selectionArgs) {
        return mUtils.deleteContentProviderModel(mDb, mInvitationLW, selection, selectionArgs);
    }

    private int deleteInvitation(Uri url, String selection, String[] selectionArgs) {
        // ContentUris.parseId reads the last path segment, so "invitations/4" gives 4, and matches
        // it against the _id column. The narrowed selection then goes through deleteInvitations.
        long id = ContentUris.parseId(url);
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTableColumnValue(mInvitationLW.getTableName(), "_id", id)
            .build();
        return PhotosContentProvider.this.deleteInvitations(url, modifiedSelection, selectionArgs);
    }

    private int deleteSessionsCreatePosts(Uri uri, String selection, String[] selectionArgs) {
        return mUtils.deleteContentProviderModel(mDb, mSessionPhotoLW, selection, selectionArgs);
    }

    private int deleteSessionsCreatePost(Uri url, String selection, String[] selectionArgs) {
        // Same pattern as deleteInvitation: the last segment of "sessions/create/posts/#" is
        // matched against _id on the session table.
        long id = ContentUris.parseId(url);
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTableColumnValue(mSessionPhotoLW.getTableName(), "_id", id)
            .build();
        return PhotosContentProvider.this.deleteSessionsCreatePosts(url, modifiedSelection, selectionArgs);
    }

    private int deletePostsPhotos(Uri uri, String selection, String[] selectionArgs) {
        return mUtils.deleteContentProviderModel(mDb, mPostPhotoLW, selection, selectionArgs);
    }

    private int deletePostsPhoto(Uri url, String selection, String[] selectionArgs) {
        // Same pattern as deleteInvitation: the last segment of "posts_photos/#" is matched
        // against _id on the post-photo table.
        long id = ContentUris.parseId(url);
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTableColumnValue(mPostPhotoLW.getTableName(), "_id", id)
            .build();
        return PhotosContentProvider.this.deletePostsPhotos(url, modifiedSelection, selectionArgs);
    }

    private int deleteConversationsPhotos(Uri uri, String selection, String[] selectionArgs) {
        return mUtils.deleteContentProviderModel(mDb, mConversationPhotoLW, selection, selectionArgs);
    }

    private int deleteConversationsPhoto(Uri url, String selection, String[] selectionArgs) {
        // Same pattern as deleteInvitation: the last segment of "conversations_photos/#" is
        // matched against _id on the conversation-photo table.
        long id = ContentUris.parseId(url);
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTableColumnValue(mConversationPhotoLW.getTableName(), "_id", id)
            .build();
        return PhotosContentProvider.this.deleteConversationsPhotos(url, modifiedSelection, selectionArgs);
    }

    private int deletePostsComments(Uri uri, String selection, String[] selectionArgs) {
        return mUtils.deleteContentProviderModel(mDb, mPostCommentLW, selection, selectionArgs);
    }

    private int deletePostsComment(Uri url, String selection, String[] selectionArgs) {
        // Same pattern as deleteInvitation: the last segment of "comments/#" is matched against
        // _id on the comment table.
        long id = ContentUris.parseId(url);
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        String modifiedSelection = builder.appendSelectionIfNeeded(selection)
            .appendTableColumnValue(mPostCommentLW.getTableName(), "_id", id)
            .build();
        return PhotosContentProvider.this.deletePostsComments(url, modifiedSelection, selectionArgs);
    }

    private int deleteCaptureSession(Uri uri, String selection, String[] selectionArgs) {
        // Capture and edit session deletes take the caller's selection as the only filter, because
        // their routes carry no id.
        return mUtils.deleteContentProviderModel(mDb, mCaptureSessionLW, selection, selectionArgs);
    }

    private int deleteEditSession(Uri uri, String selection, String[] selectionArgs) {
        return mUtils.deleteContentProviderModel(mDb, mEditSessionLW, selection, selectionArgs);
    }

    private int deleteUpload(Uri uri, String selection, String[] selectionArgs) {
        return mUtils.deleteContentProviderModel(mDb, new Upload(), selection, selectionArgs);
    }

    private int updatePhotos(Uri url, ContentValues values, String selection, String[] selectionArgs) {
        // Applies values to every photo row the caller's selection matches; the url adds no
        // condition.
        return mUtils.updateContentProviderModel(mDb, new Photo(), values, selection, selectionArgs);
    }

    private int updatePhoto(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Like updatePhoto's query counterpart, the uri goes to the ForId helper, which handles
        // the id in "photos/#".
        return mUtils.updateContentProviderModelForId(mDb, uri, new Photo(), values, selection, selectionArgs);
    }

    private int updateConversations(Uri url, ContentValues values, String selection, String[] selectionArgs) {
        return mUtils.updateContentProviderModel(mDb, new Conversation(), values, selection, selectionArgs);
    }

    private int updateConversation(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mUtils.updateContentProviderModelForId(mDb, uri, new Conversation(), values, selection, selectionArgs);
    }

    private int updatePosts(Uri url, ContentValues values, String selection, String[] selectionArgs) {
        return mUtils.updateContentProviderModel(mDb, new ConversationPost(), values, selection, selectionArgs);
    }

    private int updatePost(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mUtils.updateContentProviderModelForId(mDb, uri, new ConversationPost(), values, selection, selectionArgs);
    }

    private int updateAlbums(Uri url, ContentValues values, String selection, String[] selectionArgs) {
        return mUtils.updateContentProviderModel(mDb, new Album(), values, selection, selectionArgs);
    }

    private int updateAlbum(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mUtils.updateContentProviderModelForId(mDb, uri, new Album(), values, selection, selectionArgs);
    }

    private int updateInvitations(Uri url, ContentValues values, String selection, String[] selectionArgs) {
        return mUtils.updateContentProviderModel(mDb, new Invitation(), values, selection, selectionArgs);
    }

    private int updateCaptureSession(Uri url, ContentValues values, String selection, String[] selectionArgs) {
        // Session updates use the shared session models and the caller's selection, as the
        // matching query and delete routes do.
        return mUtils.updateContentProviderModel(mDb, mCaptureSessionLW, values, selection, selectionArgs);
    }

    private int updateEditSession(Uri url, ContentValues values, String selection, String[] selectionArgs) {
        return mUtils.updateContentProviderModel(mDb, mEditSessionLW, values, selection, selectionArgs);
    }

    private int updateUpload(Uri url, ContentValues values, String selection, String[] selectionArgs) {
        // Reached only from the "uploads" collection uri, so the caller's selection alone picks
        // the rows.
        return mUtils.updateContentProviderModel(mDb, mUploadLW, values, selection, selectionArgs);
    }

    /**
     * Notify we have changed. Just a convenient way to wrap up our inserting/updating/deleting
     * without having to repeat the same call each time. We will suppress the notification if we are
     * performing a batch operation, as that will broadcast to all affected uris after the batch is
     * complete.
     *
     * @param uri
     */
    private void notifyChange(Uri uri) {
        // Passing null as the observer means no observer is excluded, so every observer registered
        // for the uri is notified, including any that made the change. When mApplyingBatch is
        // false the thread-local is never read.
        if (!(mApplyingBatch && Boolean.TRUE.equals(mBatchOnThisThread.get()))) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

}
