/*
 * Drives the app's album screens end to end under Robolectric. Each test seeds a signed-up user's
 * photos and albums on the backend, launches the app, works its menus, lists, pickers and dialogs,
 * then checks both the screen and the backend's JSON. openAlbums must run first in every test: it
 * starts the backend and sets mBackend and mUser, which call and album use for each request, and
 * mMain, which the menu clicks and next read. Each started activity is taken from a shadow's
 * started-intent list and built by next, so the test makes every move between screens itself.
 * idleUntil covers the app's asynchronous loads.
 */
package io.heirloom.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.support.v4.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import io.heirloom.app.activities.AddPhotosForAlbumPhotoPickerActivity;
import io.heirloom.app.activities.ConversationPickerActivity;
import io.heirloom.app.activities.CreateAlbumActivity;
import io.heirloom.app.activities.CreateAlbumPostActivity;
import io.heirloom.app.activities.EditAlbumActivity;
import io.heirloom.app.activities.PhotosForAlbumActivity;
import io.heirloom.app.activities.SetCoverArtForAlbumPhotoPickerActivity;
import io.heirloom.app.authentication.User;
import io.heirloom.app.fragments.AlbumsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The album jobs, each run from the launcher against the backend replacement. */
public class AlbumJobsTest extends Host {

    /**
     * Base URL of the backend started by openAlbums; call prefixes every path with it.
     */
    private String mBackend;
    /**
     * The user signed up in openAlbums; its token goes in the X-User-Token header of every call.
     */
    private User mUser;
    /**
     * The launched main activity, set by openAlbums; the Albums menu items are clicked on its
     * shadow.
     */
    private MainActivity mMain;

    /** Albums menu "New Album", two photos picked, a name typed, "Create": the album is stored and listed. */
    @Test
    public void createAnAlbumWithANameAndPickedPhotos() throws Exception {
        // Two seeded photos and no albums, so the new album can take both.
        openAlbums(2);
        Shadows.shadowOf(mMain).clickMenuItem(R.id.action_album_create);
        // Checks that the menu click started the new album screen and builds it from that intent.
        Activity create = next(mMain, CreateAlbumActivity.class);
        AbsListView grid = list(create);
        // The photos load asynchronously, so the grid is polled until both rows exist before any
        // tap.
        idleUntil("two photos to pick", () -> grid.getCount() == 2);
        click(grid, 0);
        click(grid, 1);
        ((EditText) create.findViewById(R.id.fragment_create_album_name)).setText("Trip");
        // The name and both picks are in place by now, so the submit button is enabled.
        create.findViewById(R.id.form_submission_submit).performClick();
        // The screen finishing is the sign that the backend accepted the album.
        idleUntil("the album created", create::isFinishing);
        // Only one album exists, so position 0 is the new one.
        JsonElement album = call("GET", "/me/albums", null).getAsJsonArray().get(0);
        assertEquals("Trip", album.getAsJsonObject().get("name").getAsString());
        assertEquals(2, album.getAsJsonObject().get("photo_count").getAsInt());
        // The albums list is back in view after the new album screen closes; the test waits for it
        // to refresh.
        idleUntil("the album listed", () -> screen(mMain).contains("Trip"));
    }

    /** The drawer's Albums row lists the albums stored on the backend with their photo counts. */
    @Test
    public void browseAlbums() throws Exception {
        // Each seeded album gets all three photos, so the "3" on screen is the photo count shown
        // with each row.
        openAlbums(3, "Trip", "Home");
        String shown = screen(mMain);
        assertTrue(shown, shown.contains("Trip") && shown.contains("Home") && shown.contains("3"));
    }

    /** A tap on an album row opens it, titled with its name, showing its photos. */
    @Test
    public void openAnAlbumAndSeeItsPhotos() throws Exception {
        openAlbums(2, "Trip", "Home");
        // Row 0 is "Home", the album posted second, as the title check below expects.
        click(list(mMain), 0);
        // The cast lets the test read the support action bar title below.
        PhotosForAlbumActivity album = (PhotosForAlbumActivity) next(mMain, PhotosForAlbumActivity.class);
        AbsListView grid = list(album);
        // Both seeded photos went into every album, so the opened album shows two.
        idleUntil("the album's two photos", () -> grid.getCount() == 2);
        assertEquals("Home", album.getSupportActionBar().getTitle().toString());
    }

