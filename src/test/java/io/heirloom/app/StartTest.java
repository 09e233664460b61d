/*
 * Drives the app's start against a freshly started backend in two states: with no signed-in
 * account the launch ends on the login activity showing the registration-wall overview, and after
 * a sign-up with two seeded photos it ends on the main screen, whose photo grid fills from the
 * backend, whose drawer lists rows and whose title reads Photos.
 */
package io.heirloom.app;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import org.junit.Test;

import io.heirloom.app.activities.LoginActivity;
import io.heirloom.app.authentication.User;
import io.heirloom.app.fragments.PhotosFragment;
import io.heirloom.app.regwall.RegWallOverviewFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends Host {

    @Test
    public void loggedOutTheStartEndsOnTheSignInWall() throws Exception {
        startBackend();
        Activity shown = AppStart.launch();
        assertTrue(shown instanceof LoginActivity);
        assertTrue(AppStart.describe(shown).contains(RegWallOverviewFragment.class.getSimpleName()));
    }

    @Test
    public void loggedInTheStartShowsTheDrawerAndThePhotosFromTheBackend() throws Exception {
        String backend = startBackend();
        User user = signUp("ada", "password1");
        seedPhoto(backend, user, Color.RED);
        seedPhoto(backend, user, Color.BLUE);
        MainActivity main = (MainActivity) AppStart.launch();
        PhotosFragment photos = (PhotosFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        AbsListView grid = find(photos.getView(), AbsListView.class);
        // The photos arrive from the backend after launch, so this idles until the adapter exists
        // and holds both seeded photos.
        idleUntil("two photos in the grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        AbsListView drawer = find(main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView(), AbsListView.class);
        // The describe output is the failure message, and only a lower bound of five drawer rows
        // is checked.
        assertTrue(AppStart.describe(main), drawer.getAdapter().getCount() >= 5);
        assertEquals("Photos", main.getSupportActionBar().getTitle().toString());
    }

    /**
     * Depth-first: the view itself is tested before its children, children in index order; null
     * when nothing in the tree matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
