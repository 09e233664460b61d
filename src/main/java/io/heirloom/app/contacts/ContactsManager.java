/*
 * Coordinates contact searches across several IContactFetcher sources and hands the combined
 * results to a listener or stores them in ContactsContentProvider. Builder-style with* methods
 * configure fetchers, comparator, merger, listener and an optional result cap before fetch is
 * used. fetch starts one FetchContactsTasksBatch with one task per fetcher and keeps it in mBatch
 * to spot repeated requests. When the batch finishes, onBatchCompleted merges, sorts and then
 * either calls the listener or replaces the stored contacts through one applyBatch. A separate
 * single-slot task loads address-book methods for one contact, cancelling any earlier one.
 */
package io.heirloom.app.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import io.heirloom.app.AppHandles;
import io.heirloom.app.common.AsyncTaskExecutor;
import io.heirloom.app.common.UniqueMerger;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.net.PaginationConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Receives both batch completion and address-book method task completion callbacks.
 */
public class ContactsManager implements FetchContactsTasksBatch.IListener, FetchAddressBookContactMethodsForContactAsyncTask.IListener {
    /**
     * Called once per completed batch; shouldReset is true when the batch began a new query rather
     * than another page of the same one.
     */
    public static interface IListener {
        void onContactsFetched(Context context, boolean shouldReset, List<Contact> contacts);
    }

    private static final String         LOG_TAG             = ContactsManager.class.getSimpleName();
    private static final boolean        DEBUG               = false;
    private static final boolean        DEBUG_PERFORMANCE   = false;

    /**
     * Cap used by the no-argument withCappedResultsSize; only limits how many contacts are
     * persisted, not what the listener receives.
     */
    private static final int            DEFAULT_CAP          = 30;
    private static final int            NO_CAP               = -1;

    //
    //  Fields
    //

    private ArrayList<IContactFetcher>                              mFetchers                               = new ArrayList<IContactFetcher>();
    private IContactComparator                                      mComparator                             = new ContactComparator();
    /**
     * Has no default, so withMerger must be called before any batch completes, since mergeContacts
     * calls it directly.
     */
    private UniqueMerger<Contact>                                   mMerger                                 = null;

    /**
     * Most recent batch; compared against each new request to decide between reset, next page and
     * duplicate.
     */
    private FetchContactsTasksBatch                                 mBatch                                  = null;
    private IListener                                               mListener                               = null;
    private int                                                     mResultsCapSize                         = NO_CAP;

    /**
     * At most one address-book method task is tracked; starting another cancels this one.
     */
    private FetchAddressBookContactMethodsForContactAsyncTask       mAddressBookContactMethodsTask          = null;

    private AsyncTaskExecutor                                       mExecutor                               = new AsyncTaskExecutor();

    //
    //  Builder
    //

    public ContactsManager withCappedResultsSize(int resultsCapSize) {
        // Any value is stored as given; only NO_CAP (-1) disables the limit in
        // buildContentProviderOperationsForBatchAndContacts.
        mResultsCapSize = resultsCapSize;
        return this;
    }

    public ContactsManager withCappedResultsSize() {
        withCappedResultsSize(DEFAULT_CAP);
        return this;
    }

    public ContactsManager withFetcher(IContactFetcher fetcher) {
        mFetchers.add(fetcher);
        return this;
    }

    public ContactsManager withComparator(IContactComparator comparator) {
        if (comparator == null) {
            throw new IllegalArgumentException("comparator");
        }

        mComparator = comparator;

        return this;
    }

    public ContactsManager withMerger(UniqueMerger<Contact> merger) {
        if (merger == null) {
            throw new IllegalArgumentException("merger");
        }

        mMerger = merger;

        return this;
    }

    public ContactsManager withListener(IListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener");
        }

        mListener = listener;

