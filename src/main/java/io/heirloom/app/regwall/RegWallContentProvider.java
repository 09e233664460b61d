/*
 * Serves the reg wall and overview screen lists as MatrixCursors through a ContentProvider reached
 * by three content URIs. Both lists live in static fields that init() builds lazily on first use,
 * so every provider instance and the static visibility methods share one state. The static reset
 * and show methods flip each screen's mShouldShow flag in place, and the visible-screens URI
 * filters on that flag when it is queried, so callers change visibility first and query
 * afterwards. Insert and delete always throw IllegalArgumentException.
 */
package io.heirloom.app.regwall;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import io.heirloom.app.common.NotImplementedYetException;
import io.heirloom.app.fragments.BaseFragment;
import io.heirloom.app.fragments.LoginFragment;
import io.heirloom.app.fragments.SignUpFragment;

import java.util.ArrayList;

public class RegWallContentProvider extends ContentProvider {

    /**
     * The content resolver routes content URIs carrying this authority to the provider registered
     * under it.
     */
    public static final String AUTHORITY = "io.heirloom.regwall";
    private static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";

    /**
     * Codes handed to UriMatcher; each must differ from NO_MATCH, which match() returns for
     * unknown paths.
     */
    private interface IMatches {
        int REG_WALL_SCREENS = 1;
        int REG_WALL_SCREENS_VISIBLE = 2;
        int OVERVIEW_SCREENS = 3;
    }

    private static UriMatcher mUriMatcher = null;

    static
    {
        // UriMatcher compares whole path segments, so "reg_wall/screens/visible" and
        // "reg_wall/screens" map to separate codes.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        mUriMatcher.addURI(AUTHORITY, "reg_wall/screens", IMatches.REG_WALL_SCREENS);
        mUriMatcher.addURI(AUTHORITY, "reg_wall/screens/visible", IMatches.REG_WALL_SCREENS_VISIBLE);
        mUriMatcher.addURI(AUTHORITY, "overview/screens", IMatches.OVERVIEW_SCREENS);
    }

    private static Uri mBaseContentUri = Uri.parse(CONTENT_AUTHORITY_SLASH);


    public static Uri buildContentUriScreens() {
        return Uri.withAppendedPath(mBaseContentUri, "reg_wall/screens");
    }

    public static Uri buildContentUriScreensVisible() {
        return Uri.withAppendedPath(mBaseContentUri, "reg_wall/screens/visible");
    }

    public static Uri buildContentUriOverviewScreens() {
        return Uri.withAppendedPath(mBaseContentUri, "overview/screens");
    }


    @Override
    public boolean onCreate() {
        // Nothing is loaded here; the screen lists are built on the first call that reaches
        // init().
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
    }

    /**
     * Shows every screen that is neither a sign-up nor a sign-in target and hides the two targets.
     * With the list from initRegWallScreens, positions 0 to 3 become visible and positions 4
     * (login) and 5 (sign-up) are hidden.
     */
    public static void resetRegWallScreensVisibility() {
        init();

        for(int i = 0; i < mRegWallScreens.size(); i++) {
            RegWallScreen regWallScreen = mRegWallScreens.get(i);
            regWallScreen.mShouldShow =
                    regWallScreen.mIsSignUpTarget == false &&
                            regWallScreen.mIsSignInTarget == false;
        }
    }

    /**
     * Leaves screens at or before regWallPosition unchanged and, after it, shows only the sign-in
     * target. Example: position 1 hides 2 and 3, shows 4 (login) and hides 5 (sign-up).
     * regWallPosition is a list position, not an id.
     */
    public static void showRegWallSignInVisible(int regWallPosition) {
        init();

        for(int i = regWallPosition + 1; i < mRegWallScreens.size(); i++) {
            RegWallScreen regWallScreen = mRegWallScreens.get(i);
            regWallScreen.mShouldShow = regWallScreen.mIsSignInTarget;
        }
    }

