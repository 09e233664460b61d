package io.heirloom.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import backend.Backend;
import io.heirloom.app.activities.EditQuickRegActivity;
import io.heirloom.app.activities.MylestonedAlertActivity;
import io.heirloom.app.activities.PlatformPickerActivity;
import io.heirloom.app.activities.TryAppActivity;
import io.heirloom.app.activities.WebActivity;
import io.heirloom.app.authentication.User;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.fragments.EditQuickRegFragment;
import io.heirloom.app.fragments.SettingsFragment;
import io.heirloom.app.settings.DevSettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsJobsTest extends Host {

    @After
    public void dropConfig() {
        Backend.CONFIG.clear();
    }

    /** Settings opens from the action bar and from the drawer's profile row, showing the signed-in user's rows. */
    @Test
    public void openSettings() throws Exception {
        MainActivity main = launch();
        Shadows.shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsFragment.REQUEST_SETTINGS, Shadows.shadowOf(main).peekNextStartedActivityForResult().requestCode);
        assertTrue(screen(next(main)).contains("ada@mail.example"));
        assertTrue(drawer(main).getChildAt(0).performClick());
        assertEquals(SettingsFragment.REQUEST_SETTINGS, Shadows.shadowOf(main).peekNextStartedActivityForResult().requestCode);
        assertTrue(screen(next(main)).contains("Log Out"));
    }

    /** The privacy policy and terms open at the server's configured pages, the FAQ at its fixed page. */
    @Test
    public void readPolicyTermsFaq() throws Exception {
        Activity settings = settings(launch());
        String[][] rows = {{"PREF_PRIVACY_POLICY", "https://heirloom.example/privacy"},
                {"PREF_END_USER_LICENSE_AGREEMENT", "https://heirloom.example/terms"},
                {"PREFERENCES_FAQ", "http://www.vendor.example/faq"}};
        for (String[] row : rows) {
            click(list(settings), row[0]);
            WebActivity web = (WebActivity) next(settings);
            assertEquals(row[1], Shadows.shadowOf((WebView) web.findViewById(R.id.activity_web_view)).getLastLoadedUrl());
        }
    }

    /** Send Feedback opens a mail to the feedback address, the version in its subject. */
    @Test
    public void sendFeedback() throws Exception {
        Activity settings = settings(launch());
        click(list(settings), "PREF_FEEDBACK");
        Intent mail = Shadows.shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + app().getString(R.string.feedback_email_address), mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("1.6.9"));
    }

    /** After the first share the review prompt shows; its rate button opens the store page. */
    @Test
    public void rateTheApp() throws Exception {
        MainActivity main = launch();
        Dialog prompt = shareAndReturn(main);
        prompt.findViewById(R.id.review_positive_button).performClick();
        assertEquals("market://details?id=io.heirloom.app", Shadows.shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** The prompt's feedback button opens the feedback mail instead of the store. */
    @Test
    public void promptFeedback() throws Exception {
        MainActivity main = launch();
        shareAndReturn(main).findViewById(R.id.review_negative_button).performClick();
        Intent mail = Shadows.shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    }

    /** With the promo on in the server's config, the opened drawer has a try-app row; it opens the promo, whose button opens the store. */
    @Test
    public void tryApp() throws Exception {
        Backend.CONFIG.put("Settings.Mylestoned.Promo", "beta");
        Backend.CONFIG.put("Settings.Mylestoned.Promo.Headline", "Try Mylestoned");
        Backend.CONFIG.put("Settings.Mylestoned.GoogleAppStoreUrl", "https://store.example/mylestoned");
        MainActivity main = launch();
        AbsListView drawer = openDrawer(main);
        idleUntil("the try-app row", () -> drawer.getCount() == 8);
        drawer.getChildAt(6).performClick();
        TryAppActivity promo = (TryAppActivity) next(main);
        assertTrue(screen(promo).contains("Try Mylestoned"));
        promo.findViewById(R.id.applyForBetaButton).performClick();
        assertEquals("https://store.example/mylestoned", Shadows.shadowOf(promo).getNextStartedActivity().getDataString());
    }

    /** A session more than three minutes after the last counted one brings the alert on opening a photo; it opens the store. */
    @Test
    public void mylestonedAlert() throws Exception {
        Backend.CONFIG.put("Settings.Mylestoned.Alert.AndroidUrl", "https://store.example/alert");
        lastSession(240000);
        MainActivity main = launch();
        Activity viewer = openPhoto(main);
        MylestonedAlertActivity alert = (MylestonedAlertActivity) next(viewer);
        alert.findViewById(R.id.takeMeButton).performClick();
        assertEquals("https://store.example/alert", Shadows.shadowOf(alert).getNextStartedActivity().getDataString());
        assertTrue(alert.isFinishing());
    }

    /** With no store address in the server's config, the alert's button just closes it. */
    @Test
    public void alertWithoutStoreUrl() throws Exception {
        lastSession(240000);
        MainActivity main = launch();
        Shadows.shadowOf((Application) app()).checkActivities(true);
        Activity viewer = openPhoto(main);
        MylestonedAlertActivity alert = (MylestonedAlertActivity) next(viewer);
        alert.findViewById(R.id.takeMeButton).performClick();
        assertTrue(alert.isFinishing());
    }

    /** With the promo off the drawer has no try-app row, and a session within three minutes of the last counted one brings no alert. */
    @Test
    public void noPromoNoAlert() throws Exception {
        lastSession(60000);
        MainActivity main = launch();
        assertEquals(7, openDrawer(main).getCount());
        Activity viewer = openPhoto(main);
        assertNull(Shadows.shadowOf(viewer).getNextStartedActivity());
    }

    /** The start shows the sunset notice; Learn More opens its page and the notice stays away after. */
    @Test
    public void sunsetNotice() throws Exception {
        MainActivity main = launch();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Shadows.shadowOf(notice).getMessage().toString().contains("shutting down"));
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("click", () -> true);
        assertEquals("https://sunset-notice.example/app", Shadows.shadowOf(main).getNextStartedActivity().getDataString());
        ShadowAlertDialog.reset();
        AppStart.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Logged out, the sign-in wall shows the notice too; Cancel closes it for good without opening a page. */
    @Test
    public void sunsetNoticeCancelled() throws Exception {
        startBackend();
        Activity wall = AppStart.launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleUntil("click", () -> true);
        assertNull(Shadows.shadowOf(wall).getNextStartedActivity());
        ShadowAlertDialog.reset();
        AppStart.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Five taps on the version row bring the developer row; its clears and dumps act on the app's data and log. */
    @Test
    public void developerRowClearsAndDumps() throws Exception {
        DevSettingsActivity dev = devSettings(settings(launch()));
        ShadowLog.clear();
        click(dev.getListView(), "DEV_PREFERENCE_DUMP_CONTENT");
        assertTrue(logged("FIXME_DCC", "LoginManager.dump: start"));
        click(dev.getListView(), "DEV_PREFERENCE_DUMP_TIME_LINE_CATEGORIES");
        assertTrue(logged("DevSettingsActivity", "categories: start"));
        click(dev.getListView(), "DEV_PREFERENCE_DUMP_FULL_TIME_LINE");
        assertTrue(logged("DevSettingsActivity", "TimeLine: start"));
        click(dev.getListView(), "DEV_PREFERENCE_CLEAR_TIME_LINE");
        click(dev.getListView(), "DEV_PREFERENCE_CLEAR_PHOTO_LIBRARY");
        assertNull(AppHandles.getLoginManager(app()).queryForAuthenticatedUser(app()));
        assertEquals(0, app().getContentResolver().query(PhotosContentProvider.buildContentUriPhotos(), null, null, null, null).getCount());
        assertEquals(BuildConfig.PLATFORM_URI, AppHandles.getRequestBuilder(app()).getPlatformManager().getBaseUri(app()));
    }

    /** The developer row comes with the fifth tap on the version row, not before, and goes with the next five. */
    @Test
    public void versionTapsToggleDeveloperRow() throws Exception {
        ListView list = list(settings(launch()));
        for (int i = 1; i <= 10; i++) {
            click(list, "screen_preference_version");
            boolean shown = i >= 5 && i < 10;
            idleUntil("the developer row " + (shown ? "shown" : "hidden") + " after " + i, () -> shown == (position(list.getAdapter(), "DEVELOPMENT_SETTINGS") != null));
        }
    }

    /** In the platform picker a created platform is selected and the app talks to it; another is selected by a tap, the first deleted from its menu. */
    @Test
    public void platformPicker() throws Exception {
        String first = startBackend();
        signUp("ada", "password1");
        PlatformPickerActivity picker = picker();
        AbsListView rows = (AbsListView) picker.findViewById(R.id.fragment_platform_picker_list);
        idleUntil("three rows", () -> rows.getCount() == 3);
        String second = Backend.start(0, false);
        View form = rows.getChildAt(2);
        ((EditText) form.findViewById(R.id.row_platform_option_create_name)).setText("Second");
        ((EditText) form.findViewById(R.id.row_platform_option_create_uri)).setText(second);
        form.findViewById(R.id.row_platform_option_create_button).performClick();
        idleUntil("four rows", () -> rows.getCount() == 4);
        User bob = signUp("bob", "password1");
        assertEquals(200, status(second, "me", bob));
        assertEquals(401, status(first, "me", bob));
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        idleUntil("the first selected", () -> first.equals(AppHandles.getRequestBuilder(app()).getPlatformManager().getBaseUri(app())));
        picker.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_container_container).onContextItemSelected(contextItem(R.id.action_delete, rows, 2));
        idleUntil("three rows", () -> rows.getCount() == 3);
    }

    /** A form without a URI creates nothing, the preconfigured platform can't be deleted, and deleting the selected one falls back to it. */
    @Test
    public void pickerRules() throws Exception {
        startBackend();
        signUp("ada", "password1");
        PlatformPickerActivity picker = picker();
        AbsListView rows = (AbsListView) picker.findViewById(R.id.fragment_platform_picker_list);
        idleUntil("three rows", () -> rows.getCount() == 3);
        ((EditText) rows.getChildAt(2).findViewById(R.id.row_platform_option_create_name)).setText("No URI");
        rows.getChildAt(2).findViewById(R.id.row_platform_option_create_button).performClick();
        AppStart.settle();
        assertEquals(3, rows.getCount());
        android.support.v4.app.Fragment fragment = picker.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_container_container);
        assertFalse(fragment.onContextItemSelected(contextItem(R.id.action_delete, rows, 0)));
        assertTrue(fragment.onContextItemSelected(contextItem(R.id.action_delete, rows, 1)));
        idleUntil("two rows", () -> rows.getCount() == 2);
        assertEquals(BuildConfig.PLATFORM_URI, AppHandles.getRequestBuilder(app()).getPlatformManager().getBaseUri(app()));
    }

    /** On the quick-registration screen a field left empty shows its message and Save stays off until both are filled in; Save stores them. */
    @Test
    public void quickRegistration() throws Exception {
        EditQuickRegActivity edit = (EditQuickRegActivity) next(devSettings(settings(launch())), "DEV_PREFERENCE_LOGIN_EASTER_EGG");
        assertFalse(Shadows.shadowOf(edit).getOptionsMenu().findItem(R.id.action_edit_reg).isEnabled());
        EditText username = (EditText) edit.findViewById(R.id.fragment_edit_quick_reg_username);
        EditText pass = (EditText) edit.findViewById(R.id.fragment_edit_quick_reg_pass);
        username.requestFocus();
        pass.requestFocus();
        assertEquals(app().getString(R.string.validator_empty), String.valueOf(username.getError()));
        username.setText("ada");
        pass.setText("password1");
        idleUntil("Save enabled", () -> Shadows.shadowOf(edit).getOptionsMenu().findItem(R.id.action_edit_reg).isEnabled());
        Shadows.shadowOf(edit).clickMenuItem(R.id.action_edit_reg);
        assertTrue(edit.isFinishing());
        assertEquals("ada", new EditQuickRegFragment.SharedPreferencesManager().getUsername(edit));
    }

    // ---- helpers

    /** Counters as a sign-up that many milliseconds ago leaves them. */
    private static void lastSession(long millisAgo) {
        app().getSharedPreferences(MylestonedAlertActivity.class.getCanonicalName(), 0).edit()
                .putLong("SESSION_COUNT", 1).putLong("LAST_SESSION_TIME", System.currentTimeMillis() - millisAgo).commit();
    }

    /** Signs up ada with one photo on a started backend and launches the app. */
    private static MainActivity launch() throws Exception {
        String backend = startBackend();
        seedPhoto(backend, signUp("ada", "password1"), Color.RED);
        return (MainActivity) AppStart.launch();
    }

    /** The platform picker from the developer settings. */
    private static PlatformPickerActivity picker() throws Exception {
        return (PlatformPickerActivity) next(devSettings(settings((MainActivity) AppStart.launch())), "DEV_PREFERENCE_CHANGE_PLATFORM");
    }

    /**
     * Once the server's config is in the app, opens the drawer from the action bar and draws
     * frames until its slide has ended and it has re-read its rows.
     */
    private static AbsListView openDrawer(MainActivity main) throws InterruptedException {
        idleUntil("the config", () -> !AppHandles.getAppConfigManager(app()).shouldFetchNewConfig(app()));
        Shadows.shadowOf(main).clickMenuItem(android.R.id.home);
        NavigationDrawerFragment fragment = (NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        idleUntil("the drawer open", () -> frame(main) != null && fragment.isDrawerOpen());
        return drawer(main);
    }

    private static AbsListView drawer(MainActivity main) {
        return StartTest.find(main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView(), AbsListView.class);
    }

    /** Settings from the action bar. */
    private static Activity settings(MainActivity main) throws Exception {
        Shadows.shadowOf(main).clickMenuItem(R.id.action_settings);
        return next(main);
    }

    private static ListView list(Activity settings) {
        return (ListView) settings.findViewById(android.R.id.list);
    }

    /** Five taps on the version row, then the developer row that appears. */
    private static DevSettingsActivity devSettings(Activity settings) throws Exception {
        for (int i = 0; i < 5; i++) {
            click(list(settings), "screen_preference_version");
        }
        return (DevSettingsActivity) next(settings, "DEVELOPMENT_SETTINGS");
    }

    /** Clicks the row of the preference with that key and follows the activity it starts. */
    private static Activity next(Activity from, String key) throws Exception {
        click(from instanceof PreferenceActivity ? ((PreferenceActivity) from).getListView() : list(from), key);
        return next(from);
    }

    /** The next activity the given one started, built and shown. */
    private static Activity next(Activity from) throws Exception {
        Activity next = nextActivity(from);
        AppStart.settle();
        return next;
    }

    /** Clicks the row of the preference with that key, as the list's item click does. */
    private static void click(ListView list, String key) throws InterruptedException {
        Object[] position = new Object[1];
        idleUntil("row " + key, () -> (position[0] = position(list.getAdapter(), key)) != null);
        int i = (Integer) position[0];
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        idleUntil("click", () -> true);
    }

    private static Integer position(ListAdapter rows, String key) {
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                return i;
            }
        }
        return null;
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /** Shares the first photo from its context menu and comes back from the share sheet; returns the prompt shown. */
    private static Dialog shareAndReturn(MainActivity main) throws Exception {
        AbsListView grid = photos(main);
        main.getSupportFragmentManager().findFragmentById(R.id.container).onContextItemSelected(contextItem(R.id.action_photo_share, grid, 0));
        idleUntil("the share sheet", () -> Shadows.shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent chooser = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        idleUntil("the review prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.review_positive_button) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static Activity openPhoto(MainActivity main) throws Exception {
        AbsListView grid = photos(main);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        return next(main);
    }

    /** The grid of Photos, the screen the start shows, once the photo is in. */
    private static AbsListView photos(MainActivity main) throws Exception {
        AbsListView grid = (AbsListView) main.findViewById(R.id.fragment_photos_grid);
        idleUntil("the photo", () -> grid.getCount() == 1);
        return grid;
    }

    /**
     * A context menu item as the platform hands it over for the list row at position; the long
     * press that opens the menu reads the row's id, which moves the list's cursor to the row.
     */
    private static MenuItem contextItem(int id, AbsListView list, int position) {
        long rowId = list.getItemIdAtPosition(position);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, rowId);
            }
        };
    }

    private static int status(String backend, String path, User user) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(backend + "/" + path))
                .header("X-User-Token", user.mAuthenticationToken).build(), HttpResponse.BodyHandlers.ofString()).statusCode();
    }
}
