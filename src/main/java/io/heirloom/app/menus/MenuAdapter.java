/*
 * Sets visibility and enabled state for every top-level item of an Android Menu. Callers first
 * register per-item-id policies through the chaining add methods, which store an int policy code
 * in a map; adaptMenu then walks the menu's items, applies a registered policy through a switch,
 * and for ids with no policy defers to an IMenuAdaptable if one is given. All paths end in
 * adaptMenuItemVisibilityAndEnabled, which looks the item up and sets both flags.
 */
package io.heirloom.app.menus;

import android.content.Context;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import io.heirloom.app.common.model.IContentProviderModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Provides easy adaptation of menus using policies or IMenuAdaptable implementations.
 * <p/>
 * Usage: Create MenuAdapters and adapt menu items using adaptMenu().
 *
 */
public class MenuAdapter
{
    private static final String LOG_TAG = MenuAdapter.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Maps menu item id to policy code; registering an id again replaces its earlier policy.
     */
    private HashMap<Integer, Integer> mMenuItemPolicyByIds = new HashMap<Integer, Integer>();

    /**
     * Each add method returns this, so registrations can be chained in one expression before
     * adaptMenu runs.
     */
    public MenuAdapter addItemIdAlwaysVisible(int menuItemId) {
        addMenuItemPolicy(menuItemId, AdaptationVisibilityPolicy.ALWAYS);
        return this;
    }

    /**
     * The first id becomes visible only while multi-click is off and the second only while it is
     * on, so at any moment exactly one of the pair shows.
     */
    public MenuAdapter addItemIdsMultiClickPolicy(int multiClickEnableMenuId, int multiClickDisableMenuId) {
        addMenuItemPolicy(multiClickEnableMenuId, AdaptationVisibilityPolicy.WHEN_MULTI_CLICK_IS_DISABLED);
        addMenuItemPolicy(multiClickDisableMenuId, AdaptationVisibilityPolicy.WHEN_MULTI_CLICK_IS_ENABLED);
        return this;
    }

    /**
     * Registers the policy where visibility needs only multi-click on, but enabling also needs a
     * selection.
     */
    public MenuAdapter addItemIdVisibleWhenMultiClickAndContent(int menuItemId) {
        addMenuItemPolicy(menuItemId, AdaptationVisibilityPolicy.WHEN_MULTI_CLICK_IS_ENABLED_AND_AT_LEAST_ONE_ITEM_IS_SELECTED);
        return this;
    }

    public MenuAdapter addItemIdVisibleWhenMultiClickAndExactlyOneItemSelected(int menuItemId) {
        addMenuItemPolicy(menuItemId, AdaptationVisibilityPolicy.WHEN_MULTI_CLICK_IS_ENABLED_AND_EXACTLY_ONE_ITEM_IS_SELECTED);
        return this;
    }

    public MenuAdapter addItemIdVisibleWhenMultiClickAndMoreThanOneItemSelected(int menuItemId) {
        addMenuItemPolicy(menuItemId, AdaptationVisibilityPolicy.WHEN_MULTI_CLICK_IS_ENABLED_AND_MORE_THAN_ONE_ITEM_IS_SELECTED);
        return this;
    }

    public void adaptMenu(
          Context context
        , Menu menu
        , IMenuAdaptable menuAdaptable
        , IContentProviderModel model
        , boolean multiClickEnabled
        , Collection<Long> multiClickSelectedItemIds
    ) {
        // for each menu item
        // - if a policy is registered for its id
        // - then
        //        adapt according to policy
        // - else
        //        adapt according to IMenuAdaptable
        //
        // The policy determines the visible/enabled state of the menu item.
        // If there is no id registered, then the menu item will be passed to the adaptable to make
        // its own decisions.
        final Collection<Integer> menuIds = getMenuItemIds(menu);
        // Ids are collected before any change is made. Items with no policy and a null adaptable
        // keep their current state, and context and model are only used by the adaptable.
        for (final int currentIteratingMenuItemId : menuIds) {
            // The lookup autoboxes the id; a null result means no policy is registered.
            final Integer policy = mMenuItemPolicyByIds.get(currentIteratingMenuItemId);
            if (policy != null) {
                adaptMenuItemWithPolicy(
                      menu
                    , currentIteratingMenuItemId
                    , multiClickEnabled
                    , multiClickSelectedItemIds
                    , policy
                );
            } else if (menuAdaptable != null) {
                adaptMenuItemWithAdaptable(
                              context
                            , menu
                            , currentIteratingMenuItemId
                            , menuAdaptable
                            , model
                            , multiClickEnabled
                            , multiClickSelectedItemIds
                );
            }
        }
    }

