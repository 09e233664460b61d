/*
 * Contract for an edit-screen controller: button and filter event handlers, loading, resetting and
 * saving the edit session, image memory release and recipe lookup.
 */
package io.heirloom.app.images;

import android.graphics.Bitmap;

import io.heirloom.app.content.EditSession;

public interface IEditController {

    void releaseImageMemory();

    void onCancelButtonClicked();

    void onAcceptButtonClicked(Bitmap image);

    void onShareButtonClicked(Bitmap image);

    void onFilterClicked(String filterUri);

    void onToggleFiltersDrawerClicked();

    EditSession getEditSession();

    void saveEditSession();

    void reset();

    void initEditSession();

    void onEditButtonClicked();

    String getImageRecipe();

}
