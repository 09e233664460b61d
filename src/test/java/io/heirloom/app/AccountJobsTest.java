package io.heirloom.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.heirloom.app.activities.AppOverviewActivity;
import io.heirloom.app.activities.ChangeUserPasswordActivity;
import io.heirloom.app.activities.ForgotPasswordActivity;
import io.heirloom.app.activities.LoginActivity;
import io.heirloom.app.activities.SettingsActivity;
import io.heirloom.app.authentication.User;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.fragments.LoginFragment;
import io.heirloom.app.fragments.SignUpFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountJobsTest extends Host {

    private String mBackend;

    @Before
    public void backend() throws Exception {
        mBackend = startBackend();
    }

    /** From the sign-in wall, Log in, then LoginFragment's form signs in with a username and password. */
    @Test
    public void logIn() throws Exception {
        signUp("ada", "password1");
        AppHandles.getLoginManager(app()).clear(app());
        LoginActivity wall = (LoginActivity) open(null);
        View login = loginPage(wall, "ada", "password1");
        click(login, R.id.fragment_login_button);
        idleUntil("signed in", wall::isFinishing);
        assertEquals("ada", me().mUsername);
    }

    /** A wrong password shows the server's message; empty fields keep Log in off. */
    @Test
    public void wrongPasswordAndEmptyFields() throws Exception {
        signUp("ada", "password1");
        AppHandles.getLoginManager(app()).clear(app());
        LoginActivity wall = (LoginActivity) open(null);
        View login = loginPage(wall, "ada", "");
        assertFalse(login.findViewById(R.id.fragment_login_button).isEnabled());
        type(login, R.id.fragment_login_password, "wrong-password");
        click(login, R.id.fragment_login_button);
        TextView error = (TextView) login.findViewById(R.id.authentication_fragment_error);
        idleUntil("the error", () -> error.isShown());
        assertEquals("Invalid login or password", error.getText().toString());
        assertNull(me());
    }

    /** Back on the wall's first page leaves the wall. */
    @Test
    public void backLeavesTheWall() throws Exception {
        LoginActivity wall = (LoginActivity) open(null);
        wall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        wall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(wall.isFinishing());
    }

    /** Opened from bob's invite link, Sign up creates the account with bob as inviter and signs in. */
    @Test
    public void signUpFromInviteLink() throws Exception {
        String bob = register("bob");
        LoginActivity wall = (LoginActivity) open("https://heirloom.example/?user_id=" + id(bob));
        View signUp = signUpPage(wall);
        click(signUp, R.id.fragment_signup_button);
        idleUntil("signed up", wall::isFinishing);
        assertEquals("carol", me().mUsername);
        assertTrue(call("GET", "me/connection_suggestions", bob, null).contains("\"carol\""));
    }

    /** A username or password the form refuses shows why and keeps Sign up off; a username the server refuses shows its message there. */
    @Test
    public void signUpChecks() throws Exception {
        register("carol");
        LoginActivity wall = (LoginActivity) open(null);
        View signUp = signUpPage(wall);
        EditText username = (EditText) signUp.findViewById(R.id.fragment_signup_username);
        username.requestFocus();
        username.setText("carol_x");
        signUp.findViewById(R.id.fragment_signup_name).requestFocus();
        assertEquals(app().getString(R.string.validator_username_invalid), String.valueOf(username.getError()));
        assertFalse(signUp.findViewById(R.id.fragment_signup_button).isEnabled());
        EditText password = (EditText) signUp.findViewById(R.id.fragment_signup_password);
        password.setText("short");
        assertEquals(app().getString(R.string.fragment_signup_error_invalid_password), String.valueOf(password.getError()));
        password.setText("password1");
        username.setText("carol");
        click(signUp, R.id.fragment_signup_button);
        idleUntil("the server's message", () -> username.getError() != null);
        assertEquals("Username has already been taken", username.getError().toString());
        assertNull(me());
    }

    /** Forgot password on the log-in page asks the backend for the reset mail; an email without an account shows the backend's message and keeps the form. */
    @Test
    public void forgotPassword() throws Exception {
        signUp("ada", "password1");
        AppHandles.getLoginManager(app()).clear(app());
        LoginActivity wall = (LoginActivity) open(null);
        click(loginPage(wall, "", ""), R.id.fragment_login_forgot_password);
        ForgotPasswordActivity forgot = (ForgotPasswordActivity) next(wall);
        View form = forgot.findViewById(R.id.fragment_forgot_password_email).getRootView();
        type(form, R.id.fragment_forgot_password_email, "nobody@mail.example");
        click(form, R.id.fragment_forgot_password_submit);
        idleUntil("the message", () -> "No account has that email".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(forgot.isFinishing());
        type(form, R.id.fragment_forgot_password_email, "ada@mail.example");
        String mail = mail(() -> click(form, R.id.fragment_forgot_password_submit), forgot::isFinishing);
        assertTrue(mail, mail.contains("MAIL to ada@mail.example: Reset your password: "));
        assertEquals(app().getString(R.string.forgot_password_email_confirmation, "ada@mail.example"), ShadowToast.getTextOfLatestToast());
    }

    /** The mailed reset link, opened on MainActivity, sets the new password and leads to the sign-in wall. */
    @Test
    public void resetPasswordFromLink() throws Exception {
        signUp("ada", "password1");
        AppHandles.getLoginManager(app()).clear(app());
        String link = resetLink();
        ChangeUserPasswordActivity reset = (ChangeUserPasswordActivity) open(link);
        newPassword(reset, "password2", "password2");
        assertTrue(next(reset) instanceof LoginActivity);
        assertEquals(200, status("POST", "session", null, "{\"login\":\"ada\",\"password\":\"password2\"}"));
    }

    /** The form shows a too short password and a mismatch and keeps Submit off; a used link shows the failure. */
    @Test
    public void passwordChecks() throws Exception {
        signUp("ada", "password1");
        AppHandles.getLoginManager(app()).clear(app());
        String link = resetLink();
        call("PATCH", "password", null, "{\"reset_password_token\":\"" + link.replaceAll(".*/", "")
                + "\",\"password\":\"password3\",\"password_confirmation\":\"password3\"}");
        Activity reset = open(link);
        View form = reset.findViewById(R.id.fragment_change_user_password_pass).getRootView();
        TextView error = (TextView) form.findViewById(R.id.fragment_change_user_password_error);
        type(form, R.id.fragment_change_user_password_pass, "short");
        assertEquals(app().getString(R.string.fragment_change_user_password_error_password_too_short), error.getText().toString());
        type(form, R.id.fragment_change_user_password_pass, "password2");
        type(form, R.id.fragment_change_user_password_confirm, "password9");
        assertEquals(app().getString(R.string.fragment_change_user_password_error_password_do_not_match), error.getText().toString());
        assertFalse(form.findViewById(R.id.fragment_change_user_password_submit).isEnabled());
        type(form, R.id.fragment_change_user_password_confirm, "password2");
        click(form, R.id.fragment_change_user_password_submit);
        idleUntil("the failure", () -> error.getText().toString().equals(app().getString(R.string.fragment_change_user_password_error)));
        assertFalse(reset.isFinishing());
    }

    /** Signed in, Settings' Change Password sets the new password and leads to the sign-in wall. */
    @Test
    public void changePassword() throws Exception {
        signUp("ada", "password1");
        Activity settings = settings();
        row(settings, R.string.preferences_profile_change_password);
        ChangeUserPasswordActivity change = (ChangeUserPasswordActivity) next(settings);
        newPassword(change, "password2", "password2");
        assertTrue(next(change) instanceof LoginActivity);
        assertNull(me());
        assertEquals(200, status("POST", "session", null, "{\"login\":\"ada\",\"password\":\"password2\"}"));
    }

    /** Settings' Name, Username and Email rows edit the profile on the backend. */
    @Test
    public void editProfile() throws Exception {
        User ada = signUp("ada", "password1");
        Activity settings = settings();
        // As a user sees each save before the next edit: the screen rebuilds its rows from each answer.
        Preference name = edit(settings, R.string.preferences_profile_name, "Ada Lovelace");
        idleUntil("the name saved", () -> call("GET", "me", ada.mAuthenticationToken, null).contains("Ada Lovelace"));
        AppStart.settle();
        edit(settings, R.string.preferences_profile_username, "lovelace");
        idleUntil("the username saved", () -> call("GET", "me", ada.mAuthenticationToken, null).contains("lovelace"));
        AppStart.settle();
        edit(settings, R.string.preferences_profile_email, "ada@lovelace.example");
        assertEquals("Ada Lovelace", name.getSummary());
        idleUntil("saved", () -> call("GET", "me", ada.mAuthenticationToken, null).contains("ada@lovelace.example"));
        String me = call("GET", "me", ada.mAuthenticationToken, null);
        assertTrue(me, me.contains("\"name\":\"Ada Lovelace\"") && me.contains("\"username\":\"lovelace\""));
    }

    /** An edit dialog open when the screen is rebuilt, as on a rotation, closes instead of coming back without its save. */
    @Test
    public void editDialogClosesOnRotation() throws Exception {
        signUp("ada", "password1");
        MainActivity main = (MainActivity) open(null);
        Shadows.shadowOf(main).clickMenuItem(R.id.action_settings);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup();
        row(settings.get(), R.string.preferences_profile_name);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        settings.recreate();
        AppStart.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A username the backend refuses is taken back on the row, with a message. */
    @Test
    public void editRefused() throws Exception {
        register("bob");
        signUp("ada", "password1");
        Activity settings = settings();
        Preference username = edit(settings, R.string.preferences_profile_username, "bob");
        idleUntil("the rollback", () -> "ada".equals(String.valueOf(username.getSummary())));
        assertEquals("Failed to update user", ShadowToast.getTextOfLatestToast());
    }

    /** Log Out ends the session on the backend, clears the local user and photos, and the app shows the sign-in wall. */
    @Test
    public void logOut() throws Exception {
        User ada = signUp("ada", "password1");
        seedPhoto(mBackend, ada, android.graphics.Color.RED);
        MainActivity main = (MainActivity) open(null);
        Activity settings = settings(main);
        idleUntil("the photo stored", () -> photos() == 1);
        row(settings, R.string.preferences_profile_log_out);
        assertTrue(next(settings) instanceof LoginActivity);
        assertTrue(settings.isFinishing());
        assertNull(me());
        assertEquals(0, photos());
        idleUntil("the session ended", () -> status("GET", "me", ada.mAuthenticationToken, null) == 401);
        Shadows.shadowOf(main).receiveResult(settings.getIntent(), Shadows.shadowOf(settings).getResultCode(), null);
        assertTrue(next(main) instanceof LoginActivity);
    }

    /** Offline, Log Out still clears the local user and shows the sign-in wall; the backend is not asked. */
    @Test
    public void logOutOffline() throws Exception {
        User ada = signUp("ada", "password1");
        Activity settings = settings();
        ShadowConnectivityManager network = Shadows.shadowOf(app().getSystemService(ConnectivityManager.class));
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        row(settings, R.string.preferences_profile_log_out);
        assertTrue(next(settings) instanceof LoginActivity);
        assertNull(me());
        assertEquals(200, status("GET", "me", ada.mAuthenticationToken, null));
    }

    /** Opening Settings refreshes the user from the backend, as changed on another device. */
    @Test
    public void refreshUser() throws Exception {
        User ada = signUp("ada", "password1");
        call("PATCH", "me", ada.mAuthenticationToken, "{\"name\":\"Augusta Ada\"}");
        Activity settings = settings();
        TextView name = (TextView) settings.findViewById(R.id.settings_profile_name);
        idleUntil("the new name", () -> "Augusta Ada".equals(name.getText().toString()));
        assertEquals("Augusta Ada", me().mName);
    }

    /** Settings' Tutorial replays the three overview pages, without the sign-in buttons. */
    @Test
    public void replayTour() throws Exception {
        signUp("ada", "password1");
        Activity settings = settings();
        row(settings, "Tutorial");
        Activity tour = next(settings);
        assertTrue(tour instanceof AppOverviewActivity);
        ViewPager pager = (ViewPager) tour.findViewById(R.id.fragment_reg_wall_overview_pager);
        idleUntil("three pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        assertFalse(tour.findViewById(R.id.fragment_reg_wall_overview_buttons).isShown());
    }

    // ---- helpers

    private static void click(View root, int id) throws InterruptedException {
        View view = root.findViewById(id);
        assertTrue("enabled: " + view, view.isEnabled());
        assertTrue(view.performClick());
        idleUntil("click", () -> true);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** The wall's Log in, then the log-in page filled in. */
    private static View loginPage(LoginActivity wall, String login, String password) throws Exception {
        click(wall.getWindow().getDecorView(), R.id.fragment_reg_wall_overview_login);
        View page = page(wall, LoginFragment.class).getView();
        type(page, R.id.fragment_login_email_or_username, login);
        type(page, R.id.fragment_login_password, password);
        return page;
    }

    /** The wall's Sign up, then the sign-up page filled in for carol. */
    private static View signUpPage(LoginActivity wall) throws Exception {
        click(wall.getWindow().getDecorView(), R.id.fragment_reg_wall_overview_sign_up);
        View page = page(wall, SignUpFragment.class).getView();
        type(page, R.id.fragment_signup_email, "carol@mail.example");
        type(page, R.id.fragment_signup_username, "carol");
        type(page, R.id.fragment_signup_name, "Carol");
        type(page, R.id.fragment_signup_password, "password1");
        return page;
    }

    /** The resumed fragment of that type the activity shows, among its fragments and theirs. */
    private static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) throws InterruptedException {
        Object[] found = new Object[1];
        idleUntil(type.getSimpleName(), () -> (found[0] = find(activity.getSupportFragmentManager(), type)) != null);
        return type.cast(found[0]);
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments() == null ? List.<Fragment>of() : fm.getFragments()) {
            if (f != null && f.isResumed()) {
                T found = type.isInstance(f) ? type.cast(f) : find(f.getChildFragmentManager(), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The signed-in start, then Settings from the action bar. */
    private static Activity settings() throws Exception {
        return settings((MainActivity) open(null));
    }

    private static Activity settings(MainActivity main) throws Exception {
        Shadows.shadowOf(main).clickMenuItem(R.id.action_settings);
        Activity settings = next(main);
        assertTrue(settings instanceof SettingsActivity);
        return settings;
    }

    /** Clicks the Settings row with that title, as the list's item click does. */
    private static Preference row(Activity settings, Object title) throws InterruptedException {
        String text = title instanceof Integer ? app().getString((Integer) title) : (String) title;
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && text.equals(String.valueOf(((Preference) item).getTitle()))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idleUntil("click", () -> true);
                return (Preference) item;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Clicks the row, types the value in the dialog it opens and saves. */
    private static Preference edit(Activity settings, int title, String value) throws InterruptedException {
        Preference row = row(settings, title);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_settings_text_data)).setText(value);
        click(dialog.getWindow().getDecorView(), R.id.edit_save_button);
        return row;
    }

    /** Types the new password twice and submits; the screen closes. */
    private static void newPassword(Activity screen, String password, String confirm) throws InterruptedException {
        View form = screen.findViewById(R.id.fragment_change_user_password_pass).getRootView();
        type(form, R.id.fragment_change_user_password_pass, password);
        type(form, R.id.fragment_change_user_password_confirm, confirm);
        click(form, R.id.fragment_change_user_password_submit);
        idleUntil("the password changed", screen::isFinishing);
        assertEquals(app().getString(R.string.fragment_change_user_password_success_toast), ShadowToast.getTextOfLatestToast());
    }

    /** The app opened by the launcher, or by a link when one is given. */
    private static Activity open(String link) throws Exception {
        Intent intent = link == null ? app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return follow(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    /** The activity the given one starts next, built and shown, and those it starts in turn. */
    private static Activity next(Activity from) throws Exception {
        idleUntil("an activity started", () -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        return follow(from);
    }

    /**
     * The activities this one started, as the device shows them: of those started in one go
     * (the logged-out start opens the wall more than once) only the top one is created.
     */
    private static Activity follow(Activity activity) throws Exception {
        AppStart.settle();
        Intent top = null;
        for (Intent next; (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
            top = next;
        }
        return top == null ? activity : follow(Robolectric.buildActivity(
                Class.forName(top.getComponent().getClassName()).asSubclass(Activity.class), top).setup().get());
    }

    private static User me() {
        return AppHandles.getLoginManager(app()).queryForAuthenticatedUser(app());
    }

    private static int photos() {
        android.database.Cursor photos = app().getContentResolver().query(
                PhotosContentProvider.buildContentUriPhotos(), null, null, null, null);
        try {
            return photos.getCount();
        } finally {
            photos.close();
        }
    }

    /** Asks the backend for ada's reset mail, as the forgot-password screen does; returns the link printed. */
    private String resetLink() throws Exception {
        String mail = mail(() -> call("POST", "password", null, "{\"email\":\"ada@mail.example\"}"), () -> true);
        Matcher link = Pattern.compile("https://heirloom\\.example/reset_password/\\S+").matcher(mail);
        assertTrue(mail, link.find());
        return link.group();
    }

    private interface Action {
        void run() throws Exception;
    }

    /** What the backend prints while the action runs and until done holds. */
    private static String mail(Action action, java.util.function.BooleanSupplier done) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            action.run();
            idleUntil("done", done);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /** Registers a user on the backend over HTTP, as another device would; returns its token. */
    private String register(String name) {
        String user = call("POST", "registration", null, "{\"username\":\"" + name + "\",\"email\":\"" + name
                + "@mail.example\",\"name\":\"" + name + "\",\"password\":\"password1\",\"inviter_id\":-1}");
        return user.replaceAll(".*\"authentication_token\":\"([^\"]+)\".*", "$1");
    }

    private String id(String token) {
        return call("GET", "me", token, null).replaceAll(".*\"id\":(\\d+).*", "$1");
    }

    private String call(String method, String path, String token, String body) {
        return send(method, path, token, body).body();
    }

    private int status(String method, String path, String token, String body) {
        return send(method, path, token, body).statusCode();
    }

    private HttpResponse<String> send(String method, String path, String token, String body) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(mBackend + "/" + path))
                .header("Content-Type", "application/json")
                .method(method.equals("PATCH") ? "POST" : method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (method.equals("PATCH")) {
            request.header("X-HTTP-Method-Override", "PATCH");
        }
        if (token != null) {
            request.header("X-User-Token", token);
        }
        try {
            return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
