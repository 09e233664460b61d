/*
 * Lets the user name a new album and choose its photos in the inherited photo-picker list, then
 * broadcasts an intent built by CreateAlbumActivity.IntentBuilder carrying the album and the
 * chosen photo ids. A FormValidator on the name field is registered in onStart and dropped in
 * onStop. Its state changes, selection changes and errors all lead to adaptView, which enables
 * submit only when the name is non-empty and at least one photo is selected, and then redraws the
 * submission state. The submission view model is created in onActivityCreated, saved with the
 * typed name across recreation, and rebuilt on each error or submit.
 */
package io.heirloom.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.CreateAlbumActivity;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.model.IBundleModel;
import io.heirloom.app.content.Album;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.forms.FormSubmissionViewAdapter;
import io.heirloom.app.forms.FormSubmissionViewModel;
import io.heirloom.app.forms.FormValidator;

import java.util.ArrayList;

/**
 * Displays a form where once filled in and the create button selected will create
 * an album.
 */
public class CreateAlbumFragment extends  PhotoPickerFragment implements IBundleModel, FormValidator.IListener {

    public interface IBundleColumns {
        /**
         * Bundle key under which the typed album name is saved and restored.
         */
        public final String ALBUM_NAME      = "ALBUM_NAME";
    }

    private FormValidator               mFormValidator          = null;
    private FormSubmissionViewModel     mSubmissionViewModel    = null;
    /**
     * Created once and reused by every adaptView call to draw mSubmissionViewModel into the view.
     */
    private FormSubmissionViewAdapter mSubmissionViewAdapter  = new FormSubmissionViewAdapter();

    /**
     * Photo ids to preselect, applied once; later starts restore the selection the picker keeps.
     */
    private int[]                       mPhotoIds               = null;

    /**
     * Must be called before onStart for the ids to be preselected on the first start.
     */
    public void setPhotoIds(int[] photoIds) {
        mPhotoIds = photoIds;
    }

    @Override
    public int getTitleResourceId() {
        return 0;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_create_album;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on every start because onStop unregisters the validator and discards it.
        registerFormValidator();

        if (null != mPhotoIds) {
            HeterogeneousListAdapter adapter = getAdapter();
            adapter.setMultiSelectIds(mPhotoIds);
            // Cleared so that a later restart keeps the user's current selection instead of
            // resetting it to these ids.
            mPhotoIds = null;
        }

        // Refreshes the button and submission state with the new validator and the current
        // selection.
        adaptView();
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, and the field is set to null so the next onStart
        // builds a fresh validator.
        unregisterFormValidator();
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context context = getActivity();
        // On recreation the model and the name come from the bundle. Otherwise a fresh model is
        // built with the create-album label as its submit text.
        if (null != savedInstanceState) {
            fromBundle(savedInstanceState);
        } else {
            mSubmissionViewModel = (new FormSubmissionViewModel.Builder())
                    .withSubmitTextId(context, R.string.fragment_create_album_button)
                    .build();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        toBundle(outState);
    }


    @Override
    public void toBundle(Bundle bundle) {
        // Reads the name straight from the field, so getView and mSubmissionViewModel must both be
        // non-null when state is saved.
        bundle.putString(  IBundleColumns.ALBUM_NAME,   ((EditText) getView().findViewById(R.id.fragment_create_album_name)).getText().toString());
        mSubmissionViewModel.toBundle(bundle);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        View rootView                   = getView();
        String albumName                = bundle.getString(  IBundleColumns.ALBUM_NAME);
        EditText nameEdit = (EditText) rootView.findViewById(  R.id.fragment_create_album_name);
        nameEdit.setText(albumName);
        // The model is rebuilt entirely from the bundle, replacing the current one rather than
        // merging with it.
        mSubmissionViewModel = (new FormSubmissionViewModel.Builder()).withBundle(bundle).build();
    }

    @Override
    public boolean supportsOptionsMenu() {
        return false;
    }

    public void onError(Context context, VolleyError error) {
        // Keeps the current model's data, adds the Volley error with the album-error message, and
        // then redraws.
        mSubmissionViewModel = (new FormSubmissionViewModel.Builder())
                .withModel(mSubmissionViewModel)
                .withVolleyError(context, error, R.string.fragment_create_album_error)
                .build();
        adaptView();
    }

    @Override
    public void onScrollStateChanged(int state) {
        // Any change in the photo list's scroll state hides the keyboard, whatever the new state
        // is.
        hideSoftKeyBoard();
    }

    @Override
    public void onMultiSelectionChanged() {
        super.onMultiSelectionChanged();
        adaptView();
    }

    @Override
    protected int getActionButtonViewId() {
        return R.id.form_submission_submit;
    }

    @Override
    protected void onActionButtonClicked() {
        createAlbum();
    }

    @Override
    public void onFormValidationStateHasChanged(FormValidator validator, View view, boolean isValid) {
        adaptView();
    }

    private void adaptView() {
        View rootView = getView();
        // Does nothing while the fragment has no view.
        if (null != rootView) {
            adaptViewCreateButton(rootView);
            mSubmissionViewAdapter.bindView(getView(), mSubmissionViewModel);
        }
    }

    /**
     * The create button should only be enabled when the form is valid and 1 or more photos have
     * been chosen.
     */
    private void adaptViewCreateButton(View rootView) {
        boolean valid = false;

        // For example, a typed name with no photo picked gives true from the validator and then
        // false from the selection check, so the button stays disabled. With no validator yet, it
        // is disabled as well.
        if (null != mFormValidator) {
            valid = mFormValidator.isValid();
        }
        if (valid) {
            valid = getAdapter().hasAtLeastOneIdMultiSelected();
        }

        View createButton = rootView.findViewById(R.id.form_submission_submit);
        createButton.setEnabled(valid);
    }

    private void createAlbum() {
        Context context = getActivity();
        // Clears any earlier error before sending, so an old message is not shown during the new
        // attempt.
        mSubmissionViewModel = (new FormSubmissionViewModel.Builder())
                .withModel(mSubmissionViewModel)
                .withNoError()
                .build();
        adaptView();
        EditText nameEdit = (EditText) getView().findViewById(R.id.fragment_create_album_name);
        Album album = new Album();
        album.mName = nameEdit.getText().toString();

        PhotoLibrary  photoLibrary = AppHandles.getPhotoLibrary(context);
        ArrayList<Long> selectedIds     = getAdapter().getMultiSelectedIds();
        // The adapter holds content ids of the picked rows, and PhotoLibrary maps them to the
        // photo ids that the create intent carries.
        int[]           selectedPhotoIds = photoLibrary.getPhotoIdsForContentIds(context, selectedIds);

        CreateAlbumActivity.IntentBuilder intentBuilder = new CreateAlbumActivity.IntentBuilder();
        Intent intent = intentBuilder.buildIntentCreateAlbum(album, selectedPhotoIds);
        // No result is handled in this method. onError is the path that applies a failure to the
        // form.
        context.sendBroadcast(intent);
    }

    /**
     * Register all IValidator derived fields. Create a validator if you need to.
     */
    private void registerFormValidator() {
        // Only one validator exists at a time. It checks the name field for non-empty text and
        // reports changes back through onFormValidationStateHasChanged.
        if(null==mFormValidator) {
            mFormValidator = new FormValidator()
                    .addNonEmptyTextField(R.id.fragment_create_album_name)
                    .register(getView());
            mFormValidator.addListener(this); // valid status changed
        }
    }

    private void unregisterFormValidator() {
        if (null != mFormValidator) {
            mFormValidator.unregister();
            mFormValidator = null;
        }
    }
}
