/*
 * Builds the drawer's list from one merged cursor (a profile header row, the provider's item rows
 * and an optional feedback row) and keeps it current. The list is queried again on resume,
 * whenever the drawer opens and whenever the conversations badge URI reports a change. A click on
 * a fragment row goes through onItemClick to selectItem, which records the row's id, highlights
 * it, closes the drawer and tells the host activity. setUp, called by the host, wires an
 * ActionBarDrawerToggle into the DrawerLayout; until then the toggle and layout fields are null,
 * and every use outside setUp checks for that. The badge observer exists only between onResume and
 * onPause.
 */
package io.heirloom.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import io.heirloom.app.common.GenericContentObserver;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.hetero.HeterogeneousListView;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.navigationdrawer.ConversationsBadgeManager;
import io.heirloom.app.navigationdrawer.ItemCaptureRowAdapter;
import io.heirloom.app.navigationdrawer.ItemFeedbackRowAdapter;
import io.heirloom.app.navigationdrawer.ItemFragmentRowAdapter;
import io.heirloom.app.navigationdrawer.ItemProfileRowAdapter;
import io.heirloom.app.navigationdrawer.ItemTryAppRowAdapter;
import io.heirloom.app.navigationdrawer.NavDrawerContentProvider;
import io.heirloom.app.navigationdrawer.NavigationDrawerItemModel;

/**
 * The navigation drawer. It lists a profile header row, the rows of NavDrawerContentProvider and,
 * when BuildConfig.SHOW_FEEDBACK_NAV_DRAWER_ITEM is set, a feedback row. A click on a fragment row
 * reports the row's id to the activity through NavigationDrawerCallbacks; the other row types
 * handle their own clicks.
 */