        return this;
    }

    //
    //  Functional
    //

    public void clear(Context context) {
        ContentResolver cr = context.getContentResolver();
        // Deletes every contact row; contact methods are left in place.
        cr.delete(ContactsContentProvider.buildContentUriContacts(), null, null);
    }

    public void fetch(Context context, String query, PaginationConfig pageConfig) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        if (pageConfig == null) {
            throw new IllegalArgumentException("pageConfig");
        }

        // A different query, or no batch yet, destroys the old batch; the same query on the same
        // page is treated as a repeat and ignored.
        boolean shouldReset = isNewQuery(query);
        if (shouldReset) {
            reset();
        } else if (!isNewPage(pageConfig)) {
            // Duplicate request, bail
            return;
        }

        FetchContactsAsyncTask task = null;
        // For example, fetch("ann", page1) twice runs once; a later fetch("ann", page2) builds a
        // new batch with shouldReset false.
        mBatch = new FetchContactsTasksBatch(shouldReset, query, pageConfig, this);
        for (IContactFetcher fetcher : mFetchers) {
            // Each fetcher gets its own task inside the one batch, so onBatchCompleted receives
            // their results together.
            task = new FetchContactsAsyncTask(context, fetcher, query, pageConfig);
            mBatch.addTask(task);
        }

        mBatch.execute();
    }

    public void fetchAddressBookMethodsForContact(Context context, Contact contact) {
        // Cancels the running task before replacing it, so only the latest contact's request stays
        // tracked.
        if (mAddressBookContactMethodsTask != null) {
            mAddressBookContactMethodsTask.cancel();
        }

        mAddressBookContactMethodsTask = new FetchAddressBookContactMethodsForContactAsyncTask(context, contact, this);
        mExecutor.executeTask(mAddressBookContactMethodsTask);
    }

    @Override
    public void onBatchCompleted(Context context, FetchContactsTasksBatch batch, Collection<Contact> allContacts) {
        // Merge, sort, then deliver or persist, in that order; the batch is destroyed afterwards
        // whichever path ran.
        boolean shouldReset = batch.shouldReset();

        // Merge
        List<Contact> mergedContacts = mergeContacts(allContacts);

        // Sort
        sortContactsForBatch(mergedContacts, batch);

        // Return to listener, or persist when there is none
        if (!notifyFetchComplete(context, shouldReset, mergedContacts)) {
            // Persisting happens only when no listener is set, since notifyFetchComplete returns
            // true whenever one is.
            persistContacts(context, mergedContacts);
        }

        batch.destroy();
    }

    public void dump(Context context, String tag, String indent) {
        Log.d(tag, indent + " dump: start");

        Uri uri = ContactsContentProvider.buildContentUriContacts();
        // Rows are read highest priority first and each is rebuilt as a Contact before dumping.
        String sortOrder = "priority DESC";

        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(uri, null, null, null, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                Contact contact = null;
                do {
                    contact = ContentProviderModelUtils.fromCursor(cursor, Contact.class);
                    contact.dump(tag, indent);
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed even when building or dumping a contact throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        Log.d(tag, indent + " dump: end");
    }

    //
    //  FetchAddressBookContactMethodsForContactAsyncTask.IListener
    //

    @Override
    public void onFetchEnded(FetchAddressBookContactMethodsForContactAsyncTask task, boolean cancelled) {
        // Clears the slot only if the ending task is still the current one, so a late callback
        // from a cancelled task cannot drop its replacement.
        if (mAddressBookContactMethodsTask == task) {
            mAddressBookContactMethodsTask = null;
        }
    }

    //
    //  Utils
    //

    private boolean notifyFetchComplete(Context context, boolean reset, List<Contact> contacts) {
        // Returns whether a listener took the contacts; the caller uses false as the signal to
        // persist instead.
        boolean retVal = false;

        if (mListener != null) {
            retVal = true;
            mListener.onContactsFetched(context, reset, contacts);
        }

        return retVal;
    }

    private void persistContacts(Context context, Collection<Contact> contacts) {
        ArrayList<ContentProviderOperation> ops = buildContentProviderOperationsForBatchAndContacts(contacts);
        applyContentProviderOperations(context, ops);
    }

    /**
     * Collapses duplicates across the fetchers' combined results through the configured
     * UniqueMerger.
     */
    private List<Contact> mergeContacts(Collection<Contact> contacts) {
        return mMerger.uniqueMerge(contacts);
    }

    private void applyContentProviderOperations(Context context, ArrayList<ContentProviderOperation> ops) {
        AppHandles.getTimeLine(context);

        ContentResolver contentResolver = context.getContentResolver();

        // RemoteException and OperationApplicationException are printed and swallowed, so a failed
        // persist does not reach onBatchCompleted.
        try {
            contentResolver.applyBatch(ContactsContentProvider.AUTHORITY, ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    private void sortContactsForBatch(List<Contact> contacts, FetchContactsTasksBatch batch) {
        // Results are sorted only for a non-empty query, and the comparator receives that query
        // first so it can rank against it; otherwise merge order is kept.
        if (contacts.size() > 0) {
            String query = batch.getQuery();
            if (!TextUtils.isEmpty(query)) {
                mComparator.setQuery(batch.getQuery());
                Collections.sort(contacts, mComparator);
            }
        }
    }

    private boolean isNewQuery(String query) {
        // With no batch yet both checks report new, so the first fetch always resets and runs.
        return mBatch == null || !mBatch.isForQuery(query);
    }

    private boolean isNewPage(PaginationConfig pageConfig) {
        return mBatch == null || !mBatch.isForPage(pageConfig);
    }

    private ArrayList<ContentProviderOperation> buildContentProviderOperationsForBatchAndContacts(Collection<Contact> contacts) {
        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();

        // The two delete operations come first, so the stored lists are emptied before the new
        // contacts are inserted.
        addContentProviderOperationReset(retVal);

        int numContacts = 0;
        for (Contact contact : contacts) {
            // With the default cap of 30 and 45 merged contacts, 30 inserts follow the two deletes
            // for 32 operations; with NO_CAP all 45 are inserted.
            if (mResultsCapSize != NO_CAP && numContacts >= mResultsCapSize) {
                break;
            }

            addContentProviderOperationContact(retVal, contact);
            numContacts++;
        }

        return retVal;
    }

    /**
     * Deletes through the collection URIs with no selection, so every contact and every contact
     * method row is removed.
     */
    private void addContentProviderOperationReset(ArrayList<ContentProviderOperation> ops) {
        Uri[] uris = {
                ContactsContentProvider.buildContentUriContacts(),
                ContactsContentProvider.buildContentUriContactMethods(),
        };

        for (Uri uri : uris) {
            // Yield is disallowed so the batch is not split at this operation.
            ContentProviderOperation op = ContentProviderOperation.newDelete(uri)
                    .withYieldAllowed(false)
                    .build();

            ops.add(op);
        }
    }

    private void addContentProviderOperationContact(ArrayList<ContentProviderOperation> ops, Contact contact) {
        Uri uri = ContactsContentProvider.buildContentUriContacts();
        // Rows were cleared by addContentProviderOperationReset, so a straight insert is enough
        ContentProviderOperation op = ContentProviderOperation.newInsert(uri)
                .withYieldAllowed(false)
                .withValues(contact.toContentValues())
                .build();

        ops.add(op);
    }

    /**
     * Destroying the batch before dropping it lets its tasks be released before a new batch
     * replaces it.
     */
    private void reset() {
        if (mBatch != null) {
            mBatch.destroy();
        }

        mBatch = null;
    }

    private void dumpContacts(String tag, String indent, Collection<Contact> contacts) {
        Log.d(tag, indent + " dumpContacts: start");

        for (Contact contact : contacts) {
            contact.dump(tag, indent);
        }

        Log.d(tag, indent + " dumpContacts: end");
    }
}
