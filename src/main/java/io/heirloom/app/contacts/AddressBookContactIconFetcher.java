/*
 * Loads an address book contact's photo as a Bitmap. It tries CacheBitmapUtils first, keyed by the
 * contact's URI string, then reads the photo through ContactsContract and caches any bitmap it
 * decodes.
 */
package io.heirloom.app.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import io.heirloom.app.images.CacheBitmapUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * The HeirloomActivity/Fragment can hold onto an instance of this
 * class and use it to fetch contact icons for contacts.
 *
 */
public class AddressBookContactIconFetcher {

    private static final String LOG_TAG = AddressBookContactIconFetcher.class.getSimpleName();

    private static final boolean DEBUG = false;

    private CacheBitmapUtils mCacheBitmapUtils = new CacheBitmapUtils();

    /**
     * @param addressBookContactId the address book contact id.
     * @return a bitmap for the icon for the address book
     * contact, or null if none.
     */
    public Bitmap fetchIcon(Context context, int addressBookContactId) {
        Bitmap retVal = null;

        // A negative id skips every lookup and returns null; id 0 is still looked up.
        if (addressBookContactId >= 0) {
            Uri addressBookContentUri = createAddressBookContactUri(addressBookContactId);
            retVal = getBitmapFromCache(context, addressBookContentUri);
            if (retVal == null) {
                retVal = getBitmapFromAddressBook(context, addressBookContentUri);
                // Only non-null bitmaps are cached, so a contact without a photo hits the address
                // book again on every call.
                if (retVal != null) {
                    cacheBitmapForContactUri(context, addressBookContentUri, retVal);
                }
            }
        }

        return retVal;
    }

    private Uri createAddressBookContactUri(int addressBookContactId) {
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                addressBookContactId);
    }

    private Bitmap getBitmapFromCache(Context context, Uri addressBookContactUri) {
        return mCacheBitmapUtils.getBitmap(context, addressBookContactUri.toString());
    }

    private void cacheBitmapForContactUri(Context context, Uri addressBookContactUri, Bitmap bitmap) {
        mCacheBitmapUtils.putBitmap(context, addressBookContactUri.toString(), bitmap);
    }

    private Bitmap getBitmapFromAddressBook(Context context, Uri addressBookContentUri) {
        Bitmap retVal = null;
        InputStream inputStream = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // A null stream means the contact has no photo. Data that BitmapFactory cannot decode
            // also leaves the result null.
            inputStream = ContactsContract.Contacts
                    .openContactPhotoInputStream(cr, addressBookContentUri);
            if (inputStream != null) {
                retVal = BitmapFactory.decodeStream(inputStream);
            }
        }
        finally {
            if (inputStream != null) {
                try {
                    // A failure to close is ignored, and any decoded bitmap is still returned.
                    inputStream.close();
                } catch (IOException e) {

                }
            }
        }
        return retVal;
    }
}
