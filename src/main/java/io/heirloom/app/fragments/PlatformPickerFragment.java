/*
 * Shows the platform options stored in the config content provider as a list and lets the user
 * select one, delete one, or add a new one from an input row. PlatformOptionsListObserver reads
 * each row's mType from the cursor and hands the row to a matching row adapter: PLATFORM rows get
 * PlatformOptionRowAdapter plus a click and context-menu handler, and the NEW_OPTION row gets the
 * create form. Selecting, deleting and creating are never written to the provider here. Each
 * becomes an intent from PlatformPickerActivity's intent builder and is sent with sendBroadcast.
 * Data comes only from the provider: there is no network fetch, pull-to-refresh, options menu or
 * sign-in requirement.
 */
package io.heirloom.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.PlatformPickerActivity;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousRowAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousRowUserInput;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.common.model.ILoaderIds;
import io.heirloom.app.config.ConfigContentProvider;
import io.heirloom.app.config.PlatformOption;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.PaginationConfig;
import io.heirloom.app.net.PlatformManager;
import io.heirloom.app.net.RequestBuilder;

import java.lang.ref.WeakReference;

public class PlatformPickerFragment extends HeterogeneousListFragment {

    /**
     * Returns every URI the base class is given for change observation, not only the one the list
     * queries. Row backgrounds depend on the selected option, which is looked up outside the
     * cursor, so a selection URI is listed beside the plain and with-create URIs.
     */
    @Override
    protected Uri[] getUrisForProviderContentObserver() {
        Uri uri0 = ConfigContentProvider.buildContentUriPlatformOptions();
        Uri uri1 = ConfigContentProvider.buildContentUriPlatformOptionsWithCreate();
        Uri uri2 = ConfigContentProvider.buildContentUriPlatformOptionsSelection();
        Uri[] retVal = { uri0, uri1, uri2 };
        return retVal;
    }

    /**
     * Built on first call and then cached, so every later call returns the same object. It queries
     * the with-create URI; the observer registers adapters for both PLATFORM and NEW_OPTION rows,
     * so rows from this URI are expected to be one of those two types.
     */
    @Override
    public QueryConfig getQueryConfig() {
        if (mQueryConfig == null) {
            mQueryConfig = new QueryConfig();
            mQueryConfig.mUri = ConfigContentProvider.buildContentUriPlatformOptionsWithCreate();
            mQueryConfig.mLoaderId = ILoaderIds.PLATFORM_OPTIONS;
        }
        return mQueryConfig;
    }
    /**
     * Stays null until getQueryConfig first runs.
     */
    private QueryConfig mQueryConfig = null;

    @Override
    protected int getHeteroAdaptableViewResourceId() {
        return R.id.fragment_platform_picker_list;
    }

    @Override
    protected int getEmptyViewResourceId() {
        return R.id.fragment_platform_picker_empty;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_platform_picker;
    }

    @Override
    protected IHeterogeneousListObserver createHeterogeneousListObserver() {
        return new PlatformOptionsListObserver();
    }

    @Override
    protected boolean supportsOptionsMenu() {
        return false;
    }

    /**
     * Pull-to-refresh is off, so the three methods after this one return empty values: 0, an empty
     * array and null.
     */
    @Override
    protected boolean supportsPullToRefresh() {
        return false;
    }

    @Override
    protected int getPullToRefreshContainerResourceId() {
        return 0;
    }

    @Override
    protected int[] getPullToRefreshChildrenResourceIds() {
        return new int[0];
    }

    @Override
    protected Uri getPullToRefreshDeleteUri() {
        return null;
    }

    @Override
    protected boolean isUserAuthenticationRequired() {
        return false;
    }

    /**
     * Returns null because options come only from the local provider and no page of data is ever
     * fetched from the network.
     */
    @Override
    protected GsonRequest buildFetchRequestForPage(
        PaginationConfig pageConfig,
        ContentFetchedListener resultListener) {
        return null;
    }

    @Override
    public int getTitleResourceId() {
        return R.string.fragment_title_platform_picker;
    }

    /**
     * Maps row types to handlers. Only PLATFORM rows get a user-input object, so the NEW_OPTION
     * row has no click or context-menu handling from this observer; its only input is the button
     * wired in CreatePlatformOptionRowAdapter.
     */
    private static class PlatformOptionsListObserver extends AbstractHeterogeneousListObserver {

        public PlatformOptionsListObserver() {
            addRowAdapter(
                PlatformOption.ITypes.PLATFORM,
                    new PlatformOptionRowAdapter());
            addUserInput(
                PlatformOption.ITypes.PLATFORM,
                    new PlatformOptionUserInput());
            addRowAdapter(
                PlatformOption.ITypes.NEW_OPTION,
                    new CreatePlatformOptionRowAdapter());
        }
        
        @Override
        public int getItemViewType(int position, Cursor cursor) {
            // Reads the whole row at the cursor's current position into a model only to take
            // mType; the position argument is not used.
            PlatformOption platformOption = ContentProviderModelUtils.fromCursor(
                cursor, PlatformOption.class);
            return platformOption.mType;
        }

