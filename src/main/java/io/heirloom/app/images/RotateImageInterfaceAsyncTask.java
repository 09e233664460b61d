/*
 * Rotates a photo's image through the app's shared image interface, then develops it again into a
 * bitmap. The constructor checks the rotation angle and the listener. doInBackground applies the
 * rotation, stores the developed bitmap in the inherited field, then passes the angle, photo and
 * both bitmaps to the listener.
 */
package io.heirloom.app.images;

import android.content.Context;
import android.graphics.Bitmap;

import io.heirloom.app.AppHandles;
import io.heirloom.app.content.Photo;
import io.heirloom.app.imaging.ImageInterface;

public class RotateImageInterfaceAsyncTask extends AbstractImageInterfaceAsyncTask {
	private static final String LOG_TAG = "FIXME_DCC" + RotateImageInterfaceAsyncTask.class.getSimpleName();
	
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_PERF = false;
	
	public interface IListener {
		void onRotateImageAsyncTaskComplete(
				RotateImageInterfaceAsyncTask task,
				
				int degreesToRotate,
				Photo photo, 
				Bitmap developedBitmap,
				Bitmap thumbnailBitmap);
	}
	
	private IListener mListener = null;
	
	public RotateImageInterfaceAsyncTask(Context context,
			BitmapAsyncTaskConfig config,
			IListener listener) { 
		super(context, config);
		
		// The angle is checked here so that no task is ever built with an angle that
		// isValidRotateDegrees refuses. The check comes after super because the superclass
		// constructor call must come first.
		if (!this.isValidRotateDegrees(config.mDegreesToRotate)) { 
			throw new IllegalArgumentException("degreesToRotate"); 
		}

		// mListener is set only here, so a task built by this constructor always has a listener.
		if (listener == null) { 
			throw new IllegalArgumentException("listener");
		} else { 
			mListener = listener;
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) { 
		// Skips all work if the context or image interface is gone.
		Context context = this.getContext();
		if (context != null) { 
			
			ImageInterface imageInterface = AppHandles.getImageInterface(context);
			if (imageInterface != null) { 
				// The rotation must be applied before developBitmap so that the developed bitmap
				// shows it, and the listener hears of the result only after both steps.
				applyRotation(imageInterface);
				
				mDevelopedBitmap = developBitmap(context, imageInterface);
				
				notifyRotationComplete();
			}
		}
		
		return null; 
	}

	private void applyRotation(ImageInterface imageInterface) {
		imageInterface.applyRotation(mConfig.mDegreesToRotate);
	}
	
	private void notifyRotationComplete() {
		if (mListener != null) {
			mListener.onRotateImageAsyncTaskComplete(
					this,
					mConfig.mDegreesToRotate,
					mConfig.mPhoto, 
					mDevelopedBitmap,
					mThumbnailBitmap);
		}
	}
	
	/**
	 * Accepts zero and any positive multiple of 90, with no upper bound: 270 and 450 pass, while
	 * 45 and -90 fail.
	 */
	private final boolean isValidRotateDegrees(int degreesToRotate) { 
		if (degreesToRotate < 0) {
			return false;
		}
		else if (degreesToRotate == 0) { 
			return true;
		} else  {
			// Must be a multiple of 90.
			return ((degreesToRotate % 90) == 0);
		}
	}
}
