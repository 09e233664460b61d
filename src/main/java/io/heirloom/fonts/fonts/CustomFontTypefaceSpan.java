package io.heirloom.fonts.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws and measures the spanned text in one of the app's asset fonts. A font that fails to load
 * leaves the text in its current typeface.
 */
public class CustomFontTypefaceSpan extends MetricAffectingSpan {

    private Typeface mTypeface = null;

    public CustomFontTypefaceSpan(final Context context, final String fontName) {
        mTypeface = FontableText.getFontsManager().loadTypeface(context, fontName);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        updateMeasureState(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        if (mTypeface != null) {
            paint.setTypeface(mTypeface);
        }
    }
}
