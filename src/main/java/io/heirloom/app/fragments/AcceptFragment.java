/*
 * Shows a photo preview with a header bar and a row of edit buttons, and lets the user accept,
 * cancel, share, rotate, filter, crop, revert or toggle enhancement of that photo. Header and
 * edit-row visibility follow mHeaderMode: both accept modes and EDIT show the edit row, and CROP
 * swaps in crop actions. Accept, cancel and share send analytics events and pass the current
 * preview bitmap to an optional edit controller. Image edits run as background tasks on one shared
 * executor; each completion callback clears its task field and, on the UI thread, replaces
 * mPreviewBitmap and the displayed image. A photo must be set through setPhoto or onPhotoStarted
 * before any edit, because every task config reads mCurrentPhoto.
 */
package io.heirloom.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.common.AsyncTaskExecutor;
import io.heirloom.app.common.IPhotoProcessing;
import io.heirloom.app.content.Photo;
import io.heirloom.app.dialogs.ConfirmActionDialog;
import io.heirloom.app.images.AbstractImageInterfaceAsyncTask;
import io.heirloom.app.images.ApplyFilterImageInterfaceAsyncTask;
import io.heirloom.app.images.CropData;
import io.heirloom.app.images.CropImageInterfaceAsyncTask;
import io.heirloom.app.images.CropImageView;
import io.heirloom.app.images.IEditController;
import io.heirloom.app.images.IEditFragment;
import io.heirloom.app.images.NetworkOrLocalImageView;
import io.heirloom.app.images.RevertImageInterfaceAsyncTask;
import io.heirloom.app.images.RotateImageInterfaceAsyncTask;
import io.heirloom.app.images.ToggleEnhanceImageInterfaceAsyncTask;
import io.heirloom.app.imaging.ImageFilter;
import io.heirloom.app.imaging.ImageInterface;

import java.util.Collection;

/**
 * Implements the listener of each of the five image task types, so every task started here reports
 * its developed bitmap back to this instance.
 */
