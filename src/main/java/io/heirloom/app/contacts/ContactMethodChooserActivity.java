/*
 * Screen that lists one contact's contact methods and turns the user's pick into a contact-picked
 * broadcast before closing. The contact id and the pass-through ids come from the launching
 * Intent, or from saved state on recreation, and the contact is loaded through the content
 * resolver before the base activity is created. While started, it listens on LocalBroadcastManager
 * for the method-chosen broadcast that the fragment's rows send. A chosen method is accepted only
 * if it belongs to the shown contact; then it is wrapped with the contact and the pass-through ids
 * into a broadcast for ContactPickerActivity and this activity finishes.
 */
package io.heirloom.app.contacts;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import io.heirloom.app.R;
import io.heirloom.app.activities.FragmentContainerActivity;
import io.heirloom.app.common.GenericBroadcastReceiver;
import io.heirloom.app.common.model.ContentProviderModelUtils;

public class ContactMethodChooserActivity extends FragmentContainerActivity
        implements GenericBroadcastReceiver.IListener
{
    private static final String LOG_TAG = ContactMethodChooserActivity.class.getSimpleName();

    /**
     * Keys for the saved-state Bundle; they hold the same strings as the builder's extras but are
     * separate constants.
     */
    private static final String EXTRA_CONTACT_ID = "CONTACT_ID";
    private static final String EXTRA_PASS_THROUGH_IDS = "PASS_THROUGH_IDS";

    private ContactMethodChooserIntentBuilder mIntentBuilder =
            new ContactMethodChooserIntentBuilder();
    private BroadcastReceiver mReceiver = null;
    private Contact mContact = null;
    private int[] mPassThroughIds = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Stays 0 if neither source carries an id; the query then matches only a row with
        // contact_id 0, and otherwise mContact is null.
        int contactId = 0;

        if(savedInstanceState != null)
        {
            // recreate
            contactId = savedInstanceState.getInt(EXTRA_CONTACT_ID);
            mPassThroughIds = savedInstanceState.getIntArray(EXTRA_PASS_THROUGH_IDS);
        }
        else
        {
            // fresh creation
            contactId = mIntentBuilder.getContactId(getIntent());
            mPassThroughIds = mIntentBuilder.getPassThroughIds(getIntent());
        }

        // Loaded before super.onCreate, so mContact is already set if the base activity builds the
        // fragment there.
        mContact = queryContactForContactId(contactId);

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.activity_contact_method_chooser);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The id is saved only when a contact was loaded; otherwise getInt on recreation falls
        // back to 0.
        if(mContact != null)
        {
            outState.putInt(EXTRA_CONTACT_ID, mContact.mContactId);
        }
        // Saved even when null, so a recreated activity forwards the same ids it was launched
        // with.
        outState.putIntArray(EXTRA_PASS_THROUGH_IDS, mPassThroughIds);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The null check prevents a second registration if onStart runs again without a matching
        // onStop.
        if(mReceiver == null)
        {
            mReceiver = mIntentBuilder.registerContentReceiver(this, this);
        }
    }

    @Override
    public void onStop()
    {
        if(mReceiver != null)
        {
            // Unregistered through LocalBroadcastManager because registerContentReceiver
            // registered it there; broadcasts are therefore heard only between onStart and onStop.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        super.onStop();
    }

    @Override
    protected Fragment buildFragmentForIntent(Intent intent)
    {
        Fragment retVal = super.buildFragmentForIntent(intent);

        if(retVal == null)
        {
            // Unlike ContactPickerActivity, a missing fragment is treated as an error here.
            throw new IllegalStateException("Could not build fragment for intent");
        }

        if(ContactMethodChooserFragment.class.isAssignableFrom(retVal.getClass()))
        {
            // init fragment with the contact
            ContactMethodChooserFragment contactMethodChooserFragment =
                    (ContactMethodChooserFragment) retVal;
            // setContact throws IllegalArgumentException on null, so a contact id that matched no
            // row fails here.
            contactMethodChooserFragment.setContact(mContact);
        }
        return retVal;
    }

    @Override
    public void onIntent(Context context, Intent intent)
    {
        if(mIntentBuilder.isIntentContactMethodChosen(intent))
        {
            onContactMethodChosen(context, intent);
        }
    }

    private void onContactMethodChosen(Context context, Intent intent)
    {
        // Make sure the chosen method belongs to the contact we are currently
        // showing. If it does not then this event is not for us
        ContactMethod contactMethod = mIntentBuilder.getContactMethod(intent);
        // A broadcast without the contact id extra deserializes to -1 and is ignored unless the
        // shown contact has that id.
        if(mContact != null && contactMethod.mContactId == mContact.mContactId)
        {
            ContactPickerActivity.ContactPickerIntentBuilder intentBuilder =
                    new ContactPickerActivity.ContactPickerIntentBuilder();
            Intent contactPicked = intentBuilder.buildIntentContactPicked(
                    mContact, contactMethod, mPassThroughIds);
            // Sent through Context.sendBroadcast rather than LocalBroadcastManager; setPackage
            // limits delivery to this app's package.
            contactPicked.setPackage(context.getPackageName());
            context.sendBroadcast(contactPicked);

            // Finishes only after the broadcast is sent; a non-matching pick leaves the screen
            // open.
            finish();
        }
    }

    private Contact queryContactForContactId(int contactId)
    {
        Contact retVal = null;
        // The int id is concatenated into the selection, e.g. id 42 gives "contact_id=42".
        String selection = "contact_id" +
                "=" + contactId;

        Uri uri = ContactsContentProvider.buildContentUriContacts();
        Cursor cursor = null;
        ContentResolver cr = getContentResolver();
        try
        {
            cursor = cr.query(uri, null, selection, null, null);
            if(cursor != null && cursor.moveToFirst())
            {
                // Only the first matching row is used; any further rows are ignored.
                retVal = ContentProviderModelUtils.fromCursor(cursor, Contact.class);
            }
        }
        finally
        {
            // The cursor is closed in finally, so it is released even if fromCursor throws.
            if(cursor != null)
            {
                cursor.close();
            }
        }

        return retVal;
    }

    public static class ContactMethodChooserIntentBuilder extends IntentBuilder
    {
        private static final String EXTRA_CONTACT_ID = "CONTACT_ID";
        private static final String EXTRA_PASS_THROUGH_IDS = "PASS_THROUGH_IDS";

        /**
         * Plain action string; it is registered and sent only through LocalBroadcastManager, so it
         * stays inside the app process.
         */
        private static final String ACTION_CONTACT_METHOD_CHOSEN = "CONTACT_METHOD_CHOSEN";

        public Intent buildIntent(Context context, Contact contact, int[] passThroughIds)
        {
            Intent retVal = buildIntentForFragment(
                    context,
                    ContactMethodChooserActivity.class,
                    ContactMethodChooserFragment.class);
            retVal.putExtra(EXTRA_CONTACT_ID, contact.mContactId);
            // The pass-through ids are stored as given, null included; getIntArrayExtra then
            // returns null.
            retVal.putExtra(EXTRA_PASS_THROUGH_IDS, passThroughIds);
            return retVal;
        }

        public Intent buildIntentContactMethodChosen(Context context, ContactMethod method)
        {
            Intent retVal = new Intent(ACTION_CONTACT_METHOD_CHOSEN);
            // Writes the method's five fields as class-prefixed extras that getContactMethod reads
            // back.
            method.serialize(retVal);
            return retVal;
        }

        public boolean isIntentContactMethodChosen(Intent intent)
        {
            return ACTION_CONTACT_METHOD_CHOSEN.equals(intent.getAction());
        }

        public int getContactId(Intent intent)
        {
            // Returns 0 when the extra is absent.
            return intent.getIntExtra(EXTRA_CONTACT_ID, 0);
        }

        public int[] getPassThroughIds(Intent intent)
        {
            return intent.getIntArrayExtra(EXTRA_PASS_THROUGH_IDS);
        }

        public ContactMethod getContactMethod(Intent intent)
        {
            ContactMethod retVal = new ContactMethod();
            retVal.deserialize(intent);
            return retVal;
        }

        public GenericBroadcastReceiver registerContentReceiver(
                Context context,
                GenericBroadcastReceiver.IListener listener)
        {
            String[] actions = {
                    ACTION_CONTACT_METHOD_CHOSEN
            };

            GenericBroadcastReceiver retVal = new GenericBroadcastReceiver(listener);

            // Each action gets its own filter and its own registration of the same receiver; with
            // one action this is a single registration.
            for(String action : actions)
            {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(action);
                LocalBroadcastManager.getInstance(context).registerReceiver(retVal, intentFilter);
            }

            // The caller owns the receiver and must unregister it through LocalBroadcastManager,
            // as onStop does.
            return retVal;
        }
    }
}
