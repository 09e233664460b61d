/*
 * Builds and binds the drawer's profile row, showing either a login prompt or the user's name,
 * username and icon. The choice depends on whether LoginManager returns an authenticated user.
 * newView inflates the layout, caches child views in a ViewHolder and attaches a click listener.
 * bindView attaches the listener again and makes sure a ViewHolder exists before filling the row.
 * A click queries the user again, so it opens Login or Settings based on the login state at click
 * time, not at bind time.
 */
package io.heirloom.app.navigationdrawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.LoginActivity;
import io.heirloom.app.activities.SettingsActivity;
import io.heirloom.app.adapters.UserViewAdapter;
import io.heirloom.app.authentication.LoginManager;
import io.heirloom.app.authentication.User;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.fragments.SettingsFragment;

/**
 * NavDrawerUserViewAdapter.
 */
public class NavDrawerUserViewAdapter {


    /**
     * Child ids cached in the ViewHolder; adaptViewVisibility and adaptViewText look views up
     * through it, so any id they use must appear here.
     */
    private static final int[] VIEW_IDS = {
            R.id.nav_drawer_item_profile_user_container,
            R.id.nav_drawer_item_profile_msg,
            R.id.user_icon_initials,
            R.id.user_icon_container,
            R.id.user_icon_container,
            R.id.nav_drawer_item_profile_name,
            R.id.nav_drawer_item_profile_username,
    };

    public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
        View retVal = LayoutInflater.from(ctx).inflate(R.layout.nav_drawer_item_profile,
                parent, false);
        retVal.setTag(new ViewHolder(retVal, VIEW_IDS));
        retVal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onProfileItemClicked(view);
            }
        });
        return retVal;
    }


    /**
     * Setting the listener here as well covers views that were not produced by newView.
     */
    public void bindView(final View view, Context ctx) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onProfileItemClicked(view);
            }
        });
        final LoginManager loginManager = AppHandles.getLoginManager(ctx);

        ViewHolder vh = ViewHolder.from(view);
        // A view whose tag holds no ViewHolder gets one built and stored, so later binds reuse it.
        if (vh == null) {
            vh = new ViewHolder(view, VIEW_IDS);
            view.setTag(vh);
        }
        // figure out if the user is logged in or logged out
        final User user = loginManager.queryForAuthenticatedUser(ctx);

        // A null user means nobody is authenticated, which selects the login prompt.
        if (user != null) {
            adaptViewLoggedIn(ctx, view, vh, user);
        } else {
            adaptViewNotLoggedIn(ctx, vh);
        }
    }

    /** The profile item was clicked. */
    private void onProfileItemClicked(View profileItem) {
        Context ctx = profileItem.getContext();

        final LoginManager loginManager = AppHandles.getLoginManager(ctx);
        final User user = loginManager.queryForAuthenticatedUser(ctx);

        // Not logged in leads to the login screen; logged in leads to Settings.
        if (user == null) {
            showLogin(ctx);
        } else {
            showProfileInSettings(ctx);
        }
    }

    /** Show the Login screen. */
    private void showLogin(Context ctx) {
        LoginActivity.IntentBuilder builder = new LoginActivity.IntentBuilder();
        Intent intent = builder.buildIntent(ctx);
        ctx.startActivity(intent);
    }

    /** Show the profile in Settings. */
    private void showProfileInSettings(Context ctx) {
        SettingsActivity.IntentBuilder builder = new SettingsActivity.IntentBuilder();
        // The cast below requires the view's context to be an Activity. Using
        // startActivityForResult lets that Activity receive the Settings result under
        // SettingsFragment.REQUEST_SETTINGS.
        Intent intent = builder.buildIntent(ctx);
        ((Activity)ctx).startActivityForResult(intent, SettingsFragment.REQUEST_SETTINGS);
    }

    private void adaptViewNotLoggedIn(Context ctx, ViewHolder vh) {

        adaptViewContainers(ctx, vh, false);
    }

    private void adaptViewLoggedIn(Context ctx, View view, ViewHolder vh, User user) {
        adaptViewProfileIcon(ctx, view, user);
        adaptViewProfileName(vh, user);
        adaptViewProfileUsername(vh, user);
        adaptViewContainers(ctx, vh, true);
    }

    private void adaptViewContainers(Context ctx, ViewHolder vh, boolean loggedIn) {
        // The two visibilities are always opposite, so exactly one of the login message and the
        // user container is shown.
        final int loginMsgViewVis = loggedIn ? View.GONE : View.VISIBLE;
        adaptViewVisibility(vh, R.id.nav_drawer_item_profile_msg, loginMsgViewVis);

        final int userContainerViewVis = loggedIn ? View.VISIBLE : View.GONE;
        adaptViewVisibility(vh, R.id.nav_drawer_item_profile_user_container, userContainerViewVis);
    }

    private void adaptViewVisibility(ViewHolder vh, int resId, int visibility) {
        View v = vh.findViewById(resId);
        v.setVisibility(visibility);
    }

    private void adaptViewText(ViewHolder vh, int resId, String value) {
        TextView tv = (TextView)vh.findViewById(resId);
        tv.setText(value);
        // A null or empty value hides the TextView, so a user without a name or username leaves no
        // blank line.
        tv.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
    }

    private void adaptViewProfileName(ViewHolder vh, User user) {
        String profileName = null;
        if (user != null) {
            profileName = user.mName;
        }
        adaptViewText(vh, R.id.nav_drawer_item_profile_name, profileName);
    }

    private void adaptViewProfileUsername(ViewHolder vh, User user) {
        String profileUsername = null;
        if (user != null) {
            profileUsername = user.mUsername;
        }
        adaptViewText(vh, R.id.nav_drawer_item_profile_username, profileUsername);
    }

    private void adaptViewProfileIcon(Context ctx, View view, User user) {
        if (user != null) {
            UserViewAdapter userViewAdapter = new UserViewAdapter();
            // The whole row view is passed, not a ViewHolder child, so UserViewAdapter finds its
            // own views inside the row.
            userViewAdapter.bindView(ctx, view, user);
        }
    }

}