    /** Albums menu "Select", an album ticked, "Edit", a new name saved: the album is renamed. */
    @Test
    public void renameAnAlbum() throws Exception {
        openAlbums(1, "Trip");
        // Select mode is what shows the rows' selection boxes that tick needs.
        Shadows.shadowOf(mMain).clickMenuItem(R.id.action_albums_enable_multi_click);
        tick(list(mMain), 0);
        Shadows.shadowOf(mMain).clickMenuItem(R.id.action_edit);
        Activity edit = next(mMain, EditAlbumActivity.class);
        EditText name = edit.findViewById(R.id.fragment_edit_album_name);
        // The edit screen opens with the album's current name filled in.
        assertEquals("Trip", name.getText().toString());
        name.setText("Holiday");
        edit.findViewById(R.id.fragment_edit_album_button).performClick();
        // Finishing only after the save request, so the backend check below sees the new name.
        idleUntil("the album renamed", edit::isFinishing);
        assertEquals("Holiday", album(0).get("name").getAsString());
        idleUntil("the new name listed", () -> screen(mMain).contains("Holiday"));
    }

    /** An album row's context menu "Set Cover Photo", a photo tapped: it becomes the album's cover. */
    @Test
    public void setAnAlbumsCover() throws Exception {
        // Both seeded photos are in the album, so the picker below has two to choose from.
        AlbumsFragment albums = openAlbums(2, "Trip");
        // The cover's id before the change; the assertion at the end needs it to differ.
        int cover = album(0).getAsJsonObject("cover_photo").get("id").getAsInt();
        // Drives the context menu handler directly for row 0, as a long press then a menu choice
        // would.
        contextItem(albums, R.id.action_set_cover_art, 0);
        Activity picker = next(mMain, SetCoverArtForAlbumPhotoPickerActivity.class);
        AbsListView grid = list(picker);
        idleUntil("the album's photos", () -> grid.getCount() == 2);
        // Position 1 is taken as a photo other than the current cover, hence the inequality check
        // below.
        click(grid, 1);
        idleUntil("the cover set", picker::isFinishing);
        // Read fresh from the backend, since album fetches the list on every call.
        assertNotEquals(cover, album(0).getAsJsonObject("cover_photo").get("id").getAsInt());
    }

    /** An album row's context menu "Add Photos", a new photo ticked and added: the album holds it. */
    @Test
    public void addPhotosToAnAlbum() throws Exception {
        // The album starts with the one seeded photo.
        AlbumsFragment albums = openAlbums(1, "Trip");
        // Seeded after the album exists, so this photo is in the library but not in the album; the
        // picker then lists both.
        seedPhoto(mBackend, mUser, Color.GREEN);
        contextItem(albums, R.id.action_add_photos, 0);
        Activity picker = next(mMain, AddPhotosForAlbumPhotoPickerActivity.class);
        AbsListView grid = list(picker);
        idleUntil("both photos to pick", () -> grid.getCount() == 2);
        // Position 0 is taken as the new photo; photo_count rising from 1 to 2 confirms it was
        // added.
        click(grid, 0);
        picker.findViewById(R.id.fragment_photo_picker_action_button).performClick();
        idleUntil("the photo added", picker::isFinishing);
        // The toast text is the app's confirmation that the add succeeded.
        assertEquals("Photo added to album", ShadowToast.getTextOfLatestToast());
        assertEquals(2, album(0).get("photo_count").getAsInt());
    }

    /** In an opened album, "Select", a photo ticked, "Remove": the album keeps the other photo. */
    @Test
    public void removePhotosFromAnAlbum() throws Exception {
        openAlbums(2, "Trip");
        click(list(mMain), 0);
        Activity album = next(mMain, PhotosForAlbumActivity.class);
        AbsListView grid = list(album);
        idleUntil("the album's two photos", () -> grid.getCount() == 2);
        // In the album screen the select item and the remove item live on that activity's own
        // menu, not on mMain.
        Shadows.shadowOf(album).clickMenuItem(R.id.action_album_enable_multi_click);
        // In select mode a tap toggles the photo's selection instead of opening it.
        click(grid, 0);
        Shadows.shadowOf(album).clickMenuItem(R.id.action_album_remove_photos);
        // The grid dropping to one row shows the removal reached the screen; the backend is
        // checked next.
        idleUntil("one photo left in the grid", () -> grid.getCount() == 1);
        assertEquals(1, album(0).get("photo_count").getAsInt());
    }