    public void dump(String logTag, String message)
    {
        Log.d(logTag, message + " dump: start");
        // Entries come out in HashMap order, not registration order, with policies printed as raw
        // numbers.
        for (final int menuItemId : mMenuItemPolicyByIds.keySet()) {
            final Integer policy = mMenuItemPolicyByIds.get(menuItemId);
            Log.d(logTag, message + " dump: [" + menuItemId + "]=>[" + policy + "]");
        }
        Log.d(logTag, message + " dump: end");
    }

    private void addMenuItemPolicy(final int menuItemId, final int policy)
    {
        mMenuItemPolicyByIds.put(menuItemId, policy);
    }

    private void adaptMenuItemWithPolicy(
          Menu menu
        , final int currentIteratingMenuItemId
        , boolean multiClickEnabled
        , Collection<Long> multiClickSelectedItemIds
        , final int policy
    ) {
        // Policy codes arrive only from the add methods, which pass these constants, so the
        // default branch is reached only if a constant is added without a matching case.
        switch (policy) {
            case AdaptationVisibilityPolicy.ALWAYS:
                adaptMenuItemVisibleAlways(menu, currentIteratingMenuItemId);
                break;
            case AdaptationVisibilityPolicy.WHEN_MULTI_CLICK_IS_ENABLED:
                adaptMenuItemVisibleWhenMultiClickIsEnabled(
                        menu
                        , currentIteratingMenuItemId
                        , multiClickEnabled
                );
                break;
            case AdaptationVisibilityPolicy.WHEN_MULTI_CLICK_IS_DISABLED:
                adaptMenuItemVisibleWhenMultiClickIsDisabled(
                        menu
                        , currentIteratingMenuItemId
                        , multiClickEnabled
                );
                break;
            case AdaptationVisibilityPolicy.WHEN_MULTI_CLICK_IS_ENABLED_AND_AT_LEAST_ONE_ITEM_IS_SELECTED:
                adaptMenuItemVisibleWhenMultiClickIsEnabledAndAtLeastOneItemIsSelected(
                        menu
                        , currentIteratingMenuItemId
                        , multiClickEnabled
                        , multiClickSelectedItemIds
                );
                break;
            case AdaptationVisibilityPolicy.WHEN_MULTI_CLICK_IS_ENABLED_AND_EXACTLY_ONE_ITEM_IS_SELECTED:
                adaptMenuItemVisibleWHenMultiClickIsEnabledAndExactlyOneItemIsSelected(
                        menu
                        , currentIteratingMenuItemId
                        , multiClickEnabled
                        , multiClickSelectedItemIds
                );
                break;
            case AdaptationVisibilityPolicy.WHEN_MULTI_CLICK_IS_ENABLED_AND_MORE_THAN_ONE_ITEM_IS_SELECTED:
                adaptMenuItemVisibleWhenMultiClickIsEnabledAndMoreThanOneItemIsSelected(
                        menu
                        , currentIteratingMenuItemId
                        , multiClickEnabled
                        , multiClickSelectedItemIds
                );
                break;
            default:
                throw new IllegalArgumentException("Unsupported policy [" + policy + "]");
        }
    }

    private void adaptMenuItemVisibleWhenMultiClickIsEnabledAndMoreThanOneItemIsSelected(Menu menu, final int currentIteratingMenuItemId, boolean multiClickEnabled, Collection<Long> multiClickSelectedItemIds)
    {
        // Example: with multi-click on, 2 selected ids show the item and 1 hides it; enabled is
        // always true, so a shown item is usable. When multi-click is on the selection collection
        // must be non-null; when it is off, && skips the size call.
        final boolean visibleAndEnabled =
                multiClickEnabled && multiClickSelectedItemIds.size() > 1;
        adaptMenuItemVisibilityAndEnabled(
                menu
                , currentIteratingMenuItemId
                , visibleAndEnabled
                , true
        );
    }

    private void adaptMenuItemVisibleWHenMultiClickIsEnabledAndExactlyOneItemIsSelected(Menu menu, final int currentIteratingMenuItemId, boolean multiClickEnabled, Collection<Long> multiClickSelectedItemIds)
    {
        // Same shape with a size of exactly 1: 0 or 2 selections hide the item.
        final boolean visibleAndEnabled =
                multiClickEnabled && multiClickSelectedItemIds.size() == 1;
        adaptMenuItemVisibilityAndEnabled(
                menu
                , currentIteratingMenuItemId
                , visibleAndEnabled
                , true
        );
    }

