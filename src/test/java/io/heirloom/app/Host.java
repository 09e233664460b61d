package io.heirloom.app;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import backend.Backend;
import device.AddressBookProvider;
import device.MediaStoreProvider;
import io.heirloom.app.authentication.User;
import io.heirloom.app.config.PlatformOption;
import io.heirloom.app.regwall.RegWallContentProvider;

/**
 * The host's part, shared by the start and the tests: a fresh app per test on a device with a
 * camera, an address book and a media store, started services run as the system runs them, the
 * backend replacement with S3 in-process and selected as the developer platform picker selects a
 * platform, the main looper run while Volley's threads talk to it, and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Host.SystemCalls.class, Host.StoppingServices.class, Host.Sensor.class, Host.Screen.class })
public abstract class Host {

    /** As the system does: a broadcast content: link gets its provider's type; a started service runs. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class SystemCalls extends ShadowContextImpl {
        @Implementation
        @Override
        protected void sendBroadcast(Intent intent) {
            if (intent.getType() == null && "content".equals(intent.getScheme())) {
                intent.setDataAndType(intent.getData(), app().getContentResolver().getType(intent.getData()));
            }
            super.sendBroadcast(intent);
        }

        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            ComponentName name = super.startService(intent);
            new Handler(Looper.getMainLooper()).post(() -> {
                ServiceController<? extends Service> service = SERVICES.get(name.getClassName());
                if (service == null) {
                    try {
                        service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    SERVICES.put(name.getClassName(), service);
                }
                service.get().onStartCommand(intent, 0, 1);
            });
            return name;
        }
    }

    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();

    /** As the system does: a service that stops itself is destroyed. */
    @Implements(Service.class)
    public static class StoppingServices extends ShadowService {
        @RealObject
        private Service mService;

        @Implementation
        @Override
        protected void stopSelf() {
            super.stopSelf();
            new Handler(Looper.getMainLooper()).post(() -> {
                ServiceController<? extends Service> running = SERVICES.get(mService.getClass().getName());
                if (running != null && running.get() == mService) {
                    SERVICES.remove(mService.getClass().getName());
                    running.destroy();
                }
            });
        }
    }

    /** The camera: a JPEG frame of green noise, and focus found at once. */
    @Implements(Camera.class)
    public static class Sensor extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            int[] pixels = new int[1024 * 768];
            Random random = new Random(1);
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = Color.rgb(random.nextInt(48), 176 + random.nextInt(80), random.nextInt(48));
            }
            shutter.onShutter();
            jpeg.onPictureTaken(jpeg(Bitmap.createBitmap(pixels, 1024, 768, Bitmap.Config.ARGB_8888)), null);
        }

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            callback.onAutoFocus(true, null);
        }
    }

    /** The preview's surface: Robolectric's surface holder has none. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        private final FakeSurfaceHolder mHolder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return ReflectionHelpers.callConstructor(Surface.class);
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return mHolder;
        }
    }

    /** The device: address book, media store, a back camera; the user allowed the app the camera and storage. */
    @org.junit.Before
    public void device() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric builds a new Application per test while the process keeps its statics: after
     * each test the app's requests are cancelled and awaited (an old screen's content resolver
     * reaches the next test's providers, so a late answer would store its rows there), then the
     * running services, the app's handles, MainActivity's in-flight player id flag and the
     * sign-in wall's screens are dropped, as a new process would have them.
     */
    @org.junit.After
    public void dropHandles() throws Exception {
        Field instance = AppHandles.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            com.android.volley.RequestQueue queue = AppHandles.getRequestQueue(app());
            queue.cancelAll(request -> true);
            java.util.Set<?> current = ReflectionHelpers.getField(queue, "mCurrentRequests");
            idleUntil("the requests' end", () -> {
                synchronized (current) {
                    return current.isEmpty();
                }
            });
            queue.stop();
        }
        java.util.List<ServiceController<? extends Service>> running = new java.util.ArrayList<>(SERVICES.values());
        SERVICES.clear();
        for (ServiceController<? extends Service> service : running) {
            service.destroy();
        }
        instance.set(null, null);
        Field updating = MainActivity.class.getDeclaredField("mUpdatingPlayerId");
        updating.setAccessible(true);
        updating.set(null, false);
        RegWallContentProvider.resetRegWallScreensVisibility();
    }

    /** Starts a backend replacement with S3 and selects it, as the platform picker's create does. */
    public static String startBackend() throws Exception {
        if (Boolean.getBoolean("host.log")) { org.robolectric.shadows.ShadowLog.stream = System.out; }
        String uri = Backend.start(0, true);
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
                .POST(HttpRequest.BodyPublishers.ofByteArrays(java.util.List.of(head, jpeg(bitmap), "\r\n--b--\r\n".getBytes()))).build(),
                HttpResponse.BodyHandlers.ofString());
        HttpResponse<String> photo = http.send(HttpRequest.newBuilder(URI.create(backend + "/me/photos"))
                .header("X-User-Token", user.mAuthenticationToken).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"key\":\"uploads/" + uuid + ".jpg\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
        if (photo.statusCode() != 200) {
            throw new AssertionError("seeding a photo failed: " + photo.body());
        }
    }

    public static byte[] jpeg(Bitmap bitmap) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** One row of contact 1 in the device's address book. */
    public static void addressBookRow(String mimeType, String data1, String data2, String data3) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.CONTACT_ID, 1);
        row.put(ContactsContract.Data.MIMETYPE, mimeType);
        row.put("data1", data1);
        row.put("data2", data2);
        row.put("data3", data3);
        app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
    }

    /** Waits for the activity to start another one and returns its intent. */
    public static Intent started(Activity from) throws Exception {
        idleUntil("an activity started", () -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        return Shadows.shadowOf(from).getNextStartedActivity();
    }

    /** Waits for the activity to start another one and brings that one up. */
    public static Activity nextActivity(Activity from) throws Exception {
        Intent next = started(from);
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    public static Bitmap shown(android.widget.ImageView view) {
        return ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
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

    static void texts(View view, StringBuilder out) {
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

    /** Draws one frame of the window, as the display does while the looper runs (needs native graphics). */
    public static Bitmap frame(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    /** Draws the window into a PNG. */
    public static File png(Activity activity, String name) throws Exception {
        Bitmap bitmap = frame(activity);
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
