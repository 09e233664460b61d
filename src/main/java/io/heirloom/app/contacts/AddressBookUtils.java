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
        // Sources use 1 for mobile, 2 for home, 3 for work and 0 for other. Email types never map
        // to 1.
        int retVal = 0;
        switch (emailType) {
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME: {
                retVal = 2;
                break;
            }
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK: {
                retVal = 3;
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
        int retVal = 0;
        switch (phoneType) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: {
                retVal = 2;
                break;
            }
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: {
                retVal = 1;
                break;
            }
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: {
                retVal = 3;
                break;
            }
        }
        return retVal;
    }
}
