/*
 * Forwards the context, attributes and default style to ImageView unchanged and adds no drawing or
 * state of its own.
 */
package io.heirloom.app.images;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Base of NetworkOrLocalImageView; a plain ImageView.
 */
public class ForegroundImageView extends ImageView {

    public ForegroundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
