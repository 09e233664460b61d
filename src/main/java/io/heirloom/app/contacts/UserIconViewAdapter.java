/*
 * Binds a user icon layout that holds three stacked options: text initials, an address-book
 * contact photo, and an avatar loaded from a URI. Callers build a UserIconAdaptable with its
 * Builder, inflate with newView, which tags the view with a ViewHolder over VIEW_IDS, then call
 * bindView. bindView picks one mode, preferring the avatar URI, then the contact id, then
 * initials, and sets each container's visibility to match. In contact mode ContactIconView may
 * report a missing photo, and FailedToFindIconListener then rebinds the same view as initials.
 */
package io.heirloom.app.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.heirloom.app.R;
import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.images.NetworkOrLocalImageView;

import java.lang.ref.WeakReference;

/**
 * View adapter for layout/user_icon2
 */
public class UserIconViewAdapter {

    /**
     * Values returned by getDisplayMode; any other value makes bindView throw
     * IllegalStateException.
     */
    public static interface IDisplayModes {
        public static final int USER_INITIALS = 0;
        public static final int HEIRLOOM_USER = 1;
        public static final int ADDRESS_BOOK_CONTACT = 2;
    }

    /**
     * A contact id of 0 and null strings mean "not set"; getDisplayMode reads these defaults to
     * choose the mode.
     */
    public static class UserIconAdaptable {

        public static class Builder extends AbstractBuilder<UserIconAdaptable> {

            public Builder() {
                super();
            }

            public Builder withAddressBookContactId(int addressBookContactId) {
                init();
                mBuilt.mAddressBookContactId = addressBookContactId;
                return this;
            }

            public Builder withHeirloomAvatarUri(String heirloomAvatarUri) {
                init();
                mBuilt.mHeirloomAvatarUri = heirloomAvatarUri;
                return this;
            }

            public Builder withUserInitials(String userInitials) {
                init();
                mBuilt.mUserInitials = userInitials;
                return this;
            }

            /**
             * Example: ("Jane", "Doe") gives "JD"; a null or empty part adds nothing, so ("Jane",
             * null) gives "J".
             */
            public Builder withName(String firstName, String lastName) {
                String initials = getInitials(firstName, lastName);
                return this.withUserInitials(initials);
            }

            @Override
            public UserIconAdaptable createInstance() {
                return new UserIconAdaptable();
            }

            private String getInitials(String firstName, String lastName) {
                return getNameInitial(firstName) + getNameInitial(lastName);
            }

            /**
             * Takes only the first UTF-16 char; protected so a subclass can change how initials
             * are formed.
             */
            protected String getNameInitial(String name) {
                return TextUtils.isEmpty(name) ? "" : name.substring(0, 1);
            }

        }

        public int mAddressBookContactId = 0;
        public String mHeirloomAvatarUri = null;
        public String mUserInitials = null;
    }

    /**
     * Holds the adapter and view weakly so a pending photo lookup does not keep them alive; if
     * either has been collected the fallback is skipped, while the adaptable is held strongly.
     */
    private static class FailedToFindIconListener implements ContactIconView.OnFailedToFindIconListener {

        private WeakReference<UserIconViewAdapter> mAdapterRef = null;
        private WeakReference<View> mViewRef = null;
        private UserIconAdaptable mAdaptable = null;

        public FailedToFindIconListener(UserIconViewAdapter adapter, View view, UserIconAdaptable adaptable) {
            mAdapterRef = new WeakReference<>(adapter);
            mViewRef = new WeakReference<>(view);
            mAdaptable = adaptable;
        }

        @Override
        public void onFailedToFindIcon() {
            UserIconViewAdapter adapter = mAdapterRef.get();
            if (adapter != null) {
                View view = mViewRef.get();
                if (view != null) {
                    adapter.onFailedToFindIcon(view, mAdaptable);
                }
            }
        }
    }

    /**
     * Each container id is followed by its inner view id; these ids are the views the ViewHolder
     * resolves.
     */
    private static final int[] VIEW_IDS = new int[]{
        R.id.user_icon_initials_container,
        R.id.user_icon_initials,

        R.id.user_icon_contact_container,
        R.id.user_icon_contact,

        R.id.user_icon_heirloom_avatar_container,
        R.id.user_icon_heirloom_avatar,
    };

    public UserIconViewAdapter() { }

