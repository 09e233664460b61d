/*
 * Shows the overview screens from the reg-wall content provider under the app-overview loader id.
 * Unlike the reg-wall version, it leaves auth button clicks unhandled by this fragment.
 */
package io.heirloom.app.fragments;

import android.net.Uri;

import io.heirloom.app.common.model.ILoaderIds;
import io.heirloom.app.regwall.RegWallContentProvider;
import io.heirloom.app.regwall.RegWallOverviewFragment;

public class AppTutorialOverviewFragment
        extends RegWallOverviewFragment {

    /**
     * RegWallOverviewFragment
     */
    @Override
    protected Uri getContentUri() {
        return RegWallContentProvider.buildContentUriOverviewScreens();
    }

    @Override
    protected boolean shouldHandleAuthButtonClicks() {
        return false;
    }

    @Override
    protected int getLoaderId() {
        return ILoaderIds.APP_OVERVIEW;
    }

}
