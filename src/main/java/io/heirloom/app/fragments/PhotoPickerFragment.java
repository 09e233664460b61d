/*
 * Turns the photo list into a picker driven by an AbstractPickerActivity.Config. The config comes
 * in through setPickerConfig, or is rebuilt from the saved Bundle in onCreate. onStart then
 * applies the config's multi-select mode, preselected ids and title. Picks leave the fragment as a
 * broadcast built by PhotosPickerActivity.PhotosPickerIntentBuilder, which carries the config's
 * pass-through ids and the chosen photo ids. A row tap sends one photo at once through the row
 * user input. In multi-select mode the action button maps the selected content ids to photo ids
 * and sends them together. onStart, onStop, onSaveInstanceState and the observer all read the
 * config, and the observer rejects a null one, so the config has to be set before these run.
 */
package io.heirloom.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.AbstractPickerActivity;
import io.heirloom.app.activities.PhotosPickerActivity;
import io.heirloom.app.adapters.PhotoRowAdapter;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousRowUserInput;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.content.PhotosContentProvider;

import java.util.Collection;

public class PhotoPickerFragment extends PhotosFragment implements AbstractPickerActivity.IPickerFragment {

    //
    // PRIVATE MEMBERS
    //

    private AbstractPickerActivity.Config mPickerConfig = null;

    //
    // PUBLIC METHODS
    //

