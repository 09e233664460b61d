/*
 * Runs the app's photo features end to end under Robolectric against a backend started fresh for
 * each test, then checks both what the screens show and what the backend holds. Most tests begin
 * with launchWith, which signs a user up, seeds that user's photos over HTTP and launches the main
 * screen. Helpers then open the Photos grid from the drawer, pick rows, open the full-screen
 * viewer and wait for dialogs. Backend state is read back with http and call, and their JSON
 * answers are picked apart only by the regular expressions in id and count. The static fields
 * carry the backend address and the second user from the setup helpers to the assertions that need
 * them.
 */
package io.heirloom.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import io.heirloom.app.activities.CaptureActivity;
import io.heirloom.app.activities.EditPhotoActivity;
import io.heirloom.app.activities.MetadataActivity;
import io.heirloom.app.activities.NowPlayingActivity;
import io.heirloom.app.authentication.User;
import io.heirloom.app.fragments.PhotosFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Unqualified helpers such as startBackend, signUp, seedPhoto, idleUntil, nextActivity, started,
 * shown, screen and app are neither declared nor imported here, so they come from Host or its
 * supertypes.
 */
public class PhotoJobsTest extends Host {

    /**
     * Base URL of the backend the current test started; call prefixes every path with it and a
     * slash, so launchWith or bobsPhotoViewer must set it before any http or call.
     */
    private static String sBackend;
    /**
     * The second user exists only on the backend. Only its authentication token is filled in, and
     * call uses it to act as that user.
     */
    private static User sBob;
    /**
     * Id of the second user's seeded photo, as the digits that id cuts from the JSON; it is
     * spliced unquoted into photo_ids arrays.
     */
    private static String sBobsPhoto;

    /** The drawer's Photos row shows my photos page by page; pulling to refresh brings a new one. */
    @Test
    public void browsePhotos() throws Exception {
        MainActivity main = launchWith(26);
        PhotosFragment photos = photos(main);
        AbsListView grid = grid(photos);
        idleUntil("26 photos from two pages", () -> grid.getCount() == 26);
        // Seeds a 27th photo straight on the backend for the signed-in user; the grid cannot show
        // it until it reloads.
        seedPhoto(sBackend, user(), Color.GREEN);
        // Calls the refresh callback directly, in place of the pull gesture.
        photos.onRefresh();
        idleUntil("the new photo", () -> grid.getCount() == 27);
    }

    /** Tapping a photo opens it full screen at that photo; a swipe shows the next one. */
    @Test
    public void viewAndSwipe() throws Exception {
        MainActivity main = launchWith(3);
        AbsListView grid = grid(photos(main));
        // Taps position 1, the second photo, passing the child view and the adapter's id just as a
        // real tap does.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        ViewPager pager = (ViewPager) nextActivity(main).findViewById(R.id.activity_now_playing_pager);
        // The pager must hold all three photos and be opened at index 1, the tapped one.
        idleUntil("the tapped photo", () -> pager.getAdapter().getCount() == 3 && pager.getCurrentItem() == 1);
        // The swipe is made by moving the pager to index 2 in code.
        pager.setCurrentItem(2);
        idleUntil("the next photo", () -> pager.getCurrentItem() == 2);
    }

    /** Several photos picked in the grid, then one by its context menu, go out as a link in a text share. */
    @Test
    public void shareAsLink() throws Exception {
        MainActivity main = launchWith(3);
        select(main, 0, 2);
        Shadows.shadowOf(main).clickMenuItem(R.id.action_photos_share);
        // started returns the chooser; the actual send intent sits inside it under EXTRA_INTENT,
        // the way Intent.createChooser wraps it.
        Intent chooser = started(main);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // The count in the text must be 2, matching the two picked rows, and the link must end in
        // word characters; the actual text is the failure message.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).matches("ada shared 2 photos with you: https://heirloom\\.example/s/\\w+"));
        // Delivering RESULT_OK for the chooser makes the app show a dialog, and the next line
        // waits until it holds review_positive_button.
        Shadows.shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        dialog(R.id.review_positive_button);
        // The single-photo path calls the fragment in the container with a built menu item that
        // carries grid position 1.
        main.getSupportFragmentManager().findFragmentById(R.id.container).onContextItemSelected(contextItem(R.id.action_photo_share, 1));
        send = started(main).getParcelableExtra(Intent.EXTRA_INTENT);
        // With one photo the text switches to the singular wording.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("ada shared a photo with you"));
    }

