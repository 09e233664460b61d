/*
 * Volley request that parses a JSON response into a given class with Gson and can mirror the
 * result into a content provider before delivering it. In parseNetworkResponse, Gson reads only
 * @Expose fields and reads dates with the nested deserializer. Then a subclass hook reads headers,
 * an optional INetworkRequestHooks runs, and operations built by subclass overrides are applied
 * through the ContentProviderOperationsListener. Only after that does Volley deliver the object to
 * the Response.Listener. For bodies, a subclass supplies an object that is serialized as JSON with
 * its own type adapters.
 */
package io.heirloom.app.net;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import io.heirloom.app.common.HeirloomDateFormatter;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class GsonRequest<T> extends Request<T> {
    private static final String LOG_TAG = GsonRequest.class.getSimpleName();
    private static final boolean DEBUG = false;

    private final Class<T> clazz;
    private final Response.Listener<T> listener;
    private Gson mGson = null;
    private INetworkRequestHooks mPreContentProviderCommitListener;
    private ContentProviderOperationsListener cpListener = null;
    /**
     * Read only by getStartOrderIndex; null makes ordering start at 0.
     */
    private PaginationConfig mPaginationConfig = null;

    /**
     * cpListener may be null, in which case responses are only parsed and delivered. The Gson
     * built here is used only for responses. The retry policy is a 10-second timeout with no
     * retries and a backoff multiplier of 1.
     */
    public GsonRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener, ContentProviderOperationsListener cpListener) {
        super(method, url, errorListener);

        this.clazz = clazz;
        this.listener = listener;
        this.cpListener = cpListener;

        // Setup Gson with date parser for heirloom format
        mGson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeAdapter(Date.class, new DateDeserializer())
            .create();

        // setup default retry policy
        setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
    }

    public GsonRequest withPagination(PaginationConfig config) {
        // Only the page size is checked; the page number is not. Returns this so the call can be
        // chained after construction.
        if (config.getPerPage() <= 0) {
            throw new IllegalArgumentException("invalid per page");
        }
        mPaginationConfig = config;
        return this;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Malformed JSON raises JsonSyntaxException, which becomes a ParseError below. An
            // empty body yields null, which is still passed to the hooks and delivered.
            T jsonData = mGson.fromJson(jsonString, clazz);

            // subclass can extract useful header data
            extractHeaderData(jsonData, response.headers);

            // Call hook before committing data to local db
            callPreCommitListener();

            // Commit data to content provider
            updateContentProviderListener(jsonData);
            // Reached only after any batch has been applied, so the listener sees data that is
            // already stored.
            return Response.success(jsonData, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Each caught type becomes a ParseError for the error listener. Other runtime
            // exceptions, such as the IllegalStateException for an empty authority, are not caught
            // here.
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        } catch (RemoteException e) {
            return Response.error(new ParseError(e));
        } catch (OperationApplicationException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Runs after parsing and before the pre-commit hook and commit, on Volley's worker thread.
     * Subclasses get the raw response header map.
     */
    protected void extractHeaderData(T response, Map<String, String> headers) {
        // Nothing to do in default implementation
    }

    private void callPreCommitListener() {
        if (mPreContentProviderCommitListener != null) {
            mPreContentProviderCommitListener.preNetworkContentProviderCommit();
        }
    }

    /**
     * If post contains a gson body, will return it, otherwise default to
     * super implementation
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        HeirloomDateFormatter hdf = new HeirloomDateFormatter();

        // Null from the subclass means there is no JSON body, so Volley's own form-params body is
        // used instead.
        Object gsonBodyInstance = getGsonPostBody();

        if (gsonBodyInstance == null) {
            return super.getBody();
        }

        byte[] bytes = null;
        try {
            // This fresh Gson has only the subclass's adapters, so @Expose filtering and the date
            // deserializer do not apply to request bodies.
            GsonBuilder builder = new GsonBuilder();
            HashMap<Type, Object> adapters = getTypeAdapters();
            if (adapters != null) {
                for (Type type : adapters.keySet()) {
                    builder.registerTypeAdapter(type, adapters.get(type));
                }
            }
            Gson gson = builder.create();
            String bodyStr = gson.toJson(gsonBodyInstance);
            bytes =  bodyStr.getBytes(getParamsEncoding());
        } catch (UnsupportedEncodingException uee) {
            return null;
        }

        return bytes;
    }

    @Override
    public String getBodyContentType() {
        if (getGsonPostBody() == null) {
            return super.getBodyContentType();
        }
        // Uses the same encoding that getBody uses, so the header and the bytes agree.
        return "application/json; charset=" + getParamsEncoding();
    }

    /**
     * Subclasses can return a gson body for a post
     */
    public Object getGsonPostBody() {
        return null;
    }

    /**
     * Subclasses can register any type adapters to be used for serialization
     */
    protected HashMap<Type, Object> getTypeAdapters() {
        return null;
    }

    /**
     * To enable content provider transactions, return your authority from here
     * and override {@link #onCreateContentProviderOperationsFromResponseData}
     */
    protected String onCreateContentProviderAuthority() {
        return null;
    }

    /**
     * Return list of operations to apply. The authority from {@link #onCreateContentProviderAuthority}
     * is used.
     */
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(T responseData) {
        return null;
    }

    /**
     * Adds a default insert operation
     */
    protected void addInsertOperation(ArrayList<ContentProviderOperation> ops, Uri uri, ContentValues cv) {
        ContentProviderOperation operation = ContentProviderOperation.newInsert(uri)
                .withValues(cv)
                .withYieldAllowed(true)
                .build();
        ops.add(operation);
    }

    /**
     * Adds a default delete operation
     */
    protected void addDeleteOperation(ArrayList<ContentProviderOperation> ops, Uri uri) {
        ContentProviderOperation operation = ContentProviderOperation.newDelete(uri)
                .withYieldAllowed(true)
                .build();
        ops.add(operation);
    }

    /**
     * If you want to order your inserts in the datastore, your content provider should
     * define an order field in the table definition. Then when creating a
     * {@link android.content.ContentProviderOperation}, you can use this function to assign
     * values. It uses current pagination offsets to adjust the index.
     */
    protected int getStartOrderIndex() {
        // Gives the offset of the current page's first item. Page 2 at 25 per page gives 50, page
        // 1 gives 25, and no pagination gives 0.
        return mPaginationConfig == null ? 0 : (mPaginationConfig.getPage() * mPaginationConfig.getPerPage());
    }

    private void updateContentProviderListener(T responseData) throws RemoteException, OperationApplicationException {
        // A request cancelled during parsing skips the write to the provider.
        if (isCanceled()) {
            return;
        }

        if (cpListener == null) {
            return;
        }
        ArrayList<ContentProviderOperation> operations = onCreateContentProviderOperationsFromResponseData(responseData);
        // With no listener, or with null or empty operations, nothing is written, and the
        // authority is only requested when there is work.
        if (operations == null || operations.size() <= 0) {
            return;
        }

        String authority = onCreateContentProviderAuthority();
        // A subclass that returns operations must also return a non-empty authority. Otherwise
        // this throws, and the exception escapes parseNetworkResponse.
        if (TextUtils.isEmpty(authority)) {
            throw new IllegalStateException("invalid authority for request");
        }

        // Notify listener
        cpListener.applyOperations(authority, operations);
    }
		
    /**
     * Parses date strings with the app's pattern in the US locale, read as GMT. A string that does
     * not match gives a null Date instead of failing the whole response. Each request gets its own
     * instance inside its Gson.
     */
    private static class DateDeserializer implements JsonDeserializer<Date> {
        private static final String LOG_TAG = DateDeserializer.class.getSimpleName();

        private final HeirloomDateFormatter mHeirloomDateFormatter = new HeirloomDateFormatter();
        private final DateFormat mDateFormat = new SimpleDateFormat(mHeirloomDateFormatter.getDateFormat(), Locale.US);
        private final TimeZone mTimeZone = TimeZone.getTimeZone("GMT");

        @Override
        public Date deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Zone all times to GMT
            mDateFormat.setTimeZone(mTimeZone);

            Date retVal = null;
            try {
                retVal = mDateFormat.parse(jsonElement.getAsString());
            } catch (ParseException e) {
                // unparsable dates deserialize to null
            }
            return retVal;
        }
    }

    /**
     * Optional. When set, its hook runs on each successful parse just before content-provider
     * operations are built.
     */
    public void setPreContentProviderCommitListener(INetworkRequestHooks preContentProviderCommitListener) {
        this.mPreContentProviderCommitListener = preContentProviderCommitListener;
    }
}
