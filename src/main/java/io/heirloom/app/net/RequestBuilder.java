/*
 * Builds Volley request objects for the app's REST API without sending them; each public method
 * returns the request for the caller to queue. Each builder starts from a base URI supplied by the
 * PlatformManager created in the constructor, appends a relative path and optional query
 * parameters through UriBuilder, and passes the resulting string to a request class from the
 * request package. For endpoints that need a signed-in user, the builder first fetches that user
 * from the LoginManager via getAuthUser, and UserNotAuthenticatedException then propagates to the
 * caller. Upload requests are the exception to the base URI rule: their host comes from the app
 * configuration. Listeners are passed straight through, and in a few methods a
 * ContentProviderOperationsListener is created here instead of taken from the caller.
 */
package io.heirloom.app.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import io.heirloom.app.AppHandles;
import io.heirloom.app.authentication.LoginManager;
import io.heirloom.app.authentication.User;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.common.UriBuilder;
import io.heirloom.app.contacts.UserContact;
import io.heirloom.app.content.Album;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.ConversationPost;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotoOwner;
import io.heirloom.app.content.PostComment;
import io.heirloom.app.content.Upload;
import io.heirloom.app.conversations.CreateConversationConfig;
import io.heirloom.app.conversations.Invitation;
import io.heirloom.app.net.request.AcceptConversationInvitationRequest;
import io.heirloom.app.net.request.DeleteAlbumPhotosRequest;
import io.heirloom.app.net.request.DeleteAlbumsRequest;
import io.heirloom.app.net.request.DeletePhotosRequest;
import io.heirloom.app.net.request.DeletePostRequest;
import io.heirloom.app.net.request.DeleteSessionRequest;
import io.heirloom.app.net.request.PatchAlbumRequest;
import io.heirloom.app.net.request.PatchInvitationRequest;
import io.heirloom.app.net.request.PatchMetadataRequest;
import io.heirloom.app.net.request.PatchPasswordRequest;
import io.heirloom.app.net.request.PatchPhotoRequest;
import io.heirloom.app.net.request.PatchRecipeRequest;
import io.heirloom.app.net.request.PatchRegistrationRequest;
import io.heirloom.app.net.request.PatchUserRequest;
import io.heirloom.app.net.request.PostAlbumPhotosRequest;
import io.heirloom.app.net.request.PostAlbumRequest;
import io.heirloom.app.net.request.PostAvatarPhotoRequest;
import io.heirloom.app.net.request.PostContactsRequest;
import io.heirloom.app.net.request.PostConversationCloseRequest;
import io.heirloom.app.net.request.PostConversationInvitationsRequest;
import io.heirloom.app.net.request.PostConversationLeaveRequest;
import io.heirloom.app.net.request.PostConversationPostsAlbumRequest;
import io.heirloom.app.net.request.PostConversationPostsRequest;
import io.heirloom.app.net.request.PostConversationReadRequest;
import io.heirloom.app.net.request.PostConversationRequest;
import io.heirloom.app.net.request.PostInvitationRequest;
import io.heirloom.app.net.request.PostPasswordRequest;
import io.heirloom.app.net.request.PostPhotoAddRequest;
import io.heirloom.app.net.request.PostPhotoRequest;
import io.heirloom.app.net.request.PostPlayerIdRequest;
import io.heirloom.app.net.request.PostPostCommentsRequest;
import io.heirloom.app.net.request.PostRegistrationRequest;
import io.heirloom.app.net.request.PostSessionRequest;
import io.heirloom.app.net.request.PostShareRequest;
import io.heirloom.app.net.request.PostUploadRequest;
import io.heirloom.app.net.request.PutConversationNameRequest;
import io.heirloom.app.net.request.QueryAlbumPhotosRequest;
import io.heirloom.app.net.request.QueryAlbumsRequest;
import io.heirloom.app.net.request.QueryAppConfigRequest;
import io.heirloom.app.net.request.QueryConnectionSuggestionsRequest;
import io.heirloom.app.net.request.QueryConnectionsRequest;
import io.heirloom.app.net.request.QueryContactsRequest;
import io.heirloom.app.net.request.QueryConversationInvitationRequest;
import io.heirloom.app.net.request.QueryConversationInvitationsRequest;
import io.heirloom.app.net.request.QueryConversationPhotosRequest;
import io.heirloom.app.net.request.QueryConversationPostsRequest;
import io.heirloom.app.net.request.QueryConversationRequest;
import io.heirloom.app.net.request.QueryConversationsRequest;
import io.heirloom.app.net.request.QueryConversationsSummaryRequest;
import io.heirloom.app.net.request.QueryObfuscatedRequest;
import io.heirloom.app.net.request.QueryPhotosRequest;
import io.heirloom.app.net.request.QueryUserRequest;
import io.heirloom.app.net.request.RevokeConversationInvitationRequest;
import io.heirloom.app.net.response.AlbumResponse;
import io.heirloom.app.net.response.AlbumsListResponse;
import io.heirloom.app.net.response.AppConfigResponse;
import io.heirloom.app.net.response.ContactInvitationResponse;
import io.heirloom.app.net.response.ConversationPostResponse;
import io.heirloom.app.net.response.ConversationResponse;
import io.heirloom.app.net.response.ConversationsSummaryResponse;
import io.heirloom.app.net.response.EmptyResponse;
import io.heirloom.app.net.response.InvitationResponse;
import io.heirloom.app.net.response.ObfuscatedShareResponse;
import io.heirloom.app.net.response.PhotosListResponse;
import io.heirloom.app.net.response.PostCommentResponse;
import io.heirloom.app.net.response.ShareResponse;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Beyond the PlatformManager it creates once, the class keeps no per-request state, so one
 * instance can build any number of requests in any order.
 */
