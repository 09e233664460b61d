/*
 * Describes one filter from the native engine by display name, URI and a native handle, and maps
 * the URI to a drawable icon and a background color resource. Both lookups compare the URI against
 * the same fixed set of known strings.
 */
package io.heirloom.app.imaging;

import io.heirloom.app.R;

public class ImageFilter
{
    public ImageFilter(String name, String uri, long hiFilterHandle)
    {
        this.name = name;
        this.uri = uri;
        this.hiFilterHandle = hiFilterHandle;
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getUri()
    {
        return uri;
    }
    
    public int getIconResourceId()
    {
        // The constant is on the left of each equals check, so a null uri matches nothing instead
        // of throwing; an unknown or null uri yields -1 rather than an icon.
        return FILTER_NONE.equals(uri) ? R.drawable.filter_icon_none :
               FILTER_HEARTH.equals(uri) ? R.drawable.filter_icon_hearth :
               FILTER_LAKEHOUSE.equals(uri) ? R.drawable.filter_icon_lakehouse :
               FILTER_PRAIRIE.equals(uri) ? R.drawable.filter_icon_prairie :
               FILTER_REDFORD.equals(uri) ? R.drawable.filter_icon_redford :
               FILTER_IRVING.equals(uri) ? R.drawable.filter_icon_irving :
               FILTER_HENRI.equals(uri) ? R.drawable.filter_icon_henri :
               -1;
    }
    
    public int getIconBackgroundColorId()
    {
        // Same lookup as the icon, but an unmatched uri falls back to the "none" background color
        // instead of a sentinel, so every path returns a color resource.
        return FILTER_NONE.equals(uri) ? R.color.filter_background_none :
               FILTER_HEARTH.equals(uri) ? R.color.filter_background_hearth :
               FILTER_LAKEHOUSE.equals(uri) ? R.color.filter_background_lakehouse :
               FILTER_PRAIRIE.equals(uri) ? R.color.filter_background_prairie :
               FILTER_REDFORD.equals(uri) ? R.color.filter_background_redford :
               FILTER_IRVING.equals(uri) ? R.color.filter_background_irving :
               FILTER_HENRI.equals(uri) ? R.color.filter_background_henri :
               R.color.filter_background_none;
    }

    //----------------------------------------------------------------------
    //
    // data
    //
    //----------------------------------------------------------------------
    
    // filter URIs as reported by the native engine
    private static final String FILTER_NONE = "filter.None";
    private static final String FILTER_HEARTH = "filter.Hearth";
    private static final String FILTER_LAKEHOUSE = "filter.Lakehouse";
    private static final String FILTER_PRAIRIE = "filter.Prairie";
    private static final String FILTER_REDFORD = "filter.Redford";
    private static final String FILTER_IRVING = "filter.Irving";
    private static final String FILTER_HENRI = "filter.Henri";
    
    private String name;
    private String uri;
    private long hiFilterHandle;
}
