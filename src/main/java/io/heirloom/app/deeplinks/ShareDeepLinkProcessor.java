/*
 * Handles share links that point at a photo. A matching link is reported handled at once, its
 * second path segment is sent to the server as a key, and the reply is turned into a DeepLink.
 * When that link is a photo, the now-playing screen opens on a query for that one photo id. Other
 * content types lead to no screen.
 */
package io.heirloom.app.deeplinks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.NowPlayingActivity;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.net.request.QueryObfuscatedRequest;
import io.heirloom.app.net.response.ObfuscatedShareResponse;

import java.util.List;

public class ShareDeepLinkProcessor implements IDeepLinkProcessor {

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = ShareDeepLinkProcessor.class.getSimpleName();
    private DeepLinkIntentBuilder mDeepLinkIntentBuilder = new DeepLinkIntentBuilder();

    @Override
    public boolean process(Context context, Intent intent) {
        boolean retVal = false;
        // A match guarantees the intent has a data URI, so the string passed on is not null.
        if (mDeepLinkIntentBuilder.isShareDeepLink(intent)) {
            retVal = true;
            String obfuscatedDeepLinkUri = mDeepLinkIntentBuilder.getObfuscatedUriString(intent);
            queryForDeepLink(context, obfuscatedDeepLinkUri);
        }
        return retVal;
    }

    /**
     * Takes the segment at index 1, the one after the marker in a link shaped like /s/Ab3x. With
     * fewer than two segments it returns null, and that null key is still passed to the request
     * builder.
     */
    private String parseObfuscatedKeyFromUri(String uriStr) {
        String retVal = null;
        Uri uri = Uri.parse(uriStr);
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 1) {
            retVal = segments.get(1);
        }
        return retVal;
    }

    private void queryForDeepLink(final Context context, String uri) {

        String obfuscatedKey = parseObfuscatedKeyFromUri(uri);
        RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
        // Both callbacks capture the context so the later success path can start an activity.
        Response.Listener<ObfuscatedShareResponse> listener = new Response.Listener<ObfuscatedShareResponse>() {
            @Override
            public void onResponse(ObfuscatedShareResponse response) {
                onQueryForDeepLinkSuccess(context, response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                onQueryForDeepLinkFailure(context, volleyError);
            }
        };
        QueryObfuscatedRequest request = requestBuilder.buildRequestQueryObfuscated(context, obfuscatedKey, listener, errorListener);
        RequestQueue requestQueue = AppHandles.getRequestQueue(context);
        requestQueue.add(request);
    }

    private void onQueryForDeepLinkSuccess(Context context, ObfuscatedShareResponse response) {
        DeepLink deepLink = new DeepLink.Builder().withResponse(response).build();
        onQueriedDeepLinkSuccess(context, deepLink);
    }

    /**
     * Photo is the only content type acted on.
     */
    private void onQueriedDeepLinkSuccess(Context context, DeepLink deepLink) {
        if (isDeepLinkConfigPhoto(deepLink)) {
            onDeepLinkPhoto(context, deepLink);
        }
    }

    private void onQueryForDeepLinkFailure(Context context, VolleyError volleyError) {
    }

    private boolean isDeepLinkConfigPhoto(DeepLink deepLink) {
        // Another type fills nothing in the builder, so build() gave null.
        return deepLink != null && deepLink.isPhoto();
    }

    private void onDeepLinkPhoto(Context context, DeepLink config) {
        QueryConfig queryConfig;
        String selection;
        String[] selectionArgs = new String[1];
        String title;
        // Builds a one-argument selection. For example, content id 42 gives photo_id=? with
        // arguments [42], queried against the photos content URI.
        selection = "photo_id=?";
        selectionArgs[0] = String.valueOf(config.mContentId);
        title = context.getString(R.string.shared_photo_now_playing_title);
        NowPlayingActivity.IntentBuilder intentBuilder = new NowPlayingActivity.IntentBuilder();
        // The config carries the photos URI, the selection, a fixed title string and
        // authentication turned off. Unlike the invitation flow, nothing in this class checks for
        // a signed-in user first.
        queryConfig = new QueryConfig.Builder()
                .withUri(PhotosContentProvider.buildContentUriPhotos())
                .withSelection(selection)
                .withSelectionArgs(selectionArgs)
                .withAuthenticationRequired(false)
                .withTitle(title)
                .build();
        Intent intent = intentBuilder.buildIntent(context, queryConfig);
        context.startActivity(intent);
    }
}
