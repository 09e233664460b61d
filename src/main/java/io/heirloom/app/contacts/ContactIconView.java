/*
 * Image view that fetches a contact's address-book photo with a background
 * FetchAddressBookContactIconAsyncTask and shows it. At most one task is held; a request for a new
 * id cancels the old one, and results for any id other than the latest requested are ignored. When
 * no bitmap comes back the view hides itself and tells the optional listener.
 */
package io.heirloom.app.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import io.heirloom.app.common.AsyncTaskExecutor;
import io.heirloom.app.images.NetworkOrLocalImageView;

public class ContactIconView extends NetworkOrLocalImageView implements FetchAddressBookContactIconAsyncTask.IListener {

  public interface OnFailedToFindIconListener {

    public void onFailedToFindIcon();
  }

  private FetchAddressBookContactIconAsyncTask mBackgroundTask = null;
  private AsyncTaskExecutor mExecutor = new AsyncTaskExecutor();
  private int mAddressBookContactId = 0;
  private OnFailedToFindIconListener mFailedToFindIconListener = null;

  public ContactIconView(Context context) {
    this(context, null, 0);
  }

  public ContactIconView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ContactIconView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setOnFailedToFindIconListener(OnFailedToFindIconListener listener) {
    mFailedToFindIconListener = listener;
  }

  /**
   * An id of 0 or less hides the view, and the fetch below still starts for it. A request for the
   * id of the held task returns early even if that task already finished, since the reference is
   * kept after its result arrives.
   */
  public void setAddressBookContactId(Context context, int addressBookContactId) {
    if (context == null) {
      throw new IllegalArgumentException("context");
    }
    if (addressBookContactId <= 0) {
      setVisibility(View.GONE);
    }
    if (mBackgroundTask != null) {
      if (mBackgroundTask.getAddressBookContactId() == addressBookContactId) {
        return;
      }
      mBackgroundTask.cancel();
      mBackgroundTask = null;
    }
    mAddressBookContactId = addressBookContactId;
    mBackgroundTask = new FetchAddressBookContactIconAsyncTask(context, addressBookContactId, this);
    mExecutor.executeTask(mBackgroundTask);
  }

  @Override
  public void onIconFetched(int addressBookContactId, Bitmap bitmap) {
    if (addressBookContactId == mAddressBookContactId) {
      setImageBitmap(bitmap);
      if (bitmap == null) {
        setVisibility(View.GONE);
        if (mFailedToFindIconListener != null) {
          mFailedToFindIconListener.onFailedToFindIcon();
        }
      } else {
        setVisibility(View.VISIBLE);
      }
    }
  }
}
