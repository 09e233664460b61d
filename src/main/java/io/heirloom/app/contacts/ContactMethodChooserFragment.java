/*
 * List fragment that shows the contact methods of the contact passed in through setContact. Its
 * loader queries a per-contact methods URI built from that contact's id, while its content
 * observer watches the general contact methods URI. Instead of returning a network request, the
 * fetch step asks ContactsManager to load the contact's address-book methods and returns null.
 * Every row uses the single view type 0: newView inflates it and stores a ViewHolder, bindView
 * fills in the type label and target, and a click rebuilds the ContactMethod from the cursor row
 * and sends it as a local method-chosen broadcast, which ContactMethodChooserActivity handles.
 */
package io.heirloom.app.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousRowAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousRowUserInput;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.common.model.ILoaderIds;
import io.heirloom.app.fragments.HeterogeneousListFragment;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.PaginationConfig;

public class ContactMethodChooserFragment extends HeterogeneousListFragment
{
    /**
     * Must be set before the query config or fetch request is built; getContactId dereferences it
     * and throws NullPointerException while it is null.
     */
    private Contact mContact = null;

    public void setContact(final Contact contact)
    {
        // Null is rejected so the later dereference in getContactId cannot fail.
        if(contact == null) throw new IllegalArgumentException("contact");
        mContact = contact;
    }

    @Override
    public int getTitleResourceId()
    {
        return 0;
    }

    @Override
    protected Uri[] getUrisForProviderContentObserver()
    {
        // Observes the whole contact methods URI, not just this contact's, so any method change
        // triggers the observer.
        return new Uri[]{ ContactsContentProvider.buildContentUriContactMethods() };
    }

    @Override
    public QueryConfig getQueryConfig()
    {
        // The list's URI depends on the contact id, e.g. contact 7 yields the methods-for-contact
        // URI for 7.
        Uri methodsForContactUri = ContactsContentProvider.buildContentUriMethodsForContact(
                getContactId());

        // The loader id is a fixed constant, so every instance of this fragment uses the same
        // loader slot.
        return new QueryConfig.Builder()
                .withLoaderId(ILoaderIds.CONTACT_METHODS_FOR_CONTACT)
                .withUri(methodsForContactUri)
                .build();
    }

    @Override
    protected int getHeteroAdaptableViewResourceId()
    {
        return R.id.fragment_contact_method_chooser_list;
    }

    @Override
    protected int getEmptyViewResourceId()
    {
        return R.id.fragment_contact_method_chooser_empty;
    }

    @Override
    protected int getContentViewResourceId()
    {
        return R.layout.fragment_contact_method_chooser;
    }

    @Override
    protected IHeterogeneousListObserver createHeterogeneousListObserver()
    {
        return new ContactMethodChooserListObserver();
    }

    @Override
    protected boolean supportsOptionsMenu()
    {
        return false;
    }

    @Override
    protected boolean supportsPullToRefresh()
    {
        return false;
    }

    @Override
    protected int getPullToRefreshContainerResourceId()
    {
        return 0;
    }

    @Override
    protected int[] getPullToRefreshChildrenResourceIds()
    {
        return new int[0];
    }

    @Override
    protected Uri getPullToRefreshDeleteUri()
    {
        return null;
    }

    @Override
    protected boolean isUserAuthenticationRequired()
    {
        return true;
    }

    @Override
    protected GsonRequest buildFetchRequestForPage(
            PaginationConfig page,
            ContentFetchedListener listener)
    {
        // the contact's methods are fetched directly, so no request is returned
        Context context = getActivity();
        // Both the manager lookup and the fetch use the hosting activity as context, and mContact
        // must already be set.
        ContactsManager contactsManager = AppHandles.getContactsManager(context);
        contactsManager.fetchAddressBookMethodsForContact(context, mContact);

        return null;
    }

    private int getContactId()
    {
        // Throws NullPointerException if setContact has not been called.
        return mContact.mContactId;
    }

    private static class ContactMethodChooserListObserver extends AbstractHeterogeneousListObserver
    {
        public ContactMethodChooserListObserver()
        {
            // Adapter and input are both registered under view type 0, which must match what
            // getItemViewType returns.
            addRowAdapter(0, new ContactMethodRowAdapter());
            addUserInput(0, new ContactMethodUserInput());
        }

        @Override
        public int getItemViewType(int position, Cursor cursor)
        {
            // Every row uses the single registered type 0, whatever the position.
            return 0;
        }