    /**
     * Mirror of the sign-in case: with position 1, positions 2, 3 and 4 are hidden and only 5
     * (sign-up) is shown.
     */
    public static void showRegWallSignUpVisible(int regWallPosition) {
        init();

        for(int i = regWallPosition + 1; i < mRegWallScreens.size(); i++) {
            RegWallScreen regWallScreen = mRegWallScreens.get(i);
            regWallScreen.mShouldShow = regWallScreen.mIsSignUpTarget;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        int uriMatch = mUriMatcher.match(uri);

        Cursor retVal = null;

        // Both lists are null until first use, so every query builds them before reading them.
        init();

        switch (uriMatch) {
            case IMatches.REG_WALL_SCREENS:
                retVal = queryRegWallScreens(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.REG_WALL_SCREENS_VISIBLE:
                retVal = queryRegWallScreensVisible(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case IMatches.OVERVIEW_SCREENS:
                retVal = queryOverviewScreens(uri, projection, selection, selectionArgs, sortOrder);
                break;
            default :
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
        }

        return retVal;
    }

    /**
     * Column order must line up with the order of the values below; booleans go in as 1 or 0. The
     * "_id" column is the name CursorAdapter requires.
     */
    private Cursor buildCursor(ArrayList<RegWallScreen> screens) {
        String[] columns = {
                "_id",
                "should_show",
                "should_show_auth_buttons",
                "screen_index",
                "is_sign_up_target",
                "is_sign_in_target",
                "fragment_uri",
                "should_show_indicator"
        };

        MatrixCursor retVal = new MatrixCursor(columns);

        // Rows follow list order, and addRow copies each value, so later flag changes do not alter
        // a cursor already returned.
        for(RegWallScreen screen : screens) {
            Object[] values = {
                    screen.mId,
                    screen.mShouldShow ? 1 : 0,
                    screen.mShouldShowAuthButtons ? 1 : 0,
                    screen.mScreenIndex,
                    screen.mIsSignUpTarget ? 1 : 0,
                    screen.mIsSignInTarget ? 1 : 0,
                    screen.mFragmentUri,
                    screen.mShouldShowIndicator ? 1 : 0
            };

            retVal.addRow(values);
        }

        return retVal;
    }

    /**
     * Projection, selection and sort order are ignored; every column of every screen is returned
     * in list order.
     */
    private Cursor queryRegWallScreens(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return buildCursor(mRegWallScreens);
    }

    /**
     * Filtering happens at query time, so the result reflects whatever the last reset or show call
     * set.
     */
    private Cursor queryRegWallScreensVisible(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ArrayList<RegWallScreen> visibleScreens = new ArrayList<>();

        for(RegWallScreen screen : mRegWallScreens) {
            if(screen.mShouldShow) {
                visibleScreens.add(screen);
            }
        }

        return buildCursor(visibleScreens);
    }

    private Cursor queryOverviewScreens(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return buildCursor(mOverviewScreens);
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the screens URI accepts updates, and observers of that URI are notified only when
        // at least one row reports a change.
        int uriMatch = mUriMatcher.match(uri);

        int retVal = 0;

        switch (uriMatch) {
            case IMatches.REG_WALL_SCREENS:
                retVal = updateRegWallScreens(uri, values, selection, selectionArgs);
                if(retVal > 0) {
                    notifyChange(uri);
                }
                break;
            default :
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
        }

        return retVal;
    }

    private int updateRegWallScreens(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int retVal = 0;

        init();

        // A temporary screen is filled from the ContentValues only to read the id used for the
        // lookup.
        RegWallScreen screen = new RegWallScreen();
        screen.initFrom(values);

        RegWallScreen existingScreen = getRegWallScreenForId(screen.mId);

        retVal = updateRegWallScreen(existingScreen, values);

        return retVal;
    }

    /**
     * Linear scan that returns the first screen with a matching id, or null when there is none or
     * the list has not been built.
     */
    private RegWallScreen getRegWallScreenForId(long screenId) {
        RegWallScreen retVal = null;

        if(mRegWallScreens != null) {
            for(RegWallScreen screen : mRegWallScreens) {
                if(screen.mId == screenId) {
                    retVal = screen;
                    break;
                }
            }
        }

        return retVal;
    }

    private int updateRegWallScreen(RegWallScreen existingScreen, ContentValues newValues) {
        throw new NotImplementedYetException();
    }


    private void notifyChange(Uri uri) {
        // getContext is non-null once the system has created the provider, which is when update
        // can be reached.
        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();

        resolver.notifyChange(uri, null);
    }


    /**
     * Static, so the lists and their visibility flags are shared by all instances and outlive any
     * single query.
     */
    private static ArrayList<RegWallScreen> mRegWallScreens = null;
    private static ArrayList<RegWallScreen> mOverviewScreens = null;
    /**
     * Turns a fragment class into the URI string stored in each screen's fragment_uri column.
     */
    private static RegWallScreenFragmentFactory mRegWallScrenFragmentFactory =
            new RegWallScreenFragmentFactory();

    /**
     * Synchronized so two threads reaching init() together cannot both build a list; each list is
     * checked and built on its own.
     */
    private static synchronized void init() {
        if(mRegWallScreens == null) {
            mRegWallScreens = initRegWallScreens();
        }

        if(mOverviewScreens == null) {
            mOverviewScreens = initOverViewScreens();
        }
    }

    /**
     * Three overview screens at indexes 0, 1 and 2, all shown with an indicator but with no auth
     * buttons.
     */
    private static ArrayList<RegWallScreen> initOverViewScreens() {
        ArrayList<RegWallScreen> retVal = new ArrayList<RegWallScreen>();

        {
            // screenIndex++ passes the current value and then increments, giving 0, 1, 2 in call
            // order.
            int screenIndex = 0;
            //No auth buttons
            initAndAddOverviewScreen(retVal, screenIndex++, RegWallScreenCaptureFragment.class, false);
            initAndAddOverviewScreen(retVal, screenIndex++, RegWallScreenOrganizeFragment.class, false);
            initAndAddOverviewScreen(retVal, screenIndex++, RegWallScreenShareFragment.class, false);
        }

        return retVal;
    }

    /**
     * Four reg wall screens at indexes 0 to 3 with auth buttons, then login at 4 and sign-up at 5.
     * The two targets start hidden and without an indicator, so only the show methods make them
     * visible.
     */
    private static ArrayList<RegWallScreen> initRegWallScreens() {
        ArrayList<RegWallScreen> retVal = new ArrayList<>();
        int screenIndex = 0;

        initAndAddOverviewScreen(retVal, screenIndex++, RegWallScreenLandingFragment.class);
        initAndAddOverviewScreen(retVal, screenIndex++, RegWallScreenCaptureFragment.class);
        initAndAddOverviewScreen(retVal, screenIndex++, RegWallScreenOrganizeFragment.class);
        initAndAddOverviewScreen(retVal, screenIndex++, RegWallScreenShareFragment.class);

        // screenIndex now holds 4 after the four calls above, so login takes index 4 and sign-up
        // takes 5.
        Uri loginUri = mRegWallScrenFragmentFactory.buildUriForFragmentClass(LoginFragment.class);

        RegWallScreen.Builder loginScreenBuilder = new RegWallScreen.Builder();

        RegWallScreen loginScreen = loginScreenBuilder
                .withAutoIncrementId()
                .withScreenIndex(screenIndex++)
                .withFragmentUri(loginUri.toString())
                .withShouldAuthButtons(false)
                .withShouldShow(false)
                .withSignInTarget(true)
                .withShouldShowIndicator(false)
                .build();

        addRegWallScreen(retVal, loginScreen);

        Uri signUpUri = mRegWallScrenFragmentFactory.buildUriForFragmentClass(SignUpFragment.class);

        RegWallScreen.Builder signUpScreenBuilder = new RegWallScreen.Builder();

        RegWallScreen signUpScreen = signUpScreenBuilder
                .withAutoIncrementId()
                .withScreenIndex(screenIndex++)
                .withFragmentUri(signUpUri.toString())
                .withShouldAuthButtons(false)
                .withShouldShow(false)
                .withIsSignUpTarget(true)
                .withShouldShowIndicator(false)
                .build();

        addRegWallScreen(retVal, signUpScreen);

        return retVal;
    }




    /**
     * Overload that defaults to showing the auth buttons, used for the reg wall screens.
     */
    private static void initAndAddOverviewScreen(ArrayList<RegWallScreen> screens, int screenIndex, Class<? extends BaseFragment> fragmentToShow) {
        initAndAddOverviewScreen(screens, screenIndex, fragmentToShow, true);
    }

    /**
     * Every screen built here starts visible with an indicator; only the auth-button flag varies
     * by caller.
     */
    private static void initAndAddOverviewScreen(ArrayList<RegWallScreen> screens, int screenIndex, Class<? extends  BaseFragment> fragmentToShow, boolean shouldShowAuthButtons) {
        Uri fragmentUri = mRegWallScrenFragmentFactory.buildUriForFragmentClass(fragmentToShow);

        RegWallScreen.Builder screenBuilder = new RegWallScreen.Builder();

        RegWallScreen screen = screenBuilder
                .withAutoIncrementId()
                .withScreenIndex(screenIndex)
                .withFragmentUri(fragmentUri.toString())
                .withShouldAuthButtons(shouldShowAuthButtons)
                .withShouldShow(true)
                .withShouldShowIndicator(true)
                .build();

        addRegWallScreen(screens, screen);
    }




    /**
     * Every screen in both lists is appended through this one method.
     */
    private static void addRegWallScreen(ArrayList<RegWallScreen> screens, RegWallScreen screen) {
        screens.add(screen);
    }
}
