package io.heirloom.app.contacts;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import io.heirloom.app.R;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.common.model.ILoaderIds;
import io.heirloom.app.fragments.HeterogeneousListFragment;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.PaginationConfig;

/**
 * The {@link io.heirloom.app.contacts.ContactPickerFragment} is the Fragment that is used to display
 * various contacts for the current user and lets the user pick one of them.  This
 * Fragment does not currently support the "context" menu or pull-to-refresh, although it does
 * still extend {@link HeterogeneousListFragment} due to its' usefulness as a pattern to pull
 * together various lists.
 *
 */
public class ContactPickerFragment extends HeterogeneousListFragment {

    // The query configuration that is used to run various queries
    private QueryConfig mQueryConfig = null;

    // A list of IDs that is passed along with the picked contact.
    private int[] mPassThroughIds = null;

    // We need to hold onto an instance of this controller so it can be destroyed
    // when this fragment stops.
    private ContactPickerController mContactPickerController = null;

    /**
     * Sets a pass through ID's array that is handed to the row user input and passed along when
     * a contact is picked.
     */
    public void setPassThroughIds(int[] passThroughIds) {
        // The array is handed by reference to ContactPickerListObserver in
        // createHeterogeneousListObserver(). Assigning a new array later doesn't reach an observer
        // that already exists.
        mPassThroughIds = passThroughIds;
    }

    /**
     * Restores the pass through ID's from the saved instance state, if any.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restore the pass through ids
        if (savedInstanceState != null) {
            // Only a saved state overrides the value; on a fresh start whatever
            // setPassThroughIds() gave is kept. A null array saved in onSaveInstanceState comes
            // back as null.
            mPassThroughIds = savedInstanceState.getIntArray(IBundleColumns.PASS_THROUGH_IDS);
        }
    }

    /**
     * Save the pass through ID's
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        outBundle.putIntArray(IBundleColumns.PASS_THROUGH_IDS, mPassThroughIds);
    }

    /**
     * When this starts up, we also need to construct our {@link ContactPickerController} to help
     * run the show for us.
     */
    @Override
    public void onStart() {
        // This relies on the layout already existing, so getView() returns it. A controller is
        // built on each start and destroyed in onStop(), so there is one per start/stop cycle.
        super.onStart();

        // Create a contact picker controller to handle edit text stuff
        EditText queryEditText = (EditText) getView().findViewById(R.id.fragment_contact_picker_query);
        // withContext() comes before withQueryEditText() because the query watcher is live as soon
        // as it is attached and it reads the Context.
        mContactPickerController = new ContactPickerController.Builder()
            .withContext(getActivity())
            .withQueryEditText(queryEditText)
            .build();
    }

    /**
     * When this fragment stops, make sure we destroy our {@link ContactPickerController}
     * so that we don't have memory leaks.
     */
    @Override
    public void onStop() {

        // Clears out any listener references and resources by destroying the
        // Contact Picker Controller.
        if (mContactPickerController != null) {
            // destroy() also calls the contacts manager's clear(), so this happens on every stop,
            // not only when the fragment goes away.
            mContactPickerController.destroy();
            mContactPickerController = null;
        }
        // Cleanup runs before the superclass stops, while the view and activity are still
        // reachable.
        super.onStop();
    }

    /**
     * Gets the URI's for the content provider content observer.  This is the URI to the Contacts
     * table so we watch for changes to that table.
     */
    @Override
    protected Uri[] getUrisForProviderContentObserver() {
        // uri for the contact screen
        return new Uri[]{ContactsContentProvider.buildContentUriContacts()};
    }

    /**
     * Builds the query config for the contacts, sorted by priority in descending order.
     */
    @Override
    public QueryConfig getQueryConfig() {

        // Create a query config
        mQueryConfig = new QueryConfig();
        // Loader ids must be unique within one LoaderManager, so keep this id distinct from other
        // lists that share it.
        mQueryConfig.mLoaderId = ILoaderIds.CONTACTS;
        mQueryConfig.mUri = ContactsContentProvider.buildContentUriContacts();
        // This is a raw SQL ORDER BY clause: 'priority' must be a column behind the contacts URI,
        // with the highest value listed first.
        mQueryConfig.mSortOrder = "priority DESC";

        // Return the query config for later use
        return mQueryConfig;
    }

