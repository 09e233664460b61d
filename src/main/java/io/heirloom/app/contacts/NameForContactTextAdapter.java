/*
 * Builds a contact's display name: "John" and "Smith" give "John Smith", a single non-empty name
 * is returned alone, and null is returned when both names are empty.
 */
package io.heirloom.app.contacts;

import android.text.TextUtils;

import io.heirloom.app.common.AbstractTextAdapter;

public class NameForContactTextAdapter extends AbstractTextAdapter {

    public NameForContactTextAdapter() {
        super();
    }

    public String getName(Contact contact) {
        boolean firstNameEmpty = TextUtils.isEmpty(contact.mFirstName);
        boolean lastNameEmpty = TextUtils.isEmpty(contact.mLastName);
        return (!firstNameEmpty && !lastNameEmpty)
            ? join(" ", contact.mFirstName, contact.mLastName)
            : (!firstNameEmpty) ? contact.mFirstName : (!lastNameEmpty) ? contact.mLastName : null;
    }
}
