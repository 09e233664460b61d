package io.heirloom.app.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.content.EditSession;
import io.heirloom.app.images.IEditController;
import io.heirloom.app.imaging.ImageFilter;
import io.heirloom.app.imaging.ImageInterface;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Drawer that shows one row per available image filter and marks the selected one. The host
 * activity must implement IEditController, because clicks and edit-session lookups cast the
 * context to it.
 */
public class FilterDrawerFragment extends BaseFragment
{
    private ImageFilter[]   mFilters            = null;
    private ImageFilter     mDefaultFilter      = null;
    private FilterViewAdapter mFilterViewAdapter = new FilterViewAdapter();

    @Override
    public int getTitleResourceId()
    {
        // 0 is never a valid resource id, so this fragment supplies no title string.
        return 0;
    }

    @Override
    public View onCreateView(
            LayoutInflater  layoutInflater,
            ViewGroup       container,
            Bundle          savedInstanceState)
    {
        // Create the view
        View retVal;
        // Not attached here; the fragment manager attaches the returned view.
        retVal = layoutInflater.inflate(R.layout.fragment_filter_drawer, container, false);

        // Clicking the drawer toggles it
        retVal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // onDrawerClicked casts this context to IEditController, so the view's context
                // must be the host activity.
                onDrawerClicked(v.getContext());
            }
        });

        return retVal;
    }

    /**
     * Filters are queried again on every start, before adaptView, because adaptView reads
     * mFilters.
     */
    @Override
    public void onStart()
    {
        // From Base
        super.onStart();

        // Query for the data
        queryForFiltersData();

        // Adapt the view
        adaptView();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private - Adapt the View
    ///////////////////////////////////////////////////////////////////////////

    private void queryForFiltersData()
    {
        // Get the context
        Context context;
        context = getActivity();
        // Fails fast when the fragment is not attached, since the image interface is looked up
        // through the activity.
        if (context == null)
        {
            throw new IllegalStateException("invalid context");
        }

        // Get the image interface
        ImageInterface  imageInterface;
        imageInterface = AppHandles.getImageInterface(context);
        if (imageInterface == null)
        {
            throw new IllegalStateException("invalid imageInterface");
        }

        // Get the filters and the default filter
        mFilters       = imageInterface.getAvailableFilters();
        // Either value may come back null. Everything that reads mFilters treats null as zero
        // filters.
        mDefaultFilter = imageInterface.getDefaultFilter();
    }

    private void onDrawerClicked(Context context)
    {
        // Toggle the drawer
        IEditController editController;
        editController = (IEditController) context;
        editController.onToggleFiltersDrawerClicked();
    }

    /**
     * Runs on start and again after every filter click, so row selection always reflects the
     * current edit session.
     */
    private void adaptView()
    {
        // Get the context
        Context context;
        context = getActivity();

        // Adapt the filters view group
        adaptViewFilters(context);
    }


    /**
     * Rows are created or removed before binding so that child i can be bound to filter i.
     */
    private void adaptViewFilters(Context   context)
    {
        // Find the container view
        ViewGroup   filtersContainer;
        // getView() is only non-null after onCreateView, which holds here because this runs from
        // onStart or from a row click.
        filtersContainer = (ViewGroup)getView().findViewById(R.id.fragment_filter_drawer_filters_container);
        if (filtersContainer == null)
        {
            throw new IllegalStateException("Could not find container for filters");
        }

        // Find the edit session so we know which filter is selected
        EditSession editSession;
        editSession = ((IEditController)context).getEditSession();
        if (editSession == null)
        {
            throw new IllegalArgumentException("Cannot find edit session");
        }

        // Create and remove views for the filters, in order to match the filters
        createAndRemoveViewsForFilters(context, filtersContainer);

        // Bind the views for the filters
        bindViewsForFilters(context, filtersContainer, editSession);

        // Bind the filters container view
        bindViewFiltersContainer(filtersContainer);
    }

    /**
     * The container is hidden when mFilters is null or empty.
     */
    private void bindViewFiltersContainer(ViewGroup filtersContainer)
    {
        // Hide if no filters
        int    visibility;
        visibility = View.GONE;
        if ( (mFilters != null) &&
             (mFilters.length > 0) )
        {
            visibility = View.VISIBLE;
        }

        // Make it happen
        filtersContainer.setVisibility(visibility);
    }

    /**
     * Adds or removes one row per pass for at most as many passes as the larger of the two counts,
     * and stops once the counts are equal. For example, 3 filters and 0 rows give 3 inserts. Removal takes the first
     * row; every remaining row is rebound afterwards, so it does not matter which one goes.
     */
    private void createAndRemoveViewsForFilters(
            Context     context,
            ViewGroup   filtersContainer)
    {
        // Compare the number of filters with the number of rows in the view group, and remove rows / add rows
        int numberOfFilters;
        numberOfFilters = 0;
        if (mFilters != null)
        {
            numberOfFilters = mFilters.length;
        }
        for (int i = 0, n = Math.max(numberOfFilters, filtersContainer.getChildCount()); i < n; i++)
        {
            int     childViewCount;
            childViewCount = filtersContainer.getChildCount();
            if (numberOfFilters == childViewCount)
            {
                break; // bail
            }
            if (numberOfFilters > childViewCount)
            {
                // Create a view
                mFilterViewAdapter.newView(context, filtersContainer, true);
            }
            else
            {
                // Remove a view
                filtersContainer.removeViewAt(0);
            }
        }
    }

    private void bindViewsForFilters(
            Context     context,
            ViewGroup   filtersContainer,
            EditSession editSession)
    {
        // Bind each view to a filter
        int numberOfFilters;
        numberOfFilters = 0;
        if (mFilters != null)
        {
            numberOfFilters = mFilters.length;
        }
        // Bounded by both counts so a mismatch between rows and filters never indexes past either
        // one.
        for (int i = 0; (i < numberOfFilters && i < filtersContainer.getChildCount()); i++)
        {
            // Get the view
            View    filterView;
            filterView = filtersContainer.getChildAt(i);
            if (filterView == null)
            {
                throw new IllegalStateException("Invalid view for filter");
            }

            // Get the filter
            ImageFilter currentFilter;
            currentFilter = mFilters[i];
            if (currentFilter == null)
            {
                throw new IllegalStateException("Invalid filter for [" + i + "]");
            }

            // Bind it all
            OnFilterClickedListener listener;
            // The listener holds the filter's URI taken at bind time. Each rebind replaces it.
            listener = new OnFilterClickedListener(this, currentFilter.getUri());
            mFilterViewAdapter.bindView(context, filterView, currentFilter, mDefaultFilter, editSession, listener);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private - Events
    ///////////////////////////////////////////////////////////////////////////

    private void onFilterClicked(String filterUri)
    {
        // Tell the edit controller to use the new filter
        ((IEditController)getActivity()).onFilterClicked(filterUri);

        // Adapt the view
        adaptView();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private - FilterViewAdapter
    ///////////////////////////////////////////////////////////////////////////

    private static class FilterViewAdapter
    {
        /**
         * Every id the bind methods look up through the holder appears here.
         */
        private static final int[]  VIEW_IDS                = { R.id.row_filter_name,
                                                                R.id.row_filter_icon,
                                                                R.id.row_filter_selected_left,
                                                                R.id.row_filter_selected_right,
                                                                R.id.row_filter_selected_top };

        /**
         * The three selection markers are always shown, hidden and coloured together.
         */
        private static final int[]  SELECTION_VIEW_IDS      = { R.id.row_filter_selected_left,
                                                                R.id.row_filter_selected_right,
                                                                R.id.row_filter_selected_top };

        /**
         * Read once from the first context passed in, then reused for every row.
         */
        private Locale              mLocale                 = null;

        public View newView(
                Context     context,
                ViewGroup   parent,
                boolean     attachToParent)
        {
            // Inflate the view
            View retVal;
            retVal = LayoutInflater.from(context).inflate(R.layout.row_filter, parent, attachToParent);
            retVal.setTag(new ViewHolder(retVal, VIEW_IDS));

            return retVal;
        }

        public void bindView(
                Context             context,
                View                view,
                ImageFilter         currentFilter,
                ImageFilter         defaultFilter,
                EditSession         editSession,
                View.OnClickListener onClickListener)
        {
            // Get the view holder
            ViewHolder  viewHolder;
            // Rows that have no holder tag get one built on the spot.
            viewHolder = ViewHolder.from(view);
            if (viewHolder == null)
            {
                viewHolder = new ViewHolder(view, VIEW_IDS);
            }

            // Bind the view
            bindViewName(context, viewHolder, currentFilter, defaultFilter, editSession);
            bindViewIcon(viewHolder, currentFilter);
            bindViewSelected(context, viewHolder, currentFilter, defaultFilter, editSession);

            // Bind the click listener
            view.setOnClickListener(onClickListener);
        }

        ///////////////////////////////////////////////////////////////////
        // Private
        ///////////////////////////////////////////////////////////////////

        private synchronized Locale getLocale(Context   context)
        {
            // Create a locale if we need to
            if (mLocale == null)
            {
                mLocale = context.getResources().getConfiguration().locale;
            }
            return mLocale;
        }

        private void bindViewName(
                Context     context,
                ViewHolder  viewHolder,
                ImageFilter currentFilter,
                ImageFilter defaultFilter,
                EditSession editSession)
        {
            // Get the name of the filter, make it CAPS
            String  name;
            name = currentFilter.getName();
            // A null or empty name skips upper-casing and is set as it is.
            if (!TextUtils.isEmpty(name))
            {
                Locale  locale;
                locale = getLocale(context);
                // Upper-cased with the device locale rather than the default JVM locale.
                name = name.toUpperCase(locale);
            }

            // Set the view
            TextView    textView;
            textView = (TextView)viewHolder.findViewById(R.id.row_filter_name);
            textView.setText(name);

            // Set the color:  Use the background color for the filter
            int             color;
            // The selection markers use this same colour, so the name and markers match.
            color = getBackgroundColorForFilter(context, currentFilter, defaultFilter, editSession);
            textView.setBackgroundColor(color);
        }

        private void bindViewIcon(
                ViewHolder  viewHolder,
                ImageFilter filter)
        {
            // Set the view
            ImageView    imageView;
            imageView = (ImageView)viewHolder.findViewById(R.id.row_filter_icon);
            imageView.setImageResource(filter.getIconResourceId());
        }

        /**
         * The colour comes only from the filter's own icon background colour resource.
         */
        private int  getBackgroundColorForFilter(
                Context     context,
                ImageFilter currentFilter,
                ImageFilter defaultFilter,
                EditSession editSession)
        {
            int     colorResId;
            int     retVal;
            colorResId = currentFilter.getIconBackgroundColorId();
            retVal     = context.getResources().getColor(colorResId);

            return retVal;
        }

        private void bindViewSelected(
                Context     context,
                ViewHolder  viewHolder,
                ImageFilter currentFilter,
                ImageFilter defaultFilter,
                EditSession editSession)
        {
            // Determine if we are the selected filter
            boolean isSelected;
            isSelected = isFilterSelected(currentFilter, defaultFilter, editSession);
            int     color;
            int     visibility;
            // Unselected rows must hide the markers and clear their colour. Rows are reused across
            // binds and would otherwise keep an earlier selection.
            color      = (Color.TRANSPARENT);
            visibility = View.GONE;
            if (isSelected)
            {
                color      = getBackgroundColorForFilter(context, currentFilter, defaultFilter, editSession);
                visibility = View.VISIBLE;
            }

            // Set the visibility on the selected views
            for (int selectedViewId : SELECTION_VIEW_IDS)
            {
                View    selectedView;
                selectedView = viewHolder.findViewById(selectedViewId);
                selectedView.setVisibility(visibility);
                selectedView.setBackgroundColor(color);
            }
        }

        /**
         * Rule: when the session has no selected URI (null or empty), the default filter counts as
         * selected. Otherwise only an exact URI match is selected.
         */
        private boolean isFilterSelected(
                ImageFilter currentFilter,
                ImageFilter defaultFilter,
                EditSession editSession)
        {
            boolean retVal;                             // return
            String  currentFilterUri;                   // each filter
            currentFilterUri = currentFilter.getUri();

            retVal = TextUtils.isEmpty(editSession.mSelectedFilterUri) ?
                        // The current filter we are processing is the selected
                        // filter if the "selected" filter is the default one
                        areFiltersEqual(currentFilter, defaultFilter) :
                        // The current filter we are processing is the selected filter?
                        editSession.mSelectedFilterUri.equals(currentFilterUri);

            return retVal;
        }

        /**
         * Returns false when either URI is null or empty, so two filters without URIs never count
         * as equal.
         */
        private boolean areFiltersEqual(
                ImageFilter     first,
                ImageFilter     second)
        {
            boolean retVal;
            String  firstUri;
            String  secondUri;

            retVal   = false;
            firstUri = first.getUri();
            if (!TextUtils.isEmpty(firstUri))
            {
                secondUri = (second != null) ? second.getUri() : null;
                if (!TextUtils.isEmpty(secondUri))
                {
                    retVal = firstUri.equals(secondUri);
                }
            }

            return retVal;
        }
    }

    /**
     * Holds the fragment weakly so row listeners do not keep a destroyed fragment alive. A click
     * after the fragment is collected is ignored.
     */
    private static class OnFilterClickedListener implements View.OnClickListener
    {
        private WeakReference<FilterDrawerFragment> mFragmentRef = null;
        private String                              mFilterUri  = null;

        ///////////////////////////////////////////////////////////////////
        // Constructor
        ///////////////////////////////////////////////////////////////////

        public OnFilterClickedListener(
                FilterDrawerFragment  fragment,
                String              filterUri)
        {
            mFragmentRef = new WeakReference<>(fragment);
            mFilterUri   = filterUri;
        }

        ///////////////////////////////////////////////////////////////////
        // View.OnClickListener Interface Methods
        ///////////////////////////////////////////////////////////////////

        @Override
        public void onClick(View v)
        {
            FilterDrawerFragment  fragment;
            fragment = mFragmentRef.get();
            if (fragment != null)
            {
                fragment.onFilterClicked(mFilterUri);
            }
        }
    }
}
