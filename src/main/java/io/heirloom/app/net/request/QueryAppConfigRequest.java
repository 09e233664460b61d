/*
 * Fetches app configuration with an unauthenticated GET and writes it into the config provider as
 * config item rows. Each value of the response is inserted as one config item. One more item then
 * records the local time of this fetch, so the batch is all response items followed by exactly one
 * timestamp row. Every operation built here allows the provider to yield between steps.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;

import io.heirloom.app.config.ConfigContentProvider;
import io.heirloom.app.config.ConfigItem;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.AppConfigResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QueryAppConfigRequest extends GsonRequest<AppConfigResponse> {
    public QueryAppConfigRequest(final String url,
            final Response.Listener<AppConfigResponse> listener,
            final Response.ErrorListener errorListener,
            final ContentProviderOperationsListener operationsListener) {

        super(Method.GET, url, AppConfigResponse.class, listener, errorListener, operationsListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        // Only a content type is sent, with no user token, unlike the user-scoped queries in this
        // package.
        HashMap<String, String> retVal = new HashMap<String, String>();
        retVal.put("Content-Type", "application/json");

        return retVal;
    }

    @Override
    protected String onCreateContentProviderAuthority() {
        return "io.heirloom.config";
    }

    @Override
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(
            AppConfigResponse responseData) {

        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();

        // The timestamp row is queued last, after every item from the response, so it is still
        // written when the response has no items.
        addOperationsForAppConfigResponse(retVal, responseData);
        addOperationForLastFetchedTime(retVal);

        return retVal;
    }

    private void addOperationForLastFetchedTime(ArrayList<ContentProviderOperation> ops) {
        Uri configItemsUri = ConfigContentProvider.buildContentUriConfigItems();

        ConfigItem lastFetchedTimeItem = new ConfigItem();
        // Stored as a config item of type Long whose value is the current epoch time in
        // milliseconds written as decimal text; a count of 1234 would be stored as the string
        // "1234".
        lastFetchedTimeItem.mName = "AppConfig.Session.timeLastConfigWasFetched";
        lastFetchedTimeItem.mType = "Long";
        lastFetchedTimeItem.mValue = String.valueOf(System.currentTimeMillis());

        ContentProviderOperation operation = ContentProviderOperation.newInsert(configItemsUri).
                withValues(lastFetchedTimeItem.toContentValues()).
                withYieldAllowed(true).
                build();

        ops.add(operation);
    }

    private void addOperationsForAppConfigResponse(ArrayList<ContentProviderOperation> ops,
            AppConfigResponse response) {

        Uri configItemsUri = ConfigContentProvider.buildContentUriConfigItems();

        // One insert per value in the response, in whatever order values() yields them.
        for (ConfigItem item : response.values()) {
            ContentProviderOperation operation = ContentProviderOperation.newInsert(
                    configItemsUri).
                    withValues(item.toContentValues()).
                    withYieldAllowed(true).
                    build();

            ops.add(operation);
        }
    }
}
