/*
 * Binds a User into an existing view that holds an avatar image and an initials text view, filling
 * in the User-specific hooks of AbstractUserViewAdapter. The initials come from splitting mName
 * into first and last parts with UserNameSplitter and passing each part to the inherited
 * getNameInitial, and the image URL is the avatar's extra-small photo.
 */
package io.heirloom.app.adapters;

import android.content.Context;
import android.view.View;

import io.heirloom.app.R;
import io.heirloom.app.authentication.User;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.contacts.AbstractUserViewAdapter;
import io.heirloom.app.contacts.UserNameSplitter;

public class UserViewAdapter extends AbstractUserViewAdapter<User> {
    /**
     * The two ids the ViewHolder caches; they must stay in step with getImageViewId and
     * getNameViewId below.
     */
    private static final int[] VIEW_IDS = new int[] {
            R.id.user_icon,
            R.id.user_icon_initials
    };

    @Override
    protected ViewHolder createViewHolder(View rootView) {
        return new ViewHolder(rootView, VIEW_IDS);
    }

    @Override
    protected int getLayoutId() {
        // Throws whenever a layout id is requested, so this adapter has no layout of its own to
        // inflate and can only bind views that already contain both ids.
        throw  new IllegalStateException("Does not support create view");
    }



    @Override
    protected String getFirstNameInitial(User user) {
        // A new splitter is built on each call, so no state is shared between users.
        String firstName = new UserNameSplitter().withName(user.mName).splitFirstName();
        return getNameInitial(firstName);
    }

    @Override
    protected String getLastNameInitial(User user) {
        String lastName = new UserNameSplitter().withName(user.mName).splitLastName();
        return getNameInitial(lastName);
    }

    @Override
    protected String getUserIconUrl(Context context, User user) {
        // Uses the extra-small avatar size; mAvatarPhoto must be non-null or this call throws.
        return user.mAvatarPhoto.getXSmallPhotoUrl();
    }

    @Override
    protected String getDefaultIconResId(Context context, User u) {
        // No fallback icon resource is supplied; null is returned for every user.
        return null;
    }

    @Override
    protected int getNameViewId() {
        return R.id.user_icon_initials;
    }

    @Override
    protected int getImageViewId() {
        return R.id.user_icon;
    }
}