    /** Photos picked in the grid go to a conversation picked in the picker, as a photo post. */
    @Test
    public void addToConversation() throws Exception {
        MainActivity main = launchWith(3);
        // Creates an empty conversation over HTTP first, so the picker's list has exactly one row
        // to tap.
        String conversation = id(http("POST", "me/conversations", "{\"contacts\":[]}"));
        select(main, 0, 1);
        Shadows.shadowOf(main).clickMenuItem(R.id.action_photos_add_to_conversation);
        Activity picker = nextActivity(main);
        // Takes the first list view found under the picker's window.
        AbsListView conversations = StartTest.find(picker.getWindow().getDecorView(), AbsListView.class);
        idleUntil("the conversation", () -> conversations.getCount() == 1);
        conversations.performItemClick(conversations.getChildAt(0), 0, conversations.getItemIdAtPosition(0));
        idleUntil("the picker closing", picker::isFinishing);
        Activity post = nextActivity(main);
        // Lets the post screen finish loading before its send button is pressed.
        AppStart.settle();
        post.findViewById(R.id.fragment_create_post_button).performClick();
        idleUntil("the post sent", post::isFinishing);
        // The post fetched back from the backend must be of type multi_photo.
        assertTrue(http("GET", "conversations/" + conversation + "/posts", null).contains("\"type\":\"multi_photo\""));
    }

    /** Photos picked in the grid go into an album picked in the album picker. */
    @Test
    public void addToAlbum() throws Exception {
        MainActivity main = launchWith(3);
        // Creates the album over HTTP, so the album picker lists exactly this one row.
        String album = id(http("POST", "me/albums", "{\"name\":\"Trip\"}"));
        select(main, 0, 2);
        Shadows.shadowOf(main).clickMenuItem(R.id.action_photos_add_to_album);
        Activity picker = nextActivity(main);
        AbsListView albums = StartTest.find(picker.getWindow().getDecorView(), AbsListView.class);
        idleUntil("the album", () -> albums.getCount() == 1);
        albums.performItemClick(albums.getChildAt(0), 0, albums.getItemIdAtPosition(0));
        idleUntil("the toast", () -> ShadowToast.showedToast(app().getString(R.string.added_photos_to_albums)));
        // Checked only after the toast, by which time the picker must already be closing.
        assertTrue(picker.isFinishing());
        // Both picked photos must now be in the album on the backend.
        assertEquals(2, count(http("GET", "albums/" + album + "/photos", null)));
    }

    /** Photos picked in the grid become a new album named in the create-album form. */
    @Test
    public void createAlbumFromPhotos() throws Exception {
        MainActivity main = launchWith(3);
        // Picks positions 1 and 2 of the three seeded photos.
        select(main, 1, 2);
        Shadows.shadowOf(main).clickMenuItem(R.id.action_create_album_from_photos);
        Activity create = nextActivity(main);
        AppStart.settle();
        ((EditText) create.findViewById(R.id.fragment_create_album_name)).setText("Summer");
        create.findViewById(R.id.form_submission_submit).performClick();
        idleUntil("the album created", create::isFinishing);
        // me/albums answers with a JSON array; substring(1) drops the leading bracket so the
        // anchored pattern in id matches the first, and only, album.
        String album = id(http("GET", "me/albums", null).substring(1));
        assertEquals(2, count(http("GET", "albums/" + album + "/photos", null)));
    }

    /** Photos picked in the grid are deleted once the dialog is confirmed, here and on the backend. */
    @Test
    public void deletePhotos() throws Exception {
        MainActivity main = launchWith(3);
        AbsListView grid = select(main, 0, 1);
        Shadows.shadowOf(main).clickMenuItem(R.id.action_photos_delete);
        Dialog confirm = dialog(R.id.dialog_confirm_delete_accept);
        // Two rows were picked, so the dialog must use the plural message.
        assertEquals(app().getString(R.string.dialog_confirm_delete_photo_message_multiple),
                ((TextView) confirm.findViewById(R.id.dialog_confirm_delete_message)).getText().toString());
        System.gc(); // while the dialog waits for the user, as a device does
        confirm.findViewById(R.id.dialog_confirm_delete_accept).performClick();
        // Three photos minus the two deleted leaves one, both in the grid and on the backend.
        idleUntil("one photo left", () -> grid.getCount() == 1);
        assertEquals(1, count(http("GET", "me/photos", null)));
    }