public class AcceptFragment
    extends BaseFragment
    implements RotateImageInterfaceAsyncTask.IListener,
        ApplyFilterImageInterfaceAsyncTask.IListener,
        CropImageInterfaceAsyncTask.IListener,
        RevertImageInterfaceAsyncTask.IListener,
        ToggleEnhanceImageInterfaceAsyncTask.IListener,
        IPhotoProcessing,
        ConfirmActionDialog.IObserver<Object>,
        IEditFragment
{

    private static final String LOG_TAG = AcceptFragment.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Headers have different modes to describe the initiating context.
     */
    public static interface IHeaderModes {
        /**
         * CAPTURE_ACCEPT and CAMERAROLL_ACCEPT show the same header and differ only in the cancel
         * button's text; any value outside these four makes adaptViewHeader throw.
         */
        public static final int CAPTURE_ACCEPT = 0;
        public static final int CAMERAROLL_ACCEPT = 1;
        public static final int CROP = 2;
        public static final int EDIT = 3;
    }

    private static final boolean SHOULD_SHOW_ROTATION_ANIMATION = true;

    private static final int DEGREES_IN_CIRCLE = 360;
    /**
     * Each rotate click asks the task for 270 degrees; showRotationAnimation turns the same value
     * into a -90 degree on-screen turn.
     */
    private static final int DEGREES_IN_EACH_ROTATION = 270;

    /**
     * In milliseconds, and shared by the rotate and scale parts of the animation so both end at
     * the same moment.
     */
    private static final int ROTATION_ANIMATION_DURATION = 350;

    /**
     * Set by setPhoto or onPhotoStarted and cleared by onPhotoEnded;
     * createDefaultAsyncTaskConfigBuilder reads its orientation, so it must be non-null whenever
     * an edit task is started.
     */
    private Photo mCurrentPhoto = null;

    /**
     * The image inside the enhance button; startToggleEnhanceTask swaps its drawable to show the
     * enhance state after the toggle.
     */
    private ImageView mEnhanceButton = null;

    /**
     * The bitmap on screen; passed to the controller on accept and share, used for the rotation
     * scale, and replaced by each task's result even when the view is gone so the next adaptView
     * shows it.
     */
    private Bitmap mPreviewBitmap;

    /**
     * One executor runs every image task this fragment starts.
     */
    private AsyncTaskExecutor mExecutor = new AsyncTaskExecutor();

    /**
     * Each task field is non-null while its task runs and is set back to null at the start of its
     * completion callback; the rotate, filter, crop and enhance starters do nothing while their
     * field is set.
     */
    private RotateImageInterfaceAsyncTask mRotateImageInterfaceAsyncTask = null;
    private ApplyFilterImageInterfaceAsyncTask mApplyFilterImageInterfaceAsyncTask = null;
    private CropImageInterfaceAsyncTask mCropImageInterfaceAsyncTask = null;
    private RevertImageInterfaceAsyncTask mRevertImageInterfaceAsyncTask = null;
    private ToggleEnhanceImageInterfaceAsyncTask mToggleEnhanceImageInterfaceAsyncTask = null;

    private int mHeaderMode = IHeaderModes.CAPTURE_ACCEPT;
    /**
     * Holds the mode in force before the last setHeaderMode call, which lets onCropClicked return
     * to it when crop mode is left.
     */
    private int mPrevHeaderMode = IHeaderModes.CAPTURE_ACCEPT;

    /**
     * Held only while the revert confirmation is open; dismissing or accepting it sets this back
     * to null.
     */
    private ConfirmRevertDialog mConfirmRevertDialog = null;

    /**
     * May be null.
     */
    private IEditController mEditController = null;

    /**
     * Null is allowed; every call into the controller in this fragment checks for null first.
     */
    public void setEditController(IEditController editController) {
        mEditController = editController;
    }

    /**
     * Asks the user to confirm reverting the edits.
     */
    private static class ConfirmRevertDialog extends ConfirmActionDialog<Object> {

        /**
         * The target collection is passed through to the base dialog; onRevertClicked passes null
         * because revert applies to the whole photo.
         */
        public ConfirmRevertDialog(Context context, Collection<Object> targetObjects, IObserver observer) {
            super(context, targetObjects, observer);
        }

        @Override
        protected int getMessageSingle() {
            return R.string.fragment_accept_dialog_confirm_revert;
        }

        @Override
        protected int getMessageMultiple() {
            // Returns the same text as the single case, since revert has no per-item wording.
            return R.string.fragment_accept_dialog_confirm_revert;
        }

        @Override
        protected String getDoNotShowAgainSharedPreferenceKey() {
            // The key is this class's canonical name, so the preference is kept apart from other
            // confirm dialogs.
            return ConfirmRevertDialog.class.getCanonicalName();
        }

        @Override
        protected int getAcceptButtonText() {
            return R.string.fragment_accept_dialog_confirm_accept;
        }
    }

    /**
     * Drops the task references and the preview bitmap and resets the controller before the base
     * teardown; a task still running can still call back, and its callback then finds no activity
     * or no view.
     */
    @Override
    public void onDestroy() {

        mRotateImageInterfaceAsyncTask = null;
        mApplyFilterImageInterfaceAsyncTask = null;
        mCropImageInterfaceAsyncTask = null;
        mRevertImageInterfaceAsyncTask = null;
        mToggleEnhanceImageInterfaceAsyncTask = null;

        mPreviewBitmap = null;

        reset();

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only listeners are wired here; which header and edit row are visible is set by
        // adaptView, first run in onStart once the view exists.
        final View retVal = inflater.inflate(R.layout.fragment_accept, container, false);

        //
        // Capture/Accept header actions
        //

        final View cancelView = retVal.findViewById(R.id.fragment_accept_cancel);
        // The capture cancel button and the edit exit button both end in onCancelClicked.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });

        final View acceptView = retVal.findViewById(R.id.fragment_accept_button);
        // The accept button and the edit save button both end in onAcceptClicked, which hands
        // mPreviewBitmap to the controller.
        acceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAcceptClicked();
            }
        });

        final View shareView = retVal.findViewById(R.id.fragment_accept_share);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClicked();
            }
        });

        //
        // Crop header actions
        //

        final View cancelCropView = retVal.findViewById(R.id.fragment_accept_cancel_crop);
        cancelCropView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelCropClicked();
            }
        });

        final View initiateCropView = retVal.findViewById(R.id.fragment_accept_initiate_crop);
        initiateCropView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInitiateCropClicked();
            }
        });

        //
        // Edit header
        //

        final View revertView = retVal.findViewById(R.id.fragment_accept_picture_revert);
        revertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRevertClicked();
            }
        });

        final View enhanceView = retVal.findViewById(R.id.fragment_accept_picture_enhance);
        // Keeps the inner image so the enhance state can be shown without looking it up again.
        mEnhanceButton = (ImageView)enhanceView.findViewById(R.id.accept_button_enhance);
        enhanceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEnhanceClicked();
            }
        });

        final View rotateView = retVal.findViewById(R.id.fragment_accept_picture_rotate);
        rotateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRotateClicked();
            }
        });

        final View filtersView = retVal.findViewById(R.id.fragment_accept_picture_filters);
        filtersView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFiltersClicked();
            }
        });

        final View cropView = retVal.findViewById(R.id.fragment_accept_picture_crop);
        cropView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCropClicked();
            }
        });

        final View exitEditView = retVal.findViewById(R.id.fragment_accept_edit_exit);
        exitEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });

        final View saveEditView = retVal.findViewById(R.id.fragment_accept_edit_save);
        saveEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAcceptClicked();
            }
        });

        return retVal;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The view is attached by now, so the current mode and preview bitmap can be applied.
        adaptView();
    }

    @Override
    public void onPhotoStarted(final Photo photo) {
        // Stores the photo and re-applies the view; showPreview ignores its argument and only
        // calls adaptView.
        mCurrentPhoto = photo;

        showPreview(null);
    }

    /**
     * Does nothing.
     */
    @Override
    public void onImageProcessingStarted(final Photo photo) {
        // Nothing to do.
    }

    @Override
    public void onImageProcessingEnded(final Photo photo) {
        // Refreshes the view once processing of the photo's local preview ends.
        showPreview(photo.mUriPreviewLocal);
    }

    @Override
    public void onPhotoEnded(final Photo photo) {
        mCurrentPhoto = null;
    }

    /**
     * Must be called, or onPhotoStarted must have run, before any edit button is used.
     */
    public void setPhoto(Photo photo) {
        mCurrentPhoto = photo;
    }

    public void setHeaderMode(int mode) {

        // The old mode is saved first so onCropClicked can restore it; the new mode is applied at
        // once through adaptView.
        mPrevHeaderMode = mHeaderMode;
        mHeaderMode = mode;

        adaptView();
    }

    /**
     * Only stores the bitmap; it is shown the next time adaptView runs, such as in onStart or
     * after a mode change.
     */
    public void setPreviewBitmap(Bitmap bitmap) {
        mPreviewBitmap = bitmap;
    }

    @Override
    public void openFiltersDrawer() {
        FilterDrawerFragment filterDrawerFragment;
        FragmentManager fm;
        FragmentTransaction fmTrans;

        // A new drawer is created on each call; replace swaps out any drawer already in the
        // container instead of stacking a second one.
        filterDrawerFragment = new FilterDrawerFragment();

        fm = getChildFragmentManager();
        fmTrans = fm.beginTransaction();
        fmTrans.setCustomAnimations(R.anim.capture_controls_fade_in_from_bottom, 0);
        fmTrans.replace(
            R.id.fragment_accept_filter_drawer_container,
            filterDrawerFragment,
            FilterDrawerFragment.class.getCanonicalName()
        );
        // The drawer is tagged with its canonical class name so closeFiltersDrawer can find it,
        // and executePendingTransactions applies the change before this method returns.
        fmTrans.commit();
        fm.executePendingTransactions();
    }

    @Override
    public void closeFiltersDrawer() {
        FragmentManager fm;
        FragmentTransaction fmTrans;
        FilterDrawerFragment filterDrawerFragment;

        fm = getChildFragmentManager();
        // Does nothing when no drawer with that tag is present, so closing twice is harmless.
        filterDrawerFragment = (FilterDrawerFragment)fm.findFragmentByTag(FilterDrawerFragment.class.getCanonicalName());

        if (filterDrawerFragment != null) {
            fmTrans = fm.beginTransaction();
            fmTrans.setCustomAnimations(0, R.anim.capture_controls_fade_out_to_bottom);
            fmTrans.remove(filterDrawerFragment);
            fmTrans.commit();
            fm.executePendingTransactions();
        }
    }

    @Override
    public void applyFilter(Context context, ImageFilter imageFilter) {

        // Rejects null context or filter with IllegalArgumentException before any task is built.
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        if (imageFilter == null) {
            throw new IllegalArgumentException("imageFilter");
        }

        AbstractImageInterfaceAsyncTask.BitmapAsyncTaskConfig config;
        // While a filter task is pending, a new filter request is dropped rather than queued.
        if (mApplyFilterImageInterfaceAsyncTask == null) {

            config = createDefaultAsyncTaskConfigBuilder()
                .withImageFilter(imageFilter)
                .build();

            mApplyFilterImageInterfaceAsyncTask = new ApplyFilterImageInterfaceAsyncTask(context, config, this);
            showTaskProgress();
            mExecutor.executeTask(mApplyFilterImageInterfaceAsyncTask);
        }
    }

    @Override
    public int getTitleResourceId() {
        return 0;
    }

    @Override
    public void onConfirmActionDialogDismiss(Context context, ConfirmActionDialog dialog) {
        mConfirmRevertDialog = null;
    }

    @Override
    public void onConfirmActionDialogAccept(Context context, ConfirmActionDialog dialog, Collection<Object> targetObjects) {
        // The field is cleared before the revert starts, so the dialog is no longer referenced
        // once the user has confirmed.
        mConfirmRevertDialog = null;
        applyRevert();
    }

    private void showPreview(String s) {
        adaptView();
    }

    private void onRotateClicked() {
        // The controller hears of the edit click before the rotation task and animation start.
        onEditButtonClicked();
        applyRotation();
    }

    private void onRevertClicked() {
        onEditButtonClicked();

        final Context context = getActivity();
        // When the dialog reports it should not be shown, the revert runs at once with no
        // confirmation.
        final ConfirmRevertDialog dialog = new ConfirmRevertDialog(context, null, this);
        if (dialog.shouldShow()) {
            mConfirmRevertDialog = dialog;
            mConfirmRevertDialog.show();
        } else {
            applyRevert();
        }

    }

    private void onEnhanceClicked() {
        onEditButtonClicked();
        applyToggleEnhance();
    }

    private void onCropClicked() {
        onEditButtonClicked();

        final View rootView = getView();
        // The preview view is cast to CropImageView here but to NetworkOrLocalImageView elsewhere,
        // so the layout's preview must serve as both.
        final CropImageView cropImageView = (CropImageView)rootView.findViewById(R.id.fragment_accept_preview);

        // Each call flips the crop viewport, and the header mode flips with it below, so both stay
        // in step as long as crop mode is entered and left only through this method.
        cropImageView.toggleViewPortVisibility();

        int headerMode = IHeaderModes.CROP;
        // Toggle: from EDIT a click sets CROP, with EDIT saved as the previous mode; a second
        // click sets EDIT back, and the previous mode becomes CROP.
        if (mHeaderMode == IHeaderModes.CROP) {
            headerMode = mPrevHeaderMode;
        }

        setHeaderMode(headerMode);
    }

    private void onEditButtonClicked() {
        if (mEditController != null) {
            mEditController.onEditButtonClicked();
        }
    }

    /**
     * Only the controller opens or closes the drawer; without a controller the filters button does
     * nothing.
     */
    private void onFiltersClicked() {
        if (mEditController != null) {
            mEditController.onToggleFiltersDrawerClicked();
        }
    }

    private void adaptView() {
        // Updates the preview image, then the header, then the edit-button row.
        adaptViewPreview();
        adaptViewHeader();
        adaptViewEditButtonsRow();
    }

    private void adaptViewHeader() {
        switch (mHeaderMode) {
            case IHeaderModes.CAPTURE_ACCEPT: {
                adaptViewHeaderCaptureAccept();
                break;
            }
            case IHeaderModes.CAMERAROLL_ACCEPT: {
                // Camera-roll accept uses the capture header; its own cancel text is picked in
                // adaptViewHeaderCaptureAcceptCancelButtonText.
                adaptViewHeaderCaptureAccept();
                break;
            }
            case IHeaderModes.CROP: {
                adaptViewHeaderCrop();
                break;
            }
            case IHeaderModes.EDIT: {
                adaptViewHeaderEdit();
                break;
            }
            default: {
                throw new IllegalStateException("Unknown mode [" + mHeaderMode + "]");
            }
        }
    }

    private void adaptViewEditButtonsRow() {
        final View rootView = getView();
        if (rootView != null) {
            // The edit row is INVISIBLE rather than GONE in CROP mode, so it keeps its layout
            // space and the preview does not shift.
            int visibility = View.INVISIBLE;
            if (mHeaderMode == IHeaderModes.CAPTURE_ACCEPT ||
                mHeaderMode == IHeaderModes.CAMERAROLL_ACCEPT ||
                mHeaderMode == IHeaderModes.EDIT
                ) {

                visibility = View.VISIBLE;
            }

            final int[] viewIds = new int[] {
                R.id.fragment_accept_edit_buttons_row,
                R.id.fragment_accept_edit_buttons_divider
            };

            for (final int viewId : viewIds) {
                final View view = rootView.findViewById(viewId);
                view.setVisibility(visibility);
            }
        }
    }

    private void adaptViewHeaderCaptureAccept() {
        setHeader(R.id.fragment_accept_actions_capture_accept);

        adaptViewHeaderCaptureAcceptCancelButtonText();
    }

    /**
     * The edit header reuses the cancel-text step, which looks up fragment_accept_cancel in the
     * root view.
     */
    private void adaptViewHeaderEdit() {
        setHeader(R.id.fragment_accept_actions_edit);

        adaptViewHeaderCaptureAcceptCancelButtonText();
    }

    private void adaptViewHeaderCaptureAcceptCancelButtonText() {
        if (getActivity() != null) {
            // The camera-roll cancel text is used only in CAMERAROLL_ACCEPT; every other mode that
            // reaches this gets the default text.
            int textResId = R.string.accept_action_cancel;
            if (mHeaderMode == IHeaderModes.CAMERAROLL_ACCEPT) {
                textResId = R.string.accept_action_camera_roll_cancel;
            }

            TextView textView;

            textView = (TextView) getView().findViewById(R.id.fragment_accept_cancel);
            textView.setText(textResId);
        }
    }

    private void adaptViewHeaderCrop() {
        setHeader(R.id.fragment_accept_actions_crop);
    }

    private void setHeader(int headerId) {
        final View rootView;
        rootView = getView();
        if (rootView != null) {
            // All three headers are hidden first and then the chosen one is shown, so exactly one
            // header is visible after each call.
            final int[] headerIds = new int[] {
                R.id.fragment_accept_actions_capture_accept,
                R.id.fragment_accept_actions_crop,
                R.id.fragment_accept_actions_edit
            };

            for (final int id : headerIds) {
                final View view;
                view = rootView.findViewById(id);
                view.setVisibility(View.GONE);
            }

            final View headerView = rootView.findViewById(headerId);
            headerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no root view this does nothing; a null mPreviewBitmap clears the displayed image.
     */
    private void adaptViewPreview() {
        final View rootView;

        rootView = getView();
        if (rootView != null) {
            final NetworkOrLocalImageView imageView;

            imageView = (NetworkOrLocalImageView)getView().findViewById(R.id.fragment_accept_preview);
            if (imageView != null) {
                imageView.setImageBitmap(mPreviewBitmap);
            }
        }
    }

    private synchronized void applyRevert() {
        startRevertTask();
    }

    private synchronized void applyToggleEnhance() {
        startToggleEnhanceTask();
    }

    private synchronized void applyRotation() {
        // Every rotation step is the same fixed amount; no other angle is requested here.
        showApplyRotation(DEGREES_IN_EACH_ROTATION);
    }

    private void reset() {
        // Forwards to the controller; called on destroy and after a revert finishes.
        if (mEditController != null) {
            mEditController.reset();
        }
    }

    private void onCancelClicked() {
        // The analytics event is sent even when no controller is set.
        trackCancel();

        if (mEditController != null) {
            mEditController.onCancelButtonClicked();
        }
    }

    private void onAcceptClicked() {
        trackAccept();

        if (mEditController != null) {
            mEditController.onAcceptButtonClicked(mPreviewBitmap);
        }
    }

    private void onShareClicked() {
        trackShare();

        // Share passes the bitmap to the controller's share handler and then to its accept
        // handler, so sharing also accepts the photo.
        if (mEditController != null) {
            mEditController.onShareButtonClicked(mPreviewBitmap);
            mEditController.onAcceptButtonClicked(mPreviewBitmap);
        }
    }

    private void onCancelCropClicked() {
        // Toggling crop again leaves crop mode.
        onCropClicked();
    }

    private void onInitiateCropClicked() {
        final View rootView = getView();
        // The crop data is read and its task started before onCropClicked leaves crop mode and
        // hides the viewport.
        final CropImageView cropImageView = (CropImageView)rootView.findViewById(R.id.fragment_accept_preview);
        final CropData cropData = cropImageView.getCropData();
        final Context context = getActivity();

        applyCrop(context, cropData);

        onCropClicked();
    }

    private void applyCrop(Context context, CropData cropData) {

        // Rejects null context or crop data with IllegalArgumentException.
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        if (cropData == null) {
            throw new IllegalArgumentException("imageFilter");
        }

        AbstractImageInterfaceAsyncTask.BitmapAsyncTaskConfig config;
        // A crop request made while a crop task is pending is dropped.
        if (mCropImageInterfaceAsyncTask == null) {

            config = createDefaultAsyncTaskConfigBuilder()
                .withCropData(cropData)
                .build();

            mCropImageInterfaceAsyncTask = new CropImageInterfaceAsyncTask(context, config, this);
            showTaskProgress();
            mExecutor.executeTask(mCropImageInterfaceAsyncTask);
        }
    }

    private void showApplyRotation(float desiredDegreesToRotate) {

        // Only allow one at a time.
        if (mRotateImageInterfaceAsyncTask == null) {
            startRotationTask(desiredDegreesToRotate);
            showRotationAnimation();
        }
    }

    private void startRotationTask(float desiredDegreesToRotate) {
        final Context context;
        final AbstractImageInterfaceAsyncTask.BitmapAsyncTaskConfig config;
        int currDegreesToRotate;

        context = getActivity();
        // Truncates toward zero; the fixed 270 passes through unchanged.
        currDegreesToRotate =  (int)desiredDegreesToRotate;

        config = createDefaultAsyncTaskConfigBuilder()
            .withDegreesToRotate(currDegreesToRotate)
            .build();

        mRotateImageInterfaceAsyncTask = new RotateImageInterfaceAsyncTask(context, config, this);
        mExecutor.executeTask(mRotateImageInterfaceAsyncTask);
    }

    private void startRevertTask() {
        final Context context;
        final AbstractImageInterfaceAsyncTask.BitmapAsyncTaskConfig config;

        context = getActivity();

        // Unlike the other starters, revert does not check whether a revert task is already
        // running.
        showTaskProgress();

        config = createDefaultAsyncTaskConfigBuilder().build();

        mRevertImageInterfaceAsyncTask = new RevertImageInterfaceAsyncTask(context, config, this);
        mExecutor.executeTask(mRevertImageInterfaceAsyncTask);
    }

    private void startToggleEnhanceTask() {
        final Context context;
        final AbstractImageInterfaceAsyncTask.BitmapAsyncTaskConfig config;
        final ImageInterface imageInterface;

        // Only allow one at a time.
        if (mToggleEnhanceImageInterfaceAsyncTask != null) {
            return;
        }

        context = getActivity();
        // The enhance level is read before the toggle runs; a value above zero means enhancement
        // is on now and the toggle will turn it off.
        imageInterface = AppHandles.getImageInterface(context);
        int enhanceButtonRes = R.drawable.accept_button_enhance;
        int enhanceToast = R.string.edit_toast_enhance;
        if (imageInterface.getEnhance() > 0.0f) {
            // The button and the toast show the state after the toggle, before the task has
            // finished.
            enhanceButtonRes = R.drawable.accept_button_enhance_disabled;
            enhanceToast = R.string.edit_toast_enhance_disabled;
        }

        if(mEnhanceButton != null) {
            mEnhanceButton.setImageResource(enhanceButtonRes);
        }

        Toast.makeText(context, enhanceToast, Toast.LENGTH_SHORT).show();

        showTaskProgress();

        config = createDefaultAsyncTaskConfigBuilder().build();

        mToggleEnhanceImageInterfaceAsyncTask = new ToggleEnhanceImageInterfaceAsyncTask(context, config, this);
        mExecutor.executeTask(mToggleEnhanceImageInterfaceAsyncTask);
    }

    private AbstractImageInterfaceAsyncTask.BitmapAsyncTaskConfig.Builder createDefaultAsyncTaskConfigBuilder() {
        // Every task config starts from the current photo and its orientation, so a null
        // mCurrentPhoto fails here.
        return new AbstractImageInterfaceAsyncTask.BitmapAsyncTaskConfig.Builder()
            .withPhoto(mCurrentPhoto)
            .withOrientation(mCurrentPhoto.mOrientation);
    }

    private void showRotationAnimation() {
        final NetworkOrLocalImageView imageView;
        RotateAnimation rotateAnimation;
        AnimationSet animationSet;
        ScaleAnimation scaleAnimation;
        int currDegrees;
        float currDegreesAdjust;
        float currScaling;

        imageView = (NetworkOrLocalImageView)getView().findViewById(R.id.fragment_accept_preview);

        // Animate the shorter way round: bring the angle to at most 180 degrees.
        currDegrees = DEGREES_IN_EACH_ROTATION;
        // Trace for 270: 270 is above 180, so 360 is subtracted to give -90, which stops the loop;
        // the view then turns 90 degrees counterclockwise.
        while (currDegrees > 180) {
            currDegrees -= DEGREES_IN_CIRCLE;
        }

        currDegreesAdjust = (float)currDegrees;

        // The scale shrinks or grows the image as it turns so the rotated picture fits the view at
        // the end of the animation.
        currScaling = getScalingToFitAfterRotate();

        // Both animations pivot on the centre of the image view.
        rotateAnimation = new RotateAnimation(0.0f, currDegreesAdjust, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(ROTATION_ANIMATION_DURATION);
        scaleAnimation = new ScaleAnimation(1.0f, currScaling, 1.0f, currScaling, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(ROTATION_ANIMATION_DURATION);
        // The shared interpolator keeps both parts in step, and fill-after keeps the turned,
        // scaled frame on screen until setBitmapAndClearAnimation clears it.
        animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(rotateAnimation);
        animationSet.setFillAfter(true);

        imageView.startAnimation(animationSet);
    }

    /**
     * Returns how much we need to scale an image to fit it in a box after it is rotated 90 degrees.
     *
     * 1. Determine what the scaling would need to be to scale the image up so that it fits in the box.
     * 2. Determine what the scaling would need to be to scale the image up so that it fits in the box
     *  after a 90 degree rotation.
     * 3. Scale 2 against 1 to determine what the scaling absolute value.
     *
     * @return What is needed to scale the image before it is rotated.
     */
    private float getScalingToFitAfterRotate() {
        float currScale;
        float xScale;
        float yScale;
        final NetworkOrLocalImageView imageView;

        // Uses the view's laid-out size and the current preview bitmap, so both must be available
        // when rotation starts.
        imageView = (NetworkOrLocalImageView)getView().findViewById(R.id.fragment_accept_preview);

        // Get the scaling needed currently.
        xScale = (float)imageView.getWidth() / mPreviewBitmap.getWidth();
        yScale = (float)imageView.getHeight() / mPreviewBitmap.getHeight();

        // The fit scale is the smaller of the two axis ratios, so the whole bitmap fits inside the
        // view.
        if (xScale < yScale) {
            currScale = xScale;
        } else {
            currScale = yScale;
        }

        // Get the scaling after a 90 degree rotation.
        xScale = (float)imageView.getWidth() / mPreviewBitmap.getHeight();
        yScale = (float)imageView.getHeight() / mPreviewBitmap.getWidth();

        xScale = xScale < yScale ? xScale : yScale;

        // Example: view 1000x500, bitmap 400x300; fit now is min(2.5, 1.667) = 1.667, fit after
        // turning is min(3.333, 1.25) = 1.25, so 1.25 / 1.667 = 0.75 and the image shrinks to 75%
        // as it turns.
        return xScale / currScale;
    }

    private void setBitmapAndClearAnimation(Bitmap bitmap) {
        final NetworkOrLocalImageView imageView;

        imageView = (NetworkOrLocalImageView)getView().findViewById(R.id.fragment_accept_preview);
        // The field and the view are updated together so accept and share pass on what the user
        // sees.
        mPreviewBitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        // Clearing the animation drops the fill-after transform, so the new bitmap is shown
        // upright and at normal scale.
        imageView.clearAnimation();
    }

    private void showTaskProgress() {
        setTaskProgressVisibility(View.VISIBLE);
    }

    private void hideTaskProgress() {
        setTaskProgressVisibility(View.GONE);
    }

    private void setTaskProgressVisibility(int visibilty) {
        final View taskProgressView;

        taskProgressView = getView().findViewById(R.id.fragment_accept_task_progress);

        // Throws IllegalStateException when the layout has no progress view; getView must also be
        // non-null here.
        if (taskProgressView == null) {
            throw new IllegalStateException("No task progress view");
        }

        taskProgressView.setVisibility(visibilty);
    }

    private void trackCancel() {
        final AnalyticsEvent event;

        // Cancel is recorded as a retake action.
        event = new AnalyticsEvent.Builder()
            .withName("Capture.Actions.retake")
            .build();

        trackAnalyticsEvent(event);
    }

    private void trackAccept() {
        final AnalyticsEvent event;

        // Accept is recorded as a save action.
        event = new AnalyticsEvent.Builder()
            .withName("Capture.Actions.save")
            .build();

        trackAnalyticsEvent(event);
    }

    private void trackShare() {
        final AnalyticsEvent event;

        // Share is recorded separately from save, although onShareClicked also accepts through the
        // controller.
        event = new AnalyticsEvent.Builder()
            .withName("Capture.Actions.share")
            .build();

        trackAnalyticsEvent(event);
    }

    /**
     * Called when an image task has completed.
     *
     * @param developedBitmap The bitmap returned from the task.
     */
    private void onAsyncTaskCompleted(final Bitmap developedBitmap) {

        // With no activity the result is dropped; runOnUiThread runs the block at once on the UI
        // thread, and otherwise posts it there.
        final Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With no view, the bitmap is only stored so the next adaptView shows it, and
                    // the progress view is left alone.
                    if (getView() == null) {
                        mPreviewBitmap = developedBitmap;
                        return;
                    }
                    hideTaskProgress();
                    setBitmapAndClearAnimation(developedBitmap);
                }
            });
        }
    }

    @Override
    public void onRotateImageAsyncTaskComplete(RotateImageInterfaceAsyncTask task, int degreesRotated,
                                               Photo photo, Bitmap developedBitmap, Bitmap thumbnailBitmap) {
        // Clearing the field first lets a new rotation start; the result is applied through
        // onAsyncTaskCompleted.
        mRotateImageInterfaceAsyncTask = null;
        onAsyncTaskCompleted(developedBitmap);
    }

    @Override
    public void onRevertImageAsyncTaskComplete(RevertImageInterfaceAsyncTask task,
                                               Photo photo, final Bitmap developedBitmap, Bitmap thumbnailBitmap) {
        // Same UI-thread handling as onAsyncTaskCompleted, plus a controller reset once the
        // reverted bitmap is shown; the reset is skipped when the view is gone.
        mRevertImageInterfaceAsyncTask = null;

        final Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getView() == null) {
                        mPreviewBitmap = developedBitmap;
                        return;
                    }
                    hideTaskProgress();
                    setBitmapAndClearAnimation(developedBitmap);
                    reset();
                }
            });
        }
    }

    @Override
    public void onToggleEnhanceTaskCompleted(ToggleEnhanceImageInterfaceAsyncTask task,
                                             Photo photo, final Bitmap developedBitmap, Bitmap thumbnailBitmap) {
        // Clearing the field lets the enhance button start another toggle; the button drawable was
        // already set when this task began.
        mToggleEnhanceImageInterfaceAsyncTask = null;

        final Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getView() == null) {
                        mPreviewBitmap = developedBitmap;
                        return;
                    }
                    hideTaskProgress();
                    setBitmapAndClearAnimation(developedBitmap);
                }
            });
        }
    }

    @Override
    public void onApplyFilterImageInterfaceAsyncTask(ApplyFilterImageInterfaceAsyncTask task, ImageFilter imageFilter,
                                                     Photo photo, Bitmap developedBitmap, Bitmap thumbnailBitmap) {
        // Clearing the field lets the next applyFilter call start a task.
        mApplyFilterImageInterfaceAsyncTask = null;
        onAsyncTaskCompleted(developedBitmap);
    }

    @Override
    public void onCropImageInterfaceAsyncTask(CropImageInterfaceAsyncTask task, CropData cropData,
                                              Photo photo, Bitmap developedBitmap, Bitmap thumbnailBitmap) {
        // Clearing the field lets the next crop start; the cropped bitmap replaces the preview
        // through onAsyncTaskCompleted.
        mCropImageInterfaceAsyncTask = null;
        onAsyncTaskCompleted(developedBitmap);
    }
}
