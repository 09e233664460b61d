package io.heirloom.app.common.hetero;

import android.view.View;
import android.widget.TextView;

import io.heirloom.app.common.ViewHolder;

/**
 * These helpers assume the view is found. A missing id or a collected root view makes findViewById
 * return null and throws NullPointerException.
 */
public abstract class AbstractHeterogeneousRowAdapter implements IHeterogeneousRowAdapter {

    /**
     * @param visibility One of {@link View#VISIBLE}, {@link View#INVISIBLE}, {@link View#GONE}
     */
    protected void setViewVisibility(ViewHolder viewHolder, int viewId, int visibility) {
        View view = viewHolder.findViewById(viewId);
        view.setVisibility(visibility);
    }

    /**
     * @param enabled If false, the view will be disabled
     */
    protected void setViewEnabled(ViewHolder viewHolder, int viewId, boolean enabled) {
        View view = viewHolder.findViewById(viewId);
        view.setEnabled(enabled);
    }

    /**
     * Sets the view's text through {@link TextView#setText(CharSequence)}
     */
    protected void setViewText(ViewHolder viewHolder, int viewId, String text) {
        // Throws ClassCastException if the view with this id is not a TextView.
        TextView textView = (TextView)viewHolder.findViewById(viewId);
        textView.setText(text);
    }
}
