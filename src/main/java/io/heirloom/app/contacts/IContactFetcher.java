/*
 * Contract for a source that returns the contacts matching a query string and page, given a
 * context.
 */
package io.heirloom.app.contacts;

import android.content.Context;

import io.heirloom.app.net.PaginationConfig;

import java.util.Collection;

public interface IContactFetcher {
    public Collection<Contact> fetchContacts(Context context, String query,
                                             PaginationConfig paginationConfig);
}