        @Override
        public boolean supportsContextMenu() {
            return true;
        }

        @Override
        public boolean supportsMultiClick() {
            return false;
        }
    }

    /**
     * Handles taps and long-presses on existing platform rows; every action ends in a broadcast
     * and changes no state in this class.
     */
    private static class PlatformOptionUserInput implements IHeterogeneousRowUserInput {

        @Override
        public boolean supportsClick() {
            return true;
        }

        @Override
        public void onItemClick(
            AdapterView<?> parent,
            View view,
            int position,
            long id,
            Cursor cursor) {

            PlatformOption platformOption = ContentProviderModelUtils.fromCursor(
                cursor, PlatformOption.class);
            PlatformPickerActivity.PlatformPickerIntentBuilder intentBuilder = new PlatformPickerActivity.PlatformPickerIntentBuilder();
            // Selection is only announced. Row colors change later, when a row is rebound and
            // isSelectedPlatformOption is consulted again.
            Intent intent = intentBuilder.buildIntentSelectPlatformOption(
                view.getContext(), platformOption);
            view.getContext().sendBroadcast(intent);
        }

        @Override
        public void onCreateContextMenu(
            Activity activity,
            ContextMenu menu,
            View view,
            ContextMenu.ContextMenuInfo menuInfo,
            Cursor cursor) {

            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(R.menu.platform_option_context, menu);

            PlatformOption platformOption = ContentProviderModelUtils.fromCursor(
                cursor, PlatformOption.class);

            // The delete item is disabled rather than removed when mCanDelete is false, so it
            // stays visible but cannot be chosen; findItem relies on the menu resource declaring
            // action_delete.
            MenuItem deleteItem = menu.findItem(R.id.action_delete);
            deleteItem.setEnabled(platformOption.mCanDelete);
        }

        @Override
        public boolean onContextItemSelected(
            Activity activity,
            MenuItem item,
            Cursor cursor) {

            // The cursor passed in may not sit on the long-pressed row, so it is moved to the menu
            // info's position before any field is read. The cast assumes the menu was opened from
            // an AdapterView.
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            cursor.moveToPosition(acmi.position);

            boolean retVal = false;
            switch (item.getItemId()) {
                case R.id.action_delete:
                    retVal = onContextMenuDelete(activity, cursor);
                    break;
                default:
                    retVal = false;
                    break;
            }
            return retVal;
        }

        /**
         * mCanDelete is checked again here because the enabled state of the menu item is only a UI
         * hint. A non-deletable option returns false, leaving the item unconsumed and sending
         * nothing. Otherwise a delete intent is broadcast and true is returned.
         */
        private boolean onContextMenuDelete(Context context, Cursor cursor) {

            PlatformOption platformOption = ContentProviderModelUtils.fromCursor(
                cursor, PlatformOption.class);
            if (!platformOption.mCanDelete) {
                return false;
            }

            PlatformPickerActivity.PlatformPickerIntentBuilder intentBuilder = new PlatformPickerActivity.PlatformPickerIntentBuilder();
            Intent intent = intentBuilder.buildIntentDeletePlatformOption(context, platformOption);
            context.sendBroadcast(intent);

            return true;
        }
    }

    /**
     * newView inflates the create form and wires its button. bindView is empty, so whatever text
     * is in the form's fields stays there when the row is rebound.
     */
    private static class CreatePlatformOptionRowAdapter implements IHeterogeneousRowAdapter {

        @Override
        public View newView(
            HeterogeneousListAdapter adapter,
            Context context,
            Cursor cursor,
            ViewGroup parent) {

            View retVal = LayoutInflater.from(context).inflate(
                R.layout.row_platform_option_create, parent, false);

            Button createButton = (Button) retVal.findViewById(R.id.row_platform_option_create_button);
            // The listener is given the whole row rather than the button so it can find both
            // EditText fields.
            createButton.setOnClickListener(new CreatePlatformOptionButtonClickListener(retVal));

            return retVal;
        }

        @Override
        public void bindView(
            HeterogeneousListAdapter adapter,
            View view,
            Context context,
            Cursor cursor) {
        }
    }

    /**
     * Holds the row through a WeakReference; if the row has been collected, a click does nothing.
     */
    private static class CreatePlatformOptionButtonClickListener implements View.OnClickListener {

        public CreatePlatformOptionButtonClickListener(View parentView) {
            mParentRef = new WeakReference<View>(parentView);
        }
        private WeakReference<View> mParentRef = null;

