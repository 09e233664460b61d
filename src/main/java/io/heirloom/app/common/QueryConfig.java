/*
 * Holds the parameters of a content query, such as loader id, URI, selection, arguments, sort
 * order and projection, plus display details like title and icon. serialize and deserialize copy
 * most of them through Intent extras so another component can rebuild the query. mParent and
 * mProjection are not carried across. Both methods use the same key constants, so a key changed on
 * one side must change on the other. The nested Builder checks each value as it is set and writes
 * it into the instance being built.
 */
package io.heirloom.app.common;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import io.heirloom.app.common.model.IContentProviderModel;

public class QueryConfig implements IntentExtrasSerializable
{
    public int mLoaderId;
    public Uri mUri;
    public String mSelection;
    public String[] mSelectionArgs;
    public String mSortOrder;
    public IContentProviderModel mParent;
    public int mStartOffset;
    public String mTitle;
    public int mTitleId;
    public String[] mProjection;
    /**
     * Defaults to true both here and in deserialize when the extra is absent.
     */
    public boolean mRequiresAuthentication = true;
    public String mIconUri = null;

    private static final String EXTRA_LOADER_ID = "LOADER_ID";
    private static final String EXTRA_CONTENT_URI = "CONTENT_URI";
    private static final String EXTRA_SELECTION = "SELECTION";
    private static final String EXTRA_SELECTION_ARGS = "SELECTION_ARGS";
    private static final String EXTRA_SORT_ORDER = "SORT_ORDER";
    private static final String EXTRA_START_OFFSET = "START_OFFSET";
    private static final String EXTRA_TITLE = "TITLE";
    private static final String EXTRA_TITLE_ID = "TITLE_ID";
    private static final String EXTRA_REQUIRES_AUTHENTICATION = "REQUIRES_AUTHENTICATION";
    private static final String EXTRA_ICON_URI = "ICON_URI";

    @Override
    public void serialize(Intent intent)
    {
        intent.putExtra(EXTRA_LOADER_ID, mLoaderId);
        // mUri must be set before serializing; a null URI throws here.
        intent.putExtra(EXTRA_CONTENT_URI, mUri.toString());
        intent.putExtra(EXTRA_SELECTION, mSelection);
        intent.putExtra(EXTRA_SELECTION_ARGS, mSelectionArgs);
        intent.putExtra(EXTRA_SORT_ORDER, mSortOrder);
        intent.putExtra(EXTRA_START_OFFSET, mStartOffset);
        intent.putExtra(EXTRA_TITLE, mTitle);
        intent.putExtra(EXTRA_TITLE_ID, mTitleId);
        intent.putExtra(EXTRA_REQUIRES_AUTHENTICATION, mRequiresAuthentication);
        intent.putExtra(EXTRA_ICON_URI, mIconUri);
    }

    @Override
    public void deserialize(Intent intent)
    {
        // Missing int extras come back as 0.
        mLoaderId = intent.getIntExtra(EXTRA_LOADER_ID, 0);
        // Relies on the URI extra being present, as serialize always writes it.
        mUri = Uri.parse(intent.getStringExtra(EXTRA_CONTENT_URI));
        mSelection = intent.getStringExtra(EXTRA_SELECTION);
        mSelectionArgs = intent.getStringArrayExtra(EXTRA_SELECTION_ARGS);
        mSortOrder = intent.getStringExtra(EXTRA_SORT_ORDER);
        mStartOffset = intent.getIntExtra(EXTRA_START_OFFSET, 0);
        mTitle = intent.getStringExtra(EXTRA_TITLE);
        mTitleId = intent.getIntExtra(EXTRA_TITLE_ID, 0);
        mRequiresAuthentication = intent.getBooleanExtra(EXTRA_REQUIRES_AUTHENTICATION, true);
        mIconUri = intent.getStringExtra(EXTRA_ICON_URI);
    }

    /**
     * Each setter calls init() before writing to mBuilt and returns this so calls can be chained.
     */
    public static class Builder extends AbstractBuilder<QueryConfig>
    {
        public Builder withLoaderId(int loaderId)
        {
            // Loader ids must be positive. 0 is rejected, and 0 is also what deserialize reads
            // back for a missing id.
            if (loaderId <= 0)
            {
                throw new IllegalArgumentException("loaderId");
            }

            init();

            mBuilt.mLoaderId = loaderId;
            return this;
        }

        public Builder withUri(Uri uri)
        {
            if (uri == null)
            {
                throw new IllegalArgumentException("uri");
            }

            init();

            mBuilt.mUri = uri;
            return this;
        }

        public Builder withSelection(String selection)
        {
            // TextUtils.isEmpty rejects both null and "".
            if (TextUtils.isEmpty(selection))
            {
                throw new IllegalArgumentException("selection");
            }

            init();

            mBuilt.mSelection = selection;
            return this;
        }

        public Builder withSelectionArgs(String[] selectionArgs)
        {
            // Only null is rejected; an empty array is accepted.
            if (selectionArgs == null)
            {
                throw new IllegalArgumentException("selectionArgs");
            }

            init();

            mBuilt.mSelectionArgs = selectionArgs;
            return this;
        }

        public Builder withSortOrder(String sortOrder)
        {
            if (TextUtils.isEmpty(sortOrder))
            {
                throw new IllegalArgumentException("sortOrder");
            }

            init();

            mBuilt.mSortOrder = sortOrder;
            return this;
        }

        public Builder withParent(IContentProviderModel parent)
        {
            if (parent == null)
            {
                throw new IllegalArgumentException("parent");
            }

            init();

            mBuilt.mParent = parent;
            return this;
        }

        public Builder withStartOffset(int startOffset)
        {
            // Zero is allowed; only negative offsets are rejected.
            if (startOffset < 0)
            {
                throw new IllegalArgumentException("startOffset");
            }

            init();

            mBuilt.mStartOffset = startOffset;
            return this;
        }

        /**
         * The title, title id, authentication flag and icon URI setters do no checks, so null or 0
         * is stored as given.
         */
        public Builder withTitle(String title)
        {
            init();

            mBuilt.mTitle = title;
            return this;
        }

        public Builder withTitleId(int titleId)
        {
            init();

            mBuilt.mTitleId = titleId;
            return this;
        }

        public Builder withAuthenticationRequired(boolean requiresAuthentication)
        {
            init();

            mBuilt.mRequiresAuthentication = requiresAuthentication;
            return this;
        }

        public Builder withIconUri(String iconUri)
        {
            init();

            mBuilt.mIconUri = iconUri;
            return this;
        }

        /**
         * Returns a new QueryConfig carrying the defaults declared on its fields.
         */
        @Override
        public QueryConfig createInstance()
        {
            return new QueryConfig();
        }
    }
}
