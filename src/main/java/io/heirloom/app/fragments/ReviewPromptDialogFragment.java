/*
 * Counts the user's save and share actions and, at set thresholds, shows itself as a dialog asking
 * for a store review. Callers hand in an Activity through userPerformedSaveAction or
 * userPerformedShareAction; the counts and a "responded" flag live in a private SharedPreferences
 * file. Once the flag is set, counting stops and the prompt never shows again. The positive button
 * opens the store listing, the negative one opens a feedback form, and both set the flag. The
 * neutral button only closes the dialog, so later thresholds still prompt.
 */
package io.heirloom.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import io.heirloom.app.R;
import io.heirloom.app.common.FeedbackManager;

public class ReviewPromptDialogFragment extends DialogFragment {

    /**
     * A market: URI opened with ACTION_VIEW, so a store app on the device handles it.
     */
    private static final String GOOGLE_PLAY_URL = "market://details?id=io.heirloom.app";

    private static final String PREFS_NAME = "reviewPromptData";

    private static final String SAVE_ACTIONS_COUNT_KEY = "saveActionsCount";
    private static final String SHARE_ACTIONS_COUNT_KEY = "shareActionsCount";
    private static final String USER_RESPONDED_KEY = "userResponded";

    private static final int SHOW_DIALOG_ON_SHARE_COUNT = 1;
    /**
     * Save totals at which the prompt appears; the first entry also limits the share rule in
     * shouldShowDialog.
     */
    private static final int[] SHOW_DIALOG_ON_SAVE_COUNTS = { 3, 10, 20, 50 };

    public static interface IActionType {
        public static final int SAVE_ACTION = 1;
        public static final int SHARE_ACTION = 2;
    }

    private Dialog mDialog = null;
    /**
     * Set only by the userPerformed* entry points; userPerformedAction does nothing while it is
     * null.
     */
    private Activity mActivity = null;

    private static final String LOG_TAG = ReviewPromptDialogFragment.class.getSimpleName();

    private static final boolean DEBUG = false;

    public ReviewPromptDialogFragment() {

    }

    public void userPerformedSaveAction(Activity activity) {

        mActivity = activity;
        userPerformedAction(IActionType.SAVE_ACTION);
    }

    public void userPerformedShareAction(Activity activity) {

        mActivity = activity;
        userPerformedAction(IActionType.SHARE_ACTION);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View promptView = inflater.inflate(R.layout.review_prompt_dialog, null);

        View button = promptView.findViewById(R.id.review_negative_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNegativeClick();
            }
        });

        button = promptView.findViewById(R.id.review_neutral_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNeutralClick();
            }
        });

        button = promptView.findViewById(R.id.review_positive_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositiveClick();
            }
        });

        // The layout supplies its own three buttons, so the builder gets no button callbacks of
        // its own.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(promptView);

        mDialog = builder.create();
        return mDialog;
    }

    public void onPositiveClick() {

        // Sets the flag before leaving so later actions are neither counted nor prompted.
        setUserHasResponded();
        dismissDialog();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(GOOGLE_PLAY_URL));
        startActivity(intent);
    }

    public void onNeutralClick() {

        dismissDialog();
    }

    public void onNegativeClick() {

        setUserHasResponded();
        dismissDialog();

        FeedbackManager feedbackManager = new FeedbackManager();
        feedbackManager.showFeedbackForm(getActivity());
    }

    /**
     * Both counts are read, but only the one for this action is incremented and written. commit()
     * writes synchronously, so the next call reads the new total. The decision then uses the
     * updated numbers, e.g. the third save reads 2, writes 3 and shows the dialog.
     */
    private void userPerformedAction(int actionType) {

        if(mActivity == null || userHasResponded()) {
            return;
        }

        SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int numSaves = settings.getInt(SAVE_ACTIONS_COUNT_KEY, 0);
        int numShares = settings.getInt(SHARE_ACTIONS_COUNT_KEY, 0);

        SharedPreferences.Editor editor = settings.edit();

        if(actionType == IActionType.SAVE_ACTION) {
            numSaves++;
            editor.putInt(SAVE_ACTIONS_COUNT_KEY, numSaves);
        }
        else if(actionType == IActionType.SHARE_ACTION) {
            numShares++;
            editor.putInt(SHARE_ACTIONS_COUNT_KEY, numShares);
        }

        editor.commit();

        if(shouldShowDialog(actionType, numSaves, numShares)) {
            // The fragment shows itself from the stored activity's fragment manager, with no tag.
            show(mActivity.getFragmentManager(), null);
        }
    }

    /**
     * Save rule: e.g. saves 3 with shares 0 returns true; saves 3 with shares 1 returns false,
     * because the earlier share already prompted; saves 10 returns true whatever the share count.
     * Share rule: only the first share prompts, and only before the third save, e.g. shares 1 with
     * saves 2 returns true, but with saves 3 returns false. Save totals not in the list, and later
     * shares, never prompt.
     */
    private boolean shouldShowDialog(int actionType, int numSaves, int numShares) {

        if(actionType == IActionType.SAVE_ACTION) {
            if(numSaves <= SHOW_DIALOG_ON_SAVE_COUNTS[0] && numShares >= SHOW_DIALOG_ON_SHARE_COUNT) {
                return false;
            }

            for(int saveCount : SHOW_DIALOG_ON_SAVE_COUNTS) {

                if(saveCount == numSaves) {
                    return true;
                }
            }
        }
        else if(actionType == IActionType.SHARE_ACTION) {
            if(numShares == SHOW_DIALOG_ON_SHARE_COUNT && numSaves < SHOW_DIALOG_ON_SAVE_COUNTS[0]) {
                return true;
            }
        }

        return false;
    }

    private void dismissDialog() {
        if(mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Returns false when no activity has been supplied, which lets the null check in
     * userPerformedAction decide instead.
     */
    private boolean userHasResponded() {
        return mActivity != null ? mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(USER_RESPONDED_KEY, false) : false;
    }

    private void setUserHasResponded() {
        // Falls back to the hosting activity when no userPerformed* call set mActivity on this
        // instance. If neither exists, the flag is not written.
        Activity activity = mActivity != null ? mActivity : getActivity();
        if(activity != null) {
            SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(USER_RESPONDED_KEY, true);
            editor.commit();
        }
    }
}
