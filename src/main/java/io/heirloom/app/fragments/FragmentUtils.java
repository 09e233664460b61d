/*
 * Maps fragment classes to content URIs under one authority and back, so a screen can be named by
 * a URI and later instantiated from it. A static UriMatcher, filled once when the class loads,
 * turns each fragments/... path into an IMatches code. getClassForUri turns that code into a
 * class, and buildFragmentForUri creates an instance through the class's no-argument constructor.
 * buildUriForFragmentClass goes the other way using the same six path strings, so both directions
 * must be updated together when a screen is added.
 */
package io.heirloom.app.fragments;

import android.content.UriMatcher;
import android.net.Uri;
import android.support.v4.app.Fragment;

import io.heirloom.app.contacts.ContactPickerFragment;

public class FragmentUtils
{
    private static final String     AUTHORITY                   = "io.heirloom";

    private static UriMatcher      mUriMatcher                 = null;
    /**
     * Ends in a slash so the segments appended by buildUriForFragmentClass land directly under the
     * authority.
     */
    private static Uri             mBaseContentUri             = Uri.parse("content://" + AUTHORITY + "/");



    static
    {
        // Build the UriMatcher
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(AUTHORITY, "fragments/capture",       IMatches.CAPTURE);
        mUriMatcher.addURI(AUTHORITY, "fragments/conversations", IMatches.CONVERSATIONS);
        mUriMatcher.addURI(AUTHORITY, "fragments/photos",        IMatches.PHOTOS);
        mUriMatcher.addURI(AUTHORITY, "fragments/albums",        IMatches.ALBUMS);
        mUriMatcher.addURI(AUTHORITY, "fragments/contacts",      IMatches.CONTACTS);
        mUriMatcher.addURI(AUTHORITY, "fragments/invites",       IMatches.INVITES);
    }




    public Fragment buildFragmentForUri(Uri fragmentUri) throws IllegalAccessException, InstantiationException
    {
        // Determine which class was intended for the Uri
        Class<? extends Fragment>   classForFragment;
        classForFragment = getClassForUri(fragmentUri);

        // Create it
        Fragment    retVal;
        // Reflection needs an accessible no-argument constructor; otherwise the declared
        // IllegalAccessException or InstantiationException is thrown.
        retVal = classForFragment.newInstance();

        // All done
        return  retVal;
    }

    public Uri buildUriForFragmentClass(Class<? extends Fragment>   fragmentClass)
    {
        // Check if we can build a match for this fragmentClass
        String  uriSegment;
        if (fragmentClass == CaptureFragment.class)
        {
            uriSegment = "fragments/capture";
        }
        else if (fragmentClass == ConversationsFragment.class)
        {
            uriSegment = "fragments/conversations";
        }
        else if (fragmentClass == PhotosFragment.class)
        {
            uriSegment = "fragments/photos";
        }
        else if (fragmentClass == AlbumsFragment.class)
        {
            uriSegment = "fragments/albums";
        }
        else if (fragmentClass == ContactPickerFragment.class)
        {
            uriSegment = "fragments/contacts";
        }
        else if (fragmentClass == InvitesFragment.class)
        {
            uriSegment = "fragments/invites";
        }
        else
        {
            throw new IllegalArgumentException("Unsupported fragmentClass [" +
                                               fragmentClass.getCanonicalName() +
                                               "]");
        }

        return Uri.withAppendedPath(mBaseContentUri, uriSegment);
    }

    private Class<? extends Fragment> getClassForUri(Uri    uri)
    {
        Class<? extends Fragment>   retVal;
        int match;
        match = mUriMatcher.match(uri);
        switch (match)
        {
            case IMatches.CAPTURE:
                retVal = CaptureFragment.class;
                break;

            case IMatches.CONVERSATIONS:
                retVal = ConversationsFragment.class;
                break;

            case IMatches.PHOTOS:
                retVal = PhotosFragment.class;
                break;

            case IMatches.ALBUMS:
                retVal = AlbumsFragment.class;
                break;

            case IMatches.CONTACTS:
                retVal = ContactPickerFragment.class;
                break;

            case IMatches.INVITES:
                retVal = InvitesFragment.class;
                break;

            default:
                // Any URI with another authority or path gets NO_MATCH and lands here. This
                // includes a listed path with extra segments.
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
        }
        return retVal;
    }


    private interface IMatches
    {
        int CAPTURE = 1;
        int CONVERSATIONS = 2;
        int PHOTOS = 4;
        int ALBUMS = 5;
        int CONTACTS = 6;
        int INVITES = 7;
    }
}
