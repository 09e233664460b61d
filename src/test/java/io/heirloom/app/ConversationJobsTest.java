/*
 * Robolectric tests that drive the app's conversation screens (listing, composing, posting,
 * commenting, photos, invitations, renaming, leaving and closing) against a backend that each test
 * starts, either directly or through Scene. Each test seeds data with direct HTTP requests through
 * call, as another device would. It then works the UI, follows each started activity with next,
 * and checks the outcome both on screen and by querying the backend. Navigation helpers build on
 * one another: conversations opens the Groups list, open taps its only row, settings selects the
 * third tab, and invitations and confirm start from there. Asynchronous results are awaited
 * through idleUntil with a label.
 */
package io.heirloom.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import io.heirloom.app.activities.CommentsForPostActivity;
import io.heirloom.app.activities.ConversationActivity;
import io.heirloom.app.activities.CreateAlbumPostActivity;
import io.heirloom.app.activities.CreateCommentForPostActivity;
import io.heirloom.app.activities.CreatePostActivity;
import io.heirloom.app.activities.EditConversationNameActivity;
import io.heirloom.app.activities.InvitationsForConversationActivity;
import io.heirloom.app.activities.NewMessageActivity;
import io.heirloom.app.activities.NowPlayingActivity;
import io.heirloom.app.authentication.User;
import io.heirloom.app.contacts.ContactMethodChooserActivity;
import io.heirloom.app.contacts.ContactPickerActivity;
import io.heirloom.app.fragments.ConversationsFragment;
import io.heirloom.app.fragments.InvitationsForConversationFragment;
import io.heirloom.app.fragments.PostsForConversationFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Tests rely on the inherited startBackend, signUp, seedPhoto, idleUntil, addressBookRow and
 * screen helpers, and on StartTest.find and AppStart for view lookup, launching and screen dumps.
 */
public class ConversationJobsTest extends Host {

    /** The drawer's Groups row carries the unread badge and lists the user's conversations. */
    @Test
    public void listConversationsWithUnreadBadge() throws Exception {
        Scene scene = new Scene();
        // The drawer fragment's view is searched for its first ListView by type rather than by id.
        ListView drawer = StartTest.find(scene.main().getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView(), ListView.class);
        // Row index 3 is assumed to be Groups; the title assertion below fails first if the drawer
        // order changes.
        View groups = drawer.getChildAt(3);
        assertEquals("Groups", ((TextView) groups.findViewById(R.id.nav_drawer_item_fragment_title)).getText().toString());
        TextView badge = (TextView) groups.findViewById(R.id.nav_drawer_item_fragment_badge_number);
        // Scene leaves ada one conversation holding a post from bob that she hasn't opened, so the
        // expected badge is 1.
        idleUntil("badge", () -> "1".equals(badge.getText().toString()));
        assertEquals(View.VISIBLE, groups.findViewById(R.id.nav_drawer_item_fragment_badge).getVisibility());
        // scene.mMain is non-null here only because scene.main() above already launched the app.
        AbsListView rows = conversations(scene.mMain);
        idleUntil("bob's conversation", () -> rows.getCount() == 1);
        // The screen dump doubles as the failure message, so a missing name shows what was
        // actually rendered.
        assertTrue(AppStart.describe(scene.mMain), AppStart.describe(scene.mMain).contains("bob"));
    }

    /** The create menu opens the new message screen: pick a person, write, send; the new conversation opens. */
    @Test
    public void startNewConversation() throws Exception {
        // The backend must be running before signUp and register; ada is signed in on the device,
        // while bob exists only on the backend.
        String backend = startBackend();
        User ada = signUp("ada", "password1");
        register(backend, "bob");
        // compose returns once bob is the single person listed, so row 0 below is bob.
        NewMessageActivity compose = compose((MainActivity) AppStart.launch());
        ((TextView) compose.findViewById(R.id.create_post_mini_message)).setText("Hi Bob");
        View send = compose.findViewById(R.id.create_post_mini_submit);
        // A typed message alone is not enough; send stays disabled until a recipient is picked.
        assertFalse("no recipient yet", send.isEnabled());
        click((AbsListView) compose.findViewById(R.id.fragment_new_message_list), 0);
        assertTrue(send.isEnabled());
        send.performClick();
        // Sending finishes the compose screen, which also starts the conversation that next then
        // checks by class.
        idleUntil("sent", compose::isFinishing);
        next(compose, ConversationActivity.class);
        // Verifies from the backend side: ada's first conversation is named after its only other
        // member.
        JsonObject conv = call(backend, "GET", "me/conversations", ada.mAuthenticationToken, null).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("bob", conv.get("name").getAsString());
        // The id JsonElement is concatenated directly; a numeric primitive prints without quotes,
        // so an id of 7 gives conversations/7/posts.
        assertEquals("Hi Bob", call(backend, "GET", "conversations/" + conv.get("id") + "/posts", ada.mAuthenticationToken, null)
                .getAsJsonArray().get(0).getAsJsonObject().get("message").getAsString());
    }

