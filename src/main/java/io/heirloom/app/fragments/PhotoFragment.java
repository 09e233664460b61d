/*
 * Shows one photo full-screen with edit, info, save and share buttons and an overlay that carries
 * the owner, description, date and location. The photo either comes in through setPhoto or is
 * re-queried from its content URI, which the instance-state bundle carries across recreation
 * together with the orientation. onCreateView restores that bundle, and onActivityCreated loads
 * the photo if it is missing, then wires the buttons, tap handling, the image and the info panel.
 * Button alpha and listeners follow PhotoUserInput checks on mPhoto, and when both save targets or
 * both share targets are allowed, a dialog calls back through the two listener interfaces. Saving
 * to the device first checks storage write permission and resumes from the permission result.
 */
package io.heirloom.app.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import io.heirloom.app.R;
import io.heirloom.app.activities.NowPlayingActivity;
import io.heirloom.app.adapters.PhotoOwnerUserViewAdapter;
import io.heirloom.app.adapters.PhotoUserInput;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.authentication.User;
import io.heirloom.app.common.UriFallbackUtils;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.common.model.IBundleModel;
import io.heirloom.app.common.model.IContentProviderModel;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotoDate;
import io.heirloom.app.content.PhotoOwner;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.images.NetworkOrLocalImageView;
import io.heirloom.app.menus.IMenuAdaptable;
import io.heirloom.app.menus.MenuAdapter;

import java.util.Collection;

/**
 * Registers itself as the listener of both the save and the share dialogs, so the user's choice in
 * either dialog comes back into the same action handlers that the buttons and menu items use.
 */