public class NavigationDrawerFragment extends Fragment
        implements GenericContentObserver.IObserver, AdapterView.OnItemClickListener {

    private static final String LOG_TAG = NavigationDrawerFragment.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Bundle key under which the highlighted id survives a configuration change or state restore.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /** Ids of the rows this fragment adds around the provider rows, apart from the provider's. */
    private static final int PROFILE_ROW_ID = -1;
    /**
     * These rows get the PROFILE and FEEDBACK types, so onItemClick never passes these ids to
     * selectItem.
     */
    private static final int FEEDBACK_ROW_ID = -2;

    /**
     * Implemented by the hosting activity.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called with the mId of the selected drawer item.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Set in onAttach and cleared in onDetach; selectItem skips the callback while it is null.
     */
    private NavigationDrawerCallbacks mCallbacks = null;

    /**
     * Created in setUp; null before that, so the options and configuration handlers skip it.
     */
    private ActionBarDrawerToggle mDrawerToggle = null;

    /**
     * Set in setUp; selectItem and isDrawerOpen do nothing with the drawer while it is null.
     */
    private DrawerLayout mDrawerLayout = null;

    private HeterogeneousListView mDrawerListView = null;

    /**
     * Created in onCreateView, so it is still null when onCreate runs selectItem, and refresh does
     * nothing before the view exists.
     */
    private HeterogeneousListAdapter mAdapter = null;

    /**
     * The drawer's own view inside the DrawerLayout; closeDrawer and isDrawerOpen are given this
     * view.
     */
    private View mFragmentContainerView = null;

    /** The first drawer item (Photos) has id 0. */
    private int mCurrentSelectedPosition = 0;

    /**
     * Non-null only while resumed, so onPause can unregister the same instance that onResume
     * registered.
     */
    private GenericContentObserver mBadgeContentObserver = null;

    /**
     * Made without a Looper, so it uses the looper of the thread that constructs the fragment;
     * badge changes are delivered there and refresh touches the adapter on that thread.
     */
    private Handler mHandler = new Handler();

    private ConversationsBadgeManager mConversationsBadgeManager = new ConversationsBadgeManager();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement
        // NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The content fragment is restored by the fragment manager, so only the highlight is
            // restored here.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        } else {
            // At this point the adapter and drawer layout are still null, so only the callback
            // fires, telling the activity to show item 0's content.
            selectItem(mCurrentSelectedPosition);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The drawer toggle handles the action bar's home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();

        // The observer picks a row adapter per row type, so one adapter draws the profile,
        // fragment and feedback rows from the same cursor.
        mAdapter = new HeterogeneousListAdapter(context, queryCursor(context), 0, new DrawerListObserver());
        // The highlight must be set here because onCreate restored or selected the id before the
        // adapter existed.
        mAdapter.setMultiSelectIds(new int[] { mCurrentSelectedPosition });

        mDrawerListView = new HeterogeneousListView(context);
        mDrawerListView.setBackgroundColor(getResources().getColor(R.color.navigation_drawer_item_background_inactive));
        mDrawerListView.setHeterogeneousAdapter(mAdapter);
        mDrawerListView.setHeteroOnItemClickListener(this);

        return mDrawerListView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered with notifyForDescendants true, so changes to URIs below the badge URI also
        // reach onContentChange.
        mBadgeContentObserver = new GenericContentObserver(mHandler, this);
        getActivity().getContentResolver().registerContentObserver(
                NavDrawerContentProvider.buildContentUriBadgesConversations(), true, mBadgeContentObserver);

        // The profile row follows the login state, which may have changed while paused.
        refresh();
        mConversationsBadgeManager.fetchConversationsBadge(getActivity());
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause so no change is delivered after the fragment stops
        // being resumed.
        getActivity().getContentResolver().unregisterContentObserver(mBadgeContentObserver);
        mBadgeContentObserver = null;

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The merged cursor goes with the view; the next onCreateView queries a new one.
        mAdapter.changeCursor(null);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home button taps to open or close the drawer; other items go to the
        // default handling.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Looked up in the activity, so the fragment must already be in the activity's layout
        // under this id.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // Precondition: the host is an AppCompatActivity with a support action bar; a null action
        // bar would throw on the next line.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment is removed, when getActivity()
                // would return null.
                if (isAdded()) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Opening re-queries the rows and refetches the badge, so the profile row and
                // badge are current when the list is seen.
                if (isAdded()) {
                    refresh();
                    mConversationsBadgeManager.fetchConversationsBadge(getActivity());
                    // Rebuilding the options menu lets the activity show a different menu while
                    // the drawer is open.
                    getActivity().supportInvalidateOptionsMenu();
                }
            }
        };

        // Sync the toggle state after the drawer layout has restored its own state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Without this listener the toggle would get no open or close events, so the refresh on
        // opening would never run.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    public boolean isDrawerOpen() {
        // False before setUp has supplied the layout and container view.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    // GenericContentObserver.IObserver

    @Override
    public void onContentChange(boolean selfChange, Uri uri) {
        // The conversations badge changed.
        refresh();
    }

    // AdapterView.OnItemClickListener

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only fragment rows get here; the other rows consume their clicks in their own views.
        Cursor cursor = mAdapter.getCursor();
        // The list position is taken as a row of the merged cursor, where row 0 is the profile
        // header.
        cursor.moveToPosition(position);
        NavigationDrawerItemModel item = ContentProviderModelUtils.fromCursor(
                cursor, NavigationDrawerItemModel.class);
        if (item.mType == NavigationDrawerItemModel.IRowTypes.FRAGMENT) {
            // The row's mId is passed, not its position, so mCurrentSelectedPosition and the
            // highlight hold ids.
            selectItem(item.mId);
        }
    }

    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mAdapter != null) {
            // Highlighting by id keeps the right row marked even when the header shifts list
            // positions.
            mAdapter.setMultiSelectIds(new int[] { position });
        }
        if (mDrawerLayout != null) {
            // Closing before the callback means the drawer starts sliding shut as the activity
            // swaps its content.
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    private void refresh() {
        if (mAdapter != null) {
            // Runs a provider query on the calling thread and replaces the adapter's cursor with
            // the new merged one.
            mAdapter.changeCursor(queryCursor(getActivity()));
        }
    }

    /**
     * The profile row, the provider's rows, then the feedback row. The added rows carry the
     * provider's columns, so the list adapter reads every row the same way.
     */
    private Cursor queryCursor(Context context) {
        // Precondition: the provider returns a cursor; a null result would throw on the next line.
        Cursor itemsCursor = context.getContentResolver().query(
                NavDrawerContentProvider.buildContentUriItems(), null, null, null, null);
        // The header and footer cursors reuse the provider's columns, which MergeCursor needs to
        // read every row by the same column indexes.
        String[] columns = itemsCursor.getColumnNames();

        MatrixCursor headerCursor = new MatrixCursor(columns);
        addRow(headerCursor, new NavigationDrawerItemModel.Builder()
                .withRowIndex(PROFILE_ROW_ID)
                .withType(NavigationDrawerItemModel.IRowTypes.PROFILE)
                .build());

        MatrixCursor footerCursor = new MatrixCursor(columns);
        // With the flag off, the footer cursor stays empty and adds no row; for example 5 provider
        // rows give 6 rows with it off, 7 with it on: profile at 0, items 1 to 5, feedback at 6.
        if (BuildConfig.SHOW_FEEDBACK_NAV_DRAWER_ITEM) {
            addRow(footerCursor, new NavigationDrawerItemModel.Builder()
                    .withRowIndex(FEEDBACK_ROW_ID)
                    .withType(NavigationDrawerItemModel.IRowTypes.FEEDBACK)
                    .withTitle(R.string.nav_drawer_item_feedback)
                    .build());
        }

        return new MergeCursor(new Cursor[] { headerCursor, itemsCursor, footerCursor });
    }

    private void addRow(MatrixCursor cursor, NavigationDrawerItemModel item) {
        // Each provider column is filled from the model's values; a column the model does not set
        // reads back as null.
        ContentValues values = item.toContentValues();
        String[] columns = cursor.getColumnNames();
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            row[i] = values.get(columns[i]);
        }
        cursor.addRow(row);
    }

    /**
     * One row adapter per NavigationDrawerItemModel row type.
     */
    private static class DrawerListObserver extends AbstractHeterogeneousListObserver {

        public DrawerListObserver() {
            // Each row type constant is mapped to the adapter that draws rows of that type.
            addRowAdapter(NavigationDrawerItemModel.IRowTypes.FRAGMENT, new ItemFragmentRowAdapter());
            addRowAdapter(NavigationDrawerItemModel.IRowTypes.PROFILE, new ItemProfileRowAdapter());
            addRowAdapter(NavigationDrawerItemModel.IRowTypes.CAPTURE, new ItemCaptureRowAdapter());
            addRowAdapter(NavigationDrawerItemModel.IRowTypes.FEEDBACK, new ItemFeedbackRowAdapter());
            addRowAdapter(NavigationDrawerItemModel.IRowTypes.TRY_APP, new ItemTryAppRowAdapter());
        }

        @Override
        public int getItemViewType(int position, Cursor cursor) {
            // The TYPE column value doubles as the view type; getColumnIndexOrThrow throws if the
            // cursor lacks that column.
            return cursor.getInt(cursor.getColumnIndexOrThrow(NavigationDrawerItemModel.IColumns.TYPE));
        }

        @Override
        public boolean supportsContextMenu() {
            // No context menu and no multi-click, so a click is a single selection handled by
            // onItemClick.
            return false;
        }

        @Override
        public boolean supportsMultiClick() {
            return false;
        }
    }
}
