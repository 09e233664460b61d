package io.heirloom.app.contacts;

import android.content.Context;
import android.view.View;

import io.heirloom.app.R;
import io.heirloom.app.common.ViewHolder;

/**
 * An implementation of the {@link AbstractUserViewAdapter} that is used
 * specifically to render contact user icons.
 *
 */
public class ContactUserViewAdapter extends AbstractUserViewAdapter<Contact> {

    // The static initialization of the view id's for this layout
    private static final int[] VIEW_IDS = new int[] {R.id.user_icon, R.id.user_icon_initials};

    /**
     * Creating views is not supported by this adapter
     */
    @Override
    protected int getLayoutId() {
        // Always throws: this adapter never inflates its own view, so callers must pass one that
        // already exists.
        throw new IllegalStateException("Does not support create");
    }

    /**
     * Creates the view holder for this view adapter
     */
    @Override
    protected ViewHolder createViewHolder(View rootView) {
        // VIEW_IDS holds exactly the two ids returned by getImageViewId() and getNameViewId().
        return new ViewHolder(rootView, VIEW_IDS);
    }

    /**
     * Gets the initial of the first name for the contact passed into this method.
     */
    @Override
    protected String getFirstNameInitial(Contact contact) {
        return getNameInitial(contact.mFirstName);
    }

    /**
     * Gets the initial of the last name for the contact passed into this method.
     */
    @Override
    protected String getLastNameInitial(Contact contact) {
        return getNameInitial(contact.mLastName);
    }

    /**
     * The URL or file path used to load the image for this contact
     */
    @Override
    protected String getUserIconUrl(Context context, Contact contact) {
        // mPhotoUrl is passed on as it is, null included.
        return contact.mPhotoUrl;
    }

    /**
     * No default icon for contacts, always returns null.
     */
    @Override
    protected String getDefaultIconResId(Context context, Contact contact) {
        // Returning null means contacts have no fallback icon resource.
        return null;
    }

    /**
     * Gets the name view id which is R.id.user_icon_initials
     */
    @Override
    protected int getNameViewId() {
        return R.id.user_icon_initials;
    }

    /**
     * Gets the image view Id, which is R.id.user_icon
     */
    @Override
    protected int getImageViewId() {
        return R.id.user_icon;
    }
}