    /**
     * Gets the view id of the hetero adapter list view for this screen.  This is the view that gets
     * hooked up to the main custom Adapter and displays the list of contacts.
     */
    @Override
    protected int getHeteroAdaptableViewResourceId() {
        return R.id.fragment_contact_picker_list;
    }

    /**
     * Gets the empty view resource ID for this screen, this is what shows when the screen has no
     * contacts to display.
     */
    @Override
    protected int getEmptyViewResourceId() {
        return R.id.fragment_contact_picker_empty;
    }

    /**
     * Gets the layout resource ID for this screen's layout file.
     */
    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_contact_picker;
    }

    /**
     * Creates the heterogeneous list observer.  This screen has only one cursor for all our
     * contacts, so this is very straight forward.
     */
    @Override
    protected IHeterogeneousListObserver createHeterogeneousListObserver() {
        // Uses mPassThroughIds as it stands at the moment the observer is created.
        return new ContactPickerListObserver(mPassThroughIds);
    }

    /**
     * Denotes whether or not this Fragment supports the options menu, false.
     */
    @Override
    protected boolean supportsOptionsMenu() {
        return false;
    }

    /**
     * No op
     */
    @Override
    protected boolean supportsPullToRefresh() {
        return false;
    }

    /**
     * No op
     */
    @Override
    protected int getPullToRefreshContainerResourceId() {
        // Pull-to-refresh is off, so this and the next two return empty values: 0 for the
        // container, no child ids and no delete URI.
        return 0;
    }

    /**
     * No op
     */
    @Override
    protected int[] getPullToRefreshChildrenResourceIds() {
        return new int[0];
    }

    /**
     * No op
     */
    @Override
    protected Uri getPullToRefreshDeleteUri() {
        return null;
    }

    /**
     * Indicates whether or not this Fragment requires authentication.  It does.
     */
    @Override
    protected boolean isUserAuthenticationRequired() {
        return true;
    }

    /**
     * Always returns null because we don't fire a request for this fragment, it is all data driven
     * from the local Content Provider.
     */
    @Override
    protected GsonRequest buildFetchRequestForPage(PaginationConfig paginationConfig,
            ContentFetchedListener listener) {
        // The list is filled from the contacts content provider, not from a request built here.
        return null;
    }

    /**
     * Gets the string resource ID for the title resource ID, choose a contact.
     */
    @Override
    public int getTitleResourceId() {
        return R.string.fragment_contact_picker_title;
    }

    /**
     * Inner class allows us to create a single Contact Row adapter so that we can map cursor data
     * to various views in a single contact entry row, including their name, email address, phone
     * numbers, etc..
     *
     */
    private static class ContactPickerListObserver extends AbstractHeterogeneousListObserver {

        /**
         * The row adapter and the user input are both registered under view type 0, the only type
         * getItemViewType() returns; a second type would need its own adapter and input. The score
         * flag is left unset, so scores stay hidden on this screen.
         */
        public ContactPickerListObserver(int[] passThroughIds) {
            // Create the main row adapter for contacts and indicate that we should show phones,
            // emails, and sources for this fragment.
            ContactRowAdapter contactRowAdapter = new ContactRowAdapter.Builder()
                .withShouldShowSources(true)
                .withShouldShowEmails(true)
                .withShouldShowPhones(true)
                .build();

            // Add this adapter to this list for item view type 0
            addRowAdapter(0, contactRowAdapter);

            // Add a user input for the main row adapter
            addUserInput(0, new ContactUserInput(passThroughIds));
        }

        /**
         * Use item view type 0, as well, for contacts since that's all we map.
         */
        @Override
        public int getItemViewType(int position, Cursor cursor) {
            // Since our main list view selects all from the Contacts Table, this will only
            // ever return 0 since we don't have any other content types.
            return 0;
        }

        /**
         * Indicates that the rows for this screen don't support a context menu.
         */
        @Override
        public boolean supportsContextMenu() {
            return false;
        }

        /**
         * Multi-click is not supported for this fragment either
         */
        @Override
        public boolean supportsMultiClick() {
            return false;
        }
    }

    /**
     * The interface uses to define the contract for the bundle columns
     */
    private interface IBundleColumns {
        /**
         * Bundle key for the pass-through ids; save and restore must use the same key.
         */
        public static final String PASS_THROUGH_IDS = "PASS_THROUGH_IDS";
    }
}
