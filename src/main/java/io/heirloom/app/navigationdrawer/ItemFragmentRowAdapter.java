package io.heirloom.app.navigationdrawer;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.heirloom.app.R;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousRowAdapter;
import io.heirloom.app.common.model.ContentProviderModelUtils;

/**
 * Handles the adapting of the views in the navigation drawer for all
 * its items.  The main mapping of properties to the view is:
 * <ul>
 *     <li>mTitleString, mTitleResId - the R.id.nav_drawer_item_fragment_title TextView contains this value.
 *     <li>mIconResIdSelected - the left compound icon when the item is selected
 *     <li>mIconResIdUnselected - the left compound icon when the item is not selected
 *     <li>mBadgeNumber, mBadgePlus - the badge itself
 * </ul>
 */
public class ItemFragmentRowAdapter implements IHeterogeneousRowAdapter {

    /** The views to put into a ViewHolder. */
    private static final int[] VIEW_IDS = {
            R.id.nav_drawer_item_fragment_title,
            R.id.nav_drawer_item_fragment_badge,
            R.id.nav_drawer_item_fragment_badge_number,
    };

    /**
     * Create a new item view
     *
     * @param ctx the context.
     * @param cursor the cursor to read from.
     * @param parent the parent view group.
     * @return A new view.
     */
    @Override
    public View newView(HeterogeneousListAdapter hla, Context ctx, Cursor cursor, ViewGroup parent) {
        View retVal = LayoutInflater.from(ctx).inflate(
                R.layout.nav_drawer_item_fragment, parent, false);
        // bindView finds its child views through this tag. Subclasses that override newView must
        // call super so the tag is present.
        retVal.setTag(new ViewHolder(retVal, VIEW_IDS) );
        return retVal;
    }

    /**
     * Bind the view.
     *
     * @param view the row view.
     * @param ctx the context.
     * @param cursor the cursor to read from.
     */
    @Override
    public void bindView(HeterogeneousListAdapter hla, View view, Context ctx, Cursor cursor) {
        // A fresh model is read from the cursor's current row on every bind.
        final NavigationDrawerItemModel item =
                ContentProviderModelUtils.fromCursor(cursor,
                        NavigationDrawerItemModel.class);

        // The selected state comes from the list adapter's multi-select set, keyed by item id, not
        // from the model.
        final boolean isSelected = hla.isIdMultiSelected(item.mId);

        final ViewHolder vh = ViewHolder.from(view);

        // Every bind sets title, icon, colors, background and badge, so a recycled row keeps
        // nothing from its previous item.
        adaptViewTitle(ctx, vh, item, isSelected);
        adaptViewBackground(ctx, view, isSelected);
        adaptViewBadge(ctx, vh, item);

    }

    private void adaptViewBadge(final Context ctx, final ViewHolder vh, final NavigationDrawerItemModel item) {
        // The text is set even when the badge ends up hidden. Visibility depends only on the
        // count.
        adaptViewBadgeText(ctx, vh, item);
        adaptViewBadgeVisibility(ctx, vh, item);
    }

    private void adaptViewBadgeText(final Context ctx, final ViewHolder vh, final NavigationDrawerItemModel item) {
        final String badge;
        // When mBadgePlus is set, the number is formatted through a string resource. Otherwise it
        // is plain digits, e.g. 5 becomes "5".
        if (item.mBadgePlus) {
            badge = ctx.getResources().getString(
                    R.string.nav_drawer_item_badge_number, item.mBadgeNumber);
        } else {
            badge = String.valueOf(item.mBadgeNumber);
        }

        final TextView file = (TextView)vh.findViewById(R.id.nav_drawer_item_fragment_badge_number);
        file.setText(badge);

    }

    private void adaptViewBadgeVisibility(final Context ctx, final ViewHolder vh, final NavigationDrawerItemModel item) {
        // Zero or negative counts hide the whole badge container.
        final int visibility = item.mBadgeNumber > 0 ? View.VISIBLE : View.GONE;
        final View view = vh.findViewById(R.id.nav_drawer_item_fragment_badge);
        view.setVisibility(visibility);
    }

    /**
     * Update the TextView that holds the title and the 'selected'
     * or 'unselected' icons.
     *
     * @param ctx the context.
     * @param vh the ViewHolder.
     * @param item the NavigationDrawerItemModel learned from the Cursor.
     * @param isSelected true if the model item is the currently selected item.
     */
    private void adaptViewTitle(
            final Context ctx,
            final ViewHolder vh,
            final NavigationDrawerItemModel item,
            final boolean isSelected) {
        final TextView title = (TextView) vh.findViewById(R.id.nav_drawer_item_fragment_title);
        if (title != null) {
            // A non-empty mTitleString wins. Otherwise mTitleResId must name a valid string
            // resource.
            if (!TextUtils.isEmpty(item.mTitleString)) {
                title.setText(item.mTitleString);
            } else {
                title.setText(ctx.getResources().getString(item.mTitleResId));
            }

            final int iconResId;
            if (isSelected) {
                iconResId = item.mIconResIdSelected;
            } else {
                iconResId = item.mIconResIdUnselected;
            }
            // Only the left drawable is set. The zeros clear top, right and bottom.
            title.setCompoundDrawablesWithIntrinsicBounds(iconResId,0,0,0);

            final int colorResId;
            if (isSelected) {
                colorResId = R.color.navigation_drawer_item_text_active;
            } else {
                colorResId = R.color.navigation_drawer_item_text_inactive;
            }
            final int color = ctx.getResources().getColor(colorResId);
            title.setTextColor(color);
        }
    }

    /**
     * Update the background color of the view.
     *
     * @param ctx the context.
     * @param row the row view.
     * @param isSelected true if this row is the currently selected item.
     */
    private void adaptViewBackground(final Context ctx, final View row, final boolean isSelected) {
        // Inactive rows get a flat color and the active row a drawable. Each branch replaces the
        // other's background, so recycled rows do not keep the old state.
        if (!isSelected) {
            final int colorResId = R.color.navigation_drawer_item_background_inactive ;
            final int color = ctx.getResources().getColor(colorResId);
            row.setBackgroundColor(color);
        } else {
            final int drawableId = R.drawable.navigation_drawer_item_background_active;
            row.setBackgroundResource(drawableId);
        }
    }
}