public class PhotoFragment extends BaseFragment implements IBundleModel,
                                                                    PhotoSaveDialogFragment.IPhotoSaveDialogListener,
                                                                    PhotoShareDialogFragment.IPhotoShareDialogListener {
    private final static String LOG_TAG = PhotoFragment.class.getSimpleName();
    private final static boolean DEBUG = false;


    /**
     * Passed to requestPermissions and compared in onRequestPermissionsResult, so that only this
     * fragment's storage request resumes the save.
     */
    public static final int REQUEST_PERMISSIONS_CODE = 102;

    /**
     * Keys written by toBundle and read by fromBundle; the URI travels as a string and is parsed
     * back into a Uri.
     */
    private final static String BUNDLE_PHOTO_URI = "PHOTO_URI";
    private final static String BUNDLE_PHOTO_ORIENTATION = "PHOTO_ORIENTATION";

    private final static int[] VIEW_IDS = {
            R.id.fragment_photo_details_image,
    };
    /**
     * Static because the static getUriForPhoto and the static nested MenuAdaptable both use it,
     * and neither has a fragment instance.
     */
    private static UriFallbackUtils mFallbackUtils = new UriFallbackUtils();

    /**
     * Null until setPhoto runs or onActivityCreated queries it; setPhoto, toBundle and the action
     * handlers read its fields directly, so they expect it to be set.
     */
    private Photo mPhoto = null;
    /**
     * Set by setPhoto or fromBundle; onActivityCreated uses it to query the Photo when the
     * fragment was rebuilt from a bundle.
     */
    private Uri mPhotoUri = null;
    /**
     * Kept in the bundle so a recreated fragment can choose its layout in onCreateView before the
     * photo has been queried.
     */
    private int mPhotoOrientation = 0;
    /**
     * Serves two roles: its can* checks drive button alpha and listeners, and its action methods
     * perform edit, save, share and metadata.
     */
    private PhotoUserInput mPhotoUserInput = new PhotoUserInput();

    public PhotoFragment() {
    }

    @Override
    public int getTitleResourceId() {
        return 0;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Stores only the URI and orientation, enough for a new instance to rebuild the Photo by
        // query rather than keep the object.
        toBundle(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Restore from savedInstanceState if it is available.
        if (savedInstanceState != null) {
            // A recreated instance starts with mPhoto null, so only the URI and orientation are
            // known at this point.
            fromBundle(savedInstanceState);
        }
        int layoutId = getLayoutResourceIdForPhotoOrientation(mPhotoOrientation);
        View retVal = inflater.inflate(layoutId, container, false);

        // With the menu turned off, the framework does not call onCreateOptionsMenu unless
        // setHasOptionsMenu(true) is called later.
        setHasOptionsMenu(false);
        // Works here only when setPhoto supplied the photo; in the restored case onActivityCreated
        // repeats both setup calls after the query.
        adaptButtonViews(retVal);

        addButtonListeners(retVal);

        if (mPhoto != null && retVal != null) {
            // The tag holds mPhotoId, the same value that getPhotoId returns.
            retVal.setTag(new Integer(mPhoto.mPhotoId));
        }

        return retVal;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Covers the restored path: the query fills mPhoto from mPhotoUri, then button alpha and
        // listeners are redone now that the checks can see the photo.
        if (mPhoto == null) {
            mPhoto = ContentProviderModelUtils.query(getActivity(), mPhotoUri, Photo.class);
            adaptButtonViews(getView());
            addButtonListeners(getView());
        }
        // Any tap on the root view toggles the action bar.
        if (canActOnPhoto()) {
            getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewClicked();
                }
            });
        }

        // Runs after mPhoto is known so the image URI and info panel can be filled; the bar is
        // then synced to the host's info flag.
        adaptView();
        updateActionBarVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs in case the NowPlayingActivity info flag changed while this fragment was
        // paused.
        updateActionBarVisibility();
    }

    /**
     * Dims the action buttons whose actions are not available for the current photo.
     */
    private void adaptButtonViews(View view) {
        Activity activity = getActivity();
        if (view == null || activity == null) {
            return;
        }

        View editButton = view.findViewById(R.id.now_playing_edit_button);
        if (editButton != null) {
            // Half alpha marks an unavailable action; addButtonListeners applies the same check,
            // so a dimmed button also has no listener.
            editButton.setAlpha(mPhotoUserInput.canEditPhoto(mPhoto) ? 1.0f : 0.5f);
        }

        View infoButton = view.findViewById(R.id.now_playing_info_button);
        if (infoButton != null) {
            // Metadata is always offered, so the info button is never dimmed.
            infoButton.setAlpha(1.0f);
        }

        View saveButton = view.findViewById(R.id.now_playing_save_button);
        if (saveButton != null) {
            // Save stays active if either target is allowed; onActionSavePhoto later chooses
            // between device and library.
            saveButton.setAlpha( (mPhotoUserInput.canSavePhotoToDevice(mPhoto)
                                || mPhotoUserInput.canAddPhotoToGallery(mPhoto)) ? 1.0f : 0.5f );
        }

        View shareButton = view.findViewById(R.id.now_playing_share_button);
        if (shareButton != null) {
            shareButton.setAlpha( (mPhotoUserInput.canSharePhoto(mPhoto)
                                   || mPhotoUserInput.canAddPhotoToConversation(mPhoto)) ? 1.0f : 0.5f );
        }
    }

    private void addButtonListeners(View view) {
        if (view == null) {
            return;
        }
        
        View backButton = view.findViewById(R.id.back_arrow);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishes the whole host activity rather than popping the fragment.
                    getActivity().finish();
                }
            });
        }

        View editButton = view.findViewById(R.id.now_playing_edit_button);
        // When the check fails no listener is attached and taps do nothing; the inner check
        // re-evaluates at click time and shows a toast if editing is no longer allowed.
        if (editButton != null && mPhotoUserInput.canEditPhoto(mPhoto)) {
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPhotoUserInput.canEditPhoto(mPhoto)) {
                        onActionEditPhoto();
                    } else {
                        Toast.makeText(getActivity(), R.string.fragment_photo_cannot_edit, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        View infoButton = view.findViewById(R.id.now_playing_info_button);
        if (infoButton != null) {
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionMetadata();
                }
            });
        }

        View saveButton = view.findViewById(R.id.now_playing_save_button);
        if (saveButton != null && (mPhotoUserInput.canSavePhotoToDevice(mPhoto)
                                   || mPhotoUserInput.canAddPhotoToGallery(mPhoto))) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionSavePhoto();
                }
            });
        }

        View shareButton = view.findViewById(R.id.now_playing_share_button);
        // The listener needs external or conversation sharing; the handler then chooses between
        // external and conversation sharing.
        if (shareButton != null && (mPhotoUserInput.canSharePhoto(mPhoto)
                                    || mPhotoUserInput.canAddPhotoToConversation(mPhoto))) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionSharePhotoExternalOrInternal();
                }
            });
        }
    }

    /** Can we do anything with this photo?
     * Once the photo is known the view stays tappable, whatever actions are allowed.
     */
    private boolean canActOnPhoto() {
        boolean retVal = false;
        Context context = getActivity();
        // Returns false before the fragment is attached or the photo is loaded, so in that case
        // onActivityCreated installs no tap listener.
        if (context == null || mPhoto == null) {
            return retVal;
        }

        retVal = mPhotoUserInput.canAddPhotoToConversation(mPhoto)
                || mPhotoUserInput.canAddPhotoToGallery(mPhoto)
                || mPhotoUserInput.canSharePhoto(mPhoto)
                || mPhotoUserInput.canEditPhoto(mPhoto)
                || true;
        return retVal;
    }

    // ******************************************************************************
    // Options Menu
    // ******************************************************************************
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Each item's visibility and enabled state comes from MenuAdaptable, which asks the Photo
        // model itself rather than PhotoUserInput; the false and null arguments turn off
        // multi-selection.
        inflater.inflate(R.menu.fragment_photo, menu);
        MenuAdapter menuAdapter = new MenuAdapter();
        menuAdapter.adaptMenu(getActivity(), menu, new MenuAdaptable(), mPhoto,
                false, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Context context = getActivity();
        if (context == null) {
            return false;
        }

        boolean retVal = false;
        int id = item.getItemId();
        // Each branch returns the handler's result; edit returns false while the image is still
        // loading, which falls through to the base class.
        switch (id) {
            case R.id.action_photo_edit:
                retVal = onActionEditPhoto();
                break;

            case R.id.action_photo_add_to_library:
                retVal = onActionAddPhotoToLibrary();
                break;

            case R.id.action_photo_share:
                retVal = onActionSharePhoto();
                break;

            case R.id.action_photo_add_to_group:
                retVal = onActionAddPhotoToGroup();
                break;

            case R.id.action_photo_save_to_device:
                retVal = onActionSaveToDevice();
                break;
        }

        // Unknown ids and handlers that return false are passed on to the base class.
        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    // ******************************************************************************
    // Helper Methods
    // ******************************************************************************
    public void setPhoto(Photo photo) {
        // Requires a non-null photo; the content URI is built from mId and the orientation is
        // copied so layout selection and the bundle can use them.
        mPhoto = photo;
        mPhotoUri = PhotosContentProvider.buildContentUriPhoto(mPhoto.mId);
        mPhotoOrientation = mPhoto.mOrientation;
    }

    public int getPhotoId() {
        if (mPhoto != null) {
            return mPhoto.mPhotoId;
        }
        // -1 signals that no photo is loaded yet.
        return -1;
    }

    @Override
    public void toBundle(Bundle bundle) {
        // Rebuilds the URI from mPhoto rather than using mPhotoUri, so mPhoto must be set when
        // state is saved.
        bundle.putString(BUNDLE_PHOTO_URI, PhotosContentProvider.buildContentUriPhoto(mPhoto.mId).toString());
        bundle.putInt(BUNDLE_PHOTO_ORIENTATION, mPhoto.mOrientation);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        // Expects a bundle written by toBundle; if the orientation key is absent, getInt returns
        // 0.
        mPhotoUri = Uri.parse(bundle.getString(BUNDLE_PHOTO_URI));
        mPhotoOrientation = bundle.getInt(BUNDLE_PHOTO_ORIENTATION);
    }

    // *******************************************************************************
    // IPhotoSaveDialogListener
    // *******************************************************************************
    @Override
    public void onPhotoSaveMoments() {
        // Dialog choices run the same handlers as the matching options menu items.
        onActionAddPhotoToLibrary();
    }

    @Override
    public void onPhotoSaveDevice() {
        onActionSaveToDevice();
    }

    // *******************************************************************************
    // IPhotoShareDialogListener
    // *******************************************************************************
    @Override
    public void onPhotoShareExternal() {
        // External sharing goes through PhotoUserInput.sharePhotos, while the group choice opens
        // the conversation picker.
        onActionSharePhoto();
    }

    @Override
    public void onPhotoShareGroup() {
        onActionAddPhotoToGroup();
    }

    // *******************************************************************************
    // View
    // *******************************************************************************
    private void onViewClicked() {
        // A tap on the photo only affects the action bar; it runs no photo action.
        toggleActionBarVisibility();
    }

    /**
     * Returns null when the host is not a NowPlayingActivity, and callers then manage the local
     * bar on their own.
     */
    private NowPlayingActivity getNowPlayingActivity() {
        NowPlayingActivity retVal = null;
        Activity activity = getActivity();
        if (activity != null && NowPlayingActivity.class.isAssignableFrom(activity.getClass())) {
            retVal = (NowPlayingActivity)activity;
        }

        return retVal;
    }

    private int getLayoutResourceIdForPhotoOrientation(int photoOrientation) {
        // Every orientation maps to the same details layout.
        return R.layout.fragment_photo_details;
    }

    /**
     * Inside a NowPlayingActivity the host owns the info flag: toggle it, then make this bar match
     * it; otherwise flip the bar from its current state.
     */
    private void toggleActionBarVisibility() {
        NowPlayingActivity activity = getNowPlayingActivity();
        if ( activity != null ) {
            activity.toggleInfoVisibility();
            updateActionBarVisibility();
        } else if (isActionBarShowing()) {
            hideActionBar();
        } else {
            showActionBar();
        }
    }

    /**
     * Does nothing outside a NowPlayingActivity, leaving the bar as it is.
     */
    public void updateActionBarVisibility() {
        NowPlayingActivity activity = getNowPlayingActivity();
        if ( activity != null ) {
            if (activity.getInfoVisibility()) {
                showActionBar();
            } else {
                hideActionBar();
            }
        }
    }

    /**
     * False when the view or container is missing; INVISIBLE also counts as not showing.
     */
    private boolean isActionBarShowing() {
        boolean retVal = false;
        View actionBar = getActionBar();
        if (actionBar != null) {
            int visibility = actionBar.getVisibility();
            if ( visibility == View.VISIBLE) {
                retVal = true;
            }
        }
        return retVal;
    }

    private void showActionBar() {
        View actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideActionBar() {
        View actionBar = getActionBar();
        if (actionBar != null) {
            // GONE also removes the bar from layout, so the photo can take its space.
            actionBar.setVisibility(View.GONE);
        }
    }

    // *******************************************************************************
    //  Adapting Views
    // *******************************************************************************
    private View getActionBar() {
        // The "action bar" is the toggled_view_container inside this fragment's own layout, not
        // the system action bar; null before the view exists.
        return (getView() != null ? getView().findViewById(R.id.toggled_view_container) : null);
    }

    private void adaptView() {
        // Needs the view to exist; it is called from onActivityCreated, after onCreateView.
        NetworkOrLocalImageView imageView = (NetworkOrLocalImageView) getView().findViewById(R.id.fragment_photo_details_image);
        if (imageView != null && mPhoto != null) {
            // Prefers the remote original and falls back to the local preview through
            // getUriForPhoto.
            String uri = getUriForPhoto(mPhoto);
            imageView.setImageUrl(uri);
        }
        adaptInfoViews();
    }

    public void adaptInfoViews() {
        if (mPhoto == null) {
            return;
        }

        View infoWithAvatarContainer = getView().findViewById(R.id.spv_short_info_other);
        View infoNoAvatarContainer = getView().findViewById(R.id.spv_short_info_user);

        User currUser = queryAuthenticatedUserOrThrow();
        // Own photos, and the case with no user, get the compact panel without an avatar; photos
        // owned by someone else show the avatar and name.
        if (currUser == null || (currUser.mUserId == mPhoto.getPhotoOwnerId())) {
            infoWithAvatarContainer.setVisibility(View.GONE);
            infoNoAvatarContainer.setVisibility(View.VISIBLE);
            adaptInfoViewsNoAvatar();
        } else {
            infoWithAvatarContainer.setVisibility(View.VISIBLE);
            infoNoAvatarContainer.setVisibility(View.GONE);
            adaptInfoViewsWithAvatar();
        }
    }

    private void adaptInfoViewsNoAvatar() {
        View infoContainer = getView().findViewById(R.id.spv_short_info_user);

        TextView shortInfoView = (TextView) getView().findViewById(R.id.spv_short_info_description);
        TextView dateLocationView = (TextView) getView().findViewById(R.id.spv_short_info_date_location);

        String dateLocation = getDateLocationString();

        // Hides the whole panel when there is neither a date/location nor a description; for
        // example a date with no description shows only the date line.
        if (TextUtils.isEmpty(dateLocation) && TextUtils.isEmpty(mPhoto.mDescription)) {
            infoContainer.setVisibility(View.GONE);
        } else {
            infoContainer.setVisibility(View.VISIBLE);
            if (! TextUtils.isEmpty(dateLocation)) {
                dateLocationView.setText(dateLocation);
                dateLocationView.setVisibility(View.VISIBLE);
                // A visible date line leaves the description one line; without it the description
                // may use two.
                shortInfoView.setMaxLines(1);
            } else {
                dateLocationView.setVisibility(View.GONE);
                shortInfoView.setMaxLines(2);
            }

            if (!TextUtils.isEmpty(mPhoto.mDescription)) {
                shortInfoView.setText(mPhoto.mDescription);
                shortInfoView.setVisibility(View.VISIBLE);
            } else {
                shortInfoView.setVisibility(View.GONE);
            }
        }
    }

    private void adaptInfoViewsWithAvatar() {
        TextView nameView = (TextView) getView().findViewById(R.id.spv_other_name);
        TextView descriptionView = (TextView) getView().findViewById(R.id.spv_other_description);
        TextView dateLocationView = (TextView) getView().findViewById(R.id.spv_other_date_location);

        adaptUserIconView();
        // Starts visible, but below the description takes priority: when one exists the
        // date/location line is hidden, so at most one of the two shows.
        dateLocationView.setVisibility(View.VISIBLE);

        if (! TextUtils.isEmpty(mPhoto.getPhotoOwnerName())) {
            nameView.setText(mPhoto.getPhotoOwnerName());
            nameView.setVisibility(View.VISIBLE);
        } else {
            nameView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mPhoto.mDescription)) {
            descriptionView.setText(mPhoto.mDescription);
            descriptionView.setVisibility(View.VISIBLE);
            dateLocationView.setVisibility(View.GONE);
        } else {
            descriptionView.setVisibility(View.GONE);
            String dateLocationString = getDateLocationString();
            if (!TextUtils.isEmpty(dateLocationString)) {
                dateLocationView.setVisibility(View.VISIBLE);
                dateLocationView.setText(dateLocationString);
            } else {
                dateLocationView.setVisibility(View.GONE);
            }
        }
    }

    private void adaptUserIconView() {
        // With no owner or no icon container, the icon view is left untouched.
        PhotoOwner photoOwner = mPhoto.mPhotoOwner;
        View iconContainer = getView().findViewById(R.id.user_icon_container);

        // Note: Name is adapted in the superview.
        if (photoOwner != null && iconContainer != null) {
            PhotoOwnerUserViewAdapter viewAdapter = new PhotoOwnerUserViewAdapter();
            viewAdapter.bindView(getActivity(), iconContainer, photoOwner);
        }
    }

    private String getDateLocationString() {
        String dateLocationString = "";

        // Built from mTakenDate; toDisplayString may give an empty string, which skips the date
        // part.
        PhotoDate photoDate = new PhotoDate(mPhoto.mTakenDate);
        String displayDate = photoDate.toDisplayString();
        String displayLocation = getShortLocationString();

        // The placeholder text for an empty location counts as no location.
        if (displayLocation != null && displayLocation.equals(getResources().getString(R.string.metadata_empty_location))) {
            displayLocation = null;
        }

        // Given date D and location L the result is "D — L"; with only L it is " — L"; with
        // neither it is the empty string.
        if (! TextUtils.isEmpty(displayDate)) {
            dateLocationString += displayDate;
        }

        if (! TextUtils.isEmpty(displayLocation)) {
            dateLocationString += " — " +  displayLocation;
        }

        return dateLocationString;
    }

    private String getShortLocationString() {

        // Keeps at most the first two parts split on ", ": "A, B, C" becomes "A, B" and "A" stays
        // "A"; "A,B" has no space and so stays whole.
        String retVal = null;
        // Returns null when there is no location or its name is empty.
        if (mPhoto != null && !(mPhoto.mLocation == null || TextUtils.isEmpty(mPhoto.mLocation.mName))) {
            String[] locationComponents = mPhoto.mLocation.mName.split(", ");
            int numComponents = locationComponents.length;
            if (numComponents > 2) numComponents = 2;
            retVal = "";
            for (int i = 0; i < numComponents; i++) {
                retVal += locationComponents[i];
                if (i < numComponents - 1) {
                    retVal += ", ";
                }
            }
        }
        return retVal;
    }


    // **
    // ** Photo Helpers
    // **
    public static String getUriForPhoto(Photo photo) {
        // Candidates are listed remote original first, then local preview, and findFallback picks
        // among them; a null result makes MenuAdaptable hide every item.
        String[] fallbacks = {photo.getUriOriginalRemote(),
                              photo.mUriPreviewLocal, };
        return mFallbackUtils.findFallback(fallbacks);
    }

    /**
     *
     * Photo User Action Handlers
     */
    private boolean onActionMetadata() {
        Activity activity = getActivity();
        if (activity != null) {
            // The bitmap may be null if the image has not loaded; it is passed to showMetadata as
            // it is.
            Bitmap photoBitmap = getPhotoBitmap();
            mPhotoUserInput.showMetadata(activity, mPhoto, photoBitmap);
        }
        return true;
    }

    private boolean onActionSavePhoto() {
        boolean canSaveToDevice = mPhotoUserInput.canSavePhotoToDevice(mPhoto);
        boolean canAddToMoments = mPhotoUserInput.canAddPhotoToGallery(mPhoto);

        // if both, show dialog...
        if (canSaveToDevice && canAddToMoments) {
            PhotoSaveDialogFragment saveDialogFragment = new PhotoSaveDialogFragment();
            saveDialogFragment.setListener(this);
            saveDialogFragment.show(getActivity().getFragmentManager(), null);
        } else {
            if (canSaveToDevice) {
                return onActionSaveToDevice();
            }

            if (canAddToMoments) {
                return onActionAddPhotoToLibrary();
            }
        }
        return true;
    }


    private boolean onActionAddPhotoToLibrary() {
        mPhotoUserInput.addPhotoToLibrary(getActivity(), mPhoto);
        return true;
    }

    private boolean onActionSharePhotoExternalOrInternal() {
        boolean canShareExternal = mPhotoUserInput.canSharePhoto(mPhoto);
        boolean canShareInternal = mPhotoUserInput.canAddPhotoToConversation(mPhoto);

        // if both, show dialog...
        if (canShareExternal && canShareInternal) {
            PhotoShareDialogFragment shareDialogFragment = new PhotoShareDialogFragment();
            shareDialogFragment.setListener(this);
            shareDialogFragment.show(getActivity().getFragmentManager(), null);
        } else {
            if (canShareExternal) {
                return onActionSharePhoto();
            }

            if (canShareInternal) {
                return onActionAddPhotoToGroup();
            }

            Toast.makeText(getActivity(), R.string.fragment_photo_cannot_share, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    private boolean onActionSharePhoto() {
        // The analytics event is recorded before the share starts.
        trackEventShareExternal();

        // Shares a one-element array holding the current photo.
        mPhotoUserInput.sharePhotos(getActivity(), new Photo[] { mPhoto });
        return true;
    }


    private boolean onActionEditPhoto() {
        boolean retVal = false;
        // Editing needs the decoded bitmap from the image view; before the image loads, the user
        // is asked to wait and false is returned.
        Bitmap photoBitmap = getPhotoBitmap();
        if (photoBitmap == null) {
            Toast.makeText(getActivity(), R.string.edit_photo_please_wait, Toast.LENGTH_LONG).show();
        } else {
            retVal = true;

            trackAnalyticsEvent("Moments.Single.edit");

            mPhotoUserInput.editPhoto(getActivity(), mPhoto, photoBitmap);
        }
        return retVal;
    }

    private boolean onActionSaveToDevice() {
        // When permission is missing the request is made and nothing is saved yet;
        // onRequestPermissionsResult calls back here after a grant, and true is returned either
        // way.
        if (hasWriteToStoragePermission()) {
            mPhotoUserInput.savePhotoToDevice(getActivity(), mPhoto);
        }
        return true;
    }

    private boolean hasWriteToStoragePermission() {
        int hasWriteToStoragePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteToStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // Uses the fragment's requestPermissions so the result arrives in this fragment's
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSIONS_CODE);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS_CODE) {
            return;
        }
        // An empty result array, as on cancel, counts as a denial; only the first entry is checked
        // because a single permission was requested.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onActionSaveToDevice();
        }
    }

    private boolean onActionAddPhotoToGroup() {
        trackEventShareInternal();

        // The conversation picker takes an int array of mId values rather than Photo objects.
        int[] photoIds = { mPhoto.mId };
        mPhotoUserInput.showConversationPickerForAddPhotos(getActivity(), photoIds);
        return true;
    }

    /** Returns the bitmap currently shown in the photo image view, if any.
     */
    private Bitmap getPhotoBitmap() {
        Bitmap photoBitmap = null;
        final NetworkOrLocalImageView imageView = (NetworkOrLocalImageView) getView().findViewById(R.id.fragment_photo_details_image);

        if(imageView != null && imageView.getDrawable() != null) {
            // Assumes the image view holds a BitmapDrawable; the cast throws for any other
            // drawable type.
            photoBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        }

        return photoBitmap;
    }

    // ****************************************************************************
    // Menu Adaptable Class
    // ****************************************************************************
    private static class MenuAdaptable implements IMenuAdaptable {
        @Override
        public boolean isMenuItemEnabled(Context context, int menuItemResId, IContentProviderModel model, boolean multiClickEnabled, Collection<Long> multiClickIds) {
            // An item is enabled exactly when it is visible.
            return isMenuItemVisible(context, menuItemResId, model, multiClickEnabled, multiClickIds);
        }

        @Override
        public boolean isMenuItemVisible(Context context, int menuItemResId, IContentProviderModel model, boolean multiClickEnabled, Collection<Long> multiClickIds) {
            boolean retVal = false;
            // The model is cast to Photo; a null model or a null image URI hides every item, while
            // ids not listed below are visible.
            Photo photo = (Photo)model;
            if (photo != null) {
                String uri = getUriForPhoto(photo);

                if (uri != null) {
                    switch(menuItemResId) {
                        case R.id.action_photo_edit:
                            retVal = photo.canEditPhoto();
                            break;
                        case R.id.action_photo_add_to_library:
                            retVal = shouldShowOptionMenuItemAddToLibrary(context, photo);
                            break;
                        case R.id.action_photo_share:
                            retVal = photo.canShareExternal();
                            break;
                        case R.id.action_photo_add_to_group:
                            retVal = photo.canShareToAGroup();
                            break;
                        case R.id.action_photo_save_to_device:
                            retVal = photo.canSaveToDevice();
                            break;
                        default:
                            retVal = true;
                    }
                }
            }
            return retVal;
        }

        private boolean shouldShowOptionMenuItemAddToLibrary(Context context, Photo photo) {
            // Delegates straight to the photo's own add-to-library check.
            return photo.canAddToLibrary();
        }
    } // MenuAdaptable


    // ****************************************************************************
    // Analytics
    // ****************************************************************************
    private void trackEventShareInternal() {
        trackEventShare("internal");
    }

    private void trackEventShareExternal() {
        trackEventShare("external");
    }

    private void trackEventShare(String shareParamValue) {
        // Both share routes log the same event name and are told apart by the "share" parameter,
        // "internal" or "external".
        AnalyticsEvent event = new AnalyticsEvent.Builder()
            .withName("Moments.Single.share")
            .withParamValue("share", shareParamValue)
            .build();
        trackAnalyticsEvent(event);
    }
}
