/*
 * Contract for requests that can report the content-provider operations they produce, as a
 * collection.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;

import java.util.Collection;

public interface IContentProviderRequest
{
	Collection<ContentProviderOperation> getContentProviderOperations();
}