    //
    // *Activity overrides
    //

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment rebuilds its config from the Bundle written by
        // onSaveInstanceState; on first creation mPickerConfig stays as setPickerConfig left it.
        if (savedInstanceState != null) {
            // A fresh Config replaces any instance already set, so after recreation the restored
            // values win over an earlier setPickerConfig call.
            mPickerConfig = new AbstractPickerActivity.Config();
            mPickerConfig.fromBundle(savedInstanceState);
        }
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_photo_picker;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
        final View retVal = super.onCreateView(inflater, parent, savedInstanceState);
        // The button id comes from getActionButtonViewId and the click goes to
        // onActionButtonClicked, so a subclass can override either one.
        final View actionButton = retVal.findViewById(getActionButtonViewId());
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onActionButtonClicked();
            }
        });
        return retVal;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mPickerConfig.toBundle(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Multi-select starts on only when isMultiSelectEnabled allows it, and the config's
        // selected ids are re-applied so a restart shows the earlier selection.
        getAdapter().setMultiSelect(isMultiSelectEnabled());
        getAdapter().setMultiSelectIds(mPickerConfig.getSelectedIds());
        final int title = mPickerConfig.getTitle();
        // A title of 0 or less means no string resource, so the action bar keeps its current
        // title.
        if (title > 0) {
            String s = getActivity().getString(mPickerConfig.getTitle());
            setActionBarTitle(s);
        }
        // adaptView needs the view hierarchy, which exists by now because onCreateView has already
        // run.
        adaptView();
    }

    @Override
    public void onStop() {
        // The user's selection is kept in the config, so the next onStart restores it rather than
        // the ids the picker was opened with.
        mPickerConfig.withSelectedIds(getIntArrayForIds(getAdapter().getMultiSelectedIds()));
        super.onStop();
    }

    //
    // PhotosFragment overrides
    //

    @Override
    public void onMultiSelectionChanged() {
        // Rebuilding the menu and re-adapting the view keeps the action button's enabled state in
        // step with every change to the selection.
        getActivity().invalidateOptionsMenu();
        adaptView();
    }

    //
    // *IPickerFragment Interface
    //

    @Override
    public void setPickerConfig(final AbstractPickerActivity.Config config) {
        mPickerConfig = config;
    }


    //
    // PROTECTED METHODS
    //

    @Override
    protected boolean supportsOptionsMenu() {
        // The picker has no options menu; picking happens only through row taps and the action
        // button.
        return false;
    }

    @Override
    protected IHeterogeneousListObserver createHeterogeneousListObserver() {
        // The observer gets the same config instance, so row taps and the action button send the
        // same pass-through ids.
        return new PhotoPickerListObserver(mPickerConfig);
    }

    protected int getActionButtonViewId() {
        return R.id.fragment_photo_picker_action_button;
    }

    protected void onActionButtonClicked() {
        pickPhotos();
    }

    //
    // PRIVATE METHODS
    //

    private void adaptView() {
        adaptViewActionButton();
    }

    private void adaptViewActionButton() {
        final View rootView = getView();
        // Throws when called before the view exists or after it is gone.
        if (rootView == null) {
            throw new IllegalArgumentException("Invalid rootView");
        }

        // The button is shown only in multi-select mode and enabled only once an id is selected.
        // For example, multi-select on with nothing chosen gives a visible but disabled button,
        // and multi-select off gives GONE whatever is selected.
        final boolean multiSelectEnabled = getAdapter().isMultiSelectEnabled();
        final boolean visible = multiSelectEnabled;

        boolean enabled = false;
        if (multiSelectEnabled) {
            enabled = getAdapter().hasAtLeastOneIdMultiSelected();
        }

        final View actionButton = getView().findViewById(getActionButtonViewId());
        if (actionButton != null) {
            final int visibility = visible ? View.VISIBLE : View.GONE;
            actionButton.setEnabled(enabled);
            actionButton.setVisibility(visibility);
        } else {
            // A layout without the button is treated as an error rather than skipped.
            throw new IllegalStateException("can not find action button");
        }

    }

    private boolean isMultiSelectEnabled() {
        // Both flags must be true: a config that supports multi-click but does not enable it by
        // default starts in single-tap mode.
        return mPickerConfig.supportsMultiClick() && mPickerConfig.isMultiClickEnabledByDefault();
    }

    private void pickPhotos() {
        final Context context = getActivity();
        final PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
        final Collection<Long> contentIds = getAdapter().getMultiSelectedIds();
        // Adapter ids are content row ids, so PhotoLibrary maps them to photo ids before sending.
        final int[] photoIds = photoLibrary.getPhotoIdsForContentIds(context, contentIds);
        // A null or empty mapping sends no broadcast at all.
        if (photoIds != null && photoIds.length > 0) {
            final PhotoPickerUserInput input = new PhotoPickerUserInput(mPickerConfig);
            input.pickPhotos(getActivity(), photoIds);
        }
    }

    //
    // PRIVATE CLASSES
    //

    private static class PhotoPickerListObserver extends AbstractHeterogeneousListObserver {

        private AbstractPickerActivity.Config mPickerConfig = null;

        public PhotoPickerListObserver(final AbstractPickerActivity.Config pickerConfig) {
            // A null config is rejected here because supportsMultiClick and the row input
            // dereference it later.
            if (pickerConfig == null) {
                throw new IllegalArgumentException("pickerConfig");
            }
            mPickerConfig = pickerConfig;
            // There is a single view type 0: every row uses the landscape photo row and the picker
            // input, and context menus are off.
            addRowAdapter(0, new PhotoRowAdapter(R.layout.row_photo_landscape));
            addUserInput(0, new PhotoPickerUserInput(pickerConfig));
        }

        @Override
        public int getItemViewType(final int position, Cursor cursor) {
            return 0;
        }

        @Override
        public boolean supportsContextMenu() {
            return false;
        }

        @Override
        public boolean supportsMultiClick() {
            return mPickerConfig.supportsMultiClick();
        }

    }

    /**
     * Turns a row tap into an immediate single-photo pick; its pickPhotos is also reused by the
     * fragment's action button for multi-selection.
     */
    private static class PhotoPickerUserInput implements IHeterogeneousRowUserInput {

        private AbstractPickerActivity.Config mPickerConfig = null;

        public PhotoPickerUserInput(final AbstractPickerActivity.Config pickerConfig) {
            mPickerConfig = pickerConfig;
        }

        @Override
        public boolean supportsClick() {
            return true;
        }

        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id, Cursor cursor) {
            final Context context = view.getContext();
            // The row id is the content id, so the Photo is loaded from the provider to get its
            // mPhotoId, which is the value the broadcast carries.
            final Uri photoUri = PhotosContentProvider.buildContentUriPhoto(id);
            final Photo photo = ContentProviderModelUtils.query(context, photoUri, Photo.class);
            pickPhotos(view.getContext(), new int[] { photo.mPhotoId });
        }

        @Override
        public void onCreateContextMenu(final Activity activity, final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo, Cursor cursor) {
        }

        @Override
        public boolean onContextItemSelected(final Activity activity, final MenuItem item, Cursor cursor) {
            return false;
        }

        public void pickPhotos(final Context context, final int[] photoIds) {
            final PhotosPickerActivity.PhotosPickerIntentBuilder builder = new PhotosPickerActivity.PhotosPickerIntentBuilder();
            final Intent intent = builder.buildIntentPhotosPicked(context, mPickerConfig.getPassThroughIds(), photoIds);
            // The result goes out as a broadcast rather than as an activity result, and it carries
            // the config's pass-through ids alongside the photo ids.
            context.sendBroadcast(intent);
        }

    }


}
