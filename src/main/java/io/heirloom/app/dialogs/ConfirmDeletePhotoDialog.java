/*
 * Confirms deleting photos by giving the base dialog fixed photo texts and its own preference key.
 * The listeners are kept only so the observer can fetch them and pass them to the delete request
 * it makes after the user accepts.
 */
package io.heirloom.app.dialogs;

import android.content.Context;

import com.android.volley.Response;

import io.heirloom.app.R;
import io.heirloom.app.content.Photo;
import io.heirloom.app.net.response.PhotosListResponse;

import java.util.Collection;

public class ConfirmDeletePhotoDialog extends ConfirmActionDialog<Photo> {
    /**
     * The dialog never calls these; they reach the observer only through the getters below.
     */
    private Response.Listener<PhotosListResponse> mListener = null;
    private Response.ErrorListener mErrorListener = null;

    /**
     * A key distinct from the album and conversation keys, so opting out here affects photo
     * deletes only.
     */
    private static final String SHOW_DELETE_PHOTO_DIALOG_AGAIN =
            "SHOW_DELETE_PHOTO_DIALOG_AGAIN";

    public ConfirmDeletePhotoDialog(final Context context,
                                    final Collection<Photo> objectsToDelete,
                                    final Response.Listener<PhotosListResponse> listener,
                                    final Response.ErrorListener errorListener,
                                    final ConfirmActionDialog.IObserver observer) {
        super(context, objectsToDelete, observer);

        mListener = listener;
        mErrorListener = errorListener;
    }

    @Override
    protected int getMessageSingle() {
        // Used when at most one photo is targeted; the base class picks multiple only when more
        // than one photo is passed.
        return R.string.dialog_confirm_delete_photo_message_single;
    }

    @Override
    protected int getMessageMultiple() {
        return R.string.dialog_confirm_delete_photo_message_multiple;
    }

    @Override
    protected String getDoNotShowAgainSharedPreferenceKey() {
        return SHOW_DELETE_PHOTO_DIALOG_AGAIN;
    }

    @Override
    protected int getAcceptButtonText() {
        return R.string.confirm_photo_delete_accept;
    }

    public Response.Listener<PhotosListResponse> getListener() {
        return mListener;
    }

    public Response.ErrorListener getErrorListener() {
        return mErrorListener;
    }
}