public class RequestBuilder {
    private static final String LOG_TAG = RequestBuilder.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Fallback host used only by buildRequestPostUpload, when the app configuration has no value
     * for the uploader endpoint key.
     */
    protected static final String DEFAULT_UPLOADER_URL = "https://up.prod.photocdn.example";

    /**
     * Assigned in the constructor, so getBaseUri and getPlatformManager never see the null
     * initializer on a constructed instance.
     */
    private PlatformManager mPlatformManager = null;

    /**
     * Shared string constants grouped as nested interfaces: HTTP header names, the JSON content
     * type, paging query parameter names, and the PATCH value that goes with the method-override
     * header name.
     */
    public interface IConstants {
        public interface IHeaderTypes {
            public static final String USER_TOKEN = "X-User-Token";
            public static final String CONTENT_TYPE = "Content-Type";
            public static final String METHOD_OVERRIDE = "X-HTTP-Method-Override";
        }

        public interface IContentTypes {
            public static final String JSON = "application/json";
        }

        public interface IQueryParams {
            public static final String PAGE = "page";
            public static final String PER_PAGE = "per_page";
        }

        public interface IMethodOverideTypes {
            public static final String PATCH = "PATCH";
        }
    }

    /**
     * The context given here is used only to create the PlatformManager. Each builder method takes
     * its own context for the base URI, login and configuration lookups.
     */
    public RequestBuilder(Context context) {
        this.mPlatformManager = new PlatformManager(context);
    }

    /**
     * Returns the same PlatformManager that getBaseUri delegates to, so callers share its base URI
     * rather than building a second one.
     */
    public PlatformManager getPlatformManager() {
        return mPlatformManager;
    }

    /**
     * Targets the "registration" path under the base URI. No authenticated user is looked up, so
     * this can be built before any login. inviterId and the credentials go straight to the request
     * class.
     */
    public PostRegistrationRequest buildRequestPostRegistration(Context context, String username,
                                                                String email, String password, String name, long inviterId,
                                                                Listener<User> listener, ErrorListener errorListener,
                                                                ContentProviderOperationsListener cpListener) {
        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("registration")
                .toString();

        return new PostRegistrationRequest(uri, username, email, password, name, inviterId, listener, errorListener, cpListener);
    }

