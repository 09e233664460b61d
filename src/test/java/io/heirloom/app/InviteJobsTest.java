/*
 * Robolectric tests for the Invites screen of MainActivity. They drive its tabs, search field,
 * list rows, action button and confirm dialog through real views, then check the outcome on a test
 * backend over HTTP. Each test first calls openInvites, which starts the backend, signs up a user,
 * optionally stores contacts and opens the screen. It keeps the backend address and user in
 * mBackend and mUser, which http() needs, so http() only works after openInvites. The row helpers
 * find list rows by the contact data text they show.
 */
package io.heirloom.app;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import io.heirloom.app.authentication.User;
import io.heirloom.app.fragments.ConfirmInvitationDialogFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InviteJobsTest extends Host {

    /**
     * JSON posted to me/contacts: two email contacts and one sms contact. Tests expect the email
     * tab to list Bob then Carol, and the sms tab to list only Dan's number.
     */
    private static final String CONTACTS = "{\"contacts\":["
            + "{\"provider\":\"device\",\"name\":\"Bob\",\"data\":\"bob@mail.example\",\"method_of_contact\":\"email\"},"
            + "{\"provider\":\"device\",\"name\":\"Carol\",\"data\":\"carol@mail.example\",\"method_of_contact\":\"email\"},"
            + "{\"provider\":\"device\",\"name\":\"Dan\",\"data\":\"555-0101\",\"method_of_contact\":\"sms\"}]}";

    /**
     * Set by openInvites and read by http(); null until openInvites has run.
     */
    private String mBackend;
    private User mUser;

    /** The Invites row lists the user's contacts on the backend by channel, and searches them. */
    @Test
    public void browseContactsByChannel() throws Exception {
        MainActivity main = openInvites(CONTACTS);
        // rows() puts a space after each row, so this exact match means exactly these two rows in
        // this order. It also means the email tab is the one shown on opening, with no tab click.
        idleUntil("email contacts", () -> rows(main).equals("bob@mail.example carol@mail.example "));
        main.findViewById(R.id.invites_provider_sms).performClick();
        idleUntil("sms contacts", () -> rows(main).equals("555-0101 "));
        main.findViewById(R.id.invites_provider_email).performClick();
        ((EditText) main.findViewById(R.id.invites_query_text)).setText("car");
        // Searching "car" on the email tab is expected to leave only Carol's row.
        idleUntil("search result", () -> rows(main).equals("carol@mail.example "));
        main.findViewById(R.id.invites_provider_messenger).performClick();
        // rows() returns an empty string when the list is hidden or has no children, so this holds
        // for either case on the Messenger tab.
        idleUntil("messenger tab", () -> rows(main).isEmpty());
        assertEquals("Open Messenger", ((TextView) main.findViewById(R.id.invites_action_button)).getText().toString());
        assertTrue(screen(main).contains("Invite your Facebook friends with Messenger."));
    }

    /** The sync button, once the contacts permission is granted, puts the address book on the backend. */
    @Test
    public void syncAddressBook() throws Exception {
        // One address-book person: a name row plus an email and a phone row. The backend is
        // expected to store both with the given and family names joined as "Eve Stone".
        addressBookRow(StructuredName.CONTENT_ITEM_TYPE, null, "Eve", "Stone");
        addressBookRow(Email.CONTENT_ITEM_TYPE, "eve@mail.example", String.valueOf(Email.TYPE_HOME), null);
        addressBookRow(Phone.CONTENT_ITEM_TYPE, "555-0100", String.valueOf(Phone.TYPE_MOBILE), null);
        MainActivity main = openInvites(null);
        main.findViewById(R.id.invites_action_button).performClick();
        // The action button asked for a permission; that request supplies the code and permissions
        // handed back below.
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(main).getLastRequestedPermission();
        // The permission is granted on the shadow application before the result is delivered, so
        // it is already held when the activity continues with the sync.
        Shadows.shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        idleUntil("synced contacts shown", () -> rows(main).equals("eve@mail.example "));
        assertEquals("Contacts synced", ShadowToast.getTextOfLatestToast());
        String stored = http("GET", "me/contacts", null);
        assertTrue(stored, stored.contains("\"name\":\"Eve Stone\",\"data\":\"eve@mail.example\",\"method_of_contact\":\"email\""));
        assertTrue(stored, stored.contains("\"name\":\"Eve Stone\",\"data\":\"555-0100\",\"method_of_contact\":\"sms\""));
    }

    /** A tap on an email contact, a message in the dialog and Send: the backend mails the invite link. */
    @Test
    public void inviteByEmail() throws Exception {
        MainActivity main = openInvites(CONTACTS);
        idleUntil("email contacts", () -> rows(main).contains("bob@mail.example"));
        clickRow(main, "bob@mail.example");
        idleUntil("confirm dialog", () -> confirmDialog(main) != null);
        Dialog dialog = confirmDialog(main);
        ((EditText) dialog.findViewById(R.id.invitation_custom_message)).setText("Come see our photos");
        // The outgoing mail is expected on standard output, so System.out is swapped for a buffer
        // here. The finally block restores it even if the wait below fails.
        PrintStream out = System.out;
        ByteArrayOutputStream mails = new ByteArrayOutputStream();
        System.setOut(new PrintStream(mails, true));
        try {
            dialog.findViewById(R.id.invites_confirm_positive_button).performClick();
            idleUntil("sent", () -> "Invitation sent".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setOut(out);
        }
        // The expected text is the inviter's username, the custom message, then the invite link.
        // The link carries canonical_identifier=invite and the signed-up user's id.
        assertTrue(mails.toString(), mails.toString().contains("MAIL to bob@mail.example: ada invites you: Come see our photos https://heirloom.example/?canonical_identifier=invite&user_id=" + mUser.mUserId));
        assertTrue(http("GET", "me/contacts?q=bob", null).contains("\"invitation_state\":\"sent\""));
        // Indicator level 1 is what the row shows once its contact is invited; the refused-sync
        // test expects 0 for an uninvited row.
        idleUntil("row checked", () -> indicatorLevel(main, "bob@mail.example") == 1);
    }

    /** A tap on a phone contact opens the SMS app with the invite link; the invitation is marked sent. */
    @Test
    public void inviteBySms() throws Exception {
        MainActivity main = openInvites(CONTACTS);
        // A fake activity with a VIEW/DEFAULT filter for the sms scheme lets an sms: intent
        // resolve. Without it, the no-SMS-app path of smsInviteWithoutSmsApp is taken.
        ComponentName smsApp = new ComponentName("org.example.sms", "org.example.sms.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("sms");
        Shadows.shadowOf(app().getPackageManager()).addActivityIfNotPresent(smsApp);
        Shadows.shadowOf(app().getPackageManager()).addIntentFilterForActivity(smsApp, filter);
        main.findViewById(R.id.invites_provider_sms).performClick();
        idleUntil("sms contacts", () -> rows(main).equals("555-0101 "));
        clickRow(main, "555-0101");
        Intent sms = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals("sms:555-0101", sms.getDataString());
        assertEquals("Join me on Heirloom: https://heirloom.example/?canonical_identifier=invite&user_id=" + mUser.mUserId,
                sms.getStringExtra("sms_body"));
        // The invitation state changes after the intent is started, so the backend is polled
        // rather than read once.
        idleUntil("marked sent", () -> http("GET", "me/contacts?q=dan", null).contains("\"invitation_state\":\"sent\""));
    }

    /** The Messenger tab's button hands the invite link to Messenger. */
    @Test
    public void inviteThroughMessenger() throws Exception {
        MainActivity main = openInvites(null);
        main.findViewById(R.id.invites_provider_messenger).performClick();
        main.findViewById(R.id.invites_action_button).performClick();
        Intent share = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals("com.facebook.orca", share.getPackage());
        assertEquals("https://heirloom.example/?canonical_identifier=invite&user_id=" + mUser.mUserId,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** An email contact already invited is not invited again; the user is told so. */
    @Test
    public void invitedEmailContactIsNotInvitedAgain() throws Exception {
        MainActivity main = openInvites(CONTACTS);
        idleUntil("email contacts", () -> rows(main).contains("bob@mail.example"));
        // the invitation sent from another of the user's devices
        String bob = http("GET", "me/contacts?q=bob", null).replaceAll("^\\[\\{\"id\":(\\d+).*", "$1");
        http("POST", "contacts/" + bob + "/invitations", "{\"contact_invitation\":{}}");
        // Re-selecting the email tab is how the test gets the list to show the invitation made
        // outside the app.
        main.findViewById(R.id.invites_provider_email).performClick();
        idleUntil("invited row checked", () -> indicatorLevel(main, "bob@mail.example") == 1);
        clickRow(main, "bob@mail.example");
        assertEquals("Already invited", ShadowToast.getTextOfLatestToast());
        // Pending work is run first, so a dialog that was going to open would exist before the
        // null check.
        AppStart.settle();
        assertEquals(null, confirmDialog(main));
    }

    /** With no app for text messages the user is told so and the contact stays uninvited. */
    @Test
    public void smsInviteWithoutSmsApp() throws Exception {
        MainActivity main = openInvites(CONTACTS);
        main.findViewById(R.id.invites_provider_sms).performClick();
        idleUntil("sms contacts", () -> rows(main).equals("555-0101 "));
        clickRow(main, "555-0101");
        assertEquals("No app can send text messages.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, Shadows.shadowOf(main).getNextStartedActivity());
        AppStart.settle();
        // The contact keeps the pending state because no SMS activity was started.
        assertTrue(http("GET", "me/contacts?q=dan", null).contains("\"invitation_state\":\"pending\""));
    }

    /** When the backend refuses (the session ended elsewhere), sync and invitation say they failed. */
    @Test
    public void refusedSyncAndInvitationShowTheirMessages() throws Exception {
        addressBookRow(Email.CONTENT_ITEM_TYPE, "eve@mail.example", String.valueOf(Email.TYPE_HOME), null);
        MainActivity main = openInvites(CONTACTS);
        idleUntil("email contacts", () -> rows(main).contains("bob@mail.example"));
        clickRow(main, "bob@mail.example");
        idleUntil("confirm dialog", () -> confirmDialog(main) != null);
        // Ends the user's session on the backend, so the app's requests that follow are refused.
        // http() would now fail its 200 check, so it is not called again in this test.
        http("DELETE", "session", null);
        confirmDialog(main).findViewById(R.id.invites_confirm_positive_button).performClick();
        idleUntil("delivery failed", () -> "The invitation could not be delivered.".equals(ShadowToast.getTextOfLatestToast()));
        // Here the permission is granted directly, so the action button goes straight to the sync
        // without a permission request.
        Shadows.shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        main.findViewById(R.id.invites_action_button).performClick();
        idleUntil("sync failed", () -> "Your contacts could not be synced.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, indicatorLevel(main, "bob@mail.example"));
    }

    /**
     * Starts the backend, signs up "ada", and stores the given contacts JSON unless it is null. It
     * then launches MainActivity and opens the screen under test from the navigation drawer.
     */
    private MainActivity openInvites(String contacts) throws Exception {
        mBackend = startBackend();
        mUser = signUp("ada", "password1");
        if (contacts != null) {
            http("POST", "me/contacts", contacts);
        }
        MainActivity main = (MainActivity) AppStart.launch();
        AbsListView drawer = StartTest.find(main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView(), AbsListView.class);
        // Clicks drawer position 5 and passes the adapter's id for it, as a real tap would.
        drawer.performItemClick(null, 5, drawer.getAdapter().getItemId(5));
        AppStart.settle();
        return main;
    }

    /** The contact data of the rows shown (none while the list is hidden), each followed by a space. */
    private static String rows(MainActivity main) {
        AbsListView list = (AbsListView) main.findViewById(R.id.fragment_invites_list);
        StringBuilder out = new StringBuilder();
        // Only children laid out in the list are read, and none while the list is not shown.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            out.append(((TextView) list.getChildAt(i).findViewById(R.id.row_user_contact_data)).getText()).append(' ');
        }
        return out.toString();
    }

    /** The row showing the contact data given, or null. */
    private static View row(MainActivity main, String data) {
        AbsListView list = (AbsListView) main.findViewById(R.id.fragment_invites_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.row_user_contact_data)).getText().toString().equals(data)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the row showing data, as the list does: the adapter is asked for the row's id first. */
    private static void clickRow(MainActivity main, String data) {
        AbsListView list = (AbsListView) main.findViewById(R.id.fragment_invites_list);
        // getPositionForView maps the row view back to its adapter position, which the click below
        // needs along with the item id.
        int position = list.getPositionForView(row(main, data));
        list.performItemClick(row(main, data), position, list.getAdapter().getItemId(position));
    }

    /**
     * Returns the level of the row's indicator drawable, or -1 when no row shows that data.
     */
    private static int indicatorLevel(MainActivity main, String data) {
        View row = row(main, data);
        return row == null ? -1 : ((ImageView) row.findViewById(R.id.row_user_contact_indicator)).getDrawable().getLevel();
    }

    /**
     * Looks in the framework fragment manager, not the support one. It returns the dialog of the
     * first ConfirmInvitationDialogFragment found, or null if there is none.
     */
    private static Dialog confirmDialog(MainActivity main) {
        for (android.app.Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment instanceof ConfirmInvitationDialogFragment) {
                return ((ConfirmInvitationDialogFragment) fragment).getDialog();
            }
        }
        return null;
    }

    /**
     * Sends the request with the user's token and a JSON content type; a null body sends no body.
     * It asserts status 200, using the response body as the failure message, and returns the body.
     */
    private String http(String method, String path, String body) {
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(mBackend + "/" + path))
                    .header("X-User-Token", mUser.mAuthenticationToken).header("Content-Type", "application/json")
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(response.body(), 200, response.statusCode());
            return response.body();
        } catch (Exception e) {
            // The assertion above throws an Error, not an Exception, so it passes through
            // unchanged. Only I/O, interruption or bad-URI exceptions are wrapped here as test
            // failures.
            throw new AssertionError(e);
        }
    }
}
