package io.heirloom.app.common;

import android.support.v4.app.Fragment;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * This class is used to hold views based on their id's. Each specified/known by id.
 * There are two options of searching for views.
 * 1. Specify the whole set of id's
 * 2. Specify an initial root view and search for views underneath that
 *
 * Approach 1 is the high performance approach, while 2 is more flexible
 *
 */
public class ViewHolder {

    /**
     * May be null if resource is freed by system
     */
    private WeakReference<View> mRootViewRef = null;

    /**
     * View refs indexed by id
     * These may be null if resource is freed by system
     */
    private HashMap<Integer,WeakReference<View>> mViewRefsById = new HashMap<Integer, WeakReference<View>>();

    /**
     * Helper to retrieve a {@link ViewHolder} from a view
     * @return Null if the tag was not set on the view
     */
    public static ViewHolder from(View view) {
        // Check for ViewHolder
        if (view == null) {
            // A null view is an error, but a tag of some other type only yields null.
            throw new IllegalArgumentException("view");
        }
        Object tag = view.getTag();
        if (tag != null) {
            // isAssignableFrom also accepts subclasses of ViewHolder.
            if (ViewHolder.class.isAssignableFrom(tag.getClass())) {
                tag = (ViewHolder)tag;
            } else {
                tag = null;
            }
        }
        return (ViewHolder)tag;
    }

    /**
     * Helper to retrieve a {@link ViewHolder} from a fragment. Delegates to {@link #from(android.view.View)}
     * @return Null if the tag was not set on the view
     */
    public static ViewHolder from(Fragment fragment) {
        // Before the fragment has a view, getView() is null and the call throws
        // IllegalArgumentException.
        return ViewHolder.from(fragment.getView());
    }

    /**
     * Initializes the holder with the root view and the views found for the given id's
     * @param rootView Non null
     * @param viewIds Non null
     * @param ignoreMisses If true, tolerates view id's that are not found
     */
    public ViewHolder(View rootView, int[] viewIds, boolean ignoreMisses) {
        if (rootView == null) {
            throw new IllegalArgumentException("rootView");
        }
        if (viewIds == null) {
            throw new IllegalArgumentException("viewIds");
        }

        // Views are held weakly, matching the field comments: any of them can read as null later.
        this.mRootViewRef = new WeakReference<View>(rootView);
        View view;
        int index = 0;
        for (int viewId : viewIds) {
            view = rootView.findViewById(viewId);
            // With ignoreMisses, a missing id is still stored with a reference to null, so lookups
            // for it fall back to searching the root.
            if (!ignoreMisses && view == null) {
                // The index is the position of the id within viewIds.
                throw new IllegalArgumentException("Cannot find view for id [" + viewId + "] at index [" + index + "]");
            }
            this.mViewRefsById.put(viewId, new WeakReference<View>(view));
            index++;
        }
    }

    /**
     * Delegates to {@link #ViewHolder(android.view.View, int[], boolean)} with false for ignore misses
     * @param rootView Non null
     * @param viewIds Non null
     */
    public ViewHolder(View rootView, int[] viewIds) {
        this(rootView, viewIds, false);
    }

    /**
     * Retrieves a held view by the id specified.
     */
    public View findViewById(int id) {
        // We need to have a root view for this operation to work
        View rootView = this.mRootViewRef.get();
        // Once the root is gone, even views that are still held are not returned.
        if (rootView == null) {
            return null;
        }

        // Fetch the view from held views
        View view = null;
        WeakReference<View> viewRef = this.mViewRefsById.get(id);

        if (viewRef != null) {
            view = viewRef.get();
        }

        // If we were unable to retrieve the view, search under the root view
        if (view == null) {
            // Ids not given to the constructor are still found this way, but the result is not
            // cached, so every call repeats the search.
            view = rootView.findViewById(id);
        }
        return view;
    }
}
