/*
 * CheckBox whose constructors all chain to the three-argument one, which applies a Brandon
 * typeface only when the layout sets heirloomTypeface to a Brandon value; otherwise the platform
 * typeface stays.
 */
package io.heirloom.fonts.fonts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class FontableCheckBox extends CheckBox {

    public FontableCheckBox(final Context context) {
        this(context, null);
    }

    public FontableCheckBox(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontableCheckBox(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        if (FontableText.shouldApplyTypeface(context, attrs)) {
            FontableText.applyHeirloomTypeface(context, attrs, this);
        }
    }
}
