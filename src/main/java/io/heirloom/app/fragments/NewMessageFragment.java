/*
 * Runs a screen for composing a new message. The user searches their connections, toggles contacts
 * in and out of a recipient list, and sends through an embedded post widget. Each edit of the
 * query field restarts a short timer. When the timer fires, in-flight contact queries are
 * cancelled, the local connection rows are deleted and the list is refreshed;
 * buildFetchRequestForPage then issues a paged server query with the stored text. mRecipients is
 * the shared selection state: it drives the recipient chips, the list checkmarks, the search hint
 * and whether the send button is enabled. The spinner is shown when a fetch request is built or
 * the widget sends, and is hidden on response, error or cancellation.
 */
package io.heirloom.app.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.ConversationActivity;
import io.heirloom.app.activities.InvitesActivity;
import io.heirloom.app.adapters.ConnectionRowAdapter;
import io.heirloom.app.adapters.ConnectionUserInput;
import io.heirloom.app.authentication.User;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.RecipientsListLayout;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.common.model.ILoaderIds;
import io.heirloom.app.connections.ConnectionsContentProvider;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.conversations.Invitation;
import io.heirloom.app.conversations.InvitationViewAdapter;
import io.heirloom.app.error.HeirloomError;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.PaginationConfig;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.net.request.QueryContactsRequest;
import io.heirloom.app.views.CreatePostMiniWidget;

import java.util.ArrayList;

/**
 * Listens both to the recipient chips (name and remove clicks) and to the post widget (send
 * progress, recipients and post completion).
 */