    /** Albums menu "Select", an album ticked, "Delete", confirmed: the album is gone. */
    @Test
    public void deleteAlbums() throws Exception {
        // Two albums; row 0 is "Home", so "Trip" is the one left.
        openAlbums(1, "Trip", "Home");
        Shadows.shadowOf(mMain).clickMenuItem(R.id.action_albums_enable_multi_click);
        tick(list(mMain), 0);
        Shadows.shadowOf(mMain).clickMenuItem(R.id.action_album_delete);
        // The confirmation is the last dialog shown; nothing is deleted until its accept button is
        // pressed.
        Dialog confirm = ShadowDialog.getLatestDialog();
        // With one album ticked the message is singular; compare the plural case in
        // deleteSeveralAndDontAskAgain.
        assertEquals("Delete this album?", ((TextView) confirm.findViewById(R.id.dialog_confirm_delete_message)).getText().toString());
        confirm.findViewById(R.id.dialog_confirm_delete_accept).performClick();
        // list(mMain) is looked up again on each check rather than held.
        idleUntil("one album listed", () -> list(mMain).getCount() == 1);
        JsonArray left = call("GET", "/me/albums", null).getAsJsonArray();
        assertEquals(1, left.size());
        assertEquals("Trip", left.get(0).getAsJsonObject().get("name").getAsString());
    }

    /** An album row's context menu "Share to Group", a conversation picked, a message posted: the album post is stored. */
    @Test
    public void shareAnAlbumToAConversation() throws Exception {
        AlbumsFragment albums = openAlbums(1, "Trip");
        // A conversation with no contacts, made straight on the backend; its id is needed to read
        // its posts at the end.
        int conversation = call("POST", "/me/conversations", "{\"contacts\":[]}").getAsJsonObject().get("id").getAsInt();
        contextItem(albums, R.id.action_share_to_group, 0);
        Activity picker = next(mMain, ConversationPickerActivity.class);
        AbsListView conversations = list(picker);
        // The created conversation is the only one, so the picker waits for exactly one row.
        idleUntil("the conversation to pick", () -> conversations.getCount() == 1);
        click(conversations, 0);
        idleUntil("the picker closed", picker::isFinishing);
        // The post screen's start is read from the main activity's started intents.
        Activity post = next(mMain, CreateAlbumPostActivity.class);
        ((EditText) post.findViewById(R.id.fragment_create_album_post_message)).setText("Our trip");
        post.findViewById(R.id.fragment_create_album_post_submit).performClick();
        idleUntil("the post created", post::isFinishing);
        // The new post is the conversation's only post, so position 0 holds it.
        JsonObject stored = call("GET", "/conversations/" + conversation + "/posts", null).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("album", stored.get("type").getAsString());
        assertEquals("Trip", stored.get("album_name").getAsString());
        assertEquals("Our trip", stored.get("message").getAsString());
    }

    /** "Create" stays off until a name is typed and a photo picked; a name left empty shows "Required". */
    @Test
    public void createNeedsANameAndAPhoto() throws Exception {
        // One photo is enough; the test is about the button state, not the album.
        openAlbums(1);
        Shadows.shadowOf(mMain).clickMenuItem(R.id.action_album_create);
        Activity create = next(mMain, CreateAlbumActivity.class);
        AbsListView grid = list(create);
        idleUntil("the photo to pick", () -> grid.getCount() == 1);
        EditText name = create.findViewById(R.id.fragment_create_album_name);
        View submit = create.findViewById(R.id.form_submission_submit);
        name.setText("Trip");
        // A name alone is not enough: with no photo picked, Create stays off.
        assertFalse(submit.isEnabled());
        click(grid, 0);
        // Name and one picked photo together turn Create on.
        assertTrue(submit.isEnabled());
        // The field is focused, emptied and then left: the sequence after which the test expects
        // "Required" on it.
        name.requestFocus();
        name.setText("");
        name.clearFocus();
        assertEquals("Required", name.getError().toString());
        // Emptying the name turns Create back off even though a photo is still picked.
        assertFalse(submit.isEnabled());
    }