    private void adaptMenuItemVisibleAlways(Menu menu, final int currentIteratingMenuItemId)
    {
        adaptMenuItemVisibilityAndEnabled(
                menu
                , currentIteratingMenuItemId
                , true
                , true
        );
    }

    private void adaptMenuItemVisibleWhenMultiClickIsDisabled(Menu menu, final int currentIteratingMenuItemId, boolean multiClickEnabled)
    {
        // Visibility is the inverse of multi-click, while the item stays enabled even when hidden.
        adaptMenuItemVisibilityAndEnabled(
                menu
                , currentIteratingMenuItemId
                , multiClickEnabled == false
                , true
        );
    }

    private void adaptMenuItemVisibleWhenMultiClickIsEnabled(Menu menu, final int currentIteratingMenuItemId, boolean multiClickEnabled)
    {
        boolean visibleAndEnabled = multiClickEnabled;
        adaptMenuItemVisibilityAndEnabled(
                menu
                , currentIteratingMenuItemId
                , visibleAndEnabled
                , true
        );
    }

    private void adaptMenuItemVisibleWhenMultiClickIsEnabledAndAtLeastOneItemIsSelected(Menu menu, final int currentIteratingMenuItemId, boolean multiClickEnabled, Collection<Long> multiClickSelectedItemIds)
    {
        // Unlike the stricter selection policies, visibility follows multi-click alone and only
        // the enabled flag needs a selection: with multi-click on and nothing selected, or a null
        // collection, the item shows but is disabled.
        boolean visibleAndEnabled = multiClickEnabled;
        adaptMenuItemVisibilityAndEnabled(
                menu
                , currentIteratingMenuItemId
                , visibleAndEnabled
                , multiClickEnabled
                && multiClickSelectedItemIds != null
                && multiClickSelectedItemIds.size() > 0
        );
    }

    private void adaptMenuItemWithAdaptable(
          Context context
        , Menu menu
        , int menuItemId
        , IMenuAdaptable menuAdaptable
        , IContentProviderModel model
        , boolean multiClickEnabled
        , Collection<Long> multiClickSelectedItemIds
    )
    {
        // Visibility is asked before enabled state; the adaptable is called twice per item and its
        // answers are applied as given.
        final boolean visible = menuAdaptable.isMenuItemVisible(
                context
                , menuItemId
                , model
                , multiClickEnabled
                , multiClickSelectedItemIds
        );
        final boolean enabled = menuAdaptable.isMenuItemEnabled(
                context
                , menuItemId
                , model
                , multiClickEnabled
                , multiClickSelectedItemIds
        );
        adaptMenuItemVisibilityAndEnabled(
                menu
                , menuItemId
                , visible
                , enabled
        );
    }

    private void adaptMenuItemVisibilityAndEnabled(Menu menu, int menuItemResourceId, boolean visible, boolean enabled)
    {
        // Ids from adaptMenu come straight from this menu, so the lookup normally succeeds; a
        // missing id stops adaptation with IllegalStateException, leaving earlier items already
        // changed.
        final MenuItem item = menu.findItem(menuItemResourceId);
        if (item == null) {
            throw new IllegalStateException("Could not find menu item");
        }
        // Enabled is set before visible; each call overwrites whatever state the item had.
        item.setEnabled(enabled);
        item.setVisible(visible);
    }

    private ArrayList<Integer> getMenuItemIds(Menu menu)
    {
        final ArrayList<Integer> retVal = new ArrayList<Integer>();
        // Only top-level items are listed, because getItem indexes the menu itself and not its
        // submenus; items sharing an id are listed once each.
        for (int currentMenuItem = 0; currentMenuItem < menu.size(); currentMenuItem++) {
            final MenuItem item = menu.getItem(currentMenuItem);
            retVal.add(item.getItemId());
        }
        return retVal;
    }

    /**
     * Int codes stored in the policy map and matched by adaptMenuItemWithPolicy's switch; they
     * must stay distinct, and dump prints them raw, so renumbering changes log output.
     */
    private interface AdaptationVisibilityPolicy
    {
        int ALWAYS = 0;
        int WHEN_MULTI_CLICK_IS_ENABLED = 1;
        int WHEN_MULTI_CLICK_IS_DISABLED = 2;
        int WHEN_MULTI_CLICK_IS_ENABLED_AND_AT_LEAST_ONE_ITEM_IS_SELECTED = 3;
        int WHEN_MULTI_CLICK_IS_ENABLED_AND_MORE_THAN_ONE_ITEM_IS_SELECTED = 5;
        int WHEN_MULTI_CLICK_IS_ENABLED_AND_EXACTLY_ONE_ITEM_IS_SELECTED = 4;
    }
}
