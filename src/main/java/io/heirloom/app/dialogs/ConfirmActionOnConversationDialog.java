/*
 * Specialises the confirmation dialog for leaving, closing or deleting conversations, with the
 * action fixed by an int code given at construction. The constructor rejects any code outside the
 * three actions, and each hook then switches on the stored code to pick the message, button text
 * and preference key. Each action has its own key, so opting out of the leave prompt leaves the
 * close and delete prompts showing. The network listeners are only stored here, for the observer
 * to fetch when it carries out the accepted action.
 */
package io.heirloom.app.dialogs;

import android.content.Context;

import com.android.volley.Response;

import io.heirloom.app.R;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.net.response.EmptyResponse;

import java.util.Collection;

public class ConfirmActionOnConversationDialog extends ConfirmActionDialog<Conversation> {
    /**
     * ACTION_UNKNOWN is the field's starting value; the constructor rejects it like any other
     * unlisted code.
     */
    public static final int ACTION_UNKNOWN = 0;
    public static final int ACTION_LEAVE = 1;
    public static final int ACTION_CLOSE = 2;
    public static final int ACTION_DELETE = 3;

    /**
     * Three separate keys keep one "do not show again" choice per action in the base class's
     * shared preferences file.
     */
    private static final String DO_NOT_SHOW_SHARED_PREFERENCE_KEY_LEAVE_GROUP =
            "DO_NOT_SHOW_SHARED_PREFERENCE_KEY_LEAVE_GROUP";
    private static final String DO_NOT_SHOW_SHARED_PREFERENCE_KEY_CLOSE_GROUP =
            "DO_NOT_SHOW_SHARED_PREFERENCE_KEY_CLOSE_GROUP";
    private static final String DO_NOT_SHOW_SHARED_PREFERENCE_KEY_DELETE_GROUP =
            "DO_NOT_SHOW_SHARED_PREFERENCE_KEY_DELETE_GROUP";

    private int mAction = ACTION_UNKNOWN;

    /**
     * Never invoked by the dialog; they are kept for whoever performs the request after the user
     * accepts.
     */
    private Response.Listener<EmptyResponse> mResponseListener = null;
    private Response.ErrorListener mErrorListener = null;

    public ConfirmActionOnConversationDialog(final Context context,
                                             final Collection<Conversation> targetObjects,
                                             final ConfirmActionDialog.IObserver observer,
                                             final int action,
                                             final Response.Listener<EmptyResponse> responseListener,
                                             final Response.ErrorListener errorListener) {
        super(context, targetObjects, observer);

        // Checked after super has run, so a bad code throws only once the layout has been
        // inflated, and the dialog is never returned to the caller.
        if (!isValidAction(action)) {
            throw new IllegalArgumentException("action");
        }
        mAction = action;

        mResponseListener = responseListener;
        mErrorListener = errorListener;
    }

    public Response.Listener<EmptyResponse> getResponseListener() {
        return mResponseListener;
    }

    public Response.ErrorListener getErrorListener() {
        return mErrorListener;
    }

    /**
     * The three action constants give true; every other value, including ACTION_UNKNOWN, gives
     * false.
     */
    private boolean isValidAction(final int action) {
        boolean retVal = true;

        switch (action) {
            case ACTION_LEAVE:
            case ACTION_CLOSE:
            case ACTION_DELETE:
                retVal = true;
                break;

            default:
                retVal = false;
                break;
        }

        return retVal;
    }

    public int getAction() {
        return mAction;
    }

    @Override
    protected int getMessageSingle() {
        int retVal;

        switch (mAction) {
            case ACTION_LEAVE:
                retVal = R.string.dialog_confirm_conversation_action_leave_single;
                break;
            case ACTION_CLOSE:
                retVal = R.string.dialog_confirm_conversation_action_close_single;
                break;
            case ACTION_DELETE:
                retVal = R.string.dialog_confirm_conversation_action_delete_single;
                break;
            default:
                // Reached only if mAction held an unlisted code, which the constructor check
                // already prevents.
                throw new IllegalStateException("Unknown action [" + mAction + "]");
        }

        return retVal;
    }

    @Override
    protected int getMessageMultiple() {
        int retVal;

        switch (mAction) {
            case ACTION_LEAVE:
                retVal = R.string.dialog_confirm_conversation_action_leave_multiple;
                break;
            case ACTION_CLOSE:
                retVal = R.string.dialog_confirm_conversation_action_close_multiple;
                break;
            case ACTION_DELETE:
                retVal = R.string.dialog_confirm_conversation_action_delete_multiple;
                break;
            default:
                throw new IllegalStateException("Unknown action [" + mAction + "]");
        }

        return retVal;
    }

    @Override
    protected String getDoNotShowAgainSharedPreferenceKey() {
        String retVal;

        // For example ACTION_CLOSE maps to the close key, so the base class reads and writes that
        // flag alone.
        switch (mAction) {
            case ACTION_LEAVE:
                retVal = DO_NOT_SHOW_SHARED_PREFERENCE_KEY_LEAVE_GROUP;
                break;
            case ACTION_CLOSE:
                retVal = DO_NOT_SHOW_SHARED_PREFERENCE_KEY_CLOSE_GROUP;
                break;
            case ACTION_DELETE:
                retVal = DO_NOT_SHOW_SHARED_PREFERENCE_KEY_DELETE_GROUP;
                break;
            default:
                throw new IllegalStateException("Unknown action [" + mAction + "]");
        }

        return retVal;
    }

    @Override
    protected int getAcceptButtonText() {
        int retVal = 0;

        switch (mAction) {
            case ACTION_LEAVE:
                retVal = R.string.conversation_confirm_accept_leave;
                break;
            case ACTION_CLOSE:
                retVal = R.string.conversation_confirm_accept_close;
                break;
            case ACTION_DELETE:
                retVal = R.string.conversation_confirm_accept_delete;
                break;
            // Unlike the other hooks this branch returns 0 rather than throwing, though the
            // constructor check keeps it from being taken.
            default:
                break;
        }

        return retVal;
    }

}