    /**
     * With attachToRoot true, LayoutInflater returns the parent, so the ViewHolder tag is set on
     * the parent instead of on the inflated icon.
     */
    public View newView(Context context, ViewGroup parent, boolean attachToRoot) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        if (parent == null) {
            throw new IllegalArgumentException("parent");
        }
        View retVal = LayoutInflater.from(context).inflate(R.layout.user_icon2, parent, attachToRoot);
        retVal.setTag(new ViewHolder(retVal, VIEW_IDS));
        return retVal;
    }

    /**
     * Builds a new ViewHolder when the view carries none, e.g. a layout not made by newView, but
     * does not store it as the tag.
     */
    public void bindView(Context context, View view, UserIconAdaptable adaptable) {
        int displayMode = getDisplayMode(adaptable);
        ViewHolder viewHolder = ViewHolder.from(view);
        if (viewHolder == null) {
            viewHolder = new ViewHolder(view, VIEW_IDS);
        }
        switch (displayMode) {
            case IDisplayModes.USER_INITIALS:
                bindViewUserInitials(viewHolder, adaptable);
                break;
            case IDisplayModes.HEIRLOOM_USER:
                bindViewHeirloomUser(viewHolder, adaptable);
                break;
            case IDisplayModes.ADDRESS_BOOK_CONTACT:
                bindViewAddressBookContact(context, view, viewHolder, adaptable);
                break;
            default:
                throw new IllegalStateException("Unsupported display mode [" + displayMode + "]");
        }
    }

    private void bindViewUserInitials(ViewHolder viewHolder, UserIconAdaptable adaptable) {
        bindTextAndVisibility(viewHolder, R.id.user_icon_initials, adaptable.mUserInitials);
        bindViewVisibility(viewHolder, R.id.user_icon_initials_container, View.VISIBLE);
        bindViewVisibility(viewHolder, R.id.user_icon_contact_container, View.GONE);
        bindViewVisibility(viewHolder, R.id.user_icon_heirloom_avatar_container, View.GONE);
    }

    private void bindViewHeirloomUser(ViewHolder viewHolder, UserIconAdaptable adaptable) {
        NetworkOrLocalImageView imageView = (NetworkOrLocalImageView) viewHolder.findViewById(R.id.user_icon_heirloom_avatar);
        imageView.setImageUrl(adaptable.mHeirloomAvatarUri);
        // INVISIBLE rather than GONE keeps the initials container taking up layout space behind
        // the avatar.
        bindViewVisibility(viewHolder, R.id.user_icon_initials_container, View.INVISIBLE);
        bindViewVisibility(viewHolder, R.id.user_icon_contact_container, View.GONE);
        bindViewVisibility(viewHolder, R.id.user_icon_heirloom_avatar_container, View.VISIBLE);
    }

    private void bindViewAddressBookContact(Context context, View view, ViewHolder viewHolder, UserIconAdaptable adaptable) {
        ContactIconView contactIconView = (ContactIconView) viewHolder.findViewById(R.id.user_icon_contact);
        contactIconView.setAddressBookContactId(context, adaptable.mAddressBookContactId);
        bindViewVisibility(viewHolder, R.id.user_icon_initials_container, View.INVISIBLE);
        bindViewVisibility(viewHolder, R.id.user_icon_contact_container, View.VISIBLE);
        bindViewVisibility(viewHolder, R.id.user_icon_heirloom_avatar_container, View.GONE);

        // hook up a listener, so that if the contact icon view fails to find an icon, we can
        // bind in the user initials as a fallback.
        contactIconView.setOnFailedToFindIconListener(new FailedToFindIconListener(this, view, adaptable));
    }

    /**
     * Builds a fresh ViewHolder rather than reusing the view's tag, then shows initials in place
     * of the missing photo.
     */
    private void onFailedToFindIcon(View view, UserIconAdaptable adaptable) {
        ViewHolder viewHolder = new ViewHolder(view, VIEW_IDS);
        bindViewUserInitials(viewHolder, adaptable);
    }

    /**
     * Example: a non-empty URI with id 5 gives HEIRLOOM_USER; an empty URI with id 5 gives
     * ADDRESS_BOOK_CONTACT; an id of 0 or below gives USER_INITIALS.
     */
    private int getDisplayMode(UserIconAdaptable adaptable) {
        if (!TextUtils.isEmpty(adaptable.mHeirloomAvatarUri)) {
            return IDisplayModes.HEIRLOOM_USER;
        } else if (adaptable.mAddressBookContactId > 0) {
            return IDisplayModes.ADDRESS_BOOK_CONTACT;
        }
        return IDisplayModes.USER_INITIALS;
    }

    private void bindTextAndVisibility(ViewHolder viewHolder, int textViewResId, String text) {
        TextView textView = (TextView) viewHolder.findViewById(textViewResId);
        textView.setText(text);
        // A null or empty text hides the text view, while the container stays visible.
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private void bindViewVisibility(ViewHolder viewHolder, int containerViewResId, int visibility) {
        View view = viewHolder.findViewById(containerViewResId);
        view.setVisibility(visibility);
    }

}