    /** A photo picked before the new album screen is left and shown again stays picked. */
    @Test
    public void aPickedPhotoSurvivesARestart() throws Exception {
        openAlbums(2);
        Shadows.shadowOf(mMain).clickMenuItem(R.id.action_album_create);
        // Built here instead of through next so the test keeps the controller and can drive the
        // screen's lifecycle.
        ActivityController<CreateAlbumActivity> controller = Robolectric.buildActivity(CreateAlbumActivity.class,
                Shadows.shadowOf(mMain).getNextStartedActivity()).setup();
        Activity create = controller.get();
        AbsListView grid = list(create);
        idleUntil("two photos to pick", () -> grid.getCount() == 2);
        click(grid, 0);
        // Takes the screen through pause, stop, restart and resume, as leaving it and coming back
        // would; the pick made before must still count.
        controller.pause().stop().restart().resume();
        ((EditText) create.findViewById(R.id.fragment_create_album_name)).setText("Trip");
        create.findViewById(R.id.form_submission_submit).performClick();
        idleUntil("the album created", create::isFinishing);
        // Only the one photo picked before the restart is in the album.
        assertEquals(1, call("GET", "/me/albums", null).getAsJsonArray().get(0).getAsJsonObject().get("photo_count").getAsInt());
    }

    /** With no albums, a tap on "No albums yet" opens the new album screen. */
    @Test
    public void theEmptyAlbumsListOpensNewAlbum() throws Exception {
        // No photos and no albums, so openAlbums waits for zero rows and the empty view takes
        // their place.
        openAlbums(0);
        View empty = mMain.findViewById(R.id.fragment_albums_empty);
        // The empty view is visible only once the albums list has loaded with nothing in it.
        idleUntil("the empty list", empty::isShown);
        empty.performClick();
        // Asserts the tap started the new album screen; the built activity is not used further.
        next(mMain, CreateAlbumActivity.class);
    }

    /** An emptied name shows "Required" and turns "Save" off; a name the backend refuses shows the error line. */
    @Test
    public void renameChecksTheName() throws Exception {
        // Edit is reached here through the row's context menu, where renameAnAlbum goes through
        // select mode.
        AlbumsFragment albums = openAlbums(1, "Trip");
        contextItem(albums, R.id.action_edit, 0);
        Activity edit = next(mMain, EditAlbumActivity.class);
        EditText name = edit.findViewById(R.id.fragment_edit_album_name);
        View save = edit.findViewById(R.id.fragment_edit_album_button);
        name.requestFocus();
        name.setText("");
        name.clearFocus();
        assertEquals("Required", name.getError().toString());
        assertFalse(save.isEnabled());
        // A single space passes the empty check, so Save can be pressed, but the backend refuses
        // it.
        name.setText(" ");
        save.performClick();
        View error = edit.findViewById(R.id.fragment_edit_album_error);
        // The error line appears after the refused request returns.
        idleUntil("the error shown", error::isShown);
        assertFalse(edit.isFinishing());
        // The refused rename leaves the stored name as it was.
        assertEquals("Trip", album(0).get("name").getAsString());
    }

