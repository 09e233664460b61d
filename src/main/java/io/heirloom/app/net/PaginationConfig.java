/*
 * Mutable page number and page size for paged requests, defaulting to page 1 with 25 items. The
 * init methods return the same object for chaining. No setter validates its input, though
 * GsonRequest.withPagination rejects a page size of zero or less.
 */
package io.heirloom.app.net;

import android.util.Log;

public class PaginationConfig {
    private static final int DEFAULT_PER_PAGE = 25;

    public static final int START_PAGE = 1;

    public static final int DEFAULT_VISIBLE_THRESHOLD = 20;

    private int mPage = START_PAGE;
    private int mPerPage = DEFAULT_PER_PAGE;

    public PaginationConfig initPage(int page) {
        setPage(page);
        return this;
    }

    public PaginationConfig initPerPage(int perPage) {
        setPerPage(perPage);
        return this;
    }

    public int getPage() {
        return mPage;
    }

    public void setPage(int page) {
        mPage = page;
    }

    public int getPerPage() {
        return mPerPage;
    }

    public void setPerPage(int perPage) {
        mPerPage = perPage;
    }

    public void dump(final String logTag, final String prefix) {
        Log.d(logTag, prefix + " dump: mPage=[" + mPage + "] mPerPage=[" + mPerPage + "]");
    }
}
