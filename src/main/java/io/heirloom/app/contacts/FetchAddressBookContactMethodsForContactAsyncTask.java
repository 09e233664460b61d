/*
 * Refreshes the locally stored contact methods for one contact on a background thread. It reads
 * the contact's email and phone rows from the Android contacts provider and turns each distinct
 * non-empty address or number into a ContactMethod. It then replaces the app's own contact-method
 * rows with them in one batch. A cancel flag is checked before the query and again before the
 * write, and the listener is told at the end whether cancellation was seen.
 */
package io.heirloom.app.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import io.heirloom.app.content.CursorColumnIndexHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

public class FetchAddressBookContactMethodsForContactAsyncTask
    extends AsyncTask<Void, Void, Void> {

    /**
     * Called from doInBackground, so it runs on the worker thread, not the UI thread.
     */
    public interface IListener {
        public void onFetchEnded(FetchAddressBookContactMethodsForContactAsyncTask task,
                                 boolean wasCancelled);
    }

    private WeakReference<Context> mContextRef = null;
    private Contact mContact = null;
    private boolean mCancelled = false;
    private IListener mListener = null;
    /**
     * One builder is reused for every row this task reads.
     */
    private ContactMethod.Builder mContactMethodBuilder = new ContactMethod.Builder();

    public FetchAddressBookContactMethodsForContactAsyncTask(Context context, Contact contact,
                                                             IListener listener) {
        super();
        // All three arguments are required; a null one fails here at construction rather than
        // later on the worker thread.
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        if (contact == null) {
            throw new IllegalArgumentException("contact");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener");
        }
        mContextRef = new WeakReference<Context>(context);
        mContact = contact;
        mListener = listener;
    }

    /**
     * Sets a flag that doInBackground checks between steps; a query or batch already running is
     * not interrupted.
     */
    public void cancel() {
        mCancelled = true;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Context context = mContextRef.get();
        if (context != null) {
            if (!mCancelled) {
                ArrayList<ContactMethod> contactMethods = queryContactMethods(context);
                if (!mCancelled) {
                    persistContactMethods(context, contactMethods);
                }
            }
            // Reached even after cancellation or a failed write. Nothing is reported only when the
            // context has been collected.
            mListener.onFetchEnded(this, mCancelled);
        }
        return null;
    }

    private ArrayList<ContactMethod> queryContactMethods(Context context) {
        // One set covers both emails and phones, so a target is kept only at its first appearance.
        // Matching is on exact text, so differently formatted copies of one number are both kept.
        HashSet<String> uniqueContactMethodTargets = new HashSet<String>();
        ArrayList<ContactMethod> retVal = new ArrayList<ContactMethod>();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        String[] projection = new String[] {
            ContactsContract.CommonDataKinds.Phone.MIMETYPE,
            ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
            ContactsContract.CommonDataKinds.Email.DATA,
            ContactsContract.CommonDataKinds.Email.TYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE
        };
        // Restricts Data rows to the contact's address-book id; rows of other kinds are read too
        // and skipped by the mime checks below.
        String selection = ContactsContract.Data.CONTACT_ID + "=" + mContact.mContactId;
        try {
            cursor = cr.query(ContactsContract.Data.CONTENT_URI, null, selection, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Column indices are looked up once for the listed columns and reused for every
                // row.
                CursorColumnIndexHolder holder = new CursorColumnIndexHolder(cursor)
                    .withColumns(projection);
                do {
                    String mime = cursor.getString(holder.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.Phone.MIMETYPE));

                    if (mime.equals(ContactsContract.CommonDataKinds.Email
                        .CONTENT_ITEM_TYPE)){
                        String email = cursor.getString(holder.getColumnIndexOrThrow(
                            ContactsContract.CommonDataKinds.Email.DATA));
                        if (!TextUtils.isEmpty(email) &&
                            !uniqueContactMethodTargets.contains(email)) {
                            uniqueContactMethodTargets.add(email);
                            int emailType = cursor.getInt(holder.getColumnIndexOrThrow(
                                ContactsContract.CommonDataKinds.Email.TYPE));
                            // The provider's email type is replaced by the value AddressBookUtils
                            // maps it to before the method is built; phone types get the same
                            // treatment below.
                            emailType = AddressBookUtils.getSourceFromEmailType(emailType);
                            ContactMethod contactEmail = mContactMethodBuilder
                                .withEmail(mContact.mContactId, email, emailType)
                                .build();
                            retVal.add(contactEmail);
                        }
                    }
                    else if (mime.equals(ContactsContract.CommonDataKinds.Phone
                        .CONTENT_ITEM_TYPE)){
                        String phone = cursor.getString(
                            holder.getColumnIndexOrThrow(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));
                        if (!TextUtils.isEmpty(phone) &&
                            !uniqueContactMethodTargets.contains(phone)) {
                            uniqueContactMethodTargets.add(phone);
                            int phoneType = cursor.getInt(holder.getColumnIndexOrThrow(
                                ContactsContract.CommonDataKinds.Phone.TYPE));
                            phoneType = AddressBookUtils.getSourceFromPhoneType(phoneType);
                            ContactMethod contactPhone = mContactMethodBuilder
                                .withPhone(mContact.mContactId, phone, phoneType)
                                .build();
                            retVal.add(contactPhone);
                        }
                    }

                } while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retVal;
    }

    private void persistContactMethods(Context context, ArrayList<ContactMethod> contactMethods) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContactsContentProvider.buildContentUriContactMethods();
        ArrayList<ContentProviderOperation> operations =
            new ArrayList<ContentProviderOperation>();

        // First operation is to clear all contact method data.
        ContentProviderOperation clearOp = ContentProviderOperation
            .newDelete(uri)
            .withYieldAllowed(false)
            .build();
        // The delete is queued first so the inserts that follow land in an emptied store within
        // the same batch.
        operations.add(clearOp);

        // Second operation is to persist all of the contact methods fetched.
        for (ContactMethod method : contactMethods) {
            ContentProviderOperation op = ContentProviderOperation
                .newInsert(uri)
                .withYieldAllowed(false)
                .withValues(method.toContentValues())
                .build();
            operations.add(op);
        }

        // Commit the operations.
        try {
            // Operations run in list order against the "io.heirloom.contacts" authority. A failure
            // is printed and not rethrown, and doInBackground goes on to notify the listener.
            cr.applyBatch("io.heirloom.contacts", operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }
}