    /** Starting with photos creates the conversation first; the picked photo is posted and the conversation opens. */
    @Test
    public void startNewConversationWithPhotos() throws Exception {
        String backend = startBackend();
        User ada = signUp("ada", "password1");
        register(backend, "bob");
        // Gives ada exactly one photo, so the picker grid below expects one cell.
        seedPhoto(backend, ada, Color.RED);
        NewMessageActivity compose = compose((MainActivity) AppStart.launch());
        click((AbsListView) compose.findViewById(R.id.fragment_new_message_list), 0);
        // Tapping the message field first brings up the photos button that the next line taps.
        compose.findViewById(R.id.create_post_mini_message).performClick();
        compose.findViewById(R.id.create_post_mini_photos).performClick();
        // The photos button first creates the conversation on the backend asynchronously, so the
        // test waits until an activity start has been queued.
        idleUntil("conversation created", () -> Shadows.shadowOf(compose).peekNextStartedActivity() != null);
        // peek leaves the intent queued so next can still consume it; the intent is kept to send
        // the picker's result back later.
        Intent request = Shadows.shadowOf(compose).peekNextStartedActivity();
        CreatePostActivity create = next(compose, CreatePostActivity.class);
        AbsListView grid = (AbsListView) create.findViewById(R.id.fragment_create_photos_post_grid);
        idleUntil("my photo", () -> grid.getChildCount() == 1);
        click(grid, 0);
        create.findViewById(R.id.fragment_create_post_button).performClick();
        idleUntil("posted", create::isFinishing);
        // The picker's result returns as cancelled with no data; the compose screen is still
        // expected to open the conversation, since the picker already posted the photo.
        Shadows.shadowOf(compose).receiveResult(request, Activity.RESULT_CANCELED, null);
        next(compose, ConversationActivity.class);
        // Kept as a JsonElement so it can be pasted straight into the path.
        JsonElement conv = call(backend, "GET", "me/conversations", ada.mAuthenticationToken, null).getAsJsonArray().get(0).getAsJsonObject().get("id");
        assertEquals("single_photo", call(backend, "GET", "conversations/" + conv + "/posts", ada.mAuthenticationToken, null)
                .getAsJsonArray().get(0).getAsJsonObject().get("type").getAsString());
    }

    /** A conversation row opens its posts, photos and settings tabs and marks it read. */
    @Test
    public void openConversationMarksItRead() throws Exception {
        Scene scene = new Scene();
        // bobPhoto adds a second post to the conversation, which is why two posts are expected
        // below.
        int photo = scene.bobPhoto();
        ConversationActivity open = scene.open();
        // Each check asks the backend again, until opening the conversation has cleared ada's
        // unread count.
        idleUntil("read", () -> call(scene.mBackend, "GET", "me/conversations_summary", scene.mAda.mAuthenticationToken, null)
                .getAsJsonObject().get("unread_count").getAsInt() == 0);
        AbsListView posts = (AbsListView) open.findViewById(R.id.fragment_posts_for_conversation_list);
        idleUntil("two posts", () -> posts.getCount() == 2);
        // Tab 1 is the photos grid; tab 2 is settings.
        open.getSupportActionBar().getTabAt(1).select();
        AbsListView photos = (AbsListView) open.findViewById(R.id.fragment_photos_for_conversation_grid);
        // The photo id goes into the label only to make a timeout message specific.
        idleUntil("photo " + photo, () -> photos.getCount() == 1);
        settings(open);
        // Two members because Scene's conversation helper has ada accept bob's invitation.
        assertTrue(AppStart.describe(open), AppStart.describe(open).contains("2 members"));
    }

    /** The posts tab's composer posts a message (its send stays off while the message is empty). */
    @Test
    public void postMessage() throws Exception {
        Scene scene = new Scene();
        ConversationActivity open = scene.open();
        AbsListView posts = (AbsListView) open.findViewById(R.id.fragment_posts_for_conversation_list);
        // Only Scene's "Hello Ada" post exists at this point.
        idleUntil("bob's post", () -> posts.getCount() == 1);
        View send = open.findViewById(R.id.create_post_mini_submit);
        assertFalse(send.isEnabled());
        ((TextView) open.findViewById(R.id.create_post_mini_message)).setText("Hi Bob");
        send.performClick();
        idleUntil("two posts", () -> posts.getCount() == 2);
        // The backend lists posts newest first, so the message just sent is at index 0.
        assertEquals("Hi Bob", scene.posts().get(0).getAsJsonObject().get("message").getAsString());
    }

