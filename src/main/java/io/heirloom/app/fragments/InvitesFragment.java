/*
 * Shows an invite screen with four provider tabs (email, SMS, Facebook Messenger, Gmail) above a
 * paged list of the user's contacts, which is loaded from the user contacts content URI. Tapping a
 * tab, or pausing after typing in the search box, cancels outstanding contact queries, clears the
 * locally stored contacts and forces a refresh. The page requests built in
 * buildFetchRequestForPage carry the selected provider, method and query text. mProvider is the
 * shared state: it indexes the parallel resource arrays that style the tabs, the description text
 * and the action button, and it is kept across recreation. The action button either syncs the
 * device address book once the contacts permission is granted, or shares an invite link through
 * Messenger.
 */
package io.heirloom.app.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.google.android.gms.common.api.GoogleApiClient;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.common.model.ILoaderIds;
import io.heirloom.app.contacts.ContactsContentProvider;
import io.heirloom.app.contacts.InviteContactUserInput;
import io.heirloom.app.contacts.UserContact;
import io.heirloom.app.contacts.UserContactRowAdapter;
import io.heirloom.app.contacts.UserContactsManager;
import io.heirloom.app.error.HeirloomError;
import io.heirloom.app.net.BranchManager;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.PaginationConfig;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.net.request.QueryContactsRequest;

