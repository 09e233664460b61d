/*
 * View hooks a controller uses to open or close the filters drawer and apply filters.
 */
package io.heirloom.app.images;

import android.content.Context;

import io.heirloom.app.imaging.ImageFilter;

public interface IEditFragment {

    void openFiltersDrawer();

    void closeFiltersDrawer();

    void applyFilter(Context context, ImageFilter imageFilter);
}
