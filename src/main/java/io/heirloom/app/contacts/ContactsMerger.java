/*
 * Merges duplicate Contact records for a UniqueMerger. getMatchFieldKeys gives each contact
 * lowercased match keys from its name pair, user name, user id, each email and each stripped
 * phone, and getUniqueObjectKey gives it an identity string. mergeItems folds two matched contacts
 * into one: scalar fields keep the first non-empty value, priority and contact id take the larger
 * value, and sources from both are added. Email and phone lists are combined by a nested list
 * merger keyed on method type and target, and the result is copied back into both inputs.
 */
package io.heirloom.app.contacts;

import android.text.TextUtils;

import io.heirloom.app.common.ArrayListsMerger;
import io.heirloom.app.common.PhoneNumberDigitsStripper;
import io.heirloom.app.common.UniqueMerger;

import java.util.ArrayList;
import java.util.Collection;

public class ContactsMerger extends UniqueMerger<Contact> {

    /**
     * Joins the parts of every key built here, including the contact method keys.
     */
    private static final String SEPARATOR = "__";

    private ContactMethodsArrayListsMerger mMethodsMerger = new ContactMethodsArrayListsMerger();
    private PhoneNumberDigitsStripper mPhoneDigitsStripper = new PhoneNumberDigitsStripper();

    public ContactsMerger() {
    }

    @Override
    public void mergeItems(Contact c1, Contact c2) {
        // Built fresh so that neither input changes until both have been fully read.
        Contact mergedContact = new Contact();
        mergedContact.mFirstName = mergeFields(c1.mFirstName, c2.mFirstName);
        mergedContact.mLastName = mergeFields(c1.mLastName, c2.mLastName);
        mergedContact.mUserName = mergeFields(c1.mUserName, c2.mUserName);
        mergedContact.mUserId = mergeFields(c1.mUserId, c2.mUserId);
        mergedContact.addSource(c1.mSources);
        mergedContact.addSource(c2.mSources);
        mergedContact.mEmails = mMethodsMerger.mergeArrays(c1.mEmails, c2.mEmails);
        mergedContact.mPhones = mMethodsMerger.mergeArrays(c1.mPhones, c2.mPhones);
        mergedContact.mPriority = Math.max(c1.mPriority, c2.mPriority);
        mergedContact.mContactId = Math.max(c1.mContactId, c2.mContactId);

        // Both inputs receive the merged state, so whichever one the caller keeps is complete.
        c1.initFrom(mergedContact);
        c2.initFrom(mergedContact);
    }

    @Override
    public Collection<String> getMatchFieldKeys(Contact contact) {
        ArrayList<String> retVal = new ArrayList<>();
        // Key names and values are joined with "__" and the whole key is lowercased; for first
        // "John" and last "Smith" the key is "last_name__first_name__smith__john". A contact
        // lacking either name gets no name key.
        String firstLastCompositeKeyName = createFirstLastNameCompositeKeyName();
        String firstLastCompositeKeyValue = createLastFirstNameCompositeKeyValue(contact);
        addKeyIfValid(retVal, firstLastCompositeKeyName, firstLastCompositeKeyValue);
        addKeyIfValid(retVal, "user_name", contact.mUserName);
        addKeyIfValid(retVal, "user_id", contact.mUserId);
        addKeysForEmails(retVal, "EMAIL", contact.mEmails);
        addKeysForPhones(retVal, "PHONE", contact.mPhones);
        return retVal;
    }

    private void addKeysForEmails(ArrayList<String> keys,
                                  String fieldName, ArrayList<ContactMethod> emails) {
        for (ContactMethod contactEmail : emails) {
            addKeyIfValid(keys, fieldName, contactEmail.mTarget);
        }
    }

    private void addKeysForPhones(ArrayList<String> keys,
                                  String fieldName, ArrayList<ContactMethod> phones) {
        for (ContactMethod contactPhone : phones) {
            // Phone keys use the stripped form, so numbers that strip to the same text share a
            // key.
            String strippedPhone = mPhoneDigitsStripper.strip(contactPhone.mTarget);
            addKeyIfValid(keys, fieldName, strippedPhone);
        }
    }

    @Override
    public String getUniqueObjectKey(Contact contact) {
        // A null field is appended as the text "null", so absent values still hold a fixed place
        // in the key.
        return join(SEPARATOR,
                contact.mFirstName, contact.mLastName, contact.mUserName,
                String.valueOf(contact.mUserId), String.valueOf(contact.mSources));
    }

    private String createFirstLastNameCompositeKeyName() {
        return join(SEPARATOR, "last_name", "first_name");
    }

    private String createLastFirstNameCompositeKeyValue(Contact contact) {
        return ((!TextUtils.isEmpty(contact.mFirstName)) && !TextUtils.isEmpty(contact.mLastName))
            ? join(SEPARATOR, contact.mLastName.toLowerCase(), contact.mFirstName.toLowerCase())
            : null;
    }

    private String join(CharSequence separator, String... values) {
        StringBuilder builder = new StringBuilder();
        int index = 0;
        for (String val : values) {
            if (index != 0) {
                builder.append(separator);
            }
            builder.append(val);
            ++index;
        }
        return builder.toString();
    }

    /**
     * Rejects a null list or an empty key name; an empty or null value just adds nothing.
     */
    private void addKeyIfValid(ArrayList<String> keys,
                               String fieldName, String fieldValue) {
        if (keys == null) {
            throw new IllegalArgumentException("keys");
        }
        if (TextUtils.isEmpty(fieldName)) {
            throw new IllegalArgumentException("keyName");
        }
        if (!TextUtils.isEmpty(fieldValue)) {
            String key = join(SEPARATOR, fieldName, fieldValue);
            keys.add(key.toLowerCase());
        }
    }

    /**
     * Only positive numbers make a key; zero and negatives are skipped.
     */
    private void addKeyIfValid(ArrayList<String> keys,
                               String fieldName, int value) {
        if (value > 0) {
            addKeyIfValid(keys, fieldName, String.valueOf(value));
        }
    }

    /**
     * Returns val1 unless it is empty, then val2, and null when both are empty, so an empty string
     * never survives the merge.
     */
    private String mergeFields(String val1, String val2) {
        if (TextUtils.isEmpty(val1)) {
            val1 = !TextUtils.isEmpty(val2)
                ? val2
                : null;
        }
        return val1;
    }

    /**
     * Returns val1 if positive, else val2 if positive, else 0; for 0 and 7 it gives 7, for -1 and
     * -3 it gives 0.
     */
    private int mergeFields(int val1, int val2) {
        if (val1 <= 0) {
            val1 =  (val2 > 0)
                ? val2
                : 0;
        }
        return val1;
    }

    private static class ContactMethodsArrayListsMerger extends ArrayListsMerger<ContactMethod> {
        @Override
        protected String uniqueKey(ContactMethod obj) {
            // Two methods count as one only when both the type and the target text match exactly.
            return obj.mMethodType + SEPARATOR + obj.mTarget;
        }
    }
}