public class InvitesFragment
            extends HeterogeneousListFragment {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = InvitesFragment.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Bundle key under which mProvider is saved; it is read back in both onCreate and
     * onCreateView.
     */
    private static final String KEY_PROVIDER = "provider";

    /**
     * Debounce delay: a search is sent only after typing has paused for 250 ms.
     */
    private static final int QUERY_DELAY_MS = 250;

    /**
     * Passed to paginationConfig.initPerPage, so each contacts request asks for 50 rows.
     */
    private static final int QUERY_PAGE_SIZE = 50;

    private static final boolean SHOW_SPINNER_ON_ALL_PAGES = true;

    private static final int VISIBLE_THRESHOLD = 40;

    /**
     * Request code used when asking for READ_CONTACTS; onRequestPermissionsResult matches it
     * before retrying the sync.
     */
    public static final int REQUEST_PERMISSIONS_CODE = 102;

    // NOTE: Keep the order of ids per the IProviders interface
    private static int[] mIconIds = {
        R.id.invites_provider_email,
        R.id.invites_provider_sms,
        R.id.invites_provider_messenger,
        R.id.invites_provider_gmail,
    };

    // NOTE: Keep the order of ids per the IProviders interface
    private static int[] mIndicatorIds = {
        R.id.invites_email_indicator,
        R.id.invites_sms_indicator,
        R.id.invites_messenger_indicator,
        R.id.invites_gmail_indicator,
    };

    /**
     * Description text per provider, indexed by mProvider, so entries follow the IProviders order
     * (email, SMS, Messenger, Gmail) like the id arrays above.
     */
    private static int[] mTextStringIds = {
        R.string.invites_text_email,
        R.string.invites_text_sms,
        R.string.invites_text_messenger,
        R.string.invites_text_gmail,
    };

    /**
     * Action button label per provider, indexed by mProvider in the same order.
     */
    private static int[] mActionStringIds = {
        R.string.invites_action_email,
        R.string.invites_action_sms,
        R.string.invites_action_messenger,
        R.string.invites_action_gmail,
    };

    /**
     * Action button background colours, indexed by mProvider; email and SMS share one colour.
     */
    private static int[] mColors = {
        R.color.heirloom_orange,
        R.color.heirloom_orange,
        R.color.invites_facebook_blue,
        R.color.invites_gmail_red,
    };

    private View mView = null;

    /**
     * Selected tab, one of the IProviders values 0 to 3; it indexes every per-provider array, so a
     * value outside that range would overrun them.
     */
    private int mProvider = 0;

    private GoogleApiClient mGoogleApiClient = null;
    private boolean mIntentInProgress = false;

    /**
     * Runs the debounced search; its pending callbacks are cleared all at once with
     * removeCallbacksAndMessages(null).
     */
    private Handler mHandler = new Handler();
    /**
     * True while a debounced search is scheduled but has not yet run.
     */
    private boolean mQueryTimerRunning = false;
    /**
     * Search text committed by onQueryTimer and sent with every page request; null until the user
     * has typed.
     */
    private String mQueryText = null;

    @Override
    public int getTitleResourceId() {
        return R.string.fragment_title_invites;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Keeps the current value when the key is absent from the bundle.
            mProvider = savedInstanceState.getInt(KEY_PROVIDER, mProvider);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-applies tab, text, button and search visibility each time the fragment comes back to
        // the foreground.
        adaptViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops in-flight contact queries and any scheduled search, so their callbacks do not
        // touch the views while the fragment is paused.
        cancelPendingRequests();
        cancelSearchTextTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the selected tab so onCreate and onCreateView can restore it after recreation.
        savedInstanceState.putInt(KEY_PROVIDER, mProvider);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // mView must be assigned before the calls below: addListeners throws without it, and every
        // adapt method looks up views through it.
        mView = super.onCreateView(inflater, container, savedInstanceState);

        if (savedInstanceState != null) {
            mProvider = savedInstanceState.getInt(KEY_PROVIDER, mProvider);
        }

        // Drops contacts stored locally for an earlier provider or query, so the refresh starts
        // from an empty list.
        clearLocalContacts();

        addListeners();

        adaptViews();

        forceRefresh();

        return mView;
    }

    @Override
    protected Uri[] getUrisForProviderContentObserver() {
        // Same user contacts URI that getQueryConfig loads the list from.
        return new Uri[] {ContactsContentProvider.buildContentUriUserContacts()};
    }

    @Override
    public QueryConfig getQueryConfig() {
        QueryConfig queryConfig = new QueryConfig.Builder()
            .withLoaderId(ILoaderIds.USER_CONTACTS)
            .withUri(ContactsContentProvider.buildContentUriUserContacts())
            .build();

        return queryConfig;
    }

    @Override
    protected int getHeteroAdaptableViewResourceId() {
        return R.id.fragment_invites_list;
    }

    @Override
    protected int getEmptyViewResourceId() {
        return R.id.fragment_invites_list_empty;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_invites;
    }

    @Override
    protected IHeterogeneousListObserver createHeterogeneousListObserver() {
        return new InvitesListObserver(this);
    }

    /*
     * Overrides
     */

    @Override
    protected boolean supportsOptionsMenu() {
        return false;
    }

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
        return true;
    }

    @Override
    protected int getVisibleThreshold() {
        return VISIBLE_THRESHOLD;
    }

    @Override
    protected GsonRequest buildFetchRequestForPage(
            final PaginationConfig paginationConfig,
            final HeterogeneousListFragment.ContentFetchedListener listener) {
        GsonRequest request = null;
        // Returns before initPerPage and showTaskProgress, so the spinner stays hidden on the
        // Facebook tab.
        if (mProvider == IProviders.FACEBOOK) {
            // no contacts are queried for the Facebook provider
            return null;
        }

        paginationConfig.initPerPage(QUERY_PAGE_SIZE);

        Context context = getActivity();
        RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
        try {
            // Builds the query from the provider and method strings for mProvider and the
            // debounced mQueryText, which may be null. For example, SMS gives "device" and "sms".
            request = requestBuilder.buildRequestQueryContacts(
                    context,
                    paginationConfig,
                    getContactProvider(),
                    getContactMethod(),
                    mQueryText,
                    new Response.Listener<UserContact[]>() {
                        @Override
                        public void onResponse(UserContact[] response) {
                            // The returned array is not read here. A null error reports the page
                            // as fetched. Search and text are re-adapted because shouldShowSearch
                            // depends on whether the list now has rows.
                            listener.onContentFetchedForPage(paginationConfig, null);
                            adaptSearchView();
                            adaptTextView();
                            hideTaskProgress();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            HeirloomError error = new HeirloomError.Builder()
                                    .withVolleyError(volleyError)
                                    .build();
                            listener.onContentFetchedForPage(paginationConfig, error);
                            hideTaskProgress();
                        }
                    },
                    new ContentProviderOperationsListener(context));
        } catch (UserNotAuthenticatedException e) {
            showException(e);
            request = null;
        } catch (IllegalArgumentException e) {
            showException(e);
            request = null;
        }

        // The spinner is shown only for a request that was built. Both listeners and
        // cancelPendingRequests hide it again.
        if (request != null) {
            showTaskProgress();
        }

        return request;
    }

    private void addListeners() {
        // Guards the precondition that onCreateView has already assigned mView.
        if (mView == null) {
            throw new RuntimeException("No view specified");
        }

        addProviderListener(mView, R.id.invites_provider_email, IProviders.EMAIL);
        addProviderListener(mView, R.id.invites_provider_sms, IProviders.SMS);
        addProviderListener(mView, R.id.invites_provider_messenger, IProviders.FACEBOOK);
        addProviderListener(mView, R.id.invites_provider_gmail, IProviders.GMAIL);

        addSyncButtonListener();

        addQueryTextListener();
    }

    /**
     * If the layout does not contain the view, no listener is attached.
     */
    private void addProviderListener(View view, int viewId, final int provider) {
        View providerView = view.findViewById(viewId);
        if (providerView != null) {
            providerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    providerClicked(provider);
                }
            });
        }
    }

    /**
     * mProvider is set first so that adaptViews and the refresh use the new tab. Queries for the
     * old tab are cancelled before local contacts are cleared and the list is refreshed.
     */
    private void providerClicked(int provider) {
        if (provider == IProviders.FACEBOOK) {
            // The Facebook tab never shows the search box, so the keyboard is closed when
            // switching to it.
            hideKeyboard();
        }
        mProvider = provider;
        trackProviderClick(provider);
        cancelPendingRequests();
        clearLocalContacts();
        adaptViews();
        forceRefresh();
    }

    private void hideKeyboard() {
        View searchText = mView.findViewById(R.id.invites_query_text);
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    /**
     * Gmail and any other value record no event.
     */
    private void trackProviderClick(int provider) {
        switch (provider) {
            case IProviders.EMAIL:
                trackAnalyticsEvent("Invites.Email.tab");
                break;
            case IProviders.SMS:
                trackAnalyticsEvent("Invites.Sms.tab");
                break;
            case IProviders.FACEBOOK:
                trackAnalyticsEvent("Invites.Fbmessenger.tab");
                break;
            default:
                break;
        }
    }

    private void addSyncButtonListener() {
        View syncButton = mView.findViewById(R.id.invites_action_button);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSyncButtonClicked();
            }
        });
    }

    private void addQueryTextListener() {
        EditText queryText = (EditText) mView.findViewById(R.id.invites_query_text);
        queryText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit, including clearing the box, restarts the debounce timer with the
                // full current text.
                if (editable != null) {
                    runQueryTimer(editable.toString());
                }
            }
        });
    }

    private void adaptViews() {
        // Visits all four tabs; mIndicatorIds must stay at least as long as mIconIds.
        for (int provider = 0; provider < mIconIds.length; provider++) {
            adaptProviderView(provider);
        }
        adaptTextView();
        adaptSyncButton();
        adaptSearchView();
    }

    private void adaptProviderView(int index) {
        // Example: with mProvider 1 (SMS), only the SMS icon gets image level 1 and a visible
        // indicator. The others get level 0 and INVISIBLE indicators, which still keep their
        // layout space.
        boolean active = index == mProvider;

        ImageView icon = (ImageView) mView.findViewById(mIconIds[index]);
        icon.setImageLevel(active ? 1 : 0);

        View indicator = mView.findViewById(mIndicatorIds[index]);
        indicator.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
    }

    private void adaptTextView() {
        TextView textView = (TextView) mView.findViewById(R.id.invites_provider_text);
        textView.setText(mTextStringIds[mProvider]);
        // The description and the search container (see adaptSearchView) take turns: the text is
        // GONE exactly when the search is VISIBLE.
        if (shouldShowSearch()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }
    }

    private void adaptSyncButton() {
        TextView syncButton = (TextView) mView.findViewById(R.id.invites_action_button);
        syncButton.setText(mActionStringIds[mProvider]);
        syncButton.setBackgroundColor(getResources().getColor(mColors[mProvider]));

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        String syncDeviceContactsPrefKey =
                getResources().getString(R.string.pref_key_sync_device_contacts);
        sharedPreferences.getBoolean(syncDeviceContactsPrefKey, false);

        // The button is made visible on every tab.
        syncButton.setVisibility(View.VISIBLE);
    }

    private void adaptSearchView() {
        View searchViewContainer = mView.findViewById(R.id.invites_search_container);
        if (shouldShowSearch()) {
            searchViewContainer.setVisibility(View.VISIBLE);
        } else {
            searchViewContainer.setVisibility(View.GONE);
        }
    }

    // search is shown when there is a query or there are contacts to list
    private boolean shouldShowSearch() {
        // Example: on SMS, with an empty query and no rows, this returns false and the description
        // is shown. Typing one letter returns true, even if no rows match.
        if (mProvider == IProviders.FACEBOOK) {
            return false;
        }
        TextView searchView = (TextView) mView.findViewById(R.id.invites_query_text);
        String searchText = searchView.getText().toString();
        return !TextUtils.isEmpty(searchText) || !isEmpty();
    }

    private void onSyncButtonClicked() {
        // The email case has no break. It records its own event, then runs the SMS branch, which
        // records the phone event and syncs the address book. Gmail does nothing here.
        switch (mProvider) {
            case IProviders.EMAIL:
                trackAnalyticsEvent("Invites.Email.sync");
            case IProviders.SMS:
                trackAnalyticsEvent("Invites.Phone.sync");
                syncDevice();
                break;
            case IProviders.FACEBOOK:
                trackAnalyticsEvent("Invites.Fbmessenger.use");
                // Messenger needs no contact list; it shares an invite link instead.
                getInviteLinkAndLaunchMessenger();
                break;
            default:
                break;
        }
    }

    private void syncDevice() {
        // Without the permission, a request is started and the sync resumes from
        // onRequestPermissionsResult once it is granted.
        if (!haveContactsPermission()) {
            return;
        }

        UserContactsManager.IDeviceSyncListener syncListener =
                new UserContactsManager.IDeviceSyncListener() {
            @Override
            public void onDone() {
                // After a successful sync, the list is refreshed, the sync preference is recorded
                // and the button is re-adapted.
                forceRefresh();
                hideTaskProgress();
                setSyncDevicePreference(true);
                adaptSyncButton();
                Toast.makeText(getActivity(), R.string.invites_syncing_done,
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError() {
                hideTaskProgress();
                Toast.makeText(getActivity(), R.string.invites_send_to_server_error,
                        Toast.LENGTH_LONG).show();
            }
        };

        Toast.makeText(getActivity(), R.string.invites_syncing_device, Toast.LENGTH_SHORT).show();
        // The spinner stays up until onDone or onError hides it.
        showTaskProgress();
        new UserContactsManager(getActivity()).withListener(syncListener).syncAddressBookContacts();
    }

    /**
     * Checks the contacts permission and requests it if it is not granted yet
     * @return true if the permission is already granted
     */
    private boolean haveContactsPermission() {
        int permissionStatus = ContextCompat.checkSelfPermission(
                getActivity(), Manifest.permission.READ_CONTACTS);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[] {Manifest.permission.READ_CONTACTS},
                    REQUEST_PERMISSIONS_CODE);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Only the first result is checked, since exactly one permission is requested. A denial or
        // an empty result array leaves the sync not run.
        if (requestCode == REQUEST_PERMISSIONS_CODE
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            syncDevice();
        }
    }

    /**
     * Writes the flag under the key from R.string.pref_key_sync_device_contacts in the default
     * shared preferences; apply() commits it asynchronously.
     */
    private void setSyncDevicePreference(boolean preference) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        String syncDeviceContactsPrefKey =
                getResources().getString(R.string.pref_key_sync_device_contacts);
        prefEditor.putBoolean(syncDeviceContactsPrefKey, preference).apply();
    }

    /**
     * Provider string for the query: email and SMS both read device contacts, and Gmail maps to
     * "google". Any value outside IProviders gives null.
     */
    private String getContactProvider() {
        switch (mProvider) {
            case IProviders.EMAIL:
                return "device";
            case IProviders.SMS:
                return "device";
            case IProviders.FACEBOOK:
                return "facebook";
            case IProviders.GMAIL:
                return "google";
            default:
                return null;
        }
    }

    /**
     * Method string for the query: Gmail and email both give "email", so those two tabs differ
     * only in their provider string.
     */
    private String getContactMethod() {
        switch (mProvider) {
            case IProviders.EMAIL:
                return "email";
            case IProviders.SMS:
                return "sms";
            case IProviders.FACEBOOK:
                return "facebook";
            case IProviders.GMAIL:
                return "email";
            default:
                return null;
        }
    }

    private void clearLocalContacts() {
        // A new manager is created just for this call.
        new UserContactsManager(getActivity()).clearLocalContacts();
    }

    private void getInviteLinkAndLaunchMessenger() {
        BranchManager branchManager = AppHandles.getBranchManager(getActivity());
        // getInviteUrl reports whether a link request was started; when it was, the launch happens
        // from this callback.
        boolean fetchingLink = branchManager.getInviteUrl(
                new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String url, BranchError branchError) {
                        if (branchError != null) {
                            // don't append an invite code, use the default invite link
                            launchMessenger();
                        } else {
                            launchMessenger(url);
                        }
                    }
                });

        // No link request was started, so Messenger opens at once with the default link.
        if (!fetchingLink) {
            launchMessenger();
        }
    }

    private void launchMessenger() {
        launchMessenger(null);
    }

    /**
     * Launches the facebook share into messenger app passing in the given link
     * @param link the link to share
     */
    private void launchMessenger(String link) {
        Resources resources = getResources();
        // A null or empty link falls back to the invite link from resources.
        String contentUrl = TextUtils.isEmpty(link)
                ? resources.getString(R.string.invites_messenger_link)
                : link;
        ShareLinkContent shareContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(contentUrl))
                .setContentTitle(resources.getString(R.string.invites_messenger_name))
                .setContentDescription(resources.getString(
                        R.string.invites_messenger_description))
                .build();
        // When Messenger cannot show link content, a toast is shown instead and no analytics event
        // is recorded.
        if (MessageDialog.canShow(ShareLinkContent.class)) {
            trackAnalyticsEvent("Invites.Fbmessenger.launch");
            MessageDialog.show(InvitesFragment.this, shareContent);
        } else {
            Toast.makeText(getActivity(),
                    resources.getString(R.string.invites_messenger_unavailable),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void showTaskProgress() {
        setSpinnerVisibility(View.VISIBLE);
    }

    private void hideTaskProgress() {
        setSpinnerVisibility(View.INVISIBLE);
    }

    /**
     * The null check allows layouts without a spinner view.
     */
    private void setSpinnerVisibility(int visibility) {
        View spinner = mView.findViewById(
                R.id.fragment_invites_task_progress);

        if (spinner != null) {
            spinner.setVisibility(visibility);
        }
    }

    // Debounces query text changes so that only the latest text is queried
    private synchronized void runQueryTimer(String text) {
        // Each keystroke first cancels any contact query already in flight and hides the spinner.
        cancelPendingRequests();
        if (mQueryTimerRunning) {
            // Example: typing "a", "ab", "abc" within 250 ms each removes the earlier posts, so
            // only "abc" is queried, 250 ms after the last key.
            mHandler.removeCallbacksAndMessages(null);
        }
        final String queryText = text;
        mQueryTimerRunning = true;
        // The text is captured per post, so the callback that runs always uses the text it was
        // scheduled with.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onQueryTimer(queryText);
            }
        }, QUERY_DELAY_MS);
    }

    /**
     * Runs on mHandler after the delay. It commits the text for buildFetchRequestForPage, then
     * cancels, clears and refreshes so the list holds results for this text only.
     */
    private synchronized void onQueryTimer(String queryText) {
        mQueryTimerRunning = false;
        mQueryText = queryText;
        cancelPendingRequests();
        clearLocalContacts();
        forceRefresh();
    }

    private void cancelPendingRequests() {
        hideTaskProgress();
        RequestQueue requestQueue = AppHandles.getRequestQueue(getActivity());
        if (requestQueue != null) {
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    // Matches QueryContactsRequest and its subclasses by class; other requests in
                    // the queue are left alone.
                    return QueryContactsRequest.class.isAssignableFrom(request.getClass());
                }
            });
        }
    }

    private void cancelSearchTextTimer() {
        // Removes every pending callback on mHandler, which in this class only ever holds the
        // search timer.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    public void onGotAuthTokenSuccess(String authToken) {
    }

    public void onGotAuthTokenFailure(Exception e) {
        // Reports a failed Google auth token request with a long toast.
        Toast.makeText(getActivity(), R.string.invites_google_auth_error,
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onScrollStateChanged(int position) {
        super.onScrollStateChanged(position);
        // Closes the soft keyboard whenever the list's scroll state changes.
        hideSoftKeyBoard();
    }

    /**
     * Uses a single row type 0: UserContactRowAdapter draws each cursor row and
     * InviteContactUserInput handles input on it, with multi-click and context menus turned off.
     */
    private static class InvitesListObserver
            extends AbstractHeterogeneousListObserver {
        public InvitesListObserver(InvitesFragment fragment) {
            super();
            addRowAdapter(
                    0,
                    new UserContactRowAdapter());
            addUserInput(
                    0,
                    new InviteContactUserInput(null));
        }

        @Override
        public boolean supportsMultiClick() {
            return false;
        }

        @Override
        public boolean supportsContextMenu() {
            return false;
        }

        @Override
        public int getItemViewType(int position, Cursor cursor) {
            return 0;
        }
    }

    /**
     * Tab indexes. The values 0 to 3 are the positions in each per-provider array and the tab
     * order wired up in addListeners.
     */
    private interface IProviders {
        int EMAIL     = 0;
        int SMS       = 1;
        int FACEBOOK  = 2;
        int GMAIL     = 3;
        int NUMBER    = 4;
    }
}
