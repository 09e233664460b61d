/*
 * Builds and fills list rows for users, reading a User from each cursor row and setting the name,
 * username, a checked indicator and an avatar. The avatar area shows one of three things: a photo
 * from a URL, the user's initials or a placeholder image. Each branch makes exactly one of these
 * visible. isChecked and showInitials are protected hooks that return false here, so this class
 * alone shows every indicator unchecked and never shows initials; subclasses can override them.
 */
package io.heirloom.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.heirloom.app.R;
import io.heirloom.app.authentication.User;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousRowAdapter;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.views.CenterCircleImageView;

public class ConnectionRowAdapter implements IHeterogeneousRowAdapter {

    ////
    /// Constants
    //

    private static final int[] VIEW_IDS = {
            R.id.row_user_contact_avatar_placeholder,
            R.id.row_user_contact_name,
            R.id.row_user_contact_data,
            R.id.row_user_contact_indicator
    };


    ////
    /// Implements IHeterogeneousRowAdapter
    //

    @Override
    public View newView(HeterogeneousListAdapter adapter, Context context, Cursor cursor, ViewGroup parent) {
        // The parent is passed so the layout's params can be resolved against it, while
        // attachToRoot is false because the list adds the row itself.
        View retVal = LayoutInflater.from(context).inflate(R.layout.row_user_contact, parent, false);
        retVal.setTag(new ViewHolder(retVal, VIEW_IDS));
        return retVal;
    }

    @Override
    public void bindView(HeterogeneousListAdapter adapter, View view, Context context, Cursor cursor) {
        User user = ContentProviderModelUtils.fromCursor(cursor, User.class);
        // The holder that newView stored as the tag is read back, so bindView expects a view
        // created by newView.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        bindViewUserName(context, viewHolder, user);
        bindViewUserData(context, viewHolder, user);
        bindViewUserState(context, viewHolder, user);
        bindViewUserPhoto(context, viewHolder, user);
    }


    ////
    /// Internal Helpers
    //

    protected boolean isChecked(User user) {
        return false;
    }

    protected boolean showInitials() {
        return false;
    }

    private void bindViewUserName(Context context, ViewHolder viewHolder, User user) {
        TextView nameView = (TextView)viewHolder.findViewById(R.id.row_user_contact_name);
        nameView.setText(user.mName);
    }

    private void bindViewUserData(Context context, ViewHolder viewHolder, User user) {
        TextView dataView = (TextView)viewHolder.findViewById(R.id.row_user_contact_data);
        // The second line of the row shows the username below the display name.
        dataView.setText(user.mUsername);
    }

    private void bindViewUserState(Context context, ViewHolder viewHolder, User user) {
        ImageView stateView = (ImageView)viewHolder.findViewById(R.id.row_user_contact_indicator);
        // Level 1 marks a checked user and level 0 an unchecked one; the indicator's drawable
        // picks its look by level.
        stateView.setImageLevel(isChecked(user) ? 1 : 0);
    }

    private void bindViewUserPhoto(Context context, ViewHolder viewHolder, User user) {
        String photoUrl = null;
        // With no user the URL stays null and the photo branch is skipped.
        if (user != null) {
            photoUrl = user.getAvatarPhoto();
        }
        View photoViewContainer = viewHolder.findViewById(R.id.user_icon_container);
        CenterCircleImageView photoView = (CenterCircleImageView)viewHolder.findViewById(R.id.user_icon);
        ImageView placeholderView = (ImageView)viewHolder.findViewById(R.id.row_user_contact_avatar_placeholder);
        View initialsViewContainer = viewHolder.findViewById(R.id.user_icon_initials_container);
        TextView initialsView = (TextView)viewHolder.findViewById(R.id.user_icon_initials);
        // A URL, when present, wins over initials and the placeholder; each branch sets all three
        // containers, so a recycled row never keeps the previous user's avatar mode.
        if (photoUrl != null) {
            photoView.setImageUrl(photoUrl);
            photoViewContainer.setVisibility(View.VISIBLE);
            placeholderView.setVisibility(View.GONE);
            initialsViewContainer.setVisibility(View.GONE);
        } else if (showInitials()) {
            photoViewContainer.setVisibility(View.GONE);
            placeholderView.setVisibility(View.GONE);
            initialsView.setText(user.getInitials());
            initialsViewContainer.setVisibility(View.VISIBLE);
        } else {
            photoViewContainer.setVisibility(View.GONE);
            placeholderView.setVisibility(View.VISIBLE);
            initialsViewContainer.setVisibility(View.GONE);
        }
    }
}