        @Override
        public boolean supportsContextMenu()
        {
            return false;
        }

        @Override
        public boolean supportsMultiClick()
        {
            return false;
        }
    }

    private static class ContactMethodUserInput implements IHeterogeneousRowUserInput
    {
        @Override
        public boolean supportsClick()
        {
            // Clicks are handled; context menus are not, as the observer's supportsContextMenu
            // also returns false.
            return true;
        }

        @Override
        public void onCreateContextMenu(
                Activity activity,
                ContextMenu menu,
                View view,
                ContextMenu.ContextMenuInfo menuInfo,
                Cursor cursor)
        {
            // do nothing
        }

        @Override
        public boolean onContextItemSelected(
                Activity activity,
                MenuItem item,
                Cursor cursor)
        {
            return false;
        }

        @Override
        public void onItemClick(
                AdapterView<?> parent, View view, int position, long id, Cursor cursor)
        {
            Context context = view.getContext();
            // Builds the model from the row the cursor is on, so the _ID and other columns must be
            // in the projection.
            ContactMethod contactMethod = ContentProviderModelUtils.fromCursor(
                    cursor, ContactMethod.class);

            ContactMethodChooserActivity.ContactMethodChooserIntentBuilder intentBuilder =
                    new ContactMethodChooserActivity.ContactMethodChooserIntentBuilder();

            // The context argument goes unused by the builder; the method's fields are serialized
            // into the extras.
            Intent intentChosen = intentBuilder.buildIntentContactMethodChosen(
                    context, contactMethod);

            // Local broadcasts reach only receivers in this process registered with
            // LocalBroadcastManager, so the pick is handled only while
            // ContactMethodChooserActivity is between onStart and onStop.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intentChosen);
        }
    }

    private static class ContactMethodRowAdapter implements IHeterogeneousRowAdapter
    {
        /**
         * Views looked up by the ViewHolder; bindView finds the type and target TextViews through
         * it.
         */
        private static final int[] VIEW_IDS = {
                R.id.row_contact_method_type,
                R.id.row_contact_method_target
        };

        @Override
        public View newView(
                HeterogeneousListAdapter adapter,
                Context context,
                Cursor cursor,
                ViewGroup parent)
        {
            // inflate the view from XML
            LayoutInflater inflater = LayoutInflater.from(context);
            // attachToRoot is false because the list view itself attaches the returned row.
            View retVal = inflater.inflate(R.layout.row_contact_method, parent, false);

            ViewHolder viewHolder = new ViewHolder(retVal, VIEW_IDS);
            // The holder is kept as the view tag; bindView casts the tag back, so recycled rows
            // must come from this newView.
            retVal.setTag(viewHolder);

            return retVal;
        }

        @Override
        public void bindView(
                HeterogeneousListAdapter adapter,
                View view,
                Context context,
                Cursor cursor)
        {
            // A new ContactMethod is built from the cursor's current row on every bind.
            ContactMethod contactMethod = ContentProviderModelUtils.fromCursor(
                    cursor, ContactMethod.class);
            ViewHolder viewHolder = (ViewHolder) view.getTag();

            bindViewMethodType(viewHolder, contactMethod);
            bindViewMethodTarget(viewHolder, contactMethod);
        }

        private void bindViewMethodType(final ViewHolder viewHolder, ContactMethod contactMethod)
        {
            TextView methodTypeView = (TextView) viewHolder.findViewById(
                    R.id.row_contact_method_type);
            methodTypeView.setText(getStringResForContactMethodType(contactMethod.mMethodType));
        }

        private void bindViewMethodTarget(final ViewHolder viewHolder, ContactMethod contactMethod)
        {
            TextView methodTargetView = (TextView) viewHolder.findViewById(
                    R.id.row_contact_method_target);
            methodTargetView.setText(contactMethod.mTarget);
        }

        /**
         * Maps "email" and the PHONE constant to label resources; any other value, including null,
         * throws IllegalArgumentException and aborts binding that row.
         */
        private int getStringResForContactMethodType(String methodType)
        {
            int retVal;
            if(ContactMethod.ITypes.EMAIL.equals(methodType))
            {
                retVal = R.string.contact_method_type_email;
            }
            else if(ContactMethod.ITypes.PHONE.equals(methodType))
            {
                retVal = R.string.contact_method_type_phone;
            }
            else
            {
                throw new IllegalArgumentException("methodType");
            }
            return retVal;
        }
    }
}
