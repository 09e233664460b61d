package io.heirloom.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.function.BooleanSupplier;

import backend.Backend;
import io.heirloom.app.authentication.User;
import io.heirloom.app.config.PlatformOption;
import io.heirloom.app.regwall.RegWallContentProvider;

/**
 * The host's part, shared by the start and the tests: a fresh app per test, the backend
 * replacement in-process and selected as the developer platform picker selects a platform, the
 * main looper run while Volley's threads talk to it, and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.TypedBroadcasts.class)
public abstract class Host {

    /** As the system does when it sends a broadcast: a content: link's type comes from its provider. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class TypedBroadcasts extends ShadowContextImpl {
        @Implementation
        @Override
        protected void sendBroadcast(Intent intent) {
            if (intent.getType() == null && "content".equals(intent.getScheme())) {
                intent.setDataAndType(intent.getData(), app().getContentResolver().getType(intent.getData()));
            }
            super.sendBroadcast(intent);
        }
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric builds a new Application per test while the process keeps its statics: after
     * each test the app's handles, MainActivity's in-flight player id flag and the sign-in wall's
     * screens are dropped, as a new process would have them.
     */
    @org.junit.After
    public void dropHandles() throws Exception {
        Field instance = AppHandles.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field updating = MainActivity.class.getDeclaredField("mUpdatingPlayerId");
        updating.setAccessible(true);
        updating.set(null, false);
        RegWallContentProvider.resetRegWallScreensVisibility();
    }

    /** Starts a backend replacement and selects it, as the platform picker's create does. */
    public static String startBackend() throws Exception {
        if (Boolean.getBoolean("host.log")) { org.robolectric.shadows.ShadowLog.stream = System.out; }
        String uri = Backend.start(0, false);
        PlatformOption option = new PlatformOption();
        option.mName = "Local";
        option.mUri = uri;
        option.mCanDelete = true;
        option.mCanSelect = true;
        AppHandles.getRequestBuilder(app()).getPlatformManager().addPlatformOption(app(), option, true);
        return uri;
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 seconds, its clock moving
     * with real time so that delayed messages come due.
     */
    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Registers a user on the backend through the app's LoginManager, which signs it in. */
    public static User signUp(String username, String password) throws InterruptedException {
        User user = new User();
        user.mUsername = username;
        user.mEmail = username + "@mail.example";
        user.mName = username;
        final Object[] result = new Object[1];
        AppHandles.getLoginManager(app()).createUser(app(), user, password,
                new Response.Listener<User>() {
                    @Override
                    public void onResponse(User response) {
                        result[0] = response;
                    }
                }, error -> result[0] = error);
        idleUntil("sign-up", () -> result[0] != null);
        if (!(result[0] instanceof User)) {
            throw new AssertionError("sign-up failed: " + result[0]);
        }
        return AppHandles.getLoginManager(app()).queryForAuthenticatedUser(app());
    }

    /**
     * Puts a photo of one colour in the signed-in user's library on the backend, as another of the
     * user's devices would: one chunk to the uploader, then the handshake naming the stored key.
     */
    public static void seedPhoto(String backend, User user, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String uuid = java.util.UUID.randomUUID().toString();
        HttpClient http = HttpClient.newHttpClient();
        HttpResponse<String> upload = http.send(HttpRequest.newBuilder(URI.create(backend + "/uploads.json"))
                .header("X-User-Token", user.mAuthenticationToken).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"uuid\":\"" + uuid + "\",\"numChunks\":1}")).build(),
                HttpResponse.BodyHandlers.ofString());
        byte[] head = ("--b\r\nContent-Disposition: form-data; name=\"chunk1\"; filename=\"" + uuid
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes();
        http.send(HttpRequest.newBuilder(URI.create(backend + "/uploads/" + uuid + "/chunks"))
                .header("X-User-Token", user.mAuthenticationToken)
                .header("X-Receiver-Upload-Token", upload.headers().firstValue("X-Receiver-Upload-Token").get())
                .header("Content-Type", "multipart/form-data; boundary=b")
                .POST(HttpRequest.BodyPublishers.ofByteArrays(java.util.List.of(head, jpeg.toByteArray(), "\r\n--b--\r\n".getBytes()))).build(),
                HttpResponse.BodyHandlers.ofString());
        HttpResponse<String> photo = http.send(HttpRequest.newBuilder(URI.create(backend + "/me/photos"))
                .header("X-User-Token", user.mAuthenticationToken).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"key\":\"uploads/" + uuid + ".jpg\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
        if (photo.statusCode() != 200) {
            throw new AssertionError("seeding a photo failed: " + photo.body());
        }
    }

    /** One row of contact 1 in the device's address book (the stand-in the test registered). */
    public static void addressBookRow(String mimeType, String data1, String data2, String data3) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.CONTACT_ID, 1);
        row.put(ContactsContract.Data.MIMETYPE, mimeType);
        row.put("data1", data1);
        row.put("data2", data2);
        row.put("data3", data3);
        app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
    }

    /** The texts of the shown views, depth first. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
        if (activity.getTitle() != null) {
            out.append(" \"").append(activity.getTitle()).append('"');
        }
        out.append('\n');
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the window into a PNG (needs native graphics). */
    public static File png(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
