/*
 * Screen that hosts ContactPickerFragment and closes once a contact has been picked. Opaque
 * pass-through ids travel from the launching Intent, or from saved state, into the fragment. A
 * contact-picked receiver is registered right after the base activity is created and kept until
 * onDestroy; a picked broadcast records an analytics event and finishes the activity. The nested
 * builder defines the launch Intent, the picked broadcast with its contact, optional method and
 * ids, and the readers for each.
 */
package io.heirloom.app.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import io.heirloom.app.R;
import io.heirloom.app.activities.FragmentContainerActivity;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.common.GenericBroadcastReceiver;

public class ContactPickerActivity extends FragmentContainerActivity
        implements GenericBroadcastReceiver.IListener
{
    private ContactPickerIntentBuilder mIntentBuilder = new ContactPickerIntentBuilder();
    private BroadcastReceiver mReceiver = null;
    /**
     * Never read or changed here; only carried from the Intent or saved state into the fragment
     * and back into saved state.
     */
    private int[] mPassThroughIds = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        if(savedInstanceState != null)
        {
            // recreate
            mPassThroughIds = savedInstanceState.getIntArray(IBundleColumns.PASS_THROUGH_IDS);
        }
        else
        {
            // fresh creation
            mPassThroughIds = mIntentBuilder.getPassThroughIds(getIntent());
        }

        super.onCreate(savedInstanceState);
        // Registered here and released only in onDestroy, so a pick broadcast still arrives while
        // another activity, such as the method chooser, covers this one.
        registerReceivers();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.activity_contact_picker);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved even when null so recreation keeps the same ids.
        outState.putIntArray(IBundleColumns.PASS_THROUGH_IDS, mPassThroughIds);
    }

    @Override
    public void onDestroy()
    {
        unregisterReceivers();
        super.onDestroy();
    }

    private void registerReceivers()
    {
        if(mReceiver == null)
        {
            mReceiver = mIntentBuilder.registerBroadcastReceiver(this, this);
        }
    }

    private void unregisterReceivers()
    {
        if(mReceiver != null)
        {
            // Unregistered through Context.unregisterReceiver, unlike the LocalBroadcastManager
            // unregistration in the chooser activity.
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    public void onIntent(Context context, Intent intent)
    {
        if(mIntentBuilder.isIntentContactPicked(intent))
        {
            onIntentContactPicked(intent);
        }
    }

    @Override
    protected Fragment buildFragmentForIntent(Intent intent)
    {
        Fragment retVal = super.buildFragmentForIntent(intent);

        // A null fragment is passed through here, unlike in the chooser activity, which throws.
        if(retVal != null && ContactPickerFragment.class.isAssignableFrom(retVal.getClass()))
        {
            // init fragment with pass-through data
            ContactPickerFragment contactPickerFragment = (ContactPickerFragment) retVal;
            contactPickerFragment.setPassThroughIds(mPassThroughIds);
        }
        return retVal;
    }

    private void onIntentContactPicked(Intent intent)
    {
        // The picked contact and method in the Intent are not read here; only the action matters.
        trackContactAdded();

        finish();
    }

    private void trackContactAdded()
    {
        // Every pick sends the same fixed event name, whatever was chosen.
        AnalyticsEvent analyticsEvent = new AnalyticsEvent.Builder()
                .withName("Groups.Actions.addpeople")
                .build();

        trackAnalyticsEvent(analyticsEvent);
    }

    public static class ContactPickerIntentBuilder extends IntentBuilder
    {
        private static final String EXTRA_PASS_THROUGH_IDS = "PASS_THROUGH_IDS";

        private static final String ACTION_CONTACT_PICKED = "CONTACT_PICKED";

        public Intent buildIntent(Context context)
        {
            // Passing null omits the pass-through extra, so getPassThroughIds later returns null.
            return buildIntent(context, null);
        }

        public Intent buildIntent(Context context, int[] passThroughIds)
        {
            Intent retVal = buildIntentForFragment(
                    context,
                    ContactPickerActivity.class,
                    ContactPickerFragment.class);
            if(passThroughIds != null)
            {
                retVal.putExtra(EXTRA_PASS_THROUGH_IDS, passThroughIds);
            }
            return retVal;
        }

        public int[] getPassThroughIds(Intent intent)
        {
            return intent.getIntArrayExtra(EXTRA_PASS_THROUGH_IDS);
        }

        public Intent buildIntentContactPicked(
                Contact contact,
                ContactMethod contactMethod,
                int[] passThroughIds)
        {
            if(contact == null)
            {
                throw new IllegalArgumentException("contact");
            }
            // A method is required only when the contact has no positive user id: mUserId 0 with a
            // null method throws, while mUserId 5 may go without one.
            if(contact.mUserId <= 0 && contactMethod == null)
            {
                throw new IllegalArgumentException("contactMethod");
            }

            Intent retVal = new Intent(ACTION_CONTACT_PICKED);
            contact.serialize(retVal);
            // With no method, getContactMethod on the receiving side yields -1 ids and null type
            // and target.
            if(contactMethod != null)
            {
                contactMethod.serialize(retVal);
            }
            // Put unconditionally, unlike buildIntent, so a null array is written as a null extra.
            retVal.putExtra(EXTRA_PASS_THROUGH_IDS, passThroughIds);

            return retVal;
        }

        public Contact getContact(Intent intent)
        {
            Contact retVal = new Contact();
            retVal.deserialize(intent);
            return retVal;
        }

        public ContactMethod getContactMethod(Intent intent)
        {
            ContactMethod retVal = new ContactMethod();
            retVal.deserialize(intent);
            return retVal;
        }

        public boolean isIntentContactPicked(Intent intent)
        {
            return ACTION_CONTACT_PICKED.equals(intent.getAction());
        }

        public GenericBroadcastReceiver registerBroadcastReceiver(
                Context context,
                GenericBroadcastReceiver.IListener listener)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_CONTACT_PICKED);

            // The receiver is returned so the activity can keep it and unregister it later.
            GenericBroadcastReceiver retVal = new GenericBroadcastReceiver(listener);
            GenericBroadcastReceiver.register(context, retVal, intentFilter);

            return retVal;
        }
    }

    private interface IBundleColumns
    {
        /**
         * Bundle key for the pass-through ids in saved state; the builder uses an equal string as
         * its Intent extra key.
         */
        String PASS_THROUGH_IDS = "PASS_THROUGH_IDS";
    }
}
