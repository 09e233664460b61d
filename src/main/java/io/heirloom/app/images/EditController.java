/*
 * Turns edit-screen UI events into changes on an EditSession, which is held in memory and stored
 * through PhotosContentProvider, and into calls on the shared ImageInterface from AppHandles. The
 * session is loaded lazily by initEditSession, which getEditSession calls. onFilterClicked and
 * onToggleFiltersDrawerClicked read mEditSession directly, so the session must be loaded first.
 * The fragment is optional: drawer and filter calls to it are skipped while none is set. Cancel,
 * accept and share only release image memory.
 */
package io.heirloom.app.images;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import io.heirloom.app.AppHandles;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.content.EditSession;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.imaging.ImageFilter;
import io.heirloom.app.imaging.ImageInterface;

public class EditController implements IEditController {

    private static final boolean DEBUG = false;

    private static final String LOG_TAG = EditController.class.getSimpleName();

    /**
     * Null until initEditSession runs. reset swaps in a new object, so references taken earlier
     * from getEditSession go stale.
     */
    private EditSession mEditSession = null;

    private Context mContext;

    private IEditFragment mEditFragment;

    public EditController(Context context) {
        mContext = context;
        mEditFragment = null;
    }

    public void setEditFragment(IEditFragment editFragment) {
        mEditFragment = editFragment;
    }

    @Override
    public void releaseImageMemory() {
        releaseAllImageSystemMemory();
    }

    @Override
    public void onCancelButtonClicked() {
        releaseImageMemory();
    }

    @Override
    public void onAcceptButtonClicked(Bitmap image) {
        releaseImageMemory();
    }

    @Override
    public void onShareButtonClicked(Bitmap image) {
        releaseImageMemory();
    }

    @Override
    public void onFilterClicked(String filterUri) {
        // only apply the filter when switching to a different one
        if (mEditSession.mSelectedFilterUri == null ||
                !mEditSession.mSelectedFilterUri.equals(filterUri)) {

            // Example: with filter a selected, clicking a again does nothing, while clicking b
            // stores b and applies it.
            mEditSession.mSelectedFilterUri = filterUri;

            applyFilter();
        }
    }

    @Override
    public void onToggleFiltersDrawerClicked() {
        // Flips the stored flag: a session marked open closes the drawer, and otherwise the drawer
        // opens.
        boolean open = mEditSession.mFilterDrawerIsOpen ? false : true;
        if (open) {
            openFiltersDrawer();
        } else {
            closeFiltersDrawer();
        }
    }

    @Override
    public EditSession getEditSession() {
        initEditSession();
        return mEditSession;
    }

    @Override
    public synchronized void saveEditSession() {
        // reset replaces mEditSession before its values are written, so the stored row gets the
        // rebuilt session.
        reset();
        final ContentResolver cr = mContext.getContentResolver();
        final Uri uri = PhotosContentProvider.buildContentUriEditSession();
        cr.update(uri, mEditSession.toContentValues(), null, null);
    }

    @Override
    public synchronized void reset() {
        // Builds a new session from defaults combined with the current session's values through
        // the Builder.
        final EditSession newSession = new EditSession
                .Builder()
                .withDefault()
                .withSession(mEditSession)
                .build();
        
        mEditSession = newSession;
    }

    @Override
    public synchronized void initEditSession() {
        if (mEditSession == null) {
            final Uri uri = PhotosContentProvider.buildContentUriEditSession();
            mEditSession = ContentProviderModelUtils.query(mContext, uri, EditSession.class);
            // No stored session exists, so defaults are inserted and the provider holds one from
            // now on.
            if (mEditSession == null) {
                mEditSession = new EditSession.Builder().withDefault().build();
                mContext.getContentResolver().insert(uri, mEditSession.toContentValues());
            }
        }
    }

    @Override
    public void onEditButtonClicked() {
        closeFiltersDrawer();
    }

    @Override
    public String getImageRecipe() {
        return getRecipeFromImageInterface();
    }

    private void closeFiltersDrawer() {
        // The session flag is updated even when no fragment is attached, so the stored state stays
        // current without one.
        setFiltersDrawerOpen(false);
        if (mEditFragment != null) {
            mEditFragment.closeFiltersDrawer();
        }
    }
    
    private void openFiltersDrawer() {
        setFiltersDrawerOpen(true);
        if (mEditFragment != null) {
            mEditFragment.openFiltersDrawer();
        }
    }
    
    private void setFiltersDrawerOpen(boolean open) {
        if (mEditSession != null) {
            mEditSession.mFilterDrawerIsOpen = open;
        }
    }
    
    private void applyFilter() {
    	if (mEditFragment != null) {
            final ImageFilter imageFilter = getCurrentImageFilter();
            if (imageFilter != null) {
            	mEditFragment.applyFilter(mContext, imageFilter);
            }
        }
    }
    
    private ImageFilter getCurrentImageFilter() {
    	final ImageInterface imageInterface = AppHandles.getImageInterface(mContext);
		// Linear search by URI equality. It returns null when the selected URI names no available
		// filter, and applyFilter then does nothing.
		final ImageFilter[] availables = imageInterface.getAvailableFilters();
		for (final ImageFilter imageFilter : availables) {
			if (mEditSession.mSelectedFilterUri.equals(imageFilter.getUri())) {
				return imageFilter;
			}
		}
		return null;
    }
    
    private String getRecipeFromImageInterface() {
    	final ImageInterface imageInterface = AppHandles.getImageInterface(mContext);
    	return imageInterface.getRecipe();
    }
    
    private void releaseAllImageSystemMemory() {
    	final ImageInterface imageInterface = AppHandles.getImageInterface(mContext);
    	imageInterface.releaseAllMemory();
    }
}
