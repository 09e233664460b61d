/*
 * Adapts a PhotoOwner to the shared user-icon logic of AbstractUserViewAdapter, supplying the icon
 * and initials view ids, the name used for initials and the small avatar image URL. It only binds
 * into existing views: getLayoutId throws IllegalStateException, so this class cannot supply a
 * layout for inflation.
 */
package io.heirloom.app.adapters;

import android.content.Context;
import android.view.View;

import io.heirloom.app.R;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.contacts.AbstractUserViewAdapter;
import io.heirloom.app.content.PhotoOwner;

public class PhotoOwnerUserViewAdapter extends AbstractUserViewAdapter<PhotoOwner> {

    ////
    /// Constants
    //

    private static final int[] VIEW_IDS = {
            R.id.user_icon,
            R.id.user_icon_initials
    };

    ////
    /// Abstract Methods
    //

    @Override
    protected ViewHolder createViewHolder(View rootView) {
        return new ViewHolder(rootView, VIEW_IDS);
    }

    @Override
    protected int getLayoutId() {
        throw new IllegalStateException("Does not support create");
    }

    @Override
    protected String getFirstNameInitial(PhotoOwner photoOwner) {
        return getNameInitial(photoOwner.mName);
    }

    @Override
    protected String getLastNameInitial(PhotoOwner photoOwner) {
        return getNameInitial(photoOwner.mName);
    }

    @Override
    protected String getUserIconUrl(Context context, PhotoOwner photoOwner) {
        // The small rendition of the owner's avatar photo is used for the icon.
        return photoOwner.mAvatarPhoto.getUriImageSmall();
    }

    @Override
    protected String getDefaultIconResId(Context context, PhotoOwner photoOwner) {
        // Null means no default icon resource is supplied for a photo owner.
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
