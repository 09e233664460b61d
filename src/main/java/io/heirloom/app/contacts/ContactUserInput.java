package io.heirloom.app.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import io.heirloom.app.common.hetero.IHeterogeneousRowUserInput;
import io.heirloom.app.common.model.ContentProviderModelUtils;

/**
 * User Input for Contacts used by the Contact Picker screen.  The main purpose of this user input
 * is to implement user input clicks on the contact rows.  If the contact has a single usable email
 * or phone number, the default contact method is broadcast as the picked contact.
 *
 * However, if the contact is not a user and has multiple email addresses, or no email address
 * and multiple phone numbers, we'll open up a separate window that lets them choose the email
 * address or phone number that they wish to use.
 *
 */
public class ContactUserInput implements IHeterogeneousRowUserInput {

    // The ids that are passed along with the picked contact.
    private int[] mPassThroughIds = null;

    /**
     * Constructor taking the pass through ids
     */
    public ContactUserInput(int[] passThroughIds) {
        // Kept by reference; the same array goes into the chooser intent or the picked broadcast.
        mPassThroughIds = passThroughIds;
    }

    /**
     * Indicates that user input click is supported on this row adapter.
     */
    @Override
    public boolean supportsClick() {
        return true;
    }

    /**
     * When the user clicks on this row of contact information, we determine whether to broadcast
     * the default contact method or to open up a new window and ask the user which contact method
     * they would like to use.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id, Cursor cursor) {
        Context context = view.getContext();

        // Extract the Contact entity from the cursor
        Contact contact = ContentProviderModelUtils.fromCursor(cursor, Contact.class);
        // Exactly one branch runs: either the chooser screen opens or a pick broadcast is sent at
        // once.
        if (shouldPresentContactMethodChooser(context, contact)) {
            // If we should present the contact method chooser, in order to figure out which is the
            // most appropriate contact method to use for this contact
            presentContactMethodChooser(context, contact);

        } else {
            // In this case, there is nothing to do but simply choose the default contact method
            // for the contact.
            chooseDefaultMethodForContact(context, contact);
        }
    }

    /**
     * No op
     */
    @Override
    public void onCreateContextMenu(Activity activity, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Cursor cursor) {
        // No op -- no context menu exists
    }

    /**
     * Context item selected, always false since no context menu is supported for contact rows
     */
    @Override
    public boolean onContextItemSelected(Activity activity, MenuItem item, Cursor cursor) {
        return false;
    }

    /**
     * Given the passed in Contact, checks whether it is not a user and has multiple email
     * addresses, or no email address and multiple phone numbers.  In that case, we need to go
     * into the chooser and let them select one.
     */
    private boolean shouldPresentContactMethodChooser(Context context, Contact contact) {
        boolean chooser = false;

        // Extract the counts of emails and phones on the row passed into this object
        if (contact.mUserId <= 0) {
            int emailCount = contact.getEmailsCount();
            int phoneCount = contact.getPhonesCount();
            // More than one email always opens the chooser, whatever the phones; exactly one email
            // goes straight to the default path.
            if (emailCount > 1) {
                // If there are multiple email address, we always launch the chooser
                chooser = true;
            } else if (emailCount <= 0 && phoneCount > 1) {
                // If no email address was AND there are multiple phone numbers, launch the chooser
                chooser = true;
            }
        }
        return chooser;
    }

    /**
     * Called when the click on the contact row results in them needing to pick the correct contact
     * method that they wish to use.  This method starts the Contact Method Chooser Screen.
     */
    private void presentContactMethodChooser(Context context, Contact contact) {
        // Build the contact method chooser intent and start the activity
        ContactMethodChooserActivity.ContactMethodChooserIntentBuilder cmiBuilder =
            new ContactMethodChooserActivity.ContactMethodChooserIntentBuilder();
        Intent intent = cmiBuilder.buildIntent(context, contact, mPassThroughIds);
        // The chooser receives the same pass-through ids that a direct pick would broadcast.
        context.startActivity(intent);
    }

    /**
     * This is called internally when we have determined that we should select the default
     * contact method for this contact.  In order to do that, we extract the default contact
     * method and broadcast it.
     */
    private void chooseDefaultMethodForContact(Context context, Contact contact) {
        // Given the contact passed into this user input object, extract the default
        // contact method, then broadcast the contact picked intent.
        ContactMethod contactMethod = getDefaultMethodForContact(contact);

        // Build the contact picked intent and send it off
        ContactPickerActivity.ContactPickerIntentBuilder cpiBuilder =
            new ContactPickerActivity.ContactPickerIntentBuilder();
        Intent pickedIntent = cpiBuilder.buildIntentContactPicked(contact, contactMethod, mPassThroughIds);
        // Sent even when contactMethod is null, as for a user or for a contact with neither emails
        // nor phones.
        context.sendBroadcast(pickedIntent);
    }

    /**
     * Utility method for building a contact method from the contact's emails, or from its phones
     * if it has no emails.  If this is a user, this will return null because we won't be able to
     * create a contact method for it.
     */
    private ContactMethod getDefaultMethodForContact(Contact contact) {
        // Default it to null so that if this falls on a user (we return null anyway...)
        ContactMethod defaultContactMethod = null;

        // Build the default contact method off of the contact's emails and/or phone numbers
        // only if the contact that was picked is not a heirloom user...
        if (contact.mUserId <= 0) {
            String emails = contact.getEmails();
            if (!TextUtils.isEmpty(emails)) {
                // Reached only when the chooser was skipped, so for a non-user getEmailsCount() is
                // at most 1 here. An email wins over a phone when both are present.
                defaultContactMethod = new ContactMethod.Builder()
                    .withEmail(contact.mContactId, emails, 1)
                    .build();
            } else {
                // Phones are used only when emails is empty; if both are empty the method stays
                // null.
                String phones = contact.getPhones();
                if (!TextUtils.isEmpty(phones)) {
                    defaultContactMethod = new ContactMethod.Builder()
                        .withPhone(contact.mContactId, phones, 1)
                        .build();
                }
            }
        }

        // Return the default
        return defaultContactMethod;
    }
}