    /** A post the server refuses (the owner closed the group meanwhile) shows the error toast. */
    @Test
    public void postToClosedConversationShowsError() throws Exception {
        Scene scene = new Scene();
        ConversationActivity open = scene.open();
        // mBob is bob's token; as creator he owns the conversation and may close it, and this
        // happens after the screen opened, so the app still lets ada post.
        call(scene.mBackend, "POST", "conversations/" + scene.mConv + "/close", scene.mBob, null);
        ((TextView) open.findViewById(R.id.create_post_mini_message)).setText("Hi Bob");
        open.findViewById(R.id.create_post_mini_submit).performClick();
        // The expected text comes from the app's string resource, so the check holds in any
        // locale.
        String error = open.getString(R.string.new_message_error);
        idleUntil("error toast", () -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A conversation's context menu opens the photo picker; the picked photo is posted. */
    @Test
    public void postPhotos() throws Exception {
        Scene scene = new Scene();
        seedPhoto(scene.mBackend, scene.mAda, Color.RED);
        AbsListView rows = conversations(scene.main());
        idleUntil("one conversation", () -> rows.getCount() == 1);
        // The context item is handed straight to the container fragment, which stands for a long
        // press on row 0 followed by choosing Add photos.
        scene.mMain.getSupportFragmentManager().findFragmentById(R.id.container).onContextItemSelected(contextItem(R.id.action_add_photos, rows, 0));
        CreatePostActivity create = next(scene.mMain, CreatePostActivity.class);
        AbsListView grid = (AbsListView) create.findViewById(R.id.fragment_create_photos_post_grid);
        idleUntil("my photo", () -> grid.getChildCount() == 1);
        View post = create.findViewById(R.id.fragment_create_post_button);
        // The post button stays disabled until a photo is picked; the message is optional.
        assertFalse("nothing picked", post.isEnabled());
        click(grid, 0);
        ((TextView) create.findViewById(R.id.fragment_create_post_message)).setText("Look");
        post.performClick();
        idleUntil("posted", create::isFinishing);
        // Newest first, so index 0 is the photo post rather than bob's earlier message.
        JsonObject posted = scene.posts().get(0).getAsJsonObject();
        assertEquals("single_photo", posted.get("type").getAsString());
        assertEquals("Look", posted.get("message").getAsString());
    }

    /** The composer's album button opens the album picker; the picked album is posted. */
    @Test
    public void postAlbum() throws Exception {
        Scene scene = new Scene();
        seedPhoto(scene.mBackend, scene.mAda, Color.RED);
        // ada has one photo, so index 0 is the one just seeded.
        int photo = call(scene.mBackend, "GET", "me/photos", scene.mAda.mAuthenticationToken, null).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsInt();
        // An album named Summer holding that photo, created over HTTP before the app opens so the
        // picker lists it.
        call(scene.mBackend, "POST", "me/albums", scene.mAda.mAuthenticationToken, "{\"name\":\"Summer\",\"photo_ids\":[" + photo + "]}");
        ConversationActivity open = scene.open();
        open.findViewById(R.id.create_post_mini_albums).performClick();
        CreateAlbumPostActivity create = next(open, CreateAlbumPostActivity.class);
        // The album list is found by type in the whole window, not by id.
        AbsListView albums = StartTest.find(create.getWindow().getDecorView(), AbsListView.class);
        idleUntil("my album", () -> albums.getChildCount() == 1);
        View submit = create.findViewById(R.id.fragment_create_album_post_submit);
        assertFalse("no album picked", submit.isEnabled());
        // Selection is toggled through the row's own selected control, not by an item click on the
        // row.
        albums.getChildAt(0).findViewById(R.id.row_album_selected).performClick();
        ((TextView) create.findViewById(R.id.fragment_create_album_post_message)).setText("Summer!");
        submit.performClick();
        idleUntil("posted", create::isFinishing);
        JsonObject posted = scene.posts().get(0).getAsJsonObject();
        assertEquals("Summer", posted.get("album_name").getAsString());
        assertEquals("Summer!", posted.get("message").getAsString());
    }

    /** A post row opens its comments; the create menu adds a comment, which is listed. */
    @Test
    public void commentOnPost() throws Exception {
        Scene scene = new Scene();
        CommentsForPostActivity comments = scene.comments();
        // writeComment posts "Nice", which the list check below expects.
        CreateCommentForPostActivity create = writeComment(comments);
        idleUntil("commented", create::isFinishing);
        AbsListView list = (AbsListView) comments.findViewById(R.id.fragment_comments_for_post_list);
        // Once the form finishes, the comments list is expected to reload and show the new
        // comment.
        idleUntil("comment listed", () -> list.getChildCount() == 1);
        assertEquals("Nice", ((TextView) list.getChildAt(0).findViewById(R.id.row_post_comment_message)).getText().toString());
    }

    /** A comment screen rebuilt, as on a rotation, still sends the comment to its post. */
    @Test
    public void commentAfterRotation() throws Exception {
        // Only the comments screen is needed, so the Scene is not kept.
        CommentsForPostActivity comments = new Scene().comments();
        Shadows.shadowOf(comments).clickMenuItem(R.id.action_comment_create);
        // next cannot be used because it only calls setup; recreate after setup tears the activity
        // down and rebuilds it from the same intent, as a configuration change would.
        CreateCommentForPostActivity create = Robolectric.buildActivity(CreateCommentForPostActivity.class,
                Shadows.shadowOf(comments).getNextStartedActivity()).setup().recreate().get();
        ((TextView) create.findViewById(R.id.fragment_create_comment_for_post_message)).setText("Nice");
        create.findViewById(R.id.fragment_create_comment_for_post_button).performClick();
        // Finishing is the only signal checked; a refused comment would keep the form open
        // instead.
        idleUntil("commented", create::isFinishing);
    }

    /** A comment the server refuses (the post was deleted meanwhile) shows the form's error. */
    @Test
    public void commentOnDeletedPostShowsError() throws Exception {
        Scene scene = new Scene();
        CommentsForPostActivity comments = scene.comments();
        // Bob deletes his only post (index 0) while the comments screen for it is already open.
        call(scene.mBackend, "DELETE", "posts/" + scene.posts().get(0).getAsJsonObject().get("id"), scene.mBob, null);
        CreateCommentForPostActivity create = writeComment(comments);
        View error = create.findViewById(R.id.fragment_create_comment_for_post_error);
        idleUntil("error shown", () -> error.getVisibility() == View.VISIBLE);
        // On a refused comment the form stays open so the text isn't lost.
        assertFalse(create.isFinishing());
    }

    /** A post's context menu deletes it on the backend and from the list. */
    @Test
    public void deletePost() throws Exception {
        Scene scene = new Scene();
        // Ada's own post goes in over HTTP before opening; being newest, it is row 0 and the one
        // deleted below.
        call(scene.mBackend, "POST", "conversations/" + scene.mConv + "/posts", scene.mAda.mAuthenticationToken, "{\"message\":\"Mine\"}");
        ConversationActivity open = scene.open();
        AbsListView posts = (AbsListView) open.findViewById(R.id.fragment_posts_for_conversation_list);
        idleUntil("two posts", () -> posts.getCount() == 2);
        // The posts fragment is assumed to be the first one the activity's fragment manager holds;
        // the cast fails otherwise.
        PostsForConversationFragment fragment = (PostsForConversationFragment) open.getSupportFragmentManager().getFragments().get(0);
        fragment.onContextItemSelected(contextItem(R.id.action_post_delete, posts, 0));
        idleUntil("one post", () -> posts.getCount() == 1);
        // Checks the backend, not just the list: bob's earlier post is the one left.
        assertEquals(1, scene.posts().size());
        assertEquals("Hello Ada", scene.posts().get(0).getAsJsonObject().get("message").getAsString());
    }

    /** A post's photo and the photos tab open the viewer on the conversation's photos. */
    @Test
    public void viewPhotos() throws Exception {
        Scene scene = new Scene();
        scene.bobPhoto();
        ConversationActivity open = scene.open();
        AbsListView posts = (AbsListView) open.findViewById(R.id.fragment_posts_for_conversation_list);
        // Child count rather than adapter count, since getChildAt below needs the row views
        // attached; row 0 is bob's newer photo post.
        idleUntil("two posts", () -> posts.getChildCount() == 2);
        posts.getChildAt(0).findViewById(R.id.row_conversation_post_photo).performClick();
        NowPlayingActivity viewer = next(open, NowPlayingActivity.class);
        // The viewer's view tree, dumped by describe, must include the photo fragment.
        idleUntil("the photo shown", () -> AppStart.describe(viewer).contains("PhotoFragment"));
        // Robolectric activities run side by side, so the conversation screen is still usable
        // after starting the viewer.
        open.getSupportActionBar().getTabAt(1).select();
        AbsListView grid = (AbsListView) open.findViewById(R.id.fragment_photos_for_conversation_grid);
        idleUntil("one photo", () -> grid.getChildCount() == 1);
        click(grid, 0);
        NowPlayingActivity tabViewer = next(open, NowPlayingActivity.class);
        idleUntil("the photo shown", () -> AppStart.describe(tabViewer).contains("PhotoFragment"));
    }

    /** The settings tab's add-member row opens the contact picker, then the email chooser; the invitation is sent. */
    @Test
    public void inviteToConversation() throws Exception {
        Scene scene = new Scene();
        // One contact, Eve Stone, with a home and a work email; the picker's query filters to her.
        addressBookRow(StructuredName.CONTENT_ITEM_TYPE, null, "Eve", "Stone");
        addressBookRow(Email.CONTENT_ITEM_TYPE, "eve@mail.example", String.valueOf(Email.TYPE_HOME), null);
        addressBookRow(Email.CONTENT_ITEM_TYPE, "eve@work.example", String.valueOf(Email.TYPE_WORK), null);
        ConversationActivity open = scene.open();
        // Settings row 4 is the add-member row.
        click(settings(open), 4);
        ContactPickerActivity picker = next(open, ContactPickerActivity.class);
        AbsListView contacts = (AbsListView) picker.findViewById(R.id.fragment_contact_picker_list);
        ((TextView) picker.findViewById(R.id.fragment_contact_picker_query)).setText("Eve");
        idleUntil("eve listed", () -> contacts.getChildCount() == 1);
        click(contacts, 0);
        ContactMethodChooserActivity chooser = next(picker, ContactMethodChooserActivity.class);
        AbsListView methods = (AbsListView) chooser.findViewById(R.id.fragment_contact_method_chooser_list);
        idleUntil("two emails", () -> methods.getChildCount() == 2);
        // Position 1 is expected to be the work email; the invitation assertion below confirms
        // which one was chosen.
        click(methods, 1);
        // Two invitations: the one Scene's helper made for ada and the new one for Eve.
        idleUntil("invited", () -> call(scene.mBackend, "GET", "conversations/" + scene.mConv + "/invitations", scene.mBob, null)
                .getAsJsonArray().size() == 2);
        // The backend lists invitations newest first, so index 0 is Eve's.
        JsonObject invitation = call(scene.mBackend, "GET", "conversations/" + scene.mConv + "/invitations", scene.mBob, null)
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("eve@work.example", invitation.get("contact_value").getAsString());
        // Choosing a method also finishes the contact picker under the chooser.
        assertTrue(picker.isFinishing());
    }

    /** An invitee opens the conversation's members from its settings and accepts her invitation. */
    @Test
    public void acceptInvitation() throws Exception {
        String backend = startBackend();
        User ada = signUp("ada", "password1");
        String bob = register(backend, "bob");
        // Unlike Scene, ada's invitation is left pending, so she reaches the conversation as an
        // invitee.
        int conv = call(backend, "POST", "me/conversations", bob, "{\"contacts\":[{\"user_id\":\"" + ada.mUserId + "\"}]}").getAsJsonObject().get("id").getAsInt();
        InvitationsForConversationActivity invitations = invitations((MainActivity) AppStart.launch());
        AbsListView list = (AbsListView) invitations.findViewById(R.id.fragment_invitations_for_conversation_list);
        idleUntil("ada's invitation", () -> list.getChildCount() == 1);
        invitations.getSupportFragmentManager().getFragments().get(0).onContextItemSelected(contextItem(R.id.action_accept, list, 0));
        // Acceptance is confirmed on the backend: bob plus ada gives two members.
        idleUntil("accepted", () -> call(backend, "GET", "conversations/" + conv, bob, null).getAsJsonObject().get("member_count").getAsInt() == 2);
        // The row must switch its state label, not show both labels.
        idleUntil("the row accepted", () -> screen(invitations).contains("Accepted") && !screen(invitations).contains("Sent"));
    }

    /** The owner revokes an open invitation from the conversation's members. */
    @Test
    public void revokeInvitation() throws Exception {
        String backend = startBackend();
        User ada = signUp("ada", "password1");
        // Invites an email contact without an account, so the invitation stays open for ada to
        // revoke.
        int conv = call(backend, "POST", "me/conversations", ada.mAuthenticationToken,
                "{\"contacts\":[{\"contact_method\":\"email\",\"contact_value\":\"cy@mail.example\",\"name\":\"Cy\"}]}").getAsJsonObject().get("id").getAsInt();
        InvitationsForConversationActivity invitations = invitations((MainActivity) AppStart.launch());
        AbsListView list = (AbsListView) invitations.findViewById(R.id.fragment_invitations_for_conversation_list);
        idleUntil("cy's invitation", () -> list.getChildCount() == 1);
        assertTrue(AppStart.describe(invitations).contains("cy@mail.example"));
        invitations.getSupportFragmentManager().getFragments().get(0).onContextItemSelected(contextItem(R.id.action_revoke, list, 0));
        // A revoked invitation leaves the list, but the backend keeps it with state "revoked".
        idleUntil("revoked", () -> list.getCount() == 0);
        assertEquals("revoked", call(backend, "GET", "conversations/" + conv + "/invitations", ada.mAuthenticationToken, null)
                .getAsJsonArray().get(0).getAsJsonObject().get("state").getAsString());
    }

    /** The settings tab's name row opens the rename form (no saving an empty name); the new name is stored. */
    @Test
    public void renameConversation() throws Exception {
        Scene scene = new Scene();
        ConversationActivity open = scene.open();
        // Settings row 1 is the conversation name.
        click(settings(open), 1);
        EditConversationNameActivity rename = next(open, EditConversationNameActivity.class);
        TextView name = (TextView) rename.findViewById(R.id.fragment_edit_conversation_name_edit);
        View save = rename.findViewById(R.id.form_submission_submit);
        // Clearing the name must disable saving.
        name.setText("");
        assertFalse(save.isEnabled());
        name.setText("Family");
        save.performClick();
        idleUntil("renamed", rename::isFinishing);
        // Read with bob's token; the rename is visible to other members.
        assertEquals("Family", call(scene.mBackend, "GET", "conversations/" + scene.mConv, scene.mBob, null).getAsJsonObject().get("name").getAsString());
    }

    /** A member's settings action button, confirmed, leaves the conversation. */
    @Test
    public void leaveConversation() throws Exception {
        Scene scene = new Scene();
        ConversationActivity open = scene.open();
        // In Scene, ada is a member and not the owner, so the button offers to leave.
        confirm(open, "Leave this group?");
        idleUntil("left", open::isFinishing);
        // Only bob, the owner, remains.
        assertEquals(1, call(scene.mBackend, "GET", "conversations/" + scene.mConv, scene.mBob, null).getAsJsonObject().get("member_count").getAsInt());
    }

    /** The owner's settings action button, confirmed, closes the conversation; it then offers to leave. */
    @Test
    public void closeConversation() throws Exception {
        String backend = startBackend();
        User ada = signUp("ada", "password1");
        // With no contacts, ada is the owner and sole member, so the button offers to close.
        int conv = call(backend, "POST", "me/conversations", ada.mAuthenticationToken, "{\"contacts\":[]}").getAsJsonObject().get("id").getAsInt();
        ConversationActivity open = open((MainActivity) AppStart.launch());
        confirm(open, "Close this group?");
        TextView action = (TextView) open.findViewById(R.id.form_submission_submit);
        // After closing, the activity stays open and the same button switches to the leave text.
        idleUntil("closed", () -> action.getText().toString().equals(open.getString(R.string.row_conversation_setting_action_leave_group)));
        assertTrue(call(backend, "GET", "conversations/" + conv, ada.mAuthenticationToken, null).getAsJsonObject().get("is_closed").getAsBoolean());
    }

    /** A leave the server refuses (the invitation was revoked meanwhile) shows the server's message. */
    @Test
    public void leaveFailureShowsServerMessage() throws Exception {
        String backend = startBackend();
        User ada = signUp("ada", "password1");
        String bob = register(backend, "bob");
        int conv = call(backend, "POST", "me/conversations", bob, "{\"contacts\":[{\"user_id\":\"" + ada.mUserId + "\"}]}").getAsJsonObject().get("id").getAsInt();
        // Ada opens the conversation while her invitation is still pending.
        ConversationActivity open = open((MainActivity) AppStart.launch());
        JsonElement invitation = call(backend, "GET", "conversations/" + conv + "/invitations", bob, null).getAsJsonArray().get(0).getAsJsonObject().get("id");
        // Bob deletes that pending invitation, so the backend refuses ada's later leave request.
        call(backend, "DELETE", "conversation_invitations/" + invitation, bob, null);
        confirm(open, "Leave this group?");
        TextView error = (TextView) open.findViewById(R.id.form_submission_error);
        // The server's error text is shown verbatim in the form's error view, and the screen stays
        // open.
        idleUntil("error shown", () -> "No such conversation".equals(error.getText().toString()) && error.getVisibility() == View.VISIBLE);
        assertFalse(open.isFinishing());
    }

    /** Ada signed in; bob's conversation with her, holding his message; the app launched. */
    private static class Scene {
        /**
         * Fields initialise in declaration order: the backend must be started before signUp and
         * register use it, and both users must exist before the conversation.
         */
        final String mBackend = startBackend();
        final User mAda = signUp("ada", "password1");
        final String mBob = register(mBackend, "bob");
        /**
         * Created by bob and accepted by ada, so both are members.
         */
        final int mConv = conversation(mBackend, mBob, mAda);
        /**
         * Null until main() launches the app, so tests can seed more data first.
         */
        MainActivity mMain;

        Scene() throws Exception {
            // Runs after every field initialiser, so mConv already exists when bob posts.
            call(mBackend, "POST", "conversations/" + mConv + "/posts", mBob, "{\"message\":\"Hello Ada\"}");
        }

        /** Launches the app on first use. */
        MainActivity main() throws Exception {
            if (mMain == null) {
                mMain = (MainActivity) AppStart.launch();
            }
            return mMain;
        }

        /** A photo of bob's, posted by him to the conversation; returns its id. */
        int bobPhoto() throws Exception {
            // seedPhoto takes a User, so a bare one is built carrying only bob's token.
            User bob = new User();
            bob.mAuthenticationToken = mBob;
            seedPhoto(mBackend, bob, Color.GREEN);
            // Bob has only this photo, so index 0 is its id.
            int photo = call(mBackend, "GET", "me/photos", mBob, null).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsInt();
            // Posting the photo id makes it a second post and puts it in the conversation's
            // photos.
            call(mBackend, "POST", "conversations/" + mConv + "/posts", mBob, "{\"photo_ids\":[" + photo + "]}");
            return photo;
        }

        ConversationActivity open() throws Exception {
            // Qualified because this no-argument open() hides the outer open(MainActivity) by
            // name, so an unqualified call would not compile.
            return ConversationJobsTest.open(main());
        }

        /** Taps bob's post in the open conversation. */
        CommentsForPostActivity comments() throws Exception {
            ConversationActivity open = open();
            AbsListView posts = (AbsListView) open.findViewById(R.id.fragment_posts_for_conversation_list);
            // Bob's post must be attached as row 0 before it is clicked.
            idleUntil("bob's post", () -> posts.getChildCount() == 1);
            click(posts, 0);
            return next(open, CommentsForPostActivity.class);
        }

        com.google.gson.JsonArray posts() throws Exception {
            // Read with bob's token; the result is newest first.
            return call(mBackend, "GET", "conversations/" + mConv + "/posts", mBob, null).getAsJsonArray();
        }
    }

    /** Opens the drawer's Groups row; returns the conversations list. */
    private static AbsListView conversations(MainActivity main) throws Exception {
        ListView drawer = StartTest.find(main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView(), ListView.class);
        // Drawer row 3 is Groups, as checked in listConversationsWithUnreadBadge.
        click(drawer, 3);
        // The container's fragment is swapped asynchronously, so the test waits for both the new
        // fragment and its created view.
        idleUntil("conversations", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ConversationsFragment
                && main.getSupportFragmentManager().findFragmentById(R.id.container).getView() != null);
        return StartTest.find(main.getSupportFragmentManager().findFragmentById(R.id.container).getView(), AbsListView.class);
    }

    /** The Groups list's create menu: the new message screen, once it lists bob. */
    private static NewMessageActivity compose(MainActivity main) throws Exception {
        conversations(main);
        // The create item belongs to the Groups list's menu, so conversations runs first.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_conversation_create);
        NewMessageActivity compose = next(main, NewMessageActivity.class);
        AbsListView people = (AbsListView) compose.findViewById(R.id.fragment_new_message_list);
        // Waits for the people list to load, so callers can click row 0 as bob.
        idleUntil("bob listed", () -> people.getChildCount() == 1);
        return compose;
    }

    /** Taps the only conversation in the drawer's Groups list. */
    private static ConversationActivity open(MainActivity main) throws Exception {
        AbsListView rows = conversations(main);
        // Each caller's setup leaves exactly one conversation, so row 0 is it.
        idleUntil("one conversation", () -> rows.getChildCount() == 1);
        click(rows, 0);
        return next(main, ConversationActivity.class);
    }

    /** The settings tab of an open conversation; returns its list once its rows are shown. */
    private static AbsListView settings(ConversationActivity open) throws Exception {
        // Tab 2 is the settings tab.
        open.getSupportActionBar().getTabAt(2).select();
        AbsListView list = (AbsListView) open.findViewById(R.id.fragment_settings_for_conversation_list);
        // getChildCount counts only attached rows, so the wait ends once at least four rows are
        // laid out.
        idleUntil("settings", () -> list.getChildCount() >= 4);
        return list;
    }

    /** The members row of the only conversation's settings. */
    private static InvitationsForConversationActivity invitations(MainActivity main) throws Exception {
        ConversationActivity open = open(main);
        // Settings row 3 is the members row.
        click(settings(open), 3);
        return next(open, InvitationsForConversationActivity.class);
    }

    /** Taps the settings tab's action button and accepts the confirmation showing the message. */
    private static void confirm(ConversationActivity open, String message) throws Exception {
        settings(open);
        // The same action button leaves or closes, depending on whether the user owns the
        // conversation.
        open.findViewById(R.id.form_submission_submit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Asserting the message checks which of the two actions the button offered before
        // accepting it.
        assertEquals(message, ((TextView) dialog.findViewById(R.id.dialog_confirm_delete_message)).getText().toString());
        dialog.findViewById(R.id.dialog_confirm_delete_accept).performClick();
    }

    /** The comments screen's create menu, a comment written and sent. */
    private static CreateCommentForPostActivity writeComment(CommentsForPostActivity comments) {
        Shadows.shadowOf(comments).clickMenuItem(R.id.action_comment_create);
        CreateCommentForPostActivity create = next(comments, CreateCommentForPostActivity.class);
        ((TextView) create.findViewById(R.id.fragment_create_comment_for_post_message)).setText("Nice");
        create.findViewById(R.id.fragment_create_comment_for_post_button).performClick();
        return create;
    }

    /**
     * Clicks by child view, so position doubles as a child index; this holds only while the list
     * is scrolled to the top.
     */
    private static void click(AbsListView list, int position) {
        // The row id comes from the adapter, as a real tap would supply it.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** A context menu item for a list row, as the platform hands it to the fragment. */
    private static MenuItem contextItem(int id, AbsListView list, int position) {
        // Built from the same row view, position and adapter id a long press would give.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // RoboMenuItem carries only the id, so getMenuInfo is overridden to hand the fragment the
        // row it acted on.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    /** Follows the activity the given one started, as the system would. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue; a missing start gives null and
        // fails on the next line.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume so its views exist.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Registers another user on the backend over HTTP, as another device would; returns its token. */
    private static String register(String backend, String name) throws Exception {
        return call(backend, "POST", "registration", null, "{\"username\":\"" + name + "\",\"email\":\"" + name
                + "@mail.example\",\"name\":\"" + name + "\",\"password\":\"password1\"}").getAsJsonObject().get("authentication_token").getAsString();
    }

    /** A conversation the owner starts with the user, who accepts its invitation; returns its id. */
    private static int conversation(String backend, String owner, User user) throws Exception {
        // The conversation has one contact, so its invitation list holds only that user's
        // invitation.
        int id = call(backend, "POST", "me/conversations", owner, "{\"contacts\":[{\"user_id\":\"" + user.mUserId + "\"}]}")
                .getAsJsonObject().get("id").getAsInt();
        String token = call(backend, "GET", "conversations/" + id + "/invitations", owner, null).getAsJsonArray().get(0)
                .getAsJsonObject().get("token").getAsString();
        // The invitee accepts with her own token, using the invitation's token in the path.
        call(backend, "POST", "conversation_invitations/" + token + "/accept", user.mAuthenticationToken, null);
        return id;
    }

    /** One call to the backend over HTTP, as another device would make it; fails unless answered 200. */
    private static JsonElement call(String backend, String method, String path, String token, String body) {
        try {
            // The JSON content type is sent on every request, even those without a body.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(backend + "/" + path)).header("Content-Type", "application/json")
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            // Registration passes no token, so the header is added only when one is given.
            if (token != null) {
                request.header("X-User-Token", token);
            }
            // A new HttpClient is built per call, so nothing is shared between requests.
            HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
            // The response body is the failure message, so a refused request shows the server's
            // reason.
            assertEquals(response.body(), 200, response.statusCode());
            return JsonParser.parseString(response.body());
        } catch (java.io.IOException | InterruptedException e) {
            // Checked failures become an AssertionError, so call needs no throws clause.
            throw new AssertionError(e);
        }
    }
}
