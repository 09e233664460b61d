/*
 * End-to-end tests of photo capture, editing, import, sharing, the avatar and the upload queue,
 * each run on a fresh backend with a signed-up user and the app launched through AppStart. The
 * host stands in for the device: failConnections swaps the JVM's default proxy selector so chosen
 * connections fail, connectivity sets the shadowed network state and broadcasts the change, and
 * galleryImage fills the media store. The test's own HTTP client bypasses that proxy selector, so
 * its checks always reach the backend. The static proxy selector and failure counter, and the
 * uploader setting in Backend.CONFIG, are shared by all tests, so restore resets them after each
 * one. Results are read both from the backend's JSON and from the app's task table.
 */
package io.heirloom.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;
import io.heirloom.app.activities.CameraRollImagePickerActivity;
import io.heirloom.app.activities.CaptureActivity;
import io.heirloom.app.activities.SettingsActivity;
import io.heirloom.app.authentication.User;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.fragments.AcceptFragment;
import io.heirloom.app.tasks.Task;
import io.heirloom.app.tasks.TasksContentProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Every test starts its own backend and signs up "ada"; the helpers below share no per-test
 * fields, only the static network overrides.
 */
public class CaptureJobsTest extends Host {

    /** The device's network, the host's part: connections to URIs ending so fail while failures are left. */
    private static final ProxySelector NETWORK = ProxySelector.getDefault();
    /**
     * Failures left for matching connections; it goes below zero once a matching connection gets
     * through.
     */
    private static final AtomicInteger sFailures = new AtomicInteger();

