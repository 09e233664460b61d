package io.heirloom.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import io.heirloom.app.activities.ConversationActivity;
import io.heirloom.app.activities.LoginActivity;
import io.heirloom.app.activities.NowPlayingActivity;
import io.heirloom.app.activities.SharedInvitationActivity;
import io.heirloom.app.authentication.User;
import io.heirloom.app.fragments.PhotosFragment;
import io.heirloom.app.imaging.ImageInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LinkJobsTest extends Host {

    private static String sBackend;

    /** A shared-photo link, opened from outside, shows the shared photo in the viewer. */
    @Test
    public void sharedPhotoLink() throws Exception {
        sBackend = startBackend();
        String key = sharedPhotos(register("bob"), 1);
        Activity viewer = next(open("https://heirloom.example/s/" + key));
        assertTrue(viewer instanceof NowPlayingActivity);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.activity_now_playing_pager);
        idleUntil("the shared photo", () -> pager.getAdapter().getCount() == 1);
        ImageView image = (ImageView) viewer.findViewById(R.id.fragment_photo_details_image);
        idleUntil("its image", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        int pixel = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 50);
    }

    /** Signed in, an invitation link is accepted on the backend and opens its conversation. */
    @Test
    public void invitationLinkSignedIn() throws Exception {
        sBackend = startBackend();
        User ada = signUp("ada", "password1");
        String token = invitation(register("bob"), "{\"user_id\":\"" + ada.mUserId + "\"}");
        Activity conversation = next(open("https://heirloom.example/i/" + token));
        assertTrue(conversation instanceof ConversationActivity);
        assertEquals("accepted", call("GET", "conversation_invitations/" + token, null, null).getAsJsonObject().get("state").getAsString());
    }

    /** Signed out, an invitation link shows who invites; its button leads to sign in, after which that screen closes. */
    @Test
    public void invitationLinkSignedOut() throws Exception {
        sBackend = startBackend();
        String token = invitation(register("bob"), "{\"contact_method\":\"email\",\"contact_value\":\"eve@mail.example\"}");
        Activity invitation = next(open("https://heirloom.example/i/" + token));
        assertTrue(invitation instanceof SharedInvitationActivity);
        idleUntil("the inviter", () -> screen(invitation).contains("bob"));
        invitation.findViewById(R.id.fragment_shared_invitation_button).performClick();
        Intent login = Shadows.shadowOf(invitation).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        signUp("eve", "password1");
        idleUntil("the invitation screen closing", invitation::isFinishing);
    }

    /** A tapped push notification opens MainActivity on the link it carries, which opens what it links to. */
    @Test
    public void pushNotificationOpensItsLink() throws Exception {
        sBackend = startBackend();
        String key = sharedPhotos(register("bob"), 1);
        OneSignal.deliverOpenedNotification("bob", "bob shared a photo", new JSONObject().put("uri", "https://heirloom.example/s/" + key));
        Intent main = Shadows.shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertTrue(next(start(main)) instanceof NowPlayingActivity);
    }

    /** A signed-in start registers this install's push player id for the user on the backend. */
    @Test
    public void deviceRegistered() throws Exception {
        sBackend = startBackend();
        User ada = signUp("ada", "password1");
        AppStart.launch();
        SharedPreferences prefs = app().getSharedPreferences(MainActivity.SHARED_PREFERENCES_NAME, 0);
        idleUntil("the device registered", () -> prefs.contains("CURRENT_PLAYER_ID_PREFERENCE_KEY"));
        assertEquals(422, send("POST", "me/devices", ada.mAuthenticationToken, device(prefs.getString("CURRENT_PLAYER_ID_PREFERENCE_KEY", ""))).statusCode());
    }

    /** The start fetches the app config and stores it; the uploader then sends to the endpoint it names (its links: SettingsJobsTest.readPolicyTermsFaq). */
    @Test
    public void appConfig() throws Exception {
        sBackend = startBackend();
        signUp("ada", "password1");
        AppStart.launch();
        idleUntil("the config fetched", () -> !AppHandles.getAppConfigManager(app()).shouldFetchNewConfig(app()));
        assertEquals(sBackend + "/uploads.json", AppHandles.getRequestBuilder(app()).buildRequestPostUpload(app(), "u", 1, null, null).getUrl());
    }

    /** At start the filters of res/raw/filters.txt are loaded into the image engine. */
    @Test
    public void filtersLoaded() throws Exception {
        startBackend();
        ImageInterface engine = AppHandles.getImageInterface(app());
        // the engine is one per process: an earlier start has loaded it already, so start it from one filter
        engine.initFilters("filter.None|None|1 1 1 0 0 0 1");
        AppStart.launch();
        idleUntil("seven filters", () -> engine.getAvailableFilters().length == 7);
        assertEquals("filter.Henri", engine.getAvailableFilters()[6].getUri());
    }

    /** A signed-in start's analytics (launch and device events, a screen view, the identity and people properties of a three-word name) run through it. */
    @Test
    public void analyticsRunThroughTheStart() throws Exception {
        sBackend = startBackend();
        call("POST", "registration", null, "{\"username\":\"ada\",\"email\":\"ada@mail.example\",\"name\":\"Ada King Lovelace\",\"password\":\"password1\"}");
        User ada = new User();
        ada.mEmail = "ada@mail.example";
        AppHandles.getLoginManager(app()).login(app(), ada, "password1", user -> { }, error -> { });
        idleUntil("signed in", () -> AppHandles.getLoginManager(app()).isUserLoggedIn(app()));
        MainActivity main = (MainActivity) AppStart.launch();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhotosFragment);
    }

    /** Links to several photos, or to nothing shared, open nothing and stop nothing. */
    @Test
    public void linksThatOpenNothing() throws Exception {
        sBackend = startBackend();
        for (String key : new String[] {sharedPhotos(register("bob"), 2), "nothing"}) {
            Activity main = open("https://heirloom.example/s/" + key);
            AppStart.settle();
            assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        }
    }

    /** An invitation accepted already opens its conversation without accepting again. */
    @Test
    public void acceptedInvitationLink() throws Exception {
        sBackend = startBackend();
        User ada = signUp("ada", "password1");
        String token = invitation(register("bob"), "{\"user_id\":\"" + ada.mUserId + "\"}");
        call("POST", "conversation_invitations/" + token + "/accept", ada.mAuthenticationToken, null);
        assertTrue(next(open("https://heirloom.example/i/" + token)) instanceof ConversationActivity);
    }

    /** A notification without a link opens the start, which shows the sign-in wall when signed out. */
    @Test
    public void notificationWithoutLink() throws Exception {
        startBackend();
        OneSignal.deliverOpenedNotification("Heirloom", "News", new JSONObject());
        Intent main = Shadows.shadowOf((Application) app()).getNextStartedActivity();
        assertNull(main.getData());
        assertTrue(next(start(main)) instanceof LoginActivity);
    }

    /** A player id the backend has already is answered 422, which the app keeps as registered. */
    @Test
    public void deviceKnownAlready() throws Exception {
        sBackend = startBackend();
        User ada = signUp("ada", "password1");
        String[] player = new String[1];
        OneSignal.idsAvailable((id, registration) -> player[0] = id);
        call("POST", "me/devices", ada.mAuthenticationToken, device(player[0]));
        AppStart.launch();
        SharedPreferences prefs = app().getSharedPreferences(MainActivity.SHARED_PREFERENCES_NAME, 0);
        idleUntil("kept as registered", () -> player[0].equals(prefs.getString("CURRENT_PLAYER_ID_PREFERENCE_KEY", null)));
        assertEquals(ada.mUserId, prefs.getInt("CURRENT_USER_ID_PREFERENCE_KEY", -1));
    }

    /** A launching link whose inviter id is not a number names no inviter at sign-up (the inviter itself: AccountJobsTest.signUpFromInviteLink). */
    @Test
    public void linkWithoutInviterId() throws Exception {
        sBackend = startBackend();
        String bob = register("bob");
        open("https://heirloom.example/?user_id=bob");
        signUp("carol", "password1");
        assertEquals("[]", call("GET", "me/connection_suggestions", bob, null).toString());
    }

    /** Registers a user on the backend over HTTP, as another device would; returns its token. */
    private static String register(String name) throws Exception {
        return call("POST", "registration", null, "{\"username\":\"" + name + "\",\"email\":\"" + name
                + "@mail.example\",\"name\":\"" + name + "\",\"password\":\"password1\"}").getAsJsonObject().get("authentication_token").getAsString();
    }

    /** A conversation the owner starts with one contact; returns the token of the contact's invitation. */
    private static String invitation(String owner, String contact) throws Exception {
        int id = call("POST", "me/conversations", owner, "{\"contacts\":[" + contact + "]}").getAsJsonObject().get("id").getAsInt();
        return call("GET", "conversations/" + id + "/invitations", owner, null).getAsJsonArray().get(0).getAsJsonObject().get("token").getAsString();
    }

    /** Photos the user puts in its library and shares as one link; returns the link's key. */
    private static String sharedPhotos(String token, int n) throws Exception {
        User owner = new User();
        owner.mAuthenticationToken = token;
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < n; i++) {
            seedPhoto(sBackend, owner, Color.RED);
            ids.append(i == 0 ? "" : ",").append(call("GET", "me/photos", token, null).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsInt());
        }
        String share = n == 1 ? "{\"type\":\"photo\",\"id\":" + ids + ",\"ids\":[]}" : "{\"type\":\"photo_set\",\"id\":0,\"ids\":[" + ids + "]}";
        return call("POST", "share", token, share).getAsJsonObject().get("obfuscated_id").getAsString();
    }

    private static String device(String player) {
        return "{\"device\":{\"onesignal_player_id\":\"" + player + "\"}}";
    }

    private static JsonElement call(String method, String path, String token, String body) throws Exception {
        HttpResponse<String> response = send(method, path, token, body);
        assertEquals(response.body(), 200, response.statusCode());
        return JsonParser.parseString(response.body());
    }

    private static HttpResponse<String> send(String method, String path, String token, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(sBackend + "/" + path)).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) {
            request.header("X-User-Token", token);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Opens a link as the system does: the VIEW intent goes to the activity whose filter takes it. */
    private static Activity open(String link) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app().getPackageName());
        ResolveInfo target = app().getPackageManager().resolveActivity(view, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        return start(view.setComponent(new ComponentName(app(), target.activityInfo.name)));
    }

    /** Waits for the activity to start another one and starts it. */
    private static Activity next(Activity from) throws Exception {
        return start(started(from));
    }

    private static Activity start(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }
}
