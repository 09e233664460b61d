/*
 * Maps the heirloomTypeface layout attribute to a Brandon font asset path and sets the loaded
 * typeface on a TextView. Views call shouldApplyTypeface first and then applyHeirloomTypeface with
 * the same attributes, because the attribute-based overload throws when no font is chosen; each
 * call reads the attributes anew. All loading goes through one static FontsManager, so every view
 * shares its cache.
 */
package io.heirloom.fonts.fonts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import io.heirloom.fonts.R;

public class FontableText {

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = FontableText.class.getSimpleName();

    private static FontsManager mFontsManager = new FontsManager();

    public static FontsManager getFontsManager() {
        return mFontsManager;
    }

    public static boolean shouldApplyTypeface(final Context context, final AttributeSet attrs) {
        final String typefacePath = getTypefacePathFromAttributeSet(context, attrs);

        return !TextUtils.isEmpty(typefacePath);
    }

    public static void applyHeirloomTypeface(final Context context, final AttributeSet attrs, final TextView textView) {
        final String typefacePath = getTypefacePathFromAttributeSet(context, attrs);

        if (TextUtils.isEmpty(typefacePath)) {
            throw new IllegalStateException("invalid typefacePath");
        }

        applyHeirloomTypeface(context, typefacePath, textView);
    }

    public static void applyHeirloomTypeface(final Context context, final String fontName, final TextView textView) {
        // An empty name is rejected here before it reaches the FontsManager, which would reject it
        // as well.
        if (TextUtils.isEmpty(fontName)) {
            throw new IllegalArgumentException("fontName");
        }

        // A null typeface means the asset could not be loaded, and the view then keeps its current
        // typeface.
        final Typeface tf = mFontsManager.loadTypeface(context, fontName);

        if (tf != null) {
            textView.setTypeface(tf);
        }
    }

    private static String getTypefacePathFromAttributeSet(final Context context, final AttributeSet attrs) {
        String retVal = null;

        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.FontableTextView);

        if (styledAttributes != null) {
            // A missing attribute reads as 0, which is NONE; NONE or any unknown number yields
            // null, so shouldApplyTypeface returns false.
            int typefaceAttrValue = styledAttributes.getInt(R.styleable.FontableTextView_heirloomTypeface, 0);

            switch (typefaceAttrValue) {
                case ITypefaceAttributeTypes.BRANDON_BOLD:
                    retVal = FontsManager.IFonts.BRANDON_BOLD;
                    break;
                case ITypefaceAttributeTypes.BRANDON_LIGHT:
                    retVal = FontsManager.IFonts.BRANDON_LIGHT;
                    break;
                case ITypefaceAttributeTypes.BRANDON_MEDIUM:
                    retVal = FontsManager.IFonts.BRANDON_MEDIUM;
                    break;
                case ITypefaceAttributeTypes.BRANDON_REGULAR:
                    retVal = FontsManager.IFonts.BRANDON_REGULAR;
                    break;
                case ITypefaceAttributeTypes.NONE:
                default:
                    retVal = null;
                    break;
            }
        }

        return retVal;
    }

    /**
     * Integer values compared with the one read from heirloomTypeface; each non-zero value selects
     * one IFonts asset path.
     */
    private interface ITypefaceAttributeTypes {
        public static final int NONE = 0;
        public static final int BRANDON_BOLD = 1;
        public static final int BRANDON_LIGHT = 2;
        public static final int BRANDON_MEDIUM = 3;
        public static final int BRANDON_REGULAR = 4;
    }
}