    /**
     * Makes connections to URIs ending in uriEnd fail, the first `failures` of them; other URIs
     * use the saved default selector.
     */
    private static void failConnections(String uriEnd, int failures) {
        sFailures.set(failures);
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // The && evaluates the counter only for matching URIs. With failures = 1: the
                // first match reads 1, fails and leaves 0; the second reads 0, goes through and
                // leaves -1. An empty uriEnd matches every URI.
                boolean fail = uri.toString().endsWith(uriEnd) && sFailures.getAndDecrement() > 0;
                // A failing connection goes through an HTTP proxy at local port 1, where the
                // request fails to connect instead of reaching the backend.
                return fail ? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1))) : NETWORK.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** The system's part: the device's connections change and CONNECTIVITY_ACTION goes out. */
    private static void connectivity(boolean wifi, boolean mobile) throws InterruptedException {
        // The app's connectivity manager, whose shadow lets the test set each network's state.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Both networks are set on every call, so each call fully describes the device's
        // connections.
        for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
            boolean on = type == ConnectivityManager.TYPE_WIFI ? wifi : mobile;
            // Arguments: detailed state, network type, subtype 0, available, state; connected and
            // disconnected are the only two cases used.
            Shadows.shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
        // The broadcast is what tells the app the connections changed; settle then lets its
        // receivers and any restarted uploads run.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppStart.settle();
    }

    /**
     * Runs after every test so its overrides do not carry into the next one.
     */
    @After
    public void restore() {
        // Drops the uploader override some tests set, restoring the backend's default setting.
        Backend.CONFIG.remove("Settings.Uploader.Enabled");
        // Puts back the saved selector, undoing any failConnections.
        ProxySelector.setDefault(NETWORK);
    }

    /** Take a photo, rotate, crop, enhance and filter it, save: it is uploaded in chunks and shown in the library. */
    @Test
    public void takeDevelopAndKeepAPhoto() throws Exception {
        // No photos seeded, so the library starts empty and the photo taken is the only one
        // uploaded.
        String url = startBackend();
        User user = signUp("ada", "password1");
        MainActivity main = (MainActivity) AppStart.launch();
        // Opens the capture screen from the drawer and passes its tutorial.
        CaptureActivity capture = openCamera(main);
        shoot(capture);
        ImageView preview = (ImageView) capture.findViewById(R.id.fragment_accept_preview);
        capture.findViewById(R.id.fragment_accept_picture_rotate).performClick();
        // After a rotation the preview image is taller than wide.
        idleUntil("rotated", () -> shown(preview).getWidth() < shown(preview).getHeight());
        // The height after rotation; a crop must make it smaller.
        int height = shown(preview).getHeight();
        capture.findViewById(R.id.fragment_accept_picture_crop).performClick();
        capture.findViewById(R.id.fragment_accept_initiate_crop).performClick();
        idleUntil("cropped", () -> shown(preview).getHeight() < height);
        capture.findViewById(R.id.fragment_accept_picture_enhance).performClick();
        // The enhance button shows its disabled toast; the wait below is for the task progress
        // indicator to go away.
        assertEquals(capture.getString(R.string.edit_toast_enhance_disabled), ShadowToast.getTextOfLatestToast());
        idleUntil("enhanced", () -> capture.findViewById(R.id.fragment_accept_task_progress).getVisibility() != View.VISIBLE);
        capture.findViewById(R.id.fragment_accept_picture_filters).performClick();
        ViewGroup filters = (ViewGroup) capture.findViewById(R.id.fragment_filter_drawer_filters_container);
        filters.getChildAt(5).performClick(); // Irving, which takes out the colour
        // A colour filter applied leaves red and green equal at the sampled pixel, which the
        // original colour image did not.
        idleUntil("grey filter", () -> Color.red(shown(preview).getPixel(5, 5)) == Color.green(shown(preview).getPixel(5, 5)));
        capture.findViewById(R.id.fragment_accept_button).performClick();
        JsonObject photo = uploaded(url, user);
        // The /files/uploads/ path marks an upload that went through the app's own uploader, as
        // opposed to the S3 path checked in importFromTheGalleryThroughS3.
        assertTrue(photo.toString(), url(photo).contains("/files/uploads/"));
        // The full version stored on the backend is 1024 pixels wide.
        assertEquals(1024, photo.getAsJsonObject("versions").getAsJsonObject("full").get("width").getAsInt());
        // The accept step is gone once the photo is saved.
        assertNull(capture.getSupportFragmentManager().findFragmentByTag(AcceptFragment.class.getCanonicalName()));
        AbsListView grid = StartTest.find(main.findViewById(R.id.container), AbsListView.class);
        // The main screen's library grid shows the one new photo.
        idleUntil("the photo in the library", () -> grid.getAdapter().getCount() == 1);
    }

    /** Import from the gallery with the uploader switched off: the upload goes through S3 and becomes the photo. */
    @Test
    public void importFromTheGalleryThroughS3() throws Exception {
        String url = startBackend();
        User user = signUp("ada", "password1");
        // Switches the app's own uploader off on the backend side, which sends the upload through
        // S3 instead.
        Backend.CONFIG.put("Settings.Uploader.Enabled", "false");
        // Seeds the only gallery image, so the picker shows exactly one.
        galleryImage(Color.BLUE);
        MainActivity main = (MainActivity) AppStart.launch();
        ActivityController<CaptureActivity> controller = openCameraController(main);
        CaptureActivity capture = controller.get();
        capture.findViewById(R.id.fragment_capture_take_picture_camera_roll).performClick();
        // nextActivity builds the activity the capture screen started.
        Activity picker = nextActivity(capture);
        // The capture screen is paused and stopped as it would be behind the picker; it is resumed
        // after the pick.
        controller.pause().stop();
        assertTrue(picker instanceof CameraRollImagePickerActivity);
        AbsListView grid = StartTest.find(picker.getWindow().getDecorView(), AbsListView.class);
        idleUntil("the gallery", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        // Clicks a row view fresh from the adapter rather than a laid-out child.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        AppStart.settle();
        // Picking an image closes the picker.
        assertTrue(picker.isFinishing());
        // Brings the capture screen back, where the picked image should reach the accept step.
        controller.restart().resume();
        idleUntil("accept", () -> accepting(capture));
        capture.findViewById(R.id.fragment_accept_button).performClick();
        JsonObject photo = uploaded(url, user);
        // The /files/android-uploads/ path marks an upload that went through S3.
        assertTrue(photo.toString(), url(photo).contains("/files/android-uploads/"));
        // The stored image is still blue, after pixel rounds away JPEG noise.
        assertEquals(Color.BLUE, pixel(url(photo)));
    }

    /** Share a freshly captured image: a chooser opens on it, and its media store copy goes when the other app returns. */
    @Test
    public void shareACapturedImage() throws Exception {
        startBackend();
        signUp("ada", "password1");
        CaptureActivity capture = openCamera((MainActivity) AppStart.launch());
        shoot(capture);
        capture.findViewById(R.id.fragment_accept_share).performClick();
        // The share button starts the chooser for a result, so its return can be delivered later.
        ShadowActivity.IntentForResult chooser = Shadows.shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The shared text is the app's hashtag.
        assertEquals("#heirloom", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI decodes to an image while the other app has it.
        assertNotNull(BitmapFactory.decodeStream(capture.getContentResolver().openInputStream(image)));
        // Delivers the chooser's result as the other app coming back.
        Shadows.shadowOf(capture).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        try (Cursor rows = capture.getContentResolver().query(image, null, null, null, null)) {
            // The image's media store row is gone once the result came back.
            assertEquals(0, rows.getCount());
        }
    }

    /** Images another app shares open the capture screen one each; saving one uploads it and closes that screen. */
    @Test
    public void importImagesSharedByAnotherApp() throws Exception {
        String url = startBackend();
        User user = signUp("ada", "password1");
        // Two gallery images shared at once, as a multiple send.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(galleryImage(Color.RED), galleryImage(Color.BLUE))));
        // The share intent is the main activity's launch intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        // getNextStartedActivity gives the most recent start first, so the second image's intent
        // is read before the first's.
        Intent second = Shadows.shadowOf(main).getNextStartedActivity();
        Intent first = Shadows.shadowOf(main).getNextStartedActivity();
        // One capture screen was started per image; the test expects this one to carry image id 2.
        assertEquals(2, second.getLongExtra(CaptureActivity.BUNDLED_EXTRA_CONTENT_IMAGE_ID, 0));
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, first).setup().get();
        idleUntil("accept", () -> accepting(capture));
        capture.findViewById(R.id.fragment_accept_button).performClick();
        // Saving finishes this capture screen; the other image's screen is not built here.
        assertTrue(capture.isFinishing());
        // The uploaded photo is the red image, the first one shared.
        assertEquals(Color.RED, pixel(url(uploaded(url, user))));
    }

    /** A shared image that is not in the device's media store, or has no image id, is refused without a crash. */
    @Test
    public void sharingAFileThatIsNotLocalContentIsRefused() throws Exception {
        startBackend();
        // One file: URI and one media URI whose last segment is not a number.
        for (String uri : new String[] {"file:///sdcard/a.jpg", "content://media/external/images/media/abc"}) {
            Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
            // create() alone is enough, since the share intent is handled as the activity is
            // created.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, share).create().get();
            // Drains every started intent; none may target the capture screen.
            for (Intent started; (started = Shadows.shadowOf(main).getNextStartedActivity()) != null; ) {
                assertFalse(uri, String.valueOf(started.getComponent()).contains(CaptureActivity.class.getName()));
            }
        }
    }

    /** Change the avatar from Settings: the photo goes through the upload queue and S3 and becomes the user's avatar. */
    @Test
    public void changeTheAvatar() throws Exception {
        String url = startBackend();
        User user = signUp("ada", "password1");
        // Registers a front camera mounted at 270 degrees, which the avatar capture is expected to
        // use.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        MainActivity main = (MainActivity) AppStart.launch();
        Activity settings = openSettings(main);
        // With no avatar yet, Settings shows the user's initials.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.user_icon_initials).getVisibility());
        settings.findViewById(R.id.user_icon).performClick();
        ShadowActivity.IntentForResult avatar = Shadows.shadowOf(settings).getNextStartedActivityForResult();
        // The capture screen is built from the intent Settings started for a result, which opens
        // it in avatar mode.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, avatar.intent).setup().get();
        AppStart.settle();
        assertEquals(View.VISIBLE, capture.findViewById(R.id.avatar_mode_mask).getVisibility());
        // The camera's rotation parameter follows the front camera's 270 degree mounting.
        assertEquals("270", AppHandles.getCameraManager(capture).getCamera().getParameters().get("rotation"));
        // The tutorial button does not exist in avatar mode.
        assertNull(capture.findViewById(R.id.fragment_capture_tutorial_button));
        capture.findViewById(R.id.fragment_capture_take_picture_shutter).performClick();
        idleUntil("accept", () -> capture.findViewById(R.id.fragment_avatar_accept_button) != null);
        frame(capture);
        capture.findViewById(R.id.fragment_avatar_accept_button).performClick();
        assertTrue(capture.isFinishing());
        // Hands the capture screen's result back to Settings, as the system would when it closes.
        Shadows.shadowOf(settings).receiveResult(avatar.intent, Shadows.shadowOf(capture).getResultCode(), Shadows.shadowOf(capture).getResultIntent());
        // The initials are hidden once Settings shows the new avatar.
        idleUntil("the new avatar shown", () -> settings.findViewById(R.id.user_icon_initials).getVisibility() == View.GONE);
        // Waits both for the avatar on the backend and for the upload queue to empty.
        idleUntil("the avatar on the server", () -> get(url + "/me", user).contains("avatar_photo") && queueDone());
        JsonObject full = JsonParser.parseString(get(url + "/me", user)).getAsJsonObject().getAsJsonObject("avatar_photo")
                .getAsJsonObject("versions").getAsJsonObject("full");
        // The stored avatar is square.
        assertEquals(full.get("width"), full.get("height"));
    }

    /** An upload whose first try fails on the network is tried again by the queue and arrives. */
    @Test
    public void aFailedUploadIsRetried() throws Exception {
        String url = startBackend();
        User user = signUp("ada", "password1");
        // The S3 path, so the failing connection is the one to /me/photos.
        Backend.CONFIG.put("Settings.Uploader.Enabled", "false");
        CaptureActivity capture = openCamera((MainActivity) AppStart.launch());
        shoot(capture);
        // Only the first connection to a URI ending in /me/photos fails.
        failConnections("/me/photos", 1);
        capture.findViewById(R.id.fragment_accept_button).performClick();
        // retried kicks the failed queue on each check and always returns true; sFailures below
        // zero means a second connection to /me/photos was made after the failed one.
        idleUntil("the second try", () -> retried() && sFailures.get() < 0);
        uploaded(url, user);
        StringBuilder dialog = new StringBuilder();
        // Collects the text of the latest dialog, which should carry the upload failure message.
        texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), dialog);
        assertTrue(dialog.toString().contains("Upload failed. Check your network connection and try again."));
    }

    /** A queue entry that keeps failing is tried six times in all, then left alone. */
    @Test
    public void anUploadIsTriedSixTimesAtMost() throws Exception {
        startBackend();
        signUp("ada", "password1");
        CaptureActivity capture = openCamera((MainActivity) AppStart.launch());
        shoot(capture);
        // An empty end matches every URI, and the count never runs out, so every try fails.
        failConnections("", Integer.MAX_VALUE);
        capture.findViewById(R.id.fragment_accept_button).performClick();
        // State 3 with six errors is where the queue leaves the entry.
        idleUntil("six tries", () -> retried() && task().mNumberOfErrors == 6 && task().mState == 3);
        AppStart.settle();
        // One more kick of the queue, with settles either side, to show the entry is not tried a
        // seventh time.
        retried();
        AppStart.settle();
        // Still six errors after the extra kick.
        assertEquals(6, task().mNumberOfErrors);
        assertEquals(3, task().mState);
    }

    /** An upload that failed offline waits while only mobile data is back (Wi-Fi only is on), and resumes on Wi-Fi. */
    @Test
    public void uploadsResumeWhenWifiComesBack() throws Exception {
        String url = startBackend();
        User user = signUp("ada", "password1");
        MainActivity main = (MainActivity) AppStart.launch();
        Activity settings = openSettings(main);
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // Finds the "ONLY_CONNECT_ON_WIFI" preference among the settings rows and clicks it to
        // switch the option on.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && "ONLY_CONNECT_ON_WIFI".equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
            }
        }
        // Closes Settings so the main screen is on top again before the camera is opened.
        settings.finish();
        // Both networks off before the upload starts.
        connectivity(false, false);
        // Every connection fails, so the upload fails at its first try.
        failConnections("", Integer.MAX_VALUE);
        CaptureActivity capture = openCamera(main);
        shoot(capture);
        capture.findViewById(R.id.fragment_accept_button).performClick();
        // The queue entry reaches state 3 with its error flag set.
        idleUntil("the failed upload", () -> task().mState == 3 && task().mError);
        // Connections work again from here; only the network state now decides whether the upload
        // runs.
        ProxySelector.setDefault(NETWORK);
        // Mobile data on, Wi-Fi off: with the Wi-Fi only option set, the upload must stay put.
        connectivity(false, true);
        AppStart.settle();
        assertTrue(task().mError);
        // No ready photo on the backend while only mobile data is on.
        assertFalse(get(url + "/me/photos", user).contains("ready"));
        // Wi-Fi coming back is what resumes the upload.
        connectivity(true, false);
        uploaded(url, user);
    }

    /** Without a camera the capture screen says so. */
    @Test
    public void withoutACameraTheCaptureScreenSaysSo() throws Exception {
        startBackend();
        signUp("ada", "password1");
        // No camera info, so the device appears to have no camera.
        ShadowCamera.clearCameraInfo();
        CaptureActivity capture = openCamera((MainActivity) AppStart.launch());
        // The capture screen reports the camera could not be opened.
        assertEquals(capture.getString(R.string.fragment_capture_camera_open_error), ShadowToast.getTextOfLatestToast());
    }

    // ---- the app's screens as the user reaches them

    private static ActivityController<CaptureActivity> openCameraController(MainActivity main) throws Exception {
        // Drawer position 4 opens the capture screen.
        AbsListView drawer = StartTest.find(main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView(), AbsListView.class);
        // Clicks a row view taken fresh from the adapter rather than a laid-out child.
        drawer.getAdapter().getView(4, null, drawer).performClick();
        // Built from the intent the drawer click started, keeping the controller so callers can
        // drive its lifecycle.
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup();
        AppStart.settle();
        // Presses the tutorial button the capture screen shows first; both settles let the screen
        // finish its asynchronous setup.
        controller.get().findViewById(R.id.fragment_capture_tutorial_button).performClick();
        AppStart.settle();
        return controller;
    }

    private static CaptureActivity openCamera(MainActivity main) throws Exception {
        return openCameraController(main).get();
    }

    private static Activity openSettings(MainActivity main) throws Exception {
        AbsListView drawer = StartTest.find(main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView(), AbsListView.class);
        // Drawer position 0 opens Settings; the type check below confirms it.
        drawer.getAdapter().getView(0, null, drawer).performClick();
        Activity settings = nextActivity(main);
        AppStart.settle();
        assertTrue(settings instanceof SettingsActivity);
        return settings;
    }

    /**
     * Presses the shutter and waits until the taken picture reaches the accept step.
     */
    private static void shoot(CaptureActivity capture) throws InterruptedException {
        capture.findViewById(R.id.fragment_capture_take_picture_shutter).performClick();
        idleUntil("accept", () -> accepting(capture));
    }

    private static boolean accepting(CaptureActivity capture) {
        // The accept step is present when the fragment tagged with AcceptFragment's canonical name
        // is in the manager.
        return capture.getSupportFragmentManager().findFragmentByTag(AcceptFragment.class.getCanonicalName()) != null;
    }

    // ---- the host's parts: the gallery, the server's answers

    /** Puts an image of one colour in the device's media store stand-in; returns its content URI. */
    private static Uri galleryImage(int color) throws IOException {
        // A 200 by 100 image of one colour, written as a JPEG file into the public DCIM folder.
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        File file = File.createTempFile("gallery", ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Host.jpeg(image));
        }
        // The row records the file's path and JPEG type; the insert's returned URI is what a share
        // or pick refers to.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        return app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    /** As the app does when the network comes back: a queue with a failed entry is processed again. */
    private static boolean retried() {
        // Restarts queue processing only when the entry has failed (state 3 with its error flag);
        // otherwise it does nothing.
        Task task = task();
        if (task != null && task.mState == 3 && task.mError) {
            AppHandles.getTasksManager(app()).startProcessing(app());
        }
        // Always true, so it can sit in an idleUntil condition and kick the queue on each check.
        return true;
    }

    private static boolean queueDone() {
        // True once the tasks manager reports no outstanding tasks.
        return !AppHandles.getTasksManager(app()).haveOutstandingTasks(app());
    }

    private static Task task() {
        // Reads the single task row from the app's task content provider; null when there is none,
        // which retried checks.
        return ContentProviderModelUtils.query(app(), TasksContentProvider.buildContentUriTasks(), Task.class);
    }

    /** Waits until the user's library on the server holds a ready photo and the queue is done; returns the photo. */
    private static JsonObject uploaded(String url, User user) throws InterruptedException {
        // Matches the quoted word "ready" anywhere in the photos JSON, and also requires the
        // upload queue to be empty.
        idleUntil("the photo uploaded", () -> get(url + "/me/photos", user).contains("\"ready\"") && queueDone());
        // The first photo in the library; each test that calls this uploads one.
        return JsonParser.parseString(get(url + "/me/photos", user)).getAsJsonArray().get(0).getAsJsonObject();
    }

    /** The test's own look at the server, past the device's network. */
    private static final HttpClient HTTP = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build();

    /**
     * The URL of the photo's full version, as stored on the backend.
     */
    private static String url(JsonObject photo) {
        return photo.getAsJsonObject("versions").getAsJsonObject("full").get("url").getAsString();
    }

    private static int pixel(String imageUrl) throws Exception {
        byte[] bytes = HTTP.send(HttpRequest.newBuilder(URI.create(imageUrl)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        // Samples the pixel at (10,10) of the downloaded image.
        int pixel = BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getPixel(10, 10);
        // Rounds each channel to 0 or 255 so JPEG noise does not matter: a pixel (2,5,251) becomes
        // (0,0,255), which equals Color.BLUE.
        return Color.rgb(Math.round(Color.red(pixel) / 255f) * 255, Math.round(Color.green(pixel) / 255f) * 255, Math.round(Color.blue(pixel) / 255f) * 255);
    }

    /**
     * Uses the proxy-free client, so failConnections never blocks the test's own checks.
     */
    private static String get(String url, User user) {
        try {
            return HTTP.send(HttpRequest.newBuilder(URI.create(url)).header("X-User-Token", user.mAuthenticationToken).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            // Wraps checked exceptions so get can be called inside idleUntil lambdas.
            throw new AssertionError(e);
        }
    }
}
