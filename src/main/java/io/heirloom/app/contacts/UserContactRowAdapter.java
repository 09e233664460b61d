/*
 * Shows one UserContact as a list row inside a HeterogeneousListAdapter. newView inflates the row
 * layout and attaches a ViewHolder for the listed view ids, and bindView reads the cursor's
 * current row into a UserContact. It then fills in the name, the contact data, an indicator level
 * and the avatar area. The protected hooks getContactData, isChecked and showInitials let
 * subclasses change what the row shows.
 */
package io.heirloom.app.contacts;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.heirloom.app.R;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousRowAdapter;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.views.CenterCircleImageView;

public class UserContactRowAdapter implements IHeterogeneousRowAdapter {
    /**
     * Ids the ViewHolder looks up when it is created, so bindView avoids repeated searches through
     * the layout.
     */
    private static final int[] VIEW_IDS = {
            R.id.row_user_contact_avatar_placeholder,
            R.id.row_user_contact_name,
            R.id.row_user_contact_data,
            R.id.row_user_contact_indicator
    };

    @Override
    public View newView( HeterogeneousListAdapter adapter, Context context, Cursor cursor, ViewGroup parent ) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.row_user_contact, parent, false);

        final ViewHolder vh = new ViewHolder(view, VIEW_IDS);
        // The holder is kept in the view's tag so bindView can reuse it when a recycled row is
        // bound again.
        view.setTag(vh);

        return view;
    }

    @Override
    public void bindView( HeterogeneousListAdapter adapter, View view, Context context, Cursor cursor ) {
        // Builds a new UserContact from the cursor's current row for each bind; nothing is cached
        // between rows.
        UserContact contact = ContentProviderModelUtils.fromCursor(cursor, UserContact.class );

        final ViewHolder vh = (ViewHolder)view.getTag();

        bindViewContactName( context, vh, contact );
        bindViewContactData( context, vh, contact );
        bindViewContactState( context, vh, contact );
        bindViewContactPhoto( context, vh, contact );
    }

    protected boolean isChecked( UserContact contact ) {
        boolean rv = false;
        if (null != contact) {
            boolean isSmsType = contact.mMethodOfContact.equals(UserContact.IContactMethods.SMS);
            // SMS rows are never shown as checked, even when invited; email and other invited rows
            // are.
            rv = contact.isInvited() && !isSmsType;
        }

        return rv;
    }

    protected String getContactData( UserContact contact ) {
        return contact.mData;
    }

    /**
     * Returns false here, so without a photo this class always shows the placeholder; a subclass
     * returns true to show initials.
     */
    protected boolean showInitials() {
        return false;
    }

    private void bindViewContactName( Context context, ViewHolder vh, UserContact contact ) {
        TextView contactNameView = (TextView) vh.findViewById(R.id.row_user_contact_name);
        contactNameView.setText(contact.mName);
    }

    private void bindViewContactData( Context context, ViewHolder vh, UserContact contact ) {
        TextView contactDataView = (TextView) vh.findViewById(R.id.row_user_contact_data);
        contactDataView.setText( getContactData(contact));
    }

    private void bindViewContactState( Context context, ViewHolder vh, UserContact contact ) {
        ImageView indicatorView = (ImageView) vh.findViewById(R.id.row_user_contact_indicator);
        // Level 1 is set for a checked contact and level 0 otherwise, which picks the drawable
        // state of the indicator.
        int indicatorLevel = isChecked(contact) ? 1:0;
        indicatorView.setImageLevel(indicatorLevel);
    }

    private void bindViewContactPhoto( Context context, ViewHolder vh, UserContact contact ) {
        String photoUrl = null;
        if (null != contact) {
            photoUrl = contact.getPhotoUrl();
        }

        View iconView = vh.findViewById(R.id.user_icon_container);
        CenterCircleImageView photoView = (CenterCircleImageView) vh.findViewById(R.id.user_icon);

        ImageView placeholderView = (ImageView) vh.findViewById(R.id.row_user_contact_avatar_placeholder);

        View initialsIconView = vh.findViewById(R.id.user_icon_initials_container);
        TextView initialsView = (TextView) vh.findViewById(R.id.user_icon_initials);

        // Exactly one of the photo, initials and placeholder containers ends up visible; the other
        // two are set to GONE so a recycled row keeps no earlier state.
        if (null != photoUrl) {
            photoView.setImageUrl(photoUrl);
            iconView.setVisibility(View.VISIBLE);
            placeholderView.setVisibility(View.GONE);
            initialsIconView.setVisibility(View.GONE);
        } else if (showInitials()) {
            iconView.setVisibility(View.GONE);
            placeholderView.setVisibility(View.GONE);
            initialsView.setText(contact.getInitials());
            initialsIconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
            placeholderView.setVisibility(View.VISIBLE);
            initialsIconView.setVisibility(View.GONE);
        }
    }

}
