/*
 * Toggles enhancement on the app's shared image interface and develops the image again into a
 * bitmap. The constructor requires a listener. doInBackground toggles enhancement, stores the
 * developed bitmap in the inherited field, then passes the photo and both bitmaps to the listener.
 */
package io.heirloom.app.images;

import android.content.Context;
import android.graphics.Bitmap;

import io.heirloom.app.AppHandles;
import io.heirloom.app.content.Photo;
import io.heirloom.app.imaging.ImageInterface;

public class ToggleEnhanceImageInterfaceAsyncTask extends AbstractImageInterfaceAsyncTask {
	
	private static final String LOG_TAG = ToggleEnhanceImageInterfaceAsyncTask.class.getSimpleName();
	
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_PERF = false;
	
	public interface IListener {
		void onToggleEnhanceTaskCompleted(
				ToggleEnhanceImageInterfaceAsyncTask task,
				Photo photo,
				Bitmap developedBitmap,
				Bitmap thumbnailBitmap);
	}
	
	private IListener mListener = null;

	public ToggleEnhanceImageInterfaceAsyncTask(Context context,
			BitmapAsyncTaskConfig config, IListener listener) {
		super(context, config);
		
		// A null listener is refused, and mListener is set only here, so the null check in
		// notifyToggleComplete always passes for tasks built by this constructor.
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
				// The toggle must run before developBitmap so that the developed bitmap shows the
				// new enhancement state.
				applyToggleEnhance(imageInterface);

				mDevelopedBitmap = developBitmap(context, imageInterface);
				
				notifyToggleComplete();
			}
		}
		
		return null; 
	}

	private void applyToggleEnhance(ImageInterface imageInterface) { 
		imageInterface.toggleEnhance();
	}
	
	private void notifyToggleComplete() {
		if (mListener != null) {
			mListener.onToggleEnhanceTaskCompleted(
					this,
					mConfig.mPhoto, 
					mDevelopedBitmap,
					mThumbnailBitmap);
		}
	}
}
