/*
 * Turns a contact's phone list into one display string: the stored targets in list order joined by
 * ", " through the inherited join, or null when the contact has no phone list. Numbers are shown
 * as stored, not stripped.
 */
package io.heirloom.app.contacts;

import io.heirloom.app.common.AbstractTextAdapter;

public class PhonesForContactTextAdapter extends AbstractTextAdapter {
    private static final String SEPARATOR = ", ";

    public PhonesForContactTextAdapter() {
        super();
    }

    public String getPhones(Contact contact) {
        String result;
        if (contact.mPhones == null) {
            result = null;
        }
        else {
            String[] phoneStrs = new String[contact.mPhones.size()];
            for (int i = 0; i < contact.mPhones.size(); ++i) {
                final ContactMethod contactPhone = contact.mPhones.get(i);
                phoneStrs[i] = contactPhone.mTarget;
            }
            result = join(SEPARATOR, phoneStrs);
        }
        return result;
    }
}