public class NewMessageFragment extends HeterogeneousListFragment
        implements InvitationViewAdapter.OnInvitationRemoveIconClickListener,
        InvitationViewAdapter.OnInvitationNameClickListener, CreatePostMiniWidget.IListener {

    private static final String LOG_TAG = NewMessageFragment.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Per-page count set on the pagination config in buildFetchRequestForPage.
     */
    private static final int QUERY_PAGE_SIZE = 50;

    /**
     * Debounce delay for the query field. For example, typing "a", "n", "n" 100 ms apart produces
     * one query for "ann", 250 ms after the last keystroke.
     */
    private static final int QUERY_DELAY_MS = 250;

    private static final boolean SHOW_SPINNER_ON_ALL_PAGES = true;

    /**
     * Handed to the base list fragment through getVisibleThreshold.
     */
    private static final int VISIBLE_THRESHOLD = 40;

    private View mView = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * the debounce runnables run on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * True from the moment a debounce runnable is posted until it runs, so runQueryTimer knows
     * there is a pending one to drop.
     */
    private boolean mQueryTimerRunning = false;

    /**
     * Query text used by the next fetch. It stays null until the first debounce fires, so the
     * initial load in onCreateView queries with null.
     */
    private String mQueryText = null;

    /**
     * Selected recipients in the order they were added. addRecipient checks isRecipient first, so
     * no two entries share an mUserId.
     */
    private ArrayList<User> mRecipients = new ArrayList<User>();

    /**
     * Replaced with a new instance on every onStart.
     */
    private CreatePostMiniWidget mWidget = null;

    @Override
    public int getTitleResourceId() { return R.string.new_message_title; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Keeps the outgoing widget, if any, so updateFrom receives it (null on the first start)
        // after the new widget is bound to the view.
        CreatePostMiniWidget previousWidget = null;
        if (mWidget != null) {
            previousWidget = mWidget;
        }
        // getView() is non-null here because onStart follows onCreateView.
        View widgetView = getView().findViewById(R.id.fragment_new_message_create_post_mini_widget);
        mWidget = new CreatePostMiniWidget();
        mWidget.init(widgetView);
        mWidget.setListener(this);
        mWidget.updateFrom(previousWidget);
    }

    @Override
    public void onResume() {
        super.onResume();
        adaptViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels in-flight contact queries and hides the spinner, then drops any pending debounce
        // so no query starts while the screen is paused.
        cancelPendingRequests();
        cancelSearchTextTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters. The base class inflates mView, which every later step reads; addListeners
        // throws without it. Stale connection rows are deleted before the first forceRefresh, so
        // the list starts empty until the fetch fills it.
        mView = super.onCreateView(inflater, container, savedInstanceState);
        initRecipientsList();
        clearLocalContacts();
        addListeners();
        adaptViews();
        // Show the invite button.
        adaptInviteButton(true);
        forceRefresh();
        return mView;
    }

    @Override
    protected Uri[] getUrisForProviderContentObserver() {
        return new Uri[] {
                ConnectionsContentProvider.buildContentUriConnections(),
        };
    }

    @Override
    public QueryConfig getQueryConfig() {
        return new QueryConfig.Builder()
                .withLoaderId(ILoaderIds.CONNECTED_USERS)
                .withUri(ConnectionsContentProvider.buildContentUriConnections())
                .build();
    }

    @Override
    protected int getHeteroAdaptableViewResourceId() {
        return R.id.fragment_new_message_list;
    }

    @Override
    protected int getEmptyViewResourceId() {

        return R.id.fragment_new_message_list_empty;
    }

    @Override
    protected int getContentViewResourceId() {

        return R.layout.fragment_new_message;
    }

    @Override
    protected IHeterogeneousListObserver createHeterogeneousListObserver() {

        return new NewMessageListObserver(this);
    }

    @Override
    protected boolean supportsOptionsMenu() { return false; }

    @Override
    protected boolean supportsPullToRefresh() { return false; }

    /**
     * Pull-to-refresh is disabled, so no container or children are supplied.
     */
    @Override
    protected int getPullToRefreshContainerResourceId() {
        return 0;
    }

    @Override
    protected int[] getPullToRefreshChildrenResourceIds() {
        return new int[0];
    }

    @Override
    protected Uri getPullToRefreshDeleteUri() { return null; }

    @Override
    protected boolean isUserAuthenticationRequired() { return true; }

    @Override
    protected int getVisibleThreshold() {
        return VISIBLE_THRESHOLD;
    }

    @Override
    protected GsonRequest buildFetchRequestForPage(final PaginationConfig page,
            final ContentFetchedListener listener) {
        // Init the pagination
        page.initPerPage(QUERY_PAGE_SIZE);

        // Do the fetch.
        final Context context = getActivity();
        GsonRequest retVal = null;
        final RequestBuilder builder = AppHandles.getRequestBuilder(context);
        try {
            retVal = builder.buildRequestQueryConnections(context, page,
                    mQueryText,
                    new Response.Listener<User[]>() {
                        @Override
                        public void onResponse(User[] response) {
                            // A null error reports success for this page to the base class's
                            // listener.
                            listener.onContentFetchedForPage(page, null);
                            // Refreshes the hint, since recipients may have changed while the
                            // request was in flight.
                            adaptSearchView();
                            hideTaskProgress();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Wraps the Volley failure so the base class gets the same error type
                            // it receives elsewhere.
                            final HeirloomError heirloomError = new HeirloomError.Builder()
                                    .withVolleyError(error)
                                    .build();

                            listener.onContentFetchedForPage(page, heirloomError);

                            hideTaskProgress();
                        }
                    },

                    new ContentProviderOperationsListener(context));
        } catch (UserNotAuthenticatedException e) {
            showException(e);
        } catch (IllegalArgumentException e) {
            showException(e);
        }
        // The spinner is shown only when a request was actually built, which pairs it with the
        // hide in either callback.
        if (retVal != null) {
            showTaskProgress();
        }
        return retVal;
    }

    /**
     * Gives the chip list an adapter that calls back into this fragment for both name clicks and
     * remove-icon clicks. It also wires the count view to expand the list. Both lookups tolerate a
     * missing view.
     */
    private void initRecipientsList() {
        RecipientsListLayout recipientsList = null;
        View recipientsChildCountView = null;
        if (mView != null) {
            recipientsList = (RecipientsListLayout) mView.findViewById(
                    R.id.fragment_new_message_recipients_container);
            recipientsChildCountView = mView.findViewById(R.id.recipients_list_child_count_text);
        }
        if (recipientsList != null) {
            recipientsList.setInvitationViewAdapter(new InvitationViewAdapter(this, this));
        }
        if (recipientsChildCountView != null) {
            recipientsChildCountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onChildCountViewClicked();
                }
            });
        }
    }

    /**
     * Throws when called before the view is inflated; the add* methods below call
     * mView.findViewById without a null check.
     */
    private void addListeners() {
        if (mView == null) {
            throw new RuntimeException("No view specified");
        }
        addQueryTextListeners();
        addBackButtonListener();
        addMessageTextChangedListener();
        addInviteButtonListener();
    }

    private void addQueryTextListeners() {
        final EditText queryText = (EditText) mView.findViewById(R.id.fragment_new_message_query_text);
        queryText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null) {
                    runQueryTimer(editable.toString());
                }
            }
        });
        // Tapping the query field collapses the chip list, leaving room for results.
        queryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onQueryViewClicked();
            }
        });

    }

    private void addBackButtonListener() {
        final View backButton = mView.findViewById(R.id.fragment_new_message_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the host activity rather than popping this fragment.
                getActivity().finish();
            }
        });
    }

    private void addMessageTextChangedListener() {
        final EditText messageView = (EditText) mView.findViewById(R.id.create_post_mini_message);
        if (messageView != null) {
            messageView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    adaptSendButton();
                }
            });
        }
    }

    private void addInviteButtonListener() {
        final View inviteButton = mView.findViewById(R.id.fragment_new_message_invite);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startInvitationActivity();
            }
        });
    }

    /**
     * Brings the hint, chips and send button in line with mRecipients; called on resume and after
     * each recipient change.
     */
    private void adaptViews() {
        adaptSearchView();
        adaptRecipientsView();
        adaptSendButton();
    }

    /**
     * The hint is cleared while any recipient exists. With zero recipients it shows the query hint
     * again.
     */
    private void adaptSearchView() {
        final EditText searchViewContainer = (EditText) mView.findViewById(
                R.id.fragment_new_message_query_text);
        if (mRecipients.size() > 0) {
            searchViewContainer.setHint("");
        } else {
            searchViewContainer.setHint(R.string.new_message_query_hint);
        }
    }

    private void adaptRecipientsView() {
        RecipientsListLayout recipientsList = null;
        if (mView != null) {
            recipientsList = (RecipientsListLayout) mView.findViewById(
                    R.id.fragment_new_message_recipients_container);
        }
        if (recipientsList != null) {
            recipientsList.setInvitations(getActivity(), createInvitationsForRecipients());
        }
    }

    /**
     * Builds a new Invitation list from mRecipients on each call, one per recipient, in the same
     * order.
     */
    private ArrayList<Invitation> createInvitationsForRecipients() {
        final ArrayList<Invitation> invitations = new ArrayList<Invitation>();
        Invitation.Builder builder;
        for (User recipient : mRecipients) {
            builder = new Invitation.Builder().withUser(recipient);
            invitations.add(builder.build());
        }
        return invitations;
    }

    @Override
    public ArrayList<Invitation> getRecipients() {
        return createInvitationsForRecipients();
    }

    private void adaptSendButton() {
        final ImageView sendButton;
        sendButton = (ImageView) mView.findViewById(R.id.create_post_mini_submit);
        // Enabled only when isReadyToSend holds, which is re-checked after message edits and
        // recipient changes.
        sendButton.setEnabled(isReadyToSend());
    }

    private void adaptInviteButton(boolean shouldShow) {
        final View inviteContainer = mView.findViewById(R.id.fragment_new_message_invite_container);
        inviteContainer.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Needs at least one recipient and a non-empty message. Two recipients with an empty message
     * gives false; one recipient with "hi" gives true.
     */
    private boolean isReadyToSend() {
        boolean retVal = false;
        if (mRecipients.size() > 0) {
            final TextView messageView = (TextView) mView.findViewById(R.id.create_post_mini_message);
            if (messageView != null &&
                    !TextUtils.isEmpty(messageView.getText())) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Issues a delete on the connections URI through the content resolver. It runs before the
     * first load and before each debounced query.
     */
    private void clearLocalContacts() {
        final Uri uri = ConnectionsContentProvider.buildContentUriConnections();
        ContentResolver cr = getActivity().getContentResolver();
        cr.delete(uri, "", new String[]{});
    }

    private void showTaskProgress() {
        setSpinnerVisibility(View.VISIBLE);
    }

    private void hideTaskProgress() {
        // INVISIBLE rather than GONE, so hiding the spinner does not shift the layout.
        setSpinnerVisibility(View.INVISIBLE);
    }

    private void setSpinnerVisibility(int visibility) {
        final View spinner = mView.findViewById(R.id.fragment_new_message_task_progress);
        if (spinner != null) {
            spinner.setVisibility(visibility);
        }
    }

    /**
     * Cancels in-flight contact queries, removes any pending debounce and posts a new one carrying
     * this text. Trace: "a" at 0 ms posts for 250 ms; "ab" at 100 ms removes it and posts for 350
     * ms; at 350 ms onQueryTimer("ab") runs once.
     */
    private synchronized void runQueryTimer(String text) {
        cancelPendingRequests();
        if (mQueryTimerRunning) {
            mHandler.removeCallbacksAndMessages(null);
        }
        final String queryText = text;
        mQueryTimerRunning = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onQueryTimer(queryText);
            }
        }, QUERY_DELAY_MS);
    }

    /**
     * Stores the text for buildFetchRequestForPage, then cancels again so a request started during
     * the delay cannot deliver old results. It clears the local rows before refreshing, so the
     * list shows only results for the new text.
     */
    private synchronized void onQueryTimer(String queryText) {
        mQueryTimerRunning = false;
        mQueryText = queryText;
        cancelPendingRequests();
        clearLocalContacts();
        forceRefresh();
    }

    /**
     * Cancels only requests of type QueryContactsRequest or a subclass; other requests on the
     * shared queue keep running. The spinner is hidden first because cancelled requests may never
     * reach their callbacks.
     */
    private void cancelPendingRequests() {
        hideTaskProgress();
        final RequestQueue requestQueue = AppHandles.getRequestQueue(getActivity());
        if (requestQueue != null) {
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return QueryContactsRequest.class.isAssignableFrom(request.getClass());
                }
            });
        }
    }

    /**
     * Removes every callback and message on mHandler, which here means any pending debounce
     * runnable.
     */
    private void cancelSearchTextTimer() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private boolean isRecipient(User connection) {
        // Matches by mUserId rather than by object, so a User from a fresh fetch is recognized as
        // already selected.
        return findRecipient(connection.mUserId) != null;
    }

    /**
     * Linear scan over mRecipients; returns the first match or null.
     */
    private User findRecipient(int userId) {
        for (User recipient : mRecipients) {
            if (recipient.mUserId == userId) {
                return recipient;
            }
        }
        return null;
    }

    /**
     * Clears the chip selection flag on every recipient.
     */
    private void resetRecipientSelectionStates() {
        for (User recipient : mRecipients) {
            recipient.mSelected = false;
        }
    }

    /**
     * Toggles the tapped contact in or out of mRecipients, then refreshes so its checkmark
     * updates.
     */
    private void onContactClicked(User connection) {
        if (isRecipient(connection)) {
            removeRecipient(connection.mUserId);
        } else {
            addRecipient(connection);
        }
        forceRefresh();
    }

    /**
     * Adding a recipient also clears the search text, which may start a new empty query, and
     * refreshes the views.
     */
    private void addRecipient(User connection) {
        if (!isRecipient(connection)) {
            mRecipients.add(connection);
            clearSearchText();
            adaptViews();
        }
    }

    /**
     * Removes the first recipient with this id; an unknown id leaves the list and views untouched.
     */
    private void removeRecipient(int userId) {
        User found = null;
        for (User recipient : mRecipients) {
            if (recipient.mUserId == userId) {
                found = recipient;
                break;
            }
        }
        if (found != null) {
            mRecipients.remove(found);
            adaptViews();
        }
    }

    /**
     * With text present, setText("") fires the watcher's runQueryTimer(""). The explicit
     * runQueryTimer("") then replaces that pending runnable, so only one query runs. With the
     * field already empty, only the loader is re-run.
     */
    private void clearSearchText() {
        final EditText queryText = (EditText) mView.findViewById(R.id.fragment_new_message_query_text);
        if (queryText != null) {
            if (!TextUtils.isEmpty(queryText.getText())) {
                queryText.setText("");
                runQueryTimer("");
            } else {
                forceLoader();
            }
        }
    }

    /**
     * Expands the chip list and hides the keyboard so the expanded chips are not covered.
     */
    private void onChildCountViewClicked() {
        final RecipientsListLayout recipientsListLayout;
        recipientsListLayout = (RecipientsListLayout) getView().findViewById(
                R.id.fragment_new_message_recipients_container);
        recipientsListLayout.expand();
        hideSoftKeyBoard();
    }

    private void onQueryViewClicked() {
        final RecipientsListLayout recipientsListLayout;
        recipientsListLayout = (RecipientsListLayout) getView().findViewById(
                R.id.fragment_new_message_recipients_container);
        // Counterpart of onChildCountViewClicked.
        recipientsListLayout.collapse();
    }

    private void startInvitationActivity() {
        Intent intent;
        intent = new InvitesActivity.InvitesIntentBuilder().buildIntent(getActivity());
        // startActivity runs only when the builder returns an intent.
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onInvitationNameClicked(Context context, final Invitation invitation) {
        final User connection = findRecipient(invitation.mToUserId);
        if (connection != null) {
            boolean selected = !invitation.mIsSelected;
            resetRecipientSelectionStates();
            connection.mSelected = selected;
            adaptRecipientsView();
        }
    }

    @Override
    public void onInvitationRemoveIconClicked(Context context, final Invitation invitation) {
        // Removes by the chip's user id, then re-runs the loader so the contact's checkmark in the
        // list clears.
        removeRecipient(invitation.mToUserId);
        adaptRecipientsView();
        forceLoader();
    }

    @Override
    public void onRequestSent() {
        showTaskProgress();
    }

    @Override
    public void onResponseReceived() {
        hideTaskProgress();
    }

    @Override
    public void onPostCreated() {
        if (getActivity() == null)
            return;
        Intent intent = null;
        final Conversation conversation = mWidget.getConversation();
        if (conversation != null) {
            final ConversationActivity.IntentBuilder intentBuilder =
                    new ConversationActivity.IntentBuilder();
            intent = intentBuilder.buildIntent(getActivity(), conversation);
        }
        getActivity().finish();
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onScrollStateChanged(int position) {
        super.onScrollStateChanged(position);
        hideSoftKeyBoard();
        adaptInviteButton(false);
    }

    /**
     * List observer with a single view type 0, pairing a connection row renderer with a click
     * handler.
     */
    private class NewMessageListObserver extends AbstractHeterogeneousListObserver {

        public NewMessageListObserver(NewMessageFragment fragment) {
            super();
            // Checkmarks are computed at bind time from mRecipients through isRecipient, so they
            // follow selection changes after a refresh.
            addRowAdapter(
                    0,
                    new ConnectionRowAdapter(){
                        @Override
                        protected boolean isChecked(User connection) {
                            return isRecipient(connection);
                        }

                        @Override
                        protected boolean showInitials() {
                            return true;
                        }
                    });
            // Item clicks of type 0 go to onContactClicked, which toggles the contact's
            // membership.
            addUserInput(
                    0,
                    new ConnectionUserInput(null)
                            .setOnItemClickListener(new ConnectionUserInput.IItemClickListener() {
                                @Override
                                public void onItemClicked(User connection) {
                                    onContactClicked(connection);
                                }
                            }));
        }

        @Override
        public int getItemViewType(int position, Cursor cursor) {
            return 0;
        }

        @Override
        public boolean supportsContextMenu() {
            return false;
        }

        @Override
        public boolean supportsMultiClick() {
            return false;
        }
    }
}