    /** Two albums ask "Delete these albums?"; with "don't ask again" ticked the next delete asks nothing. */
    @Test
    public void deleteSeveralAndDontAskAgain() throws Exception {
        // Three albums with one photo each; rows 0 and 1 are ticked, leaving one.
        openAlbums(1, "Trip", "Home", "Work");
        Shadows.shadowOf(mMain).clickMenuItem(R.id.action_albums_enable_multi_click);
        tick(list(mMain), 0);
        tick(list(mMain), 1);
        // The plural delete item, used when more than one album is ticked; the dialog message
        // below differs from the single case.
        Shadows.shadowOf(mMain).clickMenuItem(R.id.action_albums_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete these albums?", ((TextView) confirm.findViewById(R.id.dialog_confirm_delete_message)).getText().toString());
        // Ticks the dialog's "don't ask again" box before accepting.
        confirm.findViewById(R.id.dialog_confirm_delete_show_again).performClick();
        confirm.findViewById(R.id.dialog_confirm_delete_accept).performClick();
        idleUntil("one album listed", () -> list(mMain).getCount() == 1);
        Shadows.shadowOf(mMain).clickMenuItem(R.id.action_albums_enable_multi_click);
        tick(list(mMain), 0);
        Shadows.shadowOf(mMain).clickMenuItem(R.id.action_album_delete);
        // The latest dialog is still the first one, so this second delete showed no new
        // confirmation.
        assertEquals(confirm, ShadowDialog.getLatestDialog());
        idleUntil("no album listed", () -> list(mMain).getCount() == 0);
        // All three albums are gone from the backend: two by the first delete, one by the second.
        assertEquals(0, call("GET", "/me/albums", null).getAsJsonArray().size());
    }

    /**
     * Starts a fresh backend and user, seeds photos and albums, launches the app and opens the
     * Albums screen; returns the fragment once its list holds one row per name.
     */
    private AlbumsFragment openAlbums(int photos, String... names) throws Exception {
        mBackend = startBackend();
        mUser = signUp("ada", "password1");
        for (int i = 0; i < photos; i++) {
            // Each photo gets its own colour, e.g. i = 0 gives rgb(0,100,200) and i = 1 gives
            // rgb(40,100,200).
            seedPhoto(mBackend, mUser, Color.rgb(40 * i, 100, 200));
        }
        JsonArray ids = new JsonArray();
        // Collects every photo id in the library, so each seeded album holds all the seeded photos
        // and its photo_count equals photos.
        call("GET", "/me/photos", null).getAsJsonArray().forEach(p -> ids.add(p.getAsJsonObject().get("id")));
        for (String name : names) {
            // Builds a body of the form {"name":"Trip","photo_ids":[...]} by concatenation; the
            // name goes in as given.
            call("POST", "/me/albums", "{\"name\":\"" + name + "\",\"photo_ids\":" + ids + "}");
        }
        // Albums are stored before launch, so the first load of the Albums screen already sees
        // them.
        mMain = (MainActivity) AppStart.launch();
        AbsListView drawer = list(mMain.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView());
        // Position 2 of the navigation drawer is taken as the Albums row; the wait below confirms
        // the Albums fragment came up.
        click(drawer, 2);
        idleUntil("the albums screen", () -> mMain.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AlbumsFragment);
        AlbumsFragment albums = (AlbumsFragment) mMain.getSupportFragmentManager().findFragmentById(R.id.container);
        AbsListView rows = list(albums.getView());
        // Waits for as many rows as names; with no names it waits for an empty list.
        idleUntil("the albums listed", () -> rows.getCount() == names.length);
        return albums;
    }

    /**
     * Sends one JSON request as mUser to mBackend, so it works only after openAlbums; any status
     * but 200 fails the test with the response body as the message.
     */
    private JsonElement call(String method, String path, String body) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(mBackend + path))
                .header("X-User-Token", mUser.mAuthenticationToken).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(response.body(), 200, response.statusCode());
        return JsonParser.parseString(response.body());
    }

    /**
     * Fetches the list anew on each call, so every read reflects the backend's current state.
     */
    private JsonObject album(int position) throws Exception {
        return call("GET", "/me/albums", null).getAsJsonArray().get(position).getAsJsonObject();
    }

    /**
     * Feeds a context menu choice straight to the fragment's handler for the row at position.
     */
    private static void contextItem(Fragment fragment, int id, int position) {
        // Only the position is set; the target view is null and the id 0, so the handler must work
        // from the position.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
        // RoboMenuItem carries only the item id, so getMenuInfo is overridden to hand over the
        // row's menu info as a real long press would.
        fragment.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /**
     * Finds the first list view in the activity's whole window.
     */
    private static AbsListView list(Activity activity) {
        return list(activity.getWindow().getDecorView());
    }

    private static AbsListView list(View view) {
        // StartTest.find searches the view tree for a view of the given type.
        return StartTest.find(view, AbsListView.class);
    }

    private static void click(AbsListView list, int position) {
        // getChildAt takes an on-screen child index, so the position is shifted by the first
        // visible row: position 3 with row 2 first visible is child 1.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getAdapter().getItemId(position));
    }

    /** Ticks an album row's selection box, shown in select mode. */
    private static void tick(AbsListView list, int position) throws InterruptedException {
        // The box is shown only in select mode and after the list redraws, so the test waits for
        // it before clicking.
        idleUntil("the selection boxes", () -> list.getChildAt(position).findViewById(R.id.row_album_selected).isShown());
        list.getChildAt(position).findViewById(R.id.row_album_selected).performClick();
    }

    /**
     * Consumes from's next started intent, asserts it targets expected, then builds and sets up
     * that activity from it.
     */
    private static Activity next(Activity from, Class<? extends Activity> expected) throws Exception {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        Activity started = Robolectric.buildActivity(expected, next).setup().get();
        // The condition holds at once; idleUntil is called for its pass over the main looper after
        // setup.
        idleUntil("the screen shown", () -> true);
        return started;
    }
}
