package io.heirloom.app.menus;

import android.content.Context;

import io.heirloom.app.common.model.IContentProviderModel;

import java.util.Collection;

/**
 * Implemented by UI elements to adapt their menus.
 *
 */
public interface IMenuAdaptable {

    /**
     * Indicates if the menu item should be enabled or not.
     * @param context Activity context.
     * @param menuItemId The menu item id.
     * @param model The model.
     * @param multiClickEnabled Whether or not multi click is enabled.
     * @param multiClickSelectedIds The list of item ids that are multi-click selected.
     * @return True if the menu item is enabled.
     */
    boolean isMenuItemEnabled(
          Context context
        , int menuItemId
        , IContentProviderModel model
        , boolean multiClickEnabled
        , Collection<Long> multiClickSelectedIds
    );

    /**
     * Indicates if the menu item should be visible or not.
     * @param context Activity context.
     * @param menuItemId The menu item id.
     * @param model The model.
     * @param multiClickEnabled Whether or not multi click is enabled.
     * @param multiClickSelectedIds The list of item ids that are multi-click selected.
     * @return True if the menu item is visible.
     */
    boolean isMenuItemVisible(
          Context context
        , int menuItemId
        , IContentProviderModel model
        , boolean multiClickEnabled
        , Collection<Long> multiClickSelectedIds
    );
}