    /** An edited photo, when deleted, takes the edit's preview with it, from the gallery and the disk. */
    @Test
    public void deletingAnEditedPhotoRemovesItsPreview() throws Exception {
        MainActivity main = launchWith(1);
        NowPlayingActivity viewer = viewer(main);
        viewer.findViewById(R.id.now_playing_edit_button).performClick();
        // The editor is built from the intent the viewer started, because Robolectric records
        // started activities without launching them.
        Activity edit = Robolectric.buildActivity(EditPhotoActivity.class, started(viewer)).setup().get();
        // Saves with no changes; the preview must still be written to the media store.
        edit.findViewById(R.id.fragment_accept_edit_save).performClick();
        idleUntil("the preview in the gallery", () -> gallery().size() == 1);
        // gallery returns the DATA paths of the media-store rows, so this is the preview file on
        // disk.
        File preview = new File(gallery().get(0));
        assertTrue(preview.exists());
        // Returns to the Photos grid through the drawer and picks its only photo.
        select(main, 0);
        Shadows.shadowOf(main).clickMenuItem(R.id.action_photos_delete);
        dialog(R.id.dialog_confirm_delete_accept).findViewById(R.id.dialog_confirm_delete_accept).performClick();
        idleUntil("the preview gone", () -> gallery().isEmpty());
        assertFalse(preview.exists());
    }

