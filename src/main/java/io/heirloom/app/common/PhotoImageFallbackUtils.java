/*
 * Gives FallbackUtils the rule that a PhotoImage option counts as usable only when its URL is
 * non-null and non-empty.
 */
package io.heirloom.app.common;

import android.text.TextUtils;

import io.heirloom.app.content.PhotoImage;

public class PhotoImageFallbackUtils extends FallbackUtils<PhotoImage>
{
    public PhotoImageFallbackUtils()
    {
    }

    @Override
    protected boolean shouldUse(PhotoImage fallbackOption)
    {
        return !TextUtils.isEmpty(fallbackOption.mUrl);
    }
}
