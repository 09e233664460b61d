package io.heirloom.app.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.images.NetworkOrLocalImageView;

/**
 * An abstract base class for something that can bind a view with the
 * User class.
 */
public abstract class AbstractUserViewAdapter<T> {

    /**
     * With attachToRoot true, LayoutInflater returns the parent rather than the inflated row.
     */
    public View newView(Context context, ViewGroup parent, boolean attachToRoot) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        if (parent == null) {
            throw new IllegalArgumentException("parent");
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(getLayoutId(), parent, attachToRoot);
    }

    public void bindView(Context context, View view, T obj) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        if (view == null) {
            throw new IllegalArgumentException("view");
        }
        if (obj == null) {
            throw new IllegalArgumentException("obj");
        }

        // The holder is taken from the view tag; createViewHolder() is the fallback and must not
        // return null.
        ViewHolder viewHolder = (ViewHolder)view.getTag();
        if (viewHolder == null) {
            viewHolder = createViewHolder(view);
        }
        if (viewHolder == null) {
            throw new IllegalStateException("must have valid viewHolder");
        }

        // Bind the view with an image.
        boolean hasImage = bindViewImage(context, viewHolder, obj);

        // If we have an image then hide the name view.
        if (hasImage) {
            hideViewName(context, viewHolder);
        }
        else {
            bindViewName(context, viewHolder, obj);
        }
    }

    /**
     * @return the resource id of the name view in the UI.
     */
    protected abstract int getNameViewId();

    /**
     * @return the resource id of the image view in the UI.
     */
    protected abstract int getImageViewId();

    /**
     * @return the resource id of the layout for this view.
     */
    protected abstract int getLayoutId();

    /**
     * @param context the context
     * @param obj the obj from which to extract a unique user icon url.
     * @return the url for the icon to represent a user.  Can be null.
     */
    protected abstract String getUserIconUrl(Context context, T obj);

    /**
     * @param view the view for which we wil create a viewholder.
     * @return the viewholder for the view.
     */
    protected abstract ViewHolder createViewHolder(View view);

    /**
     * @return full url of the default icon to use when no icon
     * is set by the user.
     */
    protected abstract String getDefaultIconResId(Context context, T obj);

    /**
     * @return the first initial.
     */
    protected abstract String getFirstNameInitial(T obj);

    /**
     * @return the last initial.
     */
    protected abstract String getLastNameInitial(T obj);

    /**
     * @param fullName the full name to a single char.
     * @return the resulting string, or an empty string if there is no initial.
     */
    protected String getNameInitial(String fullName) {
        // "alice" gives "a"; null or "" gives "".
        return (TextUtils.isEmpty(fullName)) ? "" : fullName.substring(0, 1);
    }

    private void hideViewName(Context context, ViewHolder viewHolder) {
        // Null text hides the name view (GONE).
        setTextAndVisibility(viewHolder, getNameViewId(), null);
    }

    private void bindViewName(Context context, ViewHolder viewHolder, T obj) {
        String visibleName = getVisibleName(obj);
        setTextAndVisibility(viewHolder, getNameViewId(), visibleName);
    }

    private boolean bindViewImage(Context context, ViewHolder viewHolder, T obj) {
        int imageViewId = getImageViewId();
        // An id of 0 or less means there is no image view, so subclasses can return 0 to always
        // show initials.
        if (imageViewId > 0) {
            NetworkOrLocalImageView imageView = (NetworkOrLocalImageView)viewHolder
                    .findViewById(imageViewId);
            if (imageView != null) {
                String url = getUserIconUrl(context, obj);
                if (!TextUtils.isEmpty(url)) {
                    imageView.setImageUrl(url);
                    return true;
                }
                imageView.setImageUrl(null);
            }
        }
        return false;
    }

    private void setTextAndVisibility(ViewHolder viewHolder, int viewId, String text) {
        TextView view = (TextView)viewHolder.findViewById(viewId);
        if (view != null) {
            view.setText(text);
            // Empty text also means GONE, so a user with no initials and no icon shows no name
            // view.
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    private String getVisibleName(T obj) {
        if (obj == null) {
            throw new IllegalArgumentException("obj");
        }
        String fInitial = getFirstNameInitial(obj);
        String lInitial = getLastNameInitial(obj);
        // "ann" and "lee" give "AL".
        String name = fInitial + lInitial;
        return name.toUpperCase();
    }
}