    /** The viewer's save button asks for storage access, then puts the photo in the device's media store. */
    @Test
    public void saveToGallery() throws Exception {
        NowPlayingActivity viewer = viewer(launchWith(1));
        // Registered before saving, so bytes written to the media-store URI with id 1 land in this
        // stream.
        ByteArrayOutputStream jpeg = mediaStorePicture();
        ShadowActivity.PermissionsRequest asked = askToSave(viewer);
        // The permission is granted on the shadow application and the result is then delivered by
        // hand, since Robolectric records the request without answering it.
        Shadows.shadowOf((Application) app()).grantPermissions(asked.requestedPermissions);
        viewer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        idleUntil("the saved toast", () -> ShadowToast.showedToast(app().getString(R.string.add_photo_to_device_success)));
        // launchWith(1) seeded Color.rgb(200, 0, 0) for i = 0. The saved JPEG's pixel at (10, 10)
        // must stay clearly red: red above 150 and green below 60, which leaves room for
        // compression loss.
        int saved = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size()).getPixel(10, 10);
        // The pixel in hex is the failure message.
        assertTrue(Integer.toHexString(saved), Color.red(saved) > 150 && Color.green(saved) < 60);
    }

    /** A photo bob posted in a conversation ada is invited to goes into her library from the viewer's save dialog. */
    @Test
    public void addOthersPhoto() throws Exception {
        Activity viewer = bobsPhotoViewer();
        viewer.findViewById(R.id.now_playing_save_button).performClick();
        // The save dialog's library button is both what the wait looks for and what is then
        // clicked.
        dialog(R.id.dialog_save_photo_moments).findViewById(R.id.dialog_save_photo_moments).performClick();
        idleUntil("the added toast", () -> ShadowToast.showedToast(app().getString(R.string.add_photo_to_library_success)));
        // The user's library was empty before, so exactly one photo means the other user's photo
        // was copied in.
        assertEquals(1, count(http("GET", "me/photos", null)));
    }

    /** The viewer's edit button opens the editor, which rotates, crops, enhances, filters, reverts and saves. */
    @Test
    public void editPhoto() throws Exception {
        NowPlayingActivity viewer = viewer(launchWith(1));
        viewer.findViewById(R.id.now_playing_edit_button).performClick();
        Intent editIntent = started(viewer);
        Activity edit = Robolectric.buildActivity(EditPhotoActivity.class, editIntent).setup().get();
        ImageView preview = (ImageView) edit.findViewById(R.id.fragment_accept_preview);
        edit.findViewById(R.id.fragment_accept_picture_rotate).performClick();
        // A quarter turn swaps the sides: the seeded picture goes from 960 wide by 720 high to 720
        // by 960.
        idleUntil("the turned photo", () -> shown(preview).getHeight() == 960 && shown(preview).getWidth() == 720);
        edit.findViewById(R.id.fragment_accept_picture_crop).performClick();
        edit.findViewById(R.id.fragment_accept_initiate_crop).performClick();
        // A crop must shrink both sides below the rotated 720 by 960.
        idleUntil("the cropped photo", () -> shown(preview).getWidth() < 720 && shown(preview).getHeight() < 960);
        // The centre pixel is taken before enhance is pressed; the disabled toast shows that the
        // press turns enhancement off, so that pixel must change.
        int enhanced = centre(shown(preview));
        edit.findViewById(R.id.fragment_accept_picture_enhance).performClick();
        idleUntil("enhancement off", () -> centre(shown(preview)) != enhanced);
        assertEquals(app().getString(R.string.edit_toast_enhance_disabled), ShadowToast.getTextOfLatestToast());
        int plain = centre(shown(preview));
        edit.findViewById(R.id.fragment_accept_picture_filters).performClick();
        ((ViewGroup) edit.findViewById(R.id.fragment_filter_drawer_filters_container)).getChildAt(1).performClick();
        // The filter must raise the red of the centre pixel by more than 20 over the unenhanced
        // value.
        idleUntil("the warmer photo", () -> Color.red(centre(shown(preview))) > Color.red(plain) + 20); // Hearth
        edit.findViewById(R.id.fragment_accept_picture_revert).performClick();
        // Revert asks for confirmation in a dialog that reuses the confirm-delete accept button.
        dialog(R.id.dialog_confirm_delete_accept).findViewById(R.id.dialog_confirm_delete_accept).performClick();
        // Revert must undo the rotation, crop and filter: width back to 960 and the centre equal
        // to the unenhanced pixel.
        idleUntil("the reverted photo", () -> shown(preview).getWidth() == 960 && centre(shown(preview)) == plain);
        edit.findViewById(R.id.fragment_accept_picture_rotate).performClick();
        idleUntil("the turned photo", () -> shown(preview).getHeight() == 960);
        edit.findViewById(R.id.fragment_accept_edit_save).performClick();
        idleUntil("the saved toast", () -> ShadowToast.showedToast(app().getString(R.string.edit_toast_success)));
        // The recipe stored for the edited photo must be exactly rotate=90, so only the rotation
        // made after the revert survives; getIntExtra yields 0 if the extra is missing.
        assertEquals("rotate=90", AppHandles.getPhotoLibrary(app()).queryPhotoForId(app(), editIntent.getIntExtra("PHOTO_ID", 0)).mRecipe);
        // Hands the editor's result back to the viewer, as the platform would when the editor
        // finishes.
        Shadows.shadowOf(viewer).receiveResult(editIntent, Shadows.shadowOf(edit).getResultCode(), Shadows.shadowOf(edit).getResultIntent());
        // The viewer must now show the rotated picture, 960 high.
        assertEquals(960, shown((ImageView) viewer.findViewById(R.id.fragment_photo_details_image)).getHeight());
    }

    /** The viewer's info button opens the details, where description, date, location and tags are edited. */
    @Test
    public void editDetails() throws Exception {
        NowPlayingActivity viewer = viewer(launchWith(1));
        viewer.findViewById(R.id.now_playing_info_button).performClick();
        Intent infoIntent = started(viewer);
        Activity info = Robolectric.buildActivity(MetadataActivity.class, infoIntent).setup().get();
        info.findViewById(R.id.fragment_metadata_description).performClick();
        Dialog d = dialog(R.id.metadata_description_text);
        ((EditText) d.findViewById(R.id.metadata_description_text)).setText("At the lake");
        d.findViewById(R.id.dialog_metadata_description_done).performClick();
        // Each finished dialog saves once and shows a success toast, so the expected toast count
        // grows by one per field.
        saved(1);
        info.findViewById(R.id.fragment_metadata_date).performClick();
        d = dialog(R.id.date_picker_show_year_month);
        // Switches the date picker into year-and-month mode before its wheels are turned.
        d.findViewById(R.id.date_picker_show_year_month).performClick();
        turn((NumberPicker) d.findViewById(R.id.year), 1999);
        // Month 3 is expected to be stored as 1999-04 and shown as April, 1999, so the month wheel
        // counts from 0.
        turn((NumberPicker) d.findViewById(R.id.month), 3);
        d.findViewById(R.id.dialog_date_picker_done).performClick();
        saved(2);
        info.findViewById(R.id.fragment_metadata_location).performClick();
        d = dialog(R.id.location_text);
        ((EditText) d.findViewById(R.id.location_text)).setText("Lake Tahoe");
        d.findViewById(R.id.dialog_location_done).performClick();
        saved(3);
        info.findViewById(R.id.fragment_metadata_tags).performClick();
        d = dialog(R.id.tags_text);
        ((EditText) d.findViewById(R.id.tags_text)).setText("lake");
        // lake is added with the add button, while summer is still in the field when done is
        // pressed.
        d.findViewById(R.id.dialog_tags_add).performClick();
        ((EditText) d.findViewById(R.id.tags_text)).setText("summer");
        d.findViewById(R.id.dialog_tags_done).performClick();
        saved(4);
        // The pattern fixes the field order in the JSON, and the tags must come newest first:
        // summer, then lake.
        assertTrue(http("GET", "me/photos", null).matches(
                ".*\"description\":\"At the lake\",\"backdated_time\":\"1999-04\".*\"tag_list\":\\[\"summer\",\"lake\"].*\"name\":\"Lake Tahoe\".*"));
        assertTrue(screen(info), screen(info).contains("April, 1999"));
        // Passes the details screen's result to the viewer, which must then show the new
        // description.
        Shadows.shadowOf(viewer).receiveResult(infoIntent, Shadows.shadowOf(info).getResultCode(), Shadows.shadowOf(info).getResultIntent());
        assertTrue(screen(viewer), screen(viewer).contains("At the lake"));
    }

    /** With no photos the grid shows its empty view, and tapping it opens the camera. */
    @Test
    public void emptyLibraryOpensTheCamera() throws Exception {
        // No photos are seeded, so the grid's empty view must appear.
        PhotosFragment photos = photos(launchWith(0));
        idleUntil("the empty view", () -> photos.getView().findViewById(R.id.fragment_photos_empty).isShown());
        photos.getView().findViewById(R.id.fragment_photos_empty).performClick();
        // The tap must start the camera activity.
        assertEquals(CaptureActivity.class.getName(), started(photos.getActivity()).getComponent().getClassName());
    }

    /** Cancelling keeps the photo; once "don't ask again" is ticked the next delete needs no dialog. */
    @Test
    public void cancelAndDontAskAgain() throws Exception {
        MainActivity main = launchWith(2);
        PhotosFragment photos = photos(main);
        AbsListView grid = grid(photos);
        // Deletes the photo at position 0 through the context-menu path.
        photos.onContextItemSelected(contextItem(R.id.action_photo_delete, 0));
        Dialog confirm = dialog(R.id.dialog_confirm_delete_cancel);
        assertEquals(app().getString(R.string.dialog_confirm_delete_photo_message_single),
                ((TextView) confirm.findViewById(R.id.dialog_confirm_delete_message)).getText().toString());
        // Ticks the show-again box and then cancels: the photo stays, but the choice is kept.
        confirm.findViewById(R.id.dialog_confirm_delete_show_again).performClick();
        confirm.findViewById(R.id.dialog_confirm_delete_cancel).performClick();
        AppStart.settle();
        // Both photos are still there after cancelling.
        assertEquals(2, grid.getCount());
        photos.onContextItemSelected(contextItem(R.id.action_photo_delete, 0));
        // This second delete goes through with no new dialog, as the next line confirms.
        idleUntil("one photo left", () -> grid.getCount() == 1);
        // The latest dialog is still the one from before, so no confirmation was shown this time.
        assertTrue(ShadowDialog.getLatestDialog() == confirm);
        assertEquals(1, count(http("GET", "me/photos", null)));
    }

    /** Storage access refused, nothing goes to the media store. */
    @Test
    public void refusedStorageSavesNothing() throws Exception {
        NowPlayingActivity viewer = viewer(launchWith(1));
        ByteArrayOutputStream jpeg = mediaStorePicture();
        ShadowActivity.PermissionsRequest asked = askToSave(viewer);
        // Delivers a refusal for the storage request.
        viewer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        AppStart.settle();
        // Nothing was written to the registered media-store stream.
        assertEquals(0, jpeg.size());
        // No toast at all, neither success nor failure.
        assertNull(ShadowToast.getLatestToast());
    }

    /** A viewer recreated, as on a rotation, still opens the editor. */
    @Test
    public void editAfterRotation() throws Exception {
        NowPlayingActivity first = viewer(launchWith(1));
        // Builds a second viewer from the first one's intent; recreate destroys and rebuilds it
        // the way a configuration change does.
        ActivityController<NowPlayingActivity> viewer = Robolectric.buildActivity(NowPlayingActivity.class, first.getIntent()).setup().recreate();
        AppStart.settle();
        viewer.get().findViewById(R.id.now_playing_edit_button).performClick();
        assertEquals(EditPhotoActivity.class.getName(), started(viewer.get()).getComponent().getClassName());
    }

    /** An editor rebuilt, as on a rotation, still edits and saves the photo. */
    @Test
    public void editorAfterRotation() throws Exception {
        NowPlayingActivity viewer = viewer(launchWith(1));
        viewer.findViewById(R.id.now_playing_edit_button).performClick();
        Intent editIntent = started(viewer);
        // The editor is recreated before any edit is made.
        Activity edit = Robolectric.buildActivity(EditPhotoActivity.class, editIntent).setup().recreate().get();
        AppStart.settle();
        ImageView preview = (ImageView) edit.findViewById(R.id.fragment_accept_preview);
        edit.findViewById(R.id.fragment_accept_picture_rotate).performClick();
        idleUntil("the turned photo", () -> shown(preview).getHeight() == 960);
        edit.findViewById(R.id.fragment_accept_edit_save).performClick();
        idleUntil("the saved toast", () -> ShadowToast.showedToast(app().getString(R.string.edit_toast_success)));
        // Here the recipe only has to contain rotate=90.
        assertTrue(AppHandles.getPhotoLibrary(app()).queryPhotoForId(app(), editIntent.getIntExtra("PHOTO_ID", 0)).mRecipe.contains("rotate=90"));
    }

    /** Details opened without a photo take an edit and a rotation without a crash, and send nothing. */
    @Test
    public void detailsWithoutAPhoto() throws Exception {
        // Called only to start a backend and sign in; the main screen it returns is not used.
        launchWith(0);
        // The intent carries no photo id extra.
        ActivityController<MetadataActivity> info = Robolectric.buildActivity(MetadataActivity.class,
                new Intent(app(), MetadataActivity.class)).setup();
        info.get().findViewById(R.id.fragment_metadata_description).performClick();
        Dialog d = dialog(R.id.metadata_description_text);
        ((EditText) d.findViewById(R.id.metadata_description_text)).setText("At the lake");
        d.findViewById(R.id.dialog_metadata_description_done).performClick();
        // Recreates the details screen after the edit.
        info.recreate();
        AppStart.settle();
        // With no toast of any kind, nothing was saved to the backend and nothing failed.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Someone else's photo can't be edited; once bob has deleted it, adding it shows the error. */
    @Test
    public void othersPhotoNotEditableAndGone() throws Exception {
        Activity viewer = bobsPhotoViewer();
        // The edit button is dimmed to alpha 0.5; the tolerance of 0 demands exactly that value.
        assertEquals(0.5f, viewer.findViewById(R.id.now_playing_edit_button).getAlpha(), 0f);
        // performClick returns false when no click listener ran, so the button is inert.
        assertFalse(viewer.findViewById(R.id.now_playing_edit_button).performClick());
        // The second user deletes the photo with his own token after the viewer has loaded it.
        call("POST", "photos/delete", sBob.mAuthenticationToken, "{\"photo_ids\":[" + sBobsPhoto + "]}");
        viewer.findViewById(R.id.now_playing_save_button).performClick();
        dialog(R.id.dialog_save_photo_moments).findViewById(R.id.dialog_save_photo_moments).performClick();
        idleUntil("the error toast", () -> ShadowToast.showedToast(app().getString(R.string.add_photo_to_library_error)));
        // The failed add leaves the user's library empty.
        assertEquals(0, count(http("GET", "me/photos", null)));
    }

    /** Details of a photo deleted meanwhile on another device fail to save, and say so. */
    @Test
    public void saveFailureShown() throws Exception {
        NowPlayingActivity viewer = viewer(launchWith(1));
        // Deletes the only photo over HTTP after the viewer has opened, as another of the user's
        // devices would.
        http("POST", "photos/delete", "{\"photo_ids\":[" + id(http("GET", "me/photos", null).substring(1)) + "]}");
        viewer.findViewById(R.id.now_playing_info_button).performClick();
        Activity info = Robolectric.buildActivity(MetadataActivity.class, started(viewer)).setup().get();
        info.findViewById(R.id.fragment_metadata_description).performClick();
        Dialog d = dialog(R.id.metadata_description_text);
        ((EditText) d.findViewById(R.id.metadata_description_text)).setText("At the lake");
        d.findViewById(R.id.dialog_metadata_description_done).performClick();
        // Saving the description must fail and show the failure toast.
        idleUntil("the failure toast", () -> ShadowToast.showedToast(app().getString(R.string.metadata_edit_fail_toast)));
    }

    /**
     * Ada signs up through the app; bob, over HTTP, puts a photo in a conversation he invites ada to;
     * ada opens the conversation from the drawer, its photos tab, and the photo.
     */
    private static Activity bobsPhotoViewer() throws Exception {
        // Starts a fresh backend, since this path does not go through launchWith.
        sBackend = startBackend();
        User ada = signUp("ada", "password1");
        sBob = new User();
        // The registration answer is reduced by the regex to the value of authentication_token.
        sBob.mAuthenticationToken = call("POST", "registration", null,
                "{\"username\":\"bob\",\"email\":\"bob@mail.example\",\"password\":\"password1\",\"name\":\"bob\"}")
                .replaceAll("(?s).*\"authentication_token\":\"([^\"]+)\".*", "$1");
        // The second user's photo is seeded in blue.
        seedPhoto(sBackend, sBob, Color.BLUE);
        // substring(1) drops the array's opening bracket so id reads the first photo.
        sBobsPhoto = id(call("GET", "me/photos", sBob.mAuthenticationToken, null).substring(1));
        // The conversation lists the signed-up user as a contact, so it appears in her list.
        String conversation = id(call("POST", "me/conversations", sBob.mAuthenticationToken,
                "{\"contacts\":[{\"user_id\":\"" + ada.mUserId + "\"}]}"));
        // Posts the photo into the conversation as the second user.
        call("POST", "conversations/" + conversation + "/posts", sBob.mAuthenticationToken, "{\"photo_ids\":[" + sBobsPhoto + "]}");
        MainActivity main = (MainActivity) AppStart.launch();
        // Drawer row 3 opens the conversations list.
        AbsListView conversations = drawerRow(main, 3);
        idleUntil("the conversation", () -> conversations.getCount() == 1);
        conversations.performItemClick(conversations.getChildAt(0), 0, conversations.getItemIdAtPosition(0));
        Activity talk = nextActivity(main);
        ((ViewPager) talk.findViewById(R.id.activity_conversation_view_pager)).setCurrentItem(1);
        // The second fragment of the conversation screen holds the photos list.
        AbsListView photos = StartTest.find(((FragmentActivity) talk).getSupportFragmentManager().getFragments().get(1).getView(), AbsListView.class);
        idleUntil("bob's photo", () -> photos.getCount() == 1);
        photos.performItemClick(photos.getChildAt(0), 0, photos.getItemIdAtPosition(0));
        Activity viewer = nextActivity(talk);
        // Lets the viewer load before it is returned.
        AppStart.settle();
        return viewer;
    }

    /** Robolectric's media store numbers its first picture 1; this catches what is written to it. */
    private static ByteArrayOutputStream mediaStorePicture() {
        // The stream stays empty until something is written to the registered URI, and callers
        // read it afterwards.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Shadows.shadowOf(app().getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), jpeg);
        return jpeg;
    }

    /** Taps the viewer's save button, which asks for storage access first. */
    private static ShadowActivity.PermissionsRequest askToSave(Activity viewer) {
        viewer.findViewById(R.id.now_playing_save_button).performClick();
        // The request the save button just made, as the shadow recorded it.
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(viewer).getLastRequestedPermission();
        // The first permission requested must be storage write access.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        return asked;
    }

    /** Waits for the details screen's n-th "saved" toast. */
    private static void saved(int n) throws Exception {
        // shownToastCount counts every toast since the test began, so n must equal the number of
        // saves so far, with no other toast in between.
        idleUntil("saved " + n, () -> ShadowToast.shownToastCount() == n);
        // The latest toast must be the success one, not a failure.
        assertEquals(app().getString(R.string.metadata_edit_success_toast), ShadowToast.getTextOfLatestToast());
    }

    /** Turns a picker wheel to a value, as a user's swipe on it does. */
    private static void turn(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        // NumberPicker.setValue does not call the value-change listener, so it is called by hand
        // with the old and new values.
        Shadows.shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    /** Waits for a dialog holding the view with that id to show. */
    private static Dialog dialog(int id) throws Exception {
        // The latest dialog must be showing and contain the view, so a dialog that lacks that view
        // is not taken.
        idleUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static int centre(Bitmap bitmap) {
        // Integer division picks the middle pixel, for example (360, 480) on a 720 by 960 bitmap.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Opens the first photo of the grid full screen and waits for its picture. */
    private static NowPlayingActivity viewer(MainActivity main) throws Exception {
        AbsListView grid = grid(photos(main));
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        NowPlayingActivity viewer = (NowPlayingActivity) nextActivity(main);
        ImageView image = (ImageView) viewer.findViewById(R.id.fragment_photo_details_image);
        // Waits until the image holds a bitmap drawable with a bitmap, not just a placeholder.
        idleUntil("the picture", () -> image.getDrawable() instanceof BitmapDrawable && shown(image) != null);
        return viewer;
    }

    /** Signs up ada with n photos on the backend and launches the app. */
    private static MainActivity launchWith(int n) throws Exception {
        // Each launch replaces the backend address.
        sBackend = startBackend();
        User ada = signUp("ada", "password1");
        for (int i = 0; i < n; i++) {
            // Each photo gets its own colour: i = 0 gives rgb(200, 0, 0), i = 1 gives rgb(200, 9,
            // 0), and i = 25 gives green 225, still within 0 to 255.
            seedPhoto(sBackend, ada, Color.rgb(200, i * 9, 0));
        }
        // Launched only after seeding, so the first load sees every photo.
        return (MainActivity) AppStart.launch();
    }

    /** Clicks a drawer row and returns the list of the screen it opens. */
    private static AbsListView drawerRow(MainActivity main, int row) throws Exception {
        AbsListView drawer = StartTest.find(main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView(), AbsListView.class);
        // Clicks the row by position with no view, passing the adapter's id for that row.
        drawer.performItemClick(null, row, drawer.getItemIdAtPosition(row));
        AppStart.settle();
        // After settling, returns the first list view of whatever fragment the row put in the
        // container.
        return StartTest.find(main.getSupportFragmentManager().findFragmentById(R.id.container).getView(), AbsListView.class);
    }

    /** Opens Photos from the drawer. */
    private static PhotosFragment photos(MainActivity main) throws Exception {
        drawerRow(main, 1);
        // The fragment the drawer placed in the container.
        return (PhotosFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static AbsListView grid(PhotosFragment photos) {
        return (AbsListView) photos.getView().findViewById(R.id.fragment_photos_grid);
    }

    /** The files of the device's media store, as its rows name them. */
    private static List<String> gallery() {
        List<String> files = new ArrayList<>();
        try (Cursor rows = app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
            while (rows.moveToNext()) {
                files.add(rows.getString(0));
            }
        }
        return files;
    }

    /** Opens Photos, turns on multi-select and picks the rows at the given positions. */
    private static AbsListView select(MainActivity main, int... positions) throws Exception {
        AbsListView grid = grid(photos(main));
        // Multi-select is switched on before any row is clicked, so the clicks pick rows instead
        // of opening the viewer as in viewAndSwipe.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_photos_enable_multi_click);
        for (int position : positions) {
            grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        }
        return grid;
    }

    /** The id of the first JSON object in a response. */
    private static String id(String json) {
        // The pattern is anchored at an opening {"id": followed by digits and a comma, for example
        // {"id":42,"name":"Trip"} gives 42. Any other input comes back unchanged. (?s) lets the
        // dot run across newlines.
        return json.replaceAll("(?s)^\\{\"id\":(\\d+),.*", "$1");
    }

    /** The number of photos in a JSON list of photos. */
    private static int count(String json) {
        // Counts the "versions" key, one per photo object. A list with two photos and text after
        // each key splits into three pieces, giving 2, and an empty list [] gives 0.
        return json.split("\"versions\"").length - 1;
    }

    /** A context menu item as the platform hands it over for the grid row at position. */
    private static MenuItem contextItem(int id, int position) {
        // A menu item with the given id whose menu info reports the grid position, which is how
        // the fragment learns which row was chosen.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // No target view is given and the row id is 0; only the position is meaningful.
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    private static User user() {
        // The user the app's login manager currently holds as signed in.
        return AppHandles.getLoginManager(app()).queryForAuthenticatedUser(app());
    }

    /** Calls the backend as ada, as another of her devices would. */
    private static String http(String method, String path, String body) throws Exception {
        // Uses the app's current token, so requests act on the same account the screens show.
        return call(method, path, user().mAuthenticationToken, body);
    }

    private static String call(String method, String path, String token, String body) throws Exception {
        // Every request is sent as JSON, and a null body becomes an empty body.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(sBackend + "/" + path)).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) {
            // The token header is added only when a token is given; registration is called without
            // one.
            request.header("X-User-Token", token);
        }
        // A new client is made per call, and only the response body is returned, so callers judge
        // success by its content.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