        @Override
        public void onClick(View view) {
            View parentView = mParentRef.get();
            if (parentView == null) {
                return;
            }

            // The name is checked before the URI field is read. For example, with name "Staging"
            // and an empty URI field, nothing is broadcast and both fields keep their text.
            EditText nameEditText = (EditText) parentView.findViewById(R.id.row_platform_option_create_name);
            String name = nameEditText.getText().toString();
            if (!isValidPlatformOptionName(name)) {
                return;
            }

            EditText uriEditText = (EditText) parentView.findViewById(R.id.row_platform_option_create_uri);
            String uri = uriEditText.getText().toString();
            if (!isValidPlatformOptionUri(uri)) {
                return;
            }

            // Only mName and mUri are set; every other field of the new option keeps its default.
            PlatformOption newPlatformOption = new PlatformOption();
            newPlatformOption.mName = name;
            newPlatformOption.mUri = uri;

            Context context = view.getContext();
            PlatformPickerActivity.PlatformPickerIntentBuilder intentBuilder = new PlatformPickerActivity.PlatformPickerIntentBuilder();
            Intent intent = intentBuilder.buildIntentCreatePlatformOption(
                context, newPlatformOption);
            context.sendBroadcast(intent);

            // The fields are cleared only after a successful broadcast, so input that fails
            // validation stays on screen to be corrected.
            nameEditText.setText(null);
            uriEditText.setText(null);
        }

        /**
         * Both checks only reject null or empty text. A single space passes, and the URI text is
         * not checked for format.
         */
        private boolean isValidPlatformOptionName(String name) {
            return !TextUtils.isEmpty(name);
        }

        private boolean isValidPlatformOptionUri(String uri) {
            return !TextUtils.isEmpty(uri);
        }
    }

    /**
     * newView caches the row's name and URI views in a ViewHolder stored as the view tag. bindView
     * requires that tag, checks its inputs, and then fills the texts and background.
     */
    private static class PlatformOptionRowAdapter implements IHeterogeneousRowAdapter {

        public View newView(
            HeterogeneousListAdapter adapter,
            Context context,
            Cursor cursor,
            ViewGroup parent) {

            View retVal = LayoutInflater.from(context).inflate(
                R.layout.row_platform_option, parent, false);

            // bindView throws NO VIEW HOLDER if this tag is missing, so rows must come from this
            // newView.
            ViewHolder viewHolder = new ViewHolder(retVal, VIEW_IDS);
            retVal.setTag(viewHolder);

            return retVal;
        }

        @SuppressWarnings("deprecation")
        public void bindView(
            HeterogeneousListAdapter adapter,
            View view,
            Context context,
            Cursor cursor) {

            // Each null argument is rejected with an exception naming it, before the cursor is
            // read.
            if (adapter == null) {
                throw new IllegalArgumentException("adapter");
            }
            if (view == null) {
                throw new IllegalArgumentException("view");
            }
            if (context == null) {
                throw new IllegalArgumentException("context");
            }
            if (cursor == null) {
                throw new IllegalArgumentException("cursor");
            }

            PlatformOption platformOption = ContentProviderModelUtils.fromCursor(
                cursor, PlatformOption.class);
            if (platformOption == null) {
                throw new IllegalStateException("INVALID PLATFORM OPTION");
            }
            // Any mType other than 0 throws, so this adapter must only be given rows whose type is
            // 0.
            if (platformOption.mType != 0) {
                throw new IllegalStateException("INVALID PLATFORM OPTION TYPE [" + platformOption.mType + "]");
            }

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            if (viewHolder == null) {
                throw new IllegalStateException("NO VIEW HOLDER");
            }

            bindViewName(viewHolder, platformOption);
            bindViewUrl(viewHolder, platformOption);
            bindViewSelected(context, view, platformOption);
        }

        private void bindViewName(ViewHolder viewHolder, PlatformOption platformOption) {
            TextView nameView = (TextView) viewHolder.findViewById(R.id.row_platform_option_name);
            nameView.setText(platformOption.mName);
        }

        private void bindViewUrl(ViewHolder viewHolder, PlatformOption platformOption) {
            TextView uriView = (TextView) viewHolder.findViewById(R.id.row_platform_option_uri);
            uriView.setText(platformOption.mUri);
        }

        @SuppressWarnings("deprecation")
        private void bindViewSelected(
            Context context,
            View view,
            PlatformOption platformOption) {

            // The background is recomputed on every bind. A row whose mUri equals the selected
            // option's mUri gets row_platform_option_selected; every other row gets the unselected
            // color.
            boolean isSelected = isSelectedPlatformOption(context, platformOption);
            int colorResId = (isSelected) ?
                R.color.row_platform_option_selected : R.color.row_platform_option_unselected;
            int color = context.getResources().getColor(colorResId);
            view.setBackgroundColor(color);
        }

        /**
         * Options are compared by mUri only, so two options with the same URI both show as
         * selected. The call assumes getSelectedPlatform returns an option with a non-null mUri.
         */
        private boolean isSelectedPlatformOption(Context context, PlatformOption platformOption) {
            RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
            PlatformManager platformManager = requestBuilder.getPlatformManager();
            PlatformOption selectedPlatformOption = platformManager.getSelectedPlatform(context);
            return selectedPlatformOption.mUri.equals(platformOption.mUri);
        }

        /**
         * These are the view ids the ViewHolder caches for bindViewName and bindViewUrl. The array
         * is an instance field, so each adapter has its own copy.
         */
        private int[] VIEW_IDS = {
            R.id.row_platform_option_name,
            R.id.row_platform_option_uri
        };
    }
}
