// Stand-in for Branch's io.branch.indexing.BranchUniversalObject (deep-link/referral service SDK),
// which can't be had here. generateShortUrl answers at once with a link on the app's own link host
// carrying the canonical id and metadata as query parameters, so opening it gives them back to
// Branch.initSession as referring params.
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;

import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

import java.util.LinkedHashMap;
import java.util.Map;

public class BranchUniversalObject {
    private static final String LINK_BASE = "https://heirloom.example/";
    private static final String CANONICAL_IDENTIFIER_KEY = "canonical_identifier";

    private String mCanonicalIdentifier = null;
    private final Map<String, String> mMetadata = new LinkedHashMap<String, String>();

    public enum CONTENT_INDEX_MODE {
        PUBLIC
    }

    public BranchUniversalObject setCanonicalIdentifier(String canonicalIdentifier) {
        mCanonicalIdentifier = canonicalIdentifier;
        return this;
    }

    public BranchUniversalObject setContentIndexingMode(CONTENT_INDEX_MODE indexMode) {
        return this;
    }

    public BranchUniversalObject addContentMetadata(String key, String value) {
        mMetadata.put(key, value);
        return this;
    }

    public void generateShortUrl(Context context, LinkProperties linkProperties,
            Branch.BranchLinkCreateListener callback) {
        Uri.Builder builder = Uri.parse(LINK_BASE).buildUpon();
        if (mCanonicalIdentifier != null) {
            builder.appendQueryParameter(CANONICAL_IDENTIFIER_KEY, mCanonicalIdentifier);
        }
        for (Map.Entry<String, String> entry : mMetadata.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        callback.onLinkCreate(builder.build().toString(), null);
    }
}
