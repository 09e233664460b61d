/*
 * Builds a URI string by appending text to a single buffer: a base, then '/'-prefixed path
 * segments, then query parameters joined with '?' and '&'. Calls must follow that order, since
 * nothing is inserted before existing text; reset empties the buffer so the builder can be reused.
 */
package io.heirloom.app.common;

import android.text.TextUtils;

import io.heirloom.app.net.PaginationConfig;

/**
 * How to use this:
 *
 * String uri = new UriBuilder(String.valueOf(resource.getUri()))
 *      .withPagination(this.mRequestConfig.getPaginationConfig())
 *      .withQueryParam("filter", "private")
 *      .toString();
 */
public class UriBuilder {

    private StringBuilder mStringBuilder = new StringBuilder();

    public UriBuilder() {}

    public UriBuilder(String base) {
        if (TextUtils.isEmpty(base)) {
            throw new IllegalArgumentException("base");
        }
        this.mStringBuilder.append(base);
    }

    /**
     * Only allowed on an empty buffer, i.e. after the no-argument constructor or reset.
     */
    public UriBuilder withBase(String base) {
        if (TextUtils.isEmpty(base)) {
            throw new IllegalArgumentException("base");
        }
        if (this.mStringBuilder.length() != 0) {
            throw new IllegalStateException("Cannot append base because non-empty");
        }
        this.mStringBuilder.append(base);
        return this;
    }

    public UriBuilder withAppendedPath(String path) {
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("path");
        }
        this.mStringBuilder.append('/');
        this.mStringBuilder.append(path);
        return this;
    }

    public UriBuilder withAppendedId(int id) {
        return this.withAppendedPath(String.valueOf(id));
    }

    /**
     * The first parameter gets '?' and later ones '&', decided by searching the whole buffer for
     * '?'; key and value are appended as given.
     */
    public UriBuilder withQueryParam(String key, String val) {
        if (!this.mStringBuilder.toString().contains("?")) {
            this.mStringBuilder.append('?');
        } else {
            this.mStringBuilder.append('&');
        }
        this.mStringBuilder.append(key);
        this.mStringBuilder.append('=');
        this.mStringBuilder.append(val);
        return this;
    }

    /**
     * Page 2 with 20 per page appends "?page=2&per_page=20", or starts with '&' if a query already
     * exists.
     */
    public UriBuilder withPagination(PaginationConfig config) {
        return this.withQueryParam("page", String.valueOf(config.getPage()))
                .withQueryParam("per_page", String.valueOf(config.getPerPage()));
    }

    /**
     * Values are not encoded, so you'll most likely have to url encode them with {@link java.net.URLEncoder#encode(String, String)} or similar
     */
    @Override
    public String toString() {
        return this.mStringBuilder.toString();
    }

    public void reset() {
        this.mStringBuilder.setLength(0);
    }
}
