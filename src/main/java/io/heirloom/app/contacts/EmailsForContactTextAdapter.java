/*
 * Turns a contact's email list into one display string: the targets in list order joined by ", "
 * through the inherited join, or null when the contact has no email list at all.
 */
package io.heirloom.app.contacts;

import io.heirloom.app.common.AbstractTextAdapter;

public class EmailsForContactTextAdapter extends AbstractTextAdapter {
    private static final String SEPARATOR = ", ";

    public EmailsForContactTextAdapter() {
        super();
    }

    public String getEmails(Contact contact) {
        String result;
        if (contact.mEmails == null) {
            result = null;
        }
        else {
            String[] emailStrs = new String[contact.mEmails.size()];
            for (int i = 0; i < contact.mEmails.size(); ++i) {
                final ContactMethod contactEmail = contact.mEmails.get(i);
                emailStrs[i] = contactEmail.mTarget;
            }
            result = join(SEPARATOR, emailStrs);
        }
        return result;
    }
}