    /**
     * Uses the same "registration" path as buildRequestPostRegistration, but looks up the
     * signed-in user first. If nobody is signed in, the exception is thrown before any URI or
     * request object is created.
     */
    public PatchRegistrationRequest buildRequestPatchRegistration(Context context, String password,
                                                                  Listener<User> listener, ErrorListener errorListener,
                                                                  ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {
        User user = getAuthUser(context);

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("registration")
                .toString();

        return new PatchRegistrationRequest(uri, user, password, listener, errorListener, cpListener);
    }

    /**
     * Sends the new password together with a reset token to the "password" path and looks up no
     * user. The reset token, not a session, identifies the account.
     */
    public PatchPasswordRequest buildRequestPatchPassword(Context context, String password, String resetPasswordToken,
                                                          Listener<EmptyResponse> listener, ErrorListener errorListener,
                                                          ContentProviderOperationsListener cpListener) {
        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("password")
                .toString();

        return new PatchPasswordRequest(uri, password, resetPasswordToken, listener, errorListener, cpListener);
    }

    /**
     * Unlike most builders here, the caller supplies the user, so this method never throws
     * UserNotAuthenticatedException. The request targets the "me" path with whatever User object
     * it is given.
     */
    public PatchUserRequest buildRequestPatchUser(Context context, User authUser, Listener<User> listener,
                                                  ErrorListener errorListener, ContentProviderOperationsListener cpListener) {

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("me")
                .toString();

        PatchUserRequest request = new PatchUserRequest(uri, authUser, listener, errorListener, cpListener);

        return request;
    }

    /**
     * Posts only an email to the same "password" path that buildRequestPatchPassword patches.
     * There is no user lookup and no ContentProviderOperationsListener.
     */
    public PostPasswordRequest buildRequestPostPassword(Context context, String email,
                                                        Listener<EmptyResponse> listener, ErrorListener errorListener) {

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("password")
                .toString();

        return new PostPasswordRequest(uri, email, listener, errorListener);
    }

    /**
     * Login request: email and password go to the "session" path. No authenticated user is needed,
     * because this call is what establishes one.
     */
    public PostSessionRequest buildRequestPostSession(Context context, String email, String password,
                                                      Listener<User> listener, ErrorListener errorListener,
                                                      ContentProviderOperationsListener cpListener) {

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("session")
                .toString();

        return new PostSessionRequest(uri, email, password, listener, errorListener, cpListener);
    }

    /**
     * Targets the same "session" path as buildRequestPostSession, but requires the current user,
     * whose details the request class receives for the logout call.
     */
    public DeleteSessionRequest buildDeleteSessionRequest(Context context, Listener<User> listener,
                                                          ErrorListener errorListener, ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {
        User authUser = getAuthUser(context);

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("session")
                .toString();

        return new DeleteSessionRequest(uri, authUser, listener, errorListener, cpListener);
    }

    /**
     * The only builder whose host does not come from getBaseUri. The uploader endpoint is read
     * from the app configuration, and "uploads.json" is appended to it. uuid and numChunks pass
     * through unchanged to describe the upload.
     */
    public PostUploadRequest buildRequestPostUpload(Context context, String uuid, int numChunks,
                                                    Listener<Upload> listener, ErrorListener errorListener)
            throws UserNotAuthenticatedException {

        // Reads the "Settings.Uploader.EndpointUrl" configuration value as a string, falling back
        // to DEFAULT_UPLOADER_URL when no value is set.
        String baseUri = AppHandles.getAppConfigManager(context).getAppConfigValueAsString(context, "Settings.Uploader.EndpointUrl", DEFAULT_UPLOADER_URL);

        String uri = new UriBuilder(baseUri)
                .withAppendedPath("uploads.json")
                .toString();

        // getAuthUser runs as an argument expression, after the configuration lookup and URI
        // building. An unauthenticated call therefore still performs those steps before throwing.
        return new PostUploadRequest(getAuthUser(context), uri, uuid, numChunks, listener, errorListener);
    }

    /**
     * Creates a photo under the user's "me/photos" collection. The destination string is passed
     * through to the request class along with the photo.
     */
    public PostPhotoRequest buildRequestPostPhoto(Context context, Photo photo, String destination,
                                                  Listener<Photo> listener, ErrorListener errorListener)
            throws UserNotAuthenticatedException {
        User authUser = getAuthUser(context);

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("me/photos")
                .toString();

        return new PostPhotoRequest(uri, authUser, photo, destination, listener, errorListener);
    }

    /**
     * Same shape as buildRequestPostPhoto, but targets "me/avatar_photos", so the photo is posted
     * as the user's avatar instead of to the general collection.
     */
    public PostAvatarPhotoRequest buildRequestPostAvatarPhoto(Context context, Photo photo, String destination,
                                                              Listener<Photo> listener, ErrorListener errorListener)
            throws UserNotAuthenticatedException {
        User authUser = getAuthUser(context);

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("me/avatar_photos")
                .toString();

        return new PostAvatarPhotoRequest(uri, authUser, photo, destination, listener, errorListener);
    }

    /**
     * The photo id is concatenated into the path, so a photo with mPhotoId 17 gives
     * "me/photos/17". A null photo fails with NullPointerException while the path is built, after
     * the user lookup.
     */
    public PatchPhotoRequest buildRequestPatchPhoto(Context context, Photo photo, String destination,
                                                    Listener<Photo> listener, ErrorListener errorListener,
                                                    ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {
        User authUser = getAuthUser(context);

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("me/photos/" + photo.mPhotoId)
                .toString();

        return new PatchPhotoRequest(uri, authUser, photo, destination, listener, errorListener, cpListener);
    }

    /**
     * Fetches the signed-in user's own record from the "me" path. The declared return type is the
     * general GsonRequest, although a QueryUserRequest is built.
     */
    public GsonRequest buildRequestRefreshUser(Context context, Listener<User> listener,
                                               ErrorListener errorListener, ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {
        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("me");

        return new QueryUserRequest(builder.toString(), authUser, listener, errorListener, cpListener);
    }

    /**
     * Pagination is applied twice: once to the URI through the UriBuilder, and again to the
     * request object through withPagination. Both must receive the same PaginationConfig so the
     * request's paging state matches the URL it fetches.
     */
    public GsonRequest buildRequestQueryPhotos(Context context, PaginationConfig pagination,
                                               Listener<Photo[]> listener, ErrorListener errorListener,
                                               ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {
        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("me/photos")
                .withPagination(pagination);

        return new QueryPhotosRequest(builder.toString(), authUser, listener, errorListener, cpListener)
                .withPagination(pagination);
    }

    /**
     * Unlike the single-photo paths, this one is "photos/delete" without the "me/" prefix. The ids
     * travel in the request, not in the URL, so any number of photos share one call.
     */
    public DeletePhotosRequest buildRequestDeletePhotos(Context context, int[] photoIds,
                                                        Listener<PhotosListResponse> listener, ErrorListener errorListener,
                                                        ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {
        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("photos/delete");

        return new DeletePhotosRequest(builder.toString(), authUser, photoIds, listener, errorListener, cpListener);
    }

    /**
     * Targets "photos/{id}" (for example "photos/17"), the same URI that buildRequestPatchMetadata
     * uses. Only the request class differs, so the two builders change different parts of the same
     * photo.
     */
    public PatchRecipeRequest buildRequestPatchRecipe(Context context, Photo photo,
                                                      Listener<Photo> listener, ErrorListener errorListener, ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {
        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("photos/" + photo.mPhotoId);

        return new PatchRecipeRequest(builder.toString(), authUser, photo, listener, errorListener, cpListener);
    }

    /**
     * Same "photos/{id}" URI as buildRequestPatchRecipe. The choice of PatchMetadataRequest is
     * what separates this update from the recipe one.
     */
    public PatchMetadataRequest buildRequestPatchMetadata(Context context, Photo photo,
                                                          Listener<Photo> listener, ErrorListener errorListener, ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {
        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("photos/" + photo.mPhotoId);

        return new PatchMetadataRequest(builder.toString(), authUser, photo, listener, errorListener, cpListener);
    }

    /**
     * Posts to "photos/{id}/add" with no body data beyond the user. This method creates its own
     * ContentProviderOperationsListener from the context instead of accepting one from the caller.
     */
    public PostPhotoAddRequest buildRequestPostPhotoAdd(Context context, Photo photo,
                                                        Listener<Photo> listener, ErrorListener errorListener)
            throws UserNotAuthenticatedException {
        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("photos/" + photo.mPhotoId + "/add");

        return new PostPhotoAddRequest(builder.toString(), authUser, listener, errorListener, new ContentProviderOperationsListener(context));
    }

    /**
     * Creates an album under "me/albums". The initial photo ids are passed with the album, so the
     * album and its contents go out in one request.
     */
    public PostAlbumRequest buildRequestPostAlbum(Context context, Album album, int[] photoIds, Listener<AlbumResponse> listener,
                                                  ErrorListener errorListener, ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("me/albums")
                .toString();

        return new PostAlbumRequest(uri, authUser, album, photoIds, listener, errorListener, cpListener);
    }

    /**
     * The album is used only to form the "albums/{id}" path. The request itself receives just the
     * new name and cover photo id, so other album fields are not sent.
     */
    public PatchAlbumRequest buildRequestPatchAlbum(Context context, Album album, String albumName,
                                                    int coverArtPhotoId, Listener<AlbumResponse> listener,
                                                    ErrorListener errorListener, ContentProviderOperationsListener cpListener) throws UserNotAuthenticatedException {
        User authUser = getAuthUser(context);

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("albums/" + album.mAlbumId)
                .toString();

        return new PatchAlbumRequest(uri, authUser, albumName, coverArtPhotoId, listener, errorListener, cpListener);
    }

    /**
     * Lists the user's albums from "me/albums". As in buildRequestQueryPhotos, the same
     * PaginationConfig is applied to both the URI and the request object.
     */
    public GsonRequest buildRequestQueryAlbums(Context context, PaginationConfig pagination,
                                               Listener<AlbumResponse[]> listener, ErrorListener errorListener, ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("me/albums")
                .withPagination(pagination);

        return new QueryAlbumsRequest(builder.toString(), authUser, listener, errorListener, cpListener)
                .withPagination(pagination);
    }

    /**
     * Bulk delete through "albums/delete", with the ids carried in the request. This mirrors
     * buildRequestDeletePhotos for albums.
     */
    public DeleteAlbumsRequest buildRequestDeleteAlbums(Context context, int[] albumIds,
                                                        Listener<AlbumsListResponse> listener, ErrorListener errorListener,
                                                        ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {
        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("albums/delete");

        return new DeleteAlbumsRequest(builder.toString(), authUser, albumIds, listener, errorListener, cpListener);
    }

    /**
     * Lists the photos of one album from "albums/{id}/photos" with paging. The album object is
     * also handed to the request class, along with the user and pagination.
     */
    public GsonRequest buildRequestQueryAlbumPhotos(Context context, Album album, PaginationConfig pagination,
                                                    Listener<Photo[]> listener, ErrorListener errorListener,
                                                    ContentProviderOperationsListener cpListener) throws UserNotAuthenticatedException {
        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("albums/" + album.mAlbumId + "/photos")
                .withPagination(pagination);


        return new QueryAlbumPhotosRequest(builder.toString(), authUser, album, listener, errorListener, cpListener)
                .withPagination(pagination);
    }

    /**
     * The path is built in three steps, "albums", then the album id as its own segment, then
     * "photos/delete", so albumId 42 yields "albums/42/photos/delete". The return type is the raw
     * Volley Request.
     */
    public Request buildRequestDeleteAlbumPhoto(Context context, int albumId, int[] photoIds,
                                                Listener<EmptyResponse> listener, ErrorListener errorListener,
                                                ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {
        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("albums")
                .withAppendedId(albumId)
                .withAppendedPath("photos/delete");

        return new DeleteAlbumPhotosRequest(builder.toString(), authUser, albumId, photoIds, listener,
                errorListener, cpListener);
    }

    /**
     * Adds photos to an album by posting to "albums/{albumId}/photos". Here the id is concatenated
     * as a string, whereas buildRequestDeleteAlbumPhoto uses withAppendedId.
     */
    public PostAlbumPhotosRequest buildRequestPostAlbumPhotos(Context context, int albumId, int[] photoIds,
                                                              Listener<EmptyResponse> listener, ErrorListener errorListener,
                                                              ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {
        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("albums/" + albumId + "/photos");

        return new PostAlbumPhotosRequest(builder.toString(), authUser, albumId, photoIds, listener,
                errorListener, cpListener);
    }

    /**
     * Fetches a single conversation by its numeric id from "conversations/{id}". The id is passed
     * directly rather than taken from a Conversation object.
     */
    public QueryConversationRequest buildRequestQueryConversation(Context context, int conversationId,
                                                                  Listener<ConversationResponse> listener,
                                                                  ErrorListener errorListener, ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("conversations/" + conversationId);

        return new QueryConversationRequest(builder.toString(), authUser, listener, errorListener, cpListener);
    }

    /**
     * Paging here is applied only to the URI. The request object is returned without a
     * withPagination call, unlike the photo and album list builders.
     */
    public QueryConversationsRequest buildRequestQueryConversations(Context context, PaginationConfig pagination,
                                                                    Listener<ConversationResponse[]> listener,
                                                                    ErrorListener errorListener,
                                                                    ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("me/conversations")
                .withPagination(pagination);

        return new QueryConversationsRequest(builder.toString(), authUser, listener, errorListener, cpListener);
    }

    /**
     * Fetches the aggregate "me/conversations_summary" resource. It takes no pagination or id,
     * only the signed-in user.
     */
    public QueryConversationsSummaryRequest buildRequestQueryConversationsSummary(
            Context context, Listener<ConversationsSummaryResponse> listener, ErrorListener errorListener,
            ContentProviderOperationsListener cpListener) throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("me/conversations_summary");

        return new QueryConversationsSummaryRequest(builder.toString(), authUser, listener, errorListener, cpListener);
    }

    /**
     * Creates a conversation by posting to "me/conversations". The contents come from the
     * CreateConversationConfig and are passed to the request class as is.
     */
    public PostConversationRequest buildRequestPostConversations(Context context, CreateConversationConfig createConversationConfig,
                                                                 Listener<ConversationResponse> listener,
                                                                 ErrorListener errorListener, ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("me/conversations");

        return new PostConversationRequest(builder.toString(), authUser, createConversationConfig, listener, errorListener, cpListener);
    }

    /**
     * Posts to "conversations/{id}/close", with the id read from conversation.mConversationId. The
     * Conversation object is also given to the request class.
     */
    public PostConversationCloseRequest buildRequestPostConversationClose(Context context, Conversation conversation,
                                                                          Listener<EmptyResponse> listener,
                                                                          ErrorListener errorListener, ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("conversations/" + conversation.mConversationId + "/close");

        return new PostConversationCloseRequest(builder.toString(), authUser, conversation, listener, errorListener, cpListener);
    }

    /**
     * Same shape as the close builder, but the path ends in "/leave", so the signed-in user leaves
     * the conversation instead of closing it.
     */
    public PostConversationLeaveRequest buildRequestPostConversationLeave(Context context, Conversation conversation,
                                                                          Listener<EmptyResponse> listener,
                                                                          ErrorListener errorListener, ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("conversations/" + conversation.mConversationId + "/leave");

        return new PostConversationLeaveRequest(builder.toString(), authUser, conversation, listener, errorListener, cpListener);
    }

    /**
     * Marks a conversation read by posting to "conversations/{id}/read". The lastRead timestamp
     * goes to the request class and becomes the read marker.
     */
    public PostConversationReadRequest buildRequestPostConversationRead(Context context, Conversation conversation,
                                                                        Date lastRead,
                                                                        Listener<EmptyResponse> listener,
                                                                        ErrorListener errorListener, ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("conversations/" + conversation.mConversationId + "/read");

        return new PostConversationReadRequest(builder.toString(), authUser, conversation, lastRead,
                listener, errorListener, cpListener);
    }

    /**
     * Renames a conversation through "conversations/{id}/name". Only the new name, not the
     * Conversation object, is passed to the request class.
     */
    public PutConversationNameRequest buildRequestPutConversationName(Context context, Conversation conversation,
                                                                      String conversationName, Listener<ConversationResponse> listener,
                                                                      ErrorListener errorListener, ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("conversations/" + conversation.mConversationId + "/name");

        return new PutConversationNameRequest(builder.toString(), authUser, conversationName,
                listener, errorListener, cpListener);
    }

    /**
     * Takes an invitation link rather than an id and needs no signed-in user. It returns null
     * instead of throwing when no token can be taken from the link, so callers must check for
     * null.
     */
    public QueryConversationInvitationRequest buildRequestQueryConversationInvitation(Context context, String invitationUri,
                                                                                      Listener<InvitationResponse> listener,
                                                                                      ErrorListener errorListener) {
        // Uses the last path segment of the link as the token. For a link whose path is
        // "/i/abc123", the segments are ["i", "abc123"] and the token is "abc123".
        Uri uri = Uri.parse(invitationUri);
        List<String> parts = uri.getPathSegments();
        String token = null;
        int size = parts.size();
        // A link with no path segments leaves the token null, which the emptiness check below
        // turns into a null result.
        if (size > 0) {
            token = parts.get(size - 1);
        }

        // TextUtils.isEmpty catches both a null token and an empty last segment, so no request is
        // ever built for "conversation_invitations/" with a missing token.
        if (!TextUtils.isEmpty(token)) {
            UriBuilder builder = new UriBuilder(getBaseUri(context))
                    .withAppendedPath("conversation_invitations")
                    .withAppendedPath(token);

            return new QueryConversationInvitationRequest(builder.toString(), listener, errorListener);
        } else {
            return null;
        }
    }

    /**
     * Lists a conversation's invitations with pagination applied to the URI only. The Conversation
     * object is also passed to the request class.
     */
    public QueryConversationInvitationsRequest buildRequestQueryConversationInvitations(Context context,
                                                                                        PaginationConfig pagination, Conversation conversation,
                                                                                        Listener<InvitationResponse[]> listener,
                                                                                        ErrorListener errorListener,
                                                                                        ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("conversations/" + conversation.mConversationId + "/invitations")
                .withPagination(pagination)
                .toString();

        return new QueryConversationInvitationsRequest(uri, authUser, conversation,
                listener, errorListener, cpListener);
    }

    /**
     * Posts to the same "conversations/{id}/invitations" path that
     * buildRequestQueryConversationInvitations reads. The whole invitations collection goes out in
     * one request.
     */
    public PostConversationInvitationsRequest buildRequestPostConversationInvitations(Context context,
                                                                                      Conversation conversation,
                                                                                      Collection<Invitation> invitations,
                                                                                      Listener<InvitationResponse[]> listener,
                                                                                      ErrorListener errorListener,
                                                                                      ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("conversations/" + conversation.mConversationId + "/invitations")
                .toString();

        return new PostConversationInvitationsRequest(uri, authUser, conversation, invitations,
                listener, errorListener, cpListener);
    }

    /**
     * Reads a conversation's posts from "conversations/{id}/posts". Paging is encoded in the URI,
     * and the Conversation object goes to the request class.
     */
    public QueryConversationPostsRequest buildRequestQueryConversationPosts(Context context, PaginationConfig pagination,
                                                                            Conversation conversation,
                                                                            Listener<ConversationPostResponse[]> listener,
                                                                            ErrorListener errorListener, ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("conversations/" + conversation.mConversationId + "/posts")
                .withPagination(pagination)
                .toString();

        return new QueryConversationPostsRequest(uri, authUser, conversation,
                listener, errorListener, cpListener);
    }

    /**
     * Shares an album as a post, using the same posts path as buildRequestPostConversationPosts.
     * This method creates its own ContentProviderOperationsListener instead of taking one from the
     * caller.
     */
    public PostConversationPostsAlbumRequest buildRequestPostConversationPostsAlbum(Context context,
                                                                                    Conversation conversation,
                                                                                    String message,
                                                                                    Album album,
                                                                                    Listener<ConversationPostResponse> listener,
                                                                                    ErrorListener errorListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("conversations/" + conversation.mConversationId + "/posts")
                .toString();

        return new PostConversationPostsAlbumRequest(uri, authUser, message, album, listener, errorListener,
                new ContentProviderOperationsListener(context));
    }

    /**
     * Posts to "conversations/{id}/posts". The conversation supplies only the id in the path,
     * while the post and the photo ids to attach go to the request class.
     */
    public PostConversationPostsRequest buildRequestPostConversationPosts(Context context,
                                                                          Conversation conversation,
                                                                          ConversationPost post,
                                                                          int[] photoIds,
                                                                          Listener<ConversationPostResponse> listener,
                                                                          ErrorListener errorListener, ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("conversations/" + conversation.mConversationId + "/posts")
                .toString();

        return new PostConversationPostsRequest(uri, authUser, post, photoIds, listener, errorListener, cpListener);
    }

    /**
     * Posts are addressed directly as "posts/{postId}", outside any conversation path, so deleting
     * needs only the ConversationPost.
     */
    public DeletePostRequest buildRequestDeletePost(Context context, ConversationPost post,
                                                    Listener<EmptyResponse> listener,
                                                    ErrorListener errorListener, ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("posts/" + post.mPostId)
                .toString();

        return new DeletePostRequest(uri, authUser, post, listener, errorListener, cpListener);
    }

    /**
     * Lists the photos shared in a conversation from "conversations/{id}/photos", with paging
     * applied to the URI only.
     */
    public QueryConversationPhotosRequest buildRequestQueryConversationPhotos(Context context, PaginationConfig pagination,
                                                                              Conversation conversation,
                                                                              Listener<Photo[]> listener,
                                                                              ErrorListener errorListener, ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("conversations/" + conversation.mConversationId + "/photos")
                .withPagination(pagination)
                .toString();

        return new QueryConversationPhotosRequest(uri, authUser, conversation,
                listener, errorListener, cpListener);
    }

    /**
     * Adds a comment under "posts/{postId}/comments". Both the parent post and the new PostComment
     * go to the request class.
     */
    public PostPostCommentsRequest buildRequestPostPostComments(Context context, ConversationPost post,
                                                                PostComment postComment,
                                                                Listener<PostCommentResponse> listener,
                                                                ErrorListener errorListener, ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("posts/" + post.mPostId + "/comments")
                .toString();

        return new PostPostCommentsRequest(uri, authUser, post, postComment, listener, errorListener, cpListener);
    }

    /**
     * Reads "app_config" with no user lookup, so it can run before login. Because the uploader
     * endpoint is read from app configuration, that value depends on this data.
     */
    public QueryAppConfigRequest buildRequestQueryAppConfig(Context context, Listener<AppConfigResponse> listener,
                                                            ErrorListener errorListener, ContentProviderOperationsListener cpListener) {
        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("app_config");
        return new QueryAppConfigRequest(builder.toString(), listener, errorListener, cpListener);
    }

    /**
     * Searches connection suggestions with a "q" parameter and passes null as the
     * ContentProviderOperationsListener. The query string is handed to withQueryParam without an
     * Uri.encode step here.
     */
    public QueryConnectionSuggestionsRequest buildRequestQuerySuggestions(Context context, String query,
                                                                          Listener<PhotoOwner[]> listener,
                                                                          ErrorListener errorListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("me/connection_suggestions")
                .withQueryParam("q", query)
                .toString();

        return new QueryConnectionSuggestionsRequest(uri, authUser, listener, errorListener, null);
    }

    /**
     * Uses the same "me/connection_suggestions" path as buildRequestQuerySuggestions, but adds
     * paging and "global=true". The "q" parameter is added only when a non-empty query is given.
     */
    public QueryConnectionsRequest buildRequestQueryConnections(Context context, PaginationConfig pagination,
                                                                String query,
                                                                Listener<User[]> listener,
                                                                ErrorListener errorListener, ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("me/connection_suggestions")
                .withPagination(pagination)
                .withQueryParam("global", "true");
        if (!TextUtils.isEmpty(query)) {
            // Percent-encodes the query with Uri.encode before it is given to withQueryParam.
            String encodedQueryString = Uri.encode(query);
            builder = builder.withQueryParam("q", encodedQueryString);
        }

        // The cast is needed because withPagination's declared return type is not
        // QueryConnectionsRequest itself. The object being cast is the QueryConnectionsRequest
        // just created.
        return (QueryConnectionsRequest) new QueryConnectionsRequest(builder.toString(), authUser, listener, errorListener, cpListener)
                .withPagination(pagination);
    }

    /**
     * Accepts an invitation by its token, as "conversation_invitations/{mToken}/accept". This
     * method creates its own ContentProviderOperationsListener.
     */
    public AcceptConversationInvitationRequest buildRequestAcceptConversationInvitation(Context context,
                                                                                        Invitation invitation,
                                                                                        Listener<EmptyResponse> listener,
                                                                                        ErrorListener errorListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("conversation_invitations/" + invitation.mToken + "/accept")
                .toString();

        return new AcceptConversationInvitationRequest(uri, authUser, invitation, listener, errorListener,
                new ContentProviderOperationsListener(context));
    }

    /**
     * Revokes through "conversation_invitations/{mInvitationId}". That is the numeric invitation
     * id, not the token that buildRequestAcceptConversationInvitation uses, under the same path
     * prefix.
     */
    public RevokeConversationInvitationRequest buildRequestRevokeConversationInvitation(Context context,
                                                                                        Invitation invitation,
                                                                                        Listener<EmptyResponse> listener,
                                                                                        ErrorListener errorListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("conversation_invitations/" + invitation.mInvitationId)
                .toString();

        return new RevokeConversationInvitationRequest(uri, authUser, invitation, listener,
                errorListener, new ContentProviderOperationsListener(context));
    }

    /**
     * Posts to "share" with a type string and the ids to share. The type tells the server which
     * kind of item the ids refer to, and the result arrives as a ShareResponse.
     */
    public PostShareRequest buildRequestPostShare(Context context, String shareType, int[] shareIds,
                                                  Listener<ShareResponse> listener, ErrorListener errorListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("share")
                .toString();

        return new PostShareRequest(uri, authUser, shareType, shareIds, listener, errorListener);
    }

    /**
     * Looks up a shared item by the given key under "share/{key}" without a signed-in user. The
     * key is concatenated into the path as given, and a ContentProviderOperationsListener is
     * created here.
     */
    public QueryObfuscatedRequest buildRequestQueryObfuscated(Context context, String obfuscatedKey,
                                                              Listener<ObfuscatedShareResponse> listener,
                                                              ErrorListener errorListener) {

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("share/" + obfuscatedKey)
                .toString();

        return new QueryObfuscatedRequest(uri, listener, errorListener, new ContentProviderOperationsListener(context));
    }

    /**
     * Convenience overload that forwards with isConnected set to false, so no "connected"
     * parameter is added.
     */
    public GsonRequest buildRequestQueryContacts(Context context, PaginationConfig pagination,
                                                 String provider, String methodOfContact, String query,
                                                 Listener<UserContact[]> listener, ErrorListener errorListener, ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {
        return buildRequestQueryContacts(context, pagination, provider, methodOfContact, query, false, listener, errorListener, cpListener);
    }

    /**
     * Convenience overload that forwards with provider and methodOfContact set to null. The main
     * overload then skips both parameters.
     */
    public GsonRequest buildRequestQueryContacts(Context context, PaginationConfig pagination,
                                                 String query, boolean isConnected,
                                                 Listener<UserContact[]> listener, ErrorListener errorListener, ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {

        return buildRequestQueryContacts(context, pagination, null, null, query, isConnected, listener, errorListener, cpListener);
    }

    /**
     * Every filter is optional. For example, provider "phone", an empty query and isConnected true
     * give "me/contacts" with paging, "provider=phone" and "connected=true", but no
     * "method_of_contact" or "q".
     */
    public GsonRequest buildRequestQueryContacts(Context context, PaginationConfig pagination,
                                                 String provider, String methodOfContact, String query,
                                                 boolean isConnected,
                                                 Listener<UserContact[]> listener, ErrorListener errorListener, ContentProviderOperationsListener cpListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("me/contacts")
                .withPagination(pagination);
        // Each string filter is added only when it is non-empty, so passing null or "" for a
        // filter leaves it off the URL entirely.
        if (!TextUtils.isEmpty(provider)) {
            builder = builder.withQueryParam("provider", provider);
        }
        if (!TextUtils.isEmpty(methodOfContact)) {
            builder = builder.withQueryParam("method_of_contact", methodOfContact);
        }
        if (!TextUtils.isEmpty(query)) {
            builder = builder.withQueryParam("q", query);
        }
        // "connected=true" is sent only when the flag is set. A false flag adds nothing, rather
        // than adding "connected=false".
        if (isConnected) {
            builder = builder.withQueryParam("connected", "true");
        }

        // As with the other paged list builders, the same PaginationConfig is applied to the
        // request object as well as the URI.
        return new QueryContactsRequest(builder.toString(), authUser, listener, errorListener, cpListener)
                .withPagination(pagination);
    }

    /**
     * Uploads an array of the user's contacts to "me/contacts", the same path that the contact
     * queries read from.
     */
    public PostContactsRequest buildRequestPostContacts(Context context, UserContact[] contacts,
                                                        Listener<UserContact[]> listener, ErrorListener errorListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("me/contacts");

        return new PostContactsRequest(builder.toString(), authUser, contacts, listener, errorListener);
    }

    /**
     * Only the contact's id is used, to form "contacts/{mContactId}/invitations". The message and
     * link go to the request class, and the contact object does not.
     */
    public PostInvitationRequest buildRequestPostInvitation(Context context, UserContact contact,
                                                            String message, String link,
                                                            Listener<ContactInvitationResponse> listener, ErrorListener errorListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("contacts/" + contact.mContactId + "/invitations");

        return new PostInvitationRequest(builder.toString(), authUser, message, link, listener, errorListener);
    }

    /**
     * Patches "contact_invitations/{mInvitationId}" and sends only the invitation's mState, so
     * this builder can change nothing but the state.
     */
    public PatchInvitationRequest buildRequestPatchInvitation(Context context, ContactInvitationResponse invitation,
                                                              Listener<ContactInvitationResponse> listener, ErrorListener errorListener)
            throws UserNotAuthenticatedException {

        User authUser = getAuthUser(context);

        UriBuilder builder = new UriBuilder(getBaseUri(context))
                .withAppendedPath("contact_invitations/" + invitation.mInvitationId);

        return new PatchInvitationRequest(builder.toString(), authUser, invitation.mState, listener, errorListener);
    }

    /**
     * Every builder except buildRequestPostUpload gets its host here. The value is fetched from
     * PlatformManager on each call rather than stored in this class.
     */
    public String getBaseUri(Context context) {
        return mPlatformManager.getBaseUri(context);
    }

    /**
     * Central authentication check used by most builders. queryForAuthenticatedUserOrThrow either
     * returns the current user or throws UserNotAuthenticatedException, which the calling builder
     * passes on unchanged.
     */
    private User getAuthUser(Context context) throws UserNotAuthenticatedException {
        LoginManager loginManager = AppHandles.getLoginManager(context);
        User user = loginManager.queryForAuthenticatedUserOrThrow(context);
        return user;
    }

    /**
     * Registers a device player id by posting to "me/devices". The signed-in user is looked up
     * first, so this fails before login.
     */
    public PostPlayerIdRequest buildRequestPostPlayerId(Context context, String playerId,
                                                        Listener<EmptyResponse> listener, ErrorListener errorListener)
            throws UserNotAuthenticatedException {
        User authUser = getAuthUser(context);

        String uri = new UriBuilder(getBaseUri(context))
                .withAppendedPath("me/devices")
                .toString();

        PostPlayerIdRequest request = new PostPlayerIdRequest(uri, authUser, playerId, listener, errorListener);

        return request;
    }
}
