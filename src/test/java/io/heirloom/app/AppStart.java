package io.heirloom.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import io.heirloom.app.authentication.User;

/**
 * The app's start under Robolectric, its host: the backend replacement in-process and selected,
 * the application built, MainActivity launched from the launcher; then what the screen shows is
 * printed and the window saved as target/start-*.png. Logged out it ends on the sign-in wall;
 * with -Dstart.user=NAME it first registers NAME on the backend through the app, signs in, and
 * puts two photos in NAME's library on the backend.
 * Run: mvn -B test -Dtest=AppStart
 */
public class AppStart extends Host {

    @Test
    public void start() throws Exception {
        String backend = startBackend();
        String user = System.getProperty("start.user", "");
        if (!user.isEmpty()) {
            User signedIn = signUp(user, "password1");
            seedPhoto(backend, signedIn, Color.RED);
            seedPhoto(backend, signedIn, Color.BLUE);
        }
        Activity shown = launch();
        System.out.println(describe(shown));
        System.out.println("PNG: " + png(shown, "start-" + (user.isEmpty() ? "logged-out" : "logged-in")));
    }

    /**
     * Launches MainActivity and follows the activities it starts, as the system would: a
     * single-top start of the activity already on top creates no other.
     */
    static Activity launch() throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        settle();
        Intent next;
        while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            if (type == activity.getClass() && (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                continue;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
            activity = controller.get();
            settle();
        }
        return activity;
    }

    /** Runs the main looper for two seconds while the app's requests come back. */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        idleUntil("two seconds", () -> System.currentTimeMillis() > end);
    }

    static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(screen(activity));
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment != null) {
                    out.append("fragment: ").append(fragment.getClass().getSimpleName()).append('\n');
                }
            }
        }
        return out.toString();
    }
}
