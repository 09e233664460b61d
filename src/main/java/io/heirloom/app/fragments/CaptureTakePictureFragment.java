/*
 * Drives the capture screen's three buttons. The shutter and camera-roll buttons hand off to the
 * hosting CaptureActivity. The bypass button toggles the session's bypass flag and asks for
 * confirmation only when turning it on. The bypass icon is redrawn from the CaptureSession on
 * start, on resume, after each toggle, and whenever the content observer reports a change at the
 * capture-session URI; the observer is registered only between onStart and onStop. Once
 * permissionsGranted is called, a cursor loader finds the most recently added external image, and
 * the camera-roll button shows its mini thumbnail, or a placeholder when there is none.
 */
package io.heirloom.app.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.heirloom.app.R;
import io.heirloom.app.activities.BaseActivity;
import io.heirloom.app.activities.CaptureActivity;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.common.GenericContentObserver;
import io.heirloom.app.common.model.ILoaderIds;
import io.heirloom.app.content.CaptureSession;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.dialogs.ConfirmActionDialog;

import java.util.Collection;

public class CaptureTakePictureFragment extends BaseFragment
	implements GenericContentObserver.IObserver, LoaderManager.LoaderCallbacks<Cursor>,
	ConfirmActionDialog.IObserver<Object> {
	private static final boolean DEBUG = false;
	private final static String LOG_TAG = CaptureTakePictureFragment.class.getSimpleName();

	/**
	 * Non-null only while registered. The null checks in registerObserver and
	 * unregisterForObserver stop a repeated onStart from registering twice and stop onStop from
	 * unregistering an observer that no longer exists.
	 */
	private ContentObserver mContentObserver = null;
	/**
	 * Passed to GenericContentObserver so change callbacks are delivered through this handler's
	 * looper, which belongs to the thread that constructed the fragment.
	 */
	private Handler mHandler = new Handler();
	/**
	 * The confirmation dialog currently on screen, or null. A non-null value blocks further bypass
	 * taps until the dialog is accepted or dismissed.
	 */
	private ConfirmBypassDialog mConfirmBypassDialog = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View retVal = inflater.inflate(R.layout.fragment_capture_take_picture, container, false);

		// Take picture view
		{
			View cameraView = retVal.findViewById(R.id.fragment_capture_take_picture_shutter);
			cameraView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onTakePictureViewClicked();
				}
			});
		}

		// Camera roll view
		{
			View cameraRollView = retVal.findViewById(R.id.fragment_capture_take_picture_camera_roll);
			cameraRollView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCameraRollViewClicked();
				}
			});
		}

		// Bypass view
		{
			View multiCaptureView = retVal.findViewById(R.id.fragment_capture_take_picture_bypass);
			multiCaptureView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onBypassViewClicked();
				}
			});
		}

		return retVal;
	}

	@Override
	public void onStart() {
		super.onStart();

		registerObserver();

		adaptView();
	}

	@Override
	public void onStop() {
		super.onStop();

		unregisterForObserver();
	}

	@Override
	public void onResume() {
		super.onResume();

		// adaptView also runs in onStart; calling it again here is harmless because it only resets
		// the icon from the current session.
		adaptView();
	}

	@Override
	public int getTitleResourceId() {
		return 0;
	}

	/**
	 * Reached only through permissionsGranted. initLoader reuses an existing loader with the same
	 * id instead of restarting it, so repeated grants do not re-query.
	 */
	private void initLoader() {
		BaseActivity baseActivity = BaseActivity.from(getActivity());
		baseActivity.getSupportLoaderManager().initLoader(ILoaderIds.CAMERA_ROLL_LAST_ADDED_IMAGE, null, this);
	}

	private void registerObserver() {
		if (mContentObserver == null) {
			Uri uri = PhotosContentProvider.buildContentUriCaptureSession();
			final Context context = getActivity();
			mContentObserver = new GenericContentObserver(mHandler, this);
			// notifyForDescendants is false, so only changes reported for this exact URI reach
			// onContentChange.
			context.getContentResolver().registerContentObserver(uri, false, mContentObserver);
		}
	}

	private void unregisterForObserver() {
		if (mContentObserver != null) {
			final Context context = getActivity();
			context.getContentResolver().unregisterContentObserver(mContentObserver);
			mContentObserver = null;
		}
	}

	private void onTakePictureViewClicked() {
		CaptureActivity captureActivity = CaptureActivity.from(getActivity());
		captureActivity.onTakePictureButtonClicked();
	}

	private void onCameraRollViewClicked() {
		CaptureActivity captureActivity = CaptureActivity.from(getActivity());
		captureActivity.onImportFromCameraRollClicked();
	}

	/**
	 * Turning bypass on goes through ConfirmBypassDialog when shouldShow() allows it, and the
	 * toggle then waits for onConfirmActionDialogAccept. Turning bypass off, or a dialog that
	 * declines to show, toggles at once. Example: mBypassEnabled false gives newBypassEnabled
	 * true, so the dialog is built and consulted.
	 */
	private void onBypassViewClicked() {
		final Context context = getActivity();

		if (context != null && mConfirmBypassDialog == null) {
			// The analytics event is recorded for every tap that passes the guard, whether it
			// leads to a dialog or a direct toggle.
			trackBypass();

			ConfirmBypassDialog dialog = null;
			boolean shouldShowDialog = false;

			CaptureSession captureSession = getCaptureSession();
			boolean newBypassEnabled = !captureSession.mBypassEnabled;

			if (newBypassEnabled) {
				dialog = new ConfirmBypassDialog(context, null, this);
				shouldShowDialog = dialog.shouldShow();
			}

			if (shouldShowDialog) {
				dialog.show();
				mConfirmBypassDialog = dialog;
			} else {
				toggleBypass();
			}
		}
	}

	/**
	 * The activity flips the session flag; adaptView then reads it back so the icon matches
	 * without waiting for a content notification.
	 */
	private void toggleBypass() {
		CaptureActivity captureActivity = CaptureActivity.from(getActivity());
		captureActivity.onToggleBypassClicked();
		adaptView();
	}

	private void adaptView() {
		CaptureSession session = getCaptureSession();
		if (session != null) {
			adaptViewMultiCaptureButton(session);
		}
	}

	/**
	 * Picks the active or inactive bypass drawable from session.mBypassEnabled, and does nothing
	 * when there is no root view.
	 */
	private void adaptViewMultiCaptureButton(final CaptureSession session) {
		View rootView = getView();

		if (rootView != null) {
			ImageView imageView = (ImageView) rootView.findViewById(R.id.fragment_capture_take_picture_bypass);
			if(imageView!=null) {
				imageView.setImageResource(session.mBypassEnabled ?
						R.drawable.capture_bypass_active : R.drawable.capture_bypass);
			}
		}
	}

	/**
	 * A null bitmap (no image found, or the loader was reset) is replaced by a placeholder
	 * drawable; the view is made visible in either case.
	 */
	private void adaptViewCameraRoll(final Bitmap bitmap) {
		View rootView = getView();

		if (rootView != null) {
			ImageView imageView = (ImageView) rootView.findViewById(R.id.fragment_capture_take_picture_camera_roll);
			imageView.setImageBitmap(bitmap);

			if (bitmap == null) {
				imageView.setImageResource(R.drawable.nav_drawer_moments_inactive);
			}

			imageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns null when CaptureActivity.from yields null for the current host; adaptView checks
	 * for that.
	 */
	private CaptureSession getCaptureSession() {
		CaptureSession retVal = null;

		CaptureActivity captureActivity = CaptureActivity.from(getActivity());
		if (captureActivity != null) {
			retVal = captureActivity.getCaptureSession();
		}

		return retVal;
	}

	private void trackBypass() {
		AnalyticsEvent event = new AnalyticsEvent.Builder()
				.withName("Capture.Actions.bypass")
				.build();
		trackAnalyticsEvent(event);
	}


	//////////////////////////////////////////////////////////////////////
	// Observer a change in content
	//

	@Override
	public void onContentChange(boolean selfChange, Uri uri) {
		adaptView();
	}


	//////////////////////////////////////////////////////////////////////
	// Load camera roll
	//

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Projects only _ID and sorts by DATE_ADDED descending, so the first row is the newest
		// image. Any other loader id gets a null loader.
		CursorLoader loader = null;
		if (id == ILoaderIds.CAMERA_ROLL_LAST_ADDED_IMAGE) {
			String[] projection = new String[] { MediaStore.Images.Media._ID };
			String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";
			loader = new CursorLoader(getActivity(), MediaStore.Images.Media.
					EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Bitmap bitmap = null;
		// -1 marks "no image". A null or empty cursor leaves it unchanged, and the thumbnail
		// lookup is skipped.
		long selectedImageId = -1;

		if (data != null && data.moveToFirst()) {
			selectedImageId = data.getLong(data.getColumnIndex(MediaStore.Images.Media._ID));
		}

		if (selectedImageId >= 0) {
			ContentResolver cr = getActivity().getContentResolver();
			// MINI_KIND requests the media store's small thumbnail. A null result still reaches
			// adaptViewCameraRoll, which shows the placeholder.
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, selectedImageId,
					MediaStore.Images.Thumbnails.MINI_KIND, null);
		}

		adaptViewCameraRoll(bitmap);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The cursor is no longer usable, so the button falls back to the placeholder image.
		adaptViewCameraRoll(null);
	}


	//////////////////////////////////////////////////////////////////////
	// onConfirmActionDialogObserver
	//

	@Override
	public void onConfirmActionDialogDismiss(Context context, ConfirmActionDialog dialog) {
		// Clearing the reference lets the next bypass tap open a dialog again.
		mConfirmBypassDialog = null;
	}

	@Override
	public void onConfirmActionDialogAccept(Context context, ConfirmActionDialog dialog,
			Collection<Object> targetObjects) {
		// Accepting releases the dialog guard and performs the toggle that onBypassViewClicked
		// deferred.
		mConfirmBypassDialog = null;
		toggleBypass();
	}


	//////////////////////////////////////////////////////////////////////
	// Permissions
	//

	public void permissionsGranted() {
		// The only path that starts the camera-roll loader; until this runs, the thumbnail is
		// never loaded.
		initLoader();
	}


	//////////////////////////////////////////////////////////////////////
	// Confirm bypass Dialog
	//

	private static class ConfirmBypassDialog extends ConfirmActionDialog<Object> {
		/**
		 * Built with null target objects, so the single and multiple message getters return the
		 * same string.
		 */
		public ConfirmBypassDialog(Context context, Collection<Object> targetObjects, IObserver observer) {
			super(context, targetObjects, observer);
		}

		@Override
		protected int getMessageSingle() {
			return R.string.fragment_capture_take_picture_bypass_confirm;
		}

		@Override
		protected int getMessageMultiple() {
			return R.string.fragment_capture_take_picture_bypass_confirm;
		}

		@Override
		protected String getDoNotShowAgainSharedPreferenceKey() {
			// The key is the class's canonical name, which stays stable across runs and distinct
			// from other dialog subclasses.
			return ConfirmBypassDialog.class.getCanonicalName();
		}

		@Override
		protected int getAcceptButtonText() {
			return R.string.fragment_capture_take_picture_bypass_confirm_accept;
		}
	}
}
