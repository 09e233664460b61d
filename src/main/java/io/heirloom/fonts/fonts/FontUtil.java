/*
 * Builds a SpannableString whose entire text carries a CustomFontTypefaceSpan for the Brandon
 * medium font asset, for use as an action bar title.
 */
package io.heirloom.fonts.fonts;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;

public class FontUtil {

    public SpannableString getActionBarTitleStyledSpannable(final Context context, final CharSequence charSequence) {
        return getCustomFontStyledSpannable(context, charSequence, FontsManager.IFonts.BRANDON_MEDIUM);
    }

    private SpannableString getCustomFontStyledSpannable(final Context context, final CharSequence charSequence, final String fontName) {
        SpannableString titleFormattedAsBrandonText = new SpannableString(charSequence);
        // EXCLUSIVE_EXCLUSIVE keeps text later inserted at either end outside the span.
        titleFormattedAsBrandonText.setSpan(new CustomFontTypefaceSpan(context, fontName), 0, titleFormattedAsBrandonText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return titleFormattedAsBrandonText;
    }
}
