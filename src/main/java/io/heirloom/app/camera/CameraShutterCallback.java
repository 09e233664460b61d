/*
 * Plays a shutter effect when the camera fires. Two image halves slide in from above and below the
 * screen, and once that slide finishes a click sound plays unless the notification volume is zero.
 * The halves stay in place until importComplete slides them back out. The audio manager and click
 * player are created lazily, and the player is released and dropped after each playback, so the
 * next shot creates a fresh one.
 */
package io.heirloom.app.camera;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import io.heirloom.app.R;

public class CameraShutterCallback
    implements Camera.ShutterCallback {

    private static final boolean DEBUG = false;
    private final static String LOG_TAG = CameraShutterCallback.class.getSimpleName();

    /**
     * Animation currently shown; importComplete clears it, so a repeated call does nothing.
     */
    private ShutterAnimation mShutterAnimation;
    private AudioManager mAudioManager = null;
    /**
     * Click sound player. It is null before first use, after each completed playback, and when the
     * sound file cannot be loaded.
     */
    private MediaPlayer mShutterMediaPlayer = null;
    private Activity mActivity;

    public CameraShutterCallback(Activity activity){
        mActivity = activity;
    }

    @Override
    public void onShutter() {
        showShutterAnimation();
    }

    private void showShutterAnimation(){
        mShutterAnimation = new ShutterAnimation();
        mShutterAnimation.start();
    }

    /**
     * Lazily creates the audio manager once, and the click player whenever none is held. The player stays null
     * if the sound file cannot be loaded.
     */
    private synchronized AudioManager getAudioManager(){
        if (mAudioManager == null){

            mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        }
        if (mShutterMediaPlayer == null){
            mShutterMediaPlayer = MediaPlayer.create(
                    mActivity,
                    Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
        }

        return mAudioManager;
    }

    public void importComplete(){
        if (mShutterAnimation != null){
            mShutterAnimation.end();
            mShutterAnimation = null;
        }
    }

    private int getScreenHeight(){
        Display display = mActivity.getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        return size.y;
    }

    private void playShutterSound() {

        // getAudioManager also creates the player, so it has to run before the null check below; a
        // zero notification volume skips the click entirely.
        int currStreamVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        if (currStreamVolume != 0) {
            if (mShutterMediaPlayer != null) {
                // Releasing after playback frees the player, and the identity check keeps a player
                // created afterwards from being cleared.
                mShutterMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                        if (mShutterMediaPlayer == mp) {
                            mShutterMediaPlayer = null;
                        }
                    }
                });
                mShutterMediaPlayer.start();
            }
        }
    }

    private class ShutterAnimation{

        /**
         * Length of each slide in milliseconds.
         */
        private static final int ANIMATION_DURATION = 500;

        public void start(){

            ImageView shutterViewTop = (ImageView) mActivity.findViewById(R.id.shutter_view_top);
            ImageView shutterViewBottom = (ImageView) mActivity.findViewById(R.id.shutter_view_bottom);

            // Nothing animates when the current layout has no top shutter view.
            if (shutterViewTop != null){
                shutterViewTop.setVisibility(View.VISIBLE);
                shutterViewBottom.setVisibility(View.VISIBLE);
                // The listener makes the click follow the end of the entry slide rather than the
                // shutter event itself.
                AnimatorSet animatorSet = playEntryAnimation(shutterViewTop, shutterViewBottom);
                animatorSet.addListener(new ShutterAnimationListener());
            }
        }

        public void end(){

            ImageView shutterViewTop = (ImageView) mActivity.findViewById(R.id.shutter_view_top);
            ImageView shutterViewBottom = (ImageView) mActivity.findViewById(R.id.shutter_view_bottom);

            if (shutterViewTop != null){
                playExitAnimation(shutterViewTop, shutterViewBottom);
            }
        }

        private AnimatorSet playEntryAnimation(ImageView shutterViewTop, ImageView shutterViewBottom){

            // Example: on a 1920 pixel tall screen the top half moves from -1920 to -480 and the
            // bottom half from 1920 to 480.
            int screenHeight = getScreenHeight();

            // start both halves offscreen
            shutterViewTop.setTranslationY(-screenHeight);
            shutterViewBottom.setTranslationY(screenHeight);

            AnimatorSet entryAnimation = new AnimatorSet();

            ObjectAnimator topAnimation =
                    ObjectAnimator.ofFloat(shutterViewTop, "translationY", -screenHeight, -(screenHeight/4));

            ObjectAnimator bottomAnimation =
                    ObjectAnimator.ofFloat(shutterViewBottom, "translationY", screenHeight, screenHeight/4);

            entryAnimation.setDuration(ANIMATION_DURATION);
            entryAnimation.playTogether(topAnimation, bottomAnimation);
            entryAnimation.setStartDelay(10L);
            entryAnimation.start();

            return entryAnimation;
        }

        private AnimatorSet playExitAnimation(ImageView shutterViewTop, ImageView shutterViewBottom){

            // Reverses the entry positions, from a quarter of the screen back to fully off-screen;
            // the views stay visible but lie outside the screen.
            int screenHeight = getScreenHeight();

            AnimatorSet exitAnimation = new AnimatorSet();

            ObjectAnimator topAnimation =
                    ObjectAnimator.ofFloat(shutterViewTop, "translationY", -(screenHeight/4), -screenHeight);

            ObjectAnimator bottomAnimation =
                    ObjectAnimator.ofFloat(shutterViewBottom, "translationY", screenHeight/4, screenHeight);

            exitAnimation.setDuration(ANIMATION_DURATION);
            exitAnimation.playTogether(topAnimation, bottomAnimation);
            exitAnimation.start();

            return exitAnimation;
        }

        private class ShutterAnimationListener
            implements Animator.AnimatorListener{
            @Override
            public void onAnimationStart(Animator animation) {
                // no-op
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                playShutterSound();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // no-op
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // no-op
            }
        }
    }
}
