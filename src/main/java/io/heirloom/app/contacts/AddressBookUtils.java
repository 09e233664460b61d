package io.heirloom.app.contacts;

import android.provider.ContactsContract;

/**
 * Simple utils for address book contacts.
 */
public class AddressBookUtils {

    /**
     * Maps an address book email type to a contact method source (0 for other).
     */
    public static int getSourceFromEmailType(int emailType) {
        // Email types never map to MOBILE.
        int retVal = ContactMethod.ISources.OTHER;
        switch (emailType) {
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME: {
                retVal = ContactMethod.ISources.HOME;
                break;
            }
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK: {
                retVal = ContactMethod.ISources.WORK;
                break;
            }
        }
        return retVal;
    }

    /**
     * Maps an address book phone type to a contact method source (0 for other).
     */
    public static int getSourceFromPhoneType(int phoneType) {
        // Same numbering as the email mapping, so both kinds of method compare by source alike.
        int retVal = ContactMethod.ISources.OTHER;
        switch (phoneType) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: {
                retVal = ContactMethod.ISources.HOME;
                break;
            }
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: {
                retVal = ContactMethod.ISources.MOBILE;
                break;
            }
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: {
                retVal = ContactMethod.ISources.WORK;
                break;
            }
        }
        return retVal;
    }
}
