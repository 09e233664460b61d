/*
 * Shows the settings list for one conversation, plus a single submit button that either leaves or
 * closes it. The list rows come from a content-provider query keyed by the inherited
 * mConversation's mConversationId. Each row's setting_type column picks a row adapter to draw it
 * and, for some types, a click handler that opens name editing, the invitations screen or a
 * contact picker for adding a member. The button's text and action both come from mConversation's
 * mCanLeave and mCanClose flags, checked in that order. A FormSubmissionViewModel holds the button
 * state; it is saved to and restored from the instance-state bundle and pushed onto the root view
 * by adaptView after every change. Leave and close each go through a confirmation dialog whose
 * Volley listeners then finish the activity, rebuild the model or show an error.
 */
package io.heirloom.app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.EditConversationNameActivity;
import io.heirloom.app.activities.InvitationsForConversationActivity;
import io.heirloom.app.common.GenericBroadcastReceiver;
import io.heirloom.app.common.NotImplementedYetException;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousRowAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousRowUserInput;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.common.model.ILoaderIds;
import io.heirloom.app.contacts.Contact;
import io.heirloom.app.contacts.ContactMethod;
import io.heirloom.app.contacts.ContactPickerActivity;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.conversations.ConversationSetting;
import io.heirloom.app.conversations.ConversationUserInput;
import io.heirloom.app.conversations.Invitation;
import io.heirloom.app.forms.FormSubmissionViewAdapter;
import io.heirloom.app.forms.FormSubmissionViewModel;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.PaginationConfig;
import io.heirloom.app.net.response.EmptyResponse;
import io.heirloom.app.net.response.InvitationResponse;

import java.util.ArrayList;

/**
 * Fragment that represents a list of settings in a conversation.
 */
public class SettingsForConversationFragment extends BaseContentForConversationFragment {

    private static final boolean DEBUG = false;
    @SuppressWarnings("unused")
    private static final String LOG_TAG = SettingsForConversationFragment.class.getSimpleName();

    //
    // Members
    //

    private FormSubmissionViewModel mSubmissionViewModel = null;
    /**
     * One binder is reused for every bind; adaptView hands it the root view and whatever model is
     * current at that moment.
     */
    private FormSubmissionViewAdapter mSubmissionViewAdapter = new FormSubmissionViewAdapter();
    /**
     * Used only for the leave and close confirmation dialogs; the listeners passed to it route
     * each Volley result back into this fragment's success and error handlers.
     */
    private ConversationUserInput mConversationUserInput = new ConversationUserInput();

    //
    // Fragment
    //


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context context = getActivity();
        // The model is built here, so mConversation must already be set by this point. A non-null
        // bundle from a recreated fragment restores the saved model instead of deriving it again
        // from the flags.
        initSubmissionViewModel(context, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The model is still null if state is saved before onActivityCreated has run, so nothing
        // is written then.
        if (mSubmissionViewModel != null) {
            mSubmissionViewModel.toBundle(outState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View retVal = super.onCreateView(inflater, parent, savedInstanceState);

        // R.id.form_submission_submit must exist in the view from the base class; if it is absent,
        // findViewById returns null and setOnClickListener throws a NullPointerException.
        View actionButton = retVal.findViewById(R.id.form_submission_submit);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionButtonClicked();
            }
        });

        return retVal;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart follows onActivityCreated in the fragment lifecycle, so the model built there is
        // bound to the view before the fragment becomes visible.
        adaptView();
    }

    @Override
    public void onResume() {
        super.onResume();

        forceLoader();

        Context context = getActivity();
        PhotoLibrary library = AppHandles.getPhotoLibrary(context);
        // The conversation is re-queried on every resume, so a name changed in
        // EditConversationNameActivity appears in the title when the user returns.
        // getTitleResourceId returns 0 because the title comes from here.
        // A query that finds nothing, as after leaving, keeps the conversation already shown.
        Conversation conversation = library.queryConversationForConversationId(context, mConversation.mConversationId);
        if (conversation != null) {
            mConversation = conversation;
            setActionBarTitle(mConversation.mName);
        }
    }


    //
    // BaseContentForConversationFragment
    //


    @Override
    protected Uri[] getUrisForProviderContentObserver() {
        // The conversation URI is built from mId, while the settings query in getQueryConfig uses
        // mConversationId; the two fields are not interchangeable.
        return new Uri[]{PhotosContentProvider.buildContentUriConversations(),
                PhotosContentProvider.buildContentUriConversation(mConversation.mId),
                PhotosContentProvider.buildContentUriInvitations()};
    }

    @Override
    protected Uri getPullToRefreshDeleteUri() {
        // Pull-to-refresh is switched off in supportsPullToRefresh, and this override throws if it
        // is ever asked for a delete URI anyway.
        throw new IllegalStateException("Not supported");
    }


    //
    // HeterogeneousListFragment
    //


    @Override
    public QueryConfig getQueryConfig() {
        QueryConfig retVal = new QueryConfig();

        // The loader id keeps this settings cursor apart from the other lists' loaders.
        retVal.mLoaderId = ILoaderIds.SETTINGS_FOR_CONVERSATION;

        // The rows are built per conversation, and their setting_type column is what
        // getItemViewType in the observer reads.
        retVal.mUri = PhotosContentProvider.buildContentUriConversationSettings(mConversation.mConversationId);

        return retVal;
    }

    @Override
    protected int getHeteroAdaptableViewResourceId() {
        return R.id.fragment_settings_for_conversation_list;
    }

    @Override
    protected int getEmptyViewResourceId() {
        return R.id.fragment_settings_for_conversation_empty;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_settings_for_conversation;
    }

    @Override
    protected IHeterogeneousListObserver createHeterogeneousListObserver() {
        // The observer maps each setting_type value to the adapter that draws the row and, for
        // some types, to a click handler.
        return new SettingsForConversationListObserver();
    }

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
        // Zero means there is no refresh container, which agrees with supportsPullToRefresh
        // returning false.
        return 0;
    }

    @Override
    protected int[] getPullToRefreshChildrenResourceIds() {
        return new int[]{R.id.fragment_settings_for_conversation_list};
    }

    @Override
    protected boolean isUserAuthenticationRequired() {
        return true;
    }


    //
    // HeterogeneousListContentApiFragment
    //


    @Override
    protected GsonRequest buildFetchRequestForPage(PaginationConfig page, ContentFetchedListener listener) {
        // No paged network request is built; the list content comes only from the content-provider
        // query.
        return null;
    }


    //
    // IFragmentTitle
    //


    @Override
    public int getTitleResourceId() {
        return 0;
    }


    //
    // Helpers
    //


    private void adaptView() {
        View rootView = getView();
        // getView is null before onCreateView and after the view is destroyed; the bind is skipped
        // then, and onStart binds again later.
        if (rootView == null)
            return;

        // The whole current model is pushed at once, so each reassignment of mSubmissionViewModel
        // must be followed by a call here before it appears on screen.
        mSubmissionViewAdapter.bindView(rootView, mSubmissionViewModel);
    }


    /**
     * A saved bundle takes priority over the flags. After that, leave is checked before close: a
     * conversation with both mCanLeave and mCanClose true gets the leave text. The method is also
     * called from onCloseConversationSuccess with a null bundle, and then the flags mConversation
     * holds at that moment decide.
     */
    private void initSubmissionViewModel(Context context, Bundle savedInstanceState) {

        if (savedInstanceState != null) {

            mSubmissionViewModel = new FormSubmissionViewModel.Builder().withBundle(savedInstanceState).build();

        } else if (mConversation.mCanLeave) {

            mSubmissionViewModel = new FormSubmissionViewModel.Builder()
                    .withSubmitTextId(context, R.string.row_conversation_setting_action_leave_group)
                    .build();

        } else if (mConversation.mCanClose) {

            mSubmissionViewModel = new FormSubmissionViewModel.Builder()
                    .withSubmitTextId(context, R.string.row_conversation_setting_action_close_group)
                    .build();

        } else {

            // Reached only when neither flag is set, which makes onActivityCreated fail; the
            // fragment must only be shown for a conversation that can be left or closed.
            throw new IllegalStateException("Does not support action");

        }
    }


    private void onActionButtonClickedLeave(Context context) {

        // The leave request is made only if the user confirms the dialog. Success finishes the
        // host activity, and failure puts an error on the model.
        mConversationUserInput.showConfirmationDialogForLeave(
                context,
                mConversation,
                new Response.Listener<EmptyResponse>() {
                    @Override
                    public void onResponse(EmptyResponse emptyResponse) {
                        onLeaveConversationSuccess();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        onLeaveConversationError(volleyError);
                    }
                });
    }


    private void onActionButtonClickedClose(Context context) {

        // Same flow as leave, but success rebuilds the model in place instead of closing the
        // screen.
        mConversationUserInput.showConfirmationDialogForClose(
                context,
                mConversation,
                new Response.Listener<EmptyResponse>() {
                    @Override
                    public void onResponse(EmptyResponse emptyResponse) {
                        onCloseConversationSuccess();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        onCloseConversationError(volleyError);
                    }
                });
    }


    private void onActionButtonClicked() {

        Context context = getActivity();
        // getActivity is null once the fragment is detached, and a click then does nothing.
        if (context == null)
            return;

        // reset view model to get rid of any error text
        mSubmissionViewModel = new FormSubmissionViewModel.Builder()
                .withModel(mSubmissionViewModel)
                .withNoError()
                .build();
        // The cleared model is bound before the request starts, so an old failure message does not
        // stay on screen while the new attempt runs.
        adaptView();

        // Same priority as in initSubmissionViewModel, so the action always matches the label on
        // the button. If neither flag is set, a click sends nothing.
        if (mConversation.mCanLeave) {

            onActionButtonClickedLeave(context);

        } else if (mConversation.mCanClose) {

            onActionButtonClickedClose(context);
        }
    }


    private void onLeaveConversationSuccess() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        // Finishing the host activity closes the settings screen once the user has left the
        // conversation.
        activity.finish();
    }


    private void onLeaveConversationError(VolleyError volleyError) {
        // withModel carries over the current submit text, and the error is built from the Volley
        // error together with the leave-failure string resource.
        mSubmissionViewModel = new FormSubmissionViewModel.Builder()
                .withModel(mSubmissionViewModel)
            .withVolleyError(getActivity(), volleyError, R.string.conversation_failed_to_leave_conversation)
            .build();
        adaptView();
    }


    private void onCloseConversationSuccess() {
        if (getActivity() == null)
            return;
        // The null bundle makes the model come from mConversation's current flags; the fresh
        // conversation is queried again only on the next onResume.
        initSubmissionViewModel(getActivity(), null);
        adaptView();
    }


    private void onCloseConversationError(VolleyError volleyError) {
        // Same pattern as the leave error, but with the close-failure string resource.
        mSubmissionViewModel = new FormSubmissionViewModel.Builder()
                .withModel(mSubmissionViewModel)
                .withVolleyError(getActivity(), volleyError, R.string.conversation_failed_to_close_conversation)
                .build();
        adaptView();
    }


    //
    // Classes
    //


    private static class SettingsForConversationListObserver
            extends AbstractHeterogeneousListObserver {

        /**
         * Every row type gets a row adapter. Only LABEL, ADD_MEMBER and MEMBERS_SUMMARY also get a
         * click handler; HEADER and ACTION rows have none.
         */
        public SettingsForConversationListObserver() {
            // Row types must match the "setting_type" values in the settings cursor.
            addRowAdapter(ConversationSetting.IType.CONVERSATION_LABEL, new RowAdapterLabel());
            addUserInput(ConversationSetting.IType.CONVERSATION_LABEL, new LabelUserInput());
            addRowAdapter(ConversationSetting.IType.CONVERSATION_HEADER, new RowAdapterHeader());
            addRowAdapter(ConversationSetting.IType.CONVERSATION_ACTION, new RowAdapterAction());
            addRowAdapter(ConversationSetting.IType.ADD_MEMBER, new RowAdapterAddMember());
            addUserInput(ConversationSetting.IType.ADD_MEMBER, new AddMemberUserInput());
            addRowAdapter(ConversationSetting.IType.MEMBERS_SUMMARY, new RowAdapterMembersSummary());
            addUserInput(ConversationSetting.IType.MEMBERS_SUMMARY, new MemberSummaryUserInput());
        }

        @Override
        public int getItemViewType(int position, Cursor cursor) {
            // getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no
            // setting_type column. The int read from it is the key registered in the constructor.
            return cursor.getInt(cursor.getColumnIndexOrThrow("setting_type"));
        }

        @Override
        public boolean supportsContextMenu() {
            // Context menus are off, which matches AbstractConversationSettingUserInput throwing
            // on both context-menu calls.
            return false;
        }

        @Override
        public boolean supportsMultiClick() {
            return false;
        }
    }


    /**
     * Shared base for the row adapters: it inflates a layout, optionally caches child views in a
     * ViewHolder tag, and maps the current cursor row to a ConversationSetting.
     */
    private static abstract class ConversationSettingRowAdapter
            implements IHeterogeneousRowAdapter {

        protected Conversation queryConversation(Context context, Cursor cursor) {
            ConversationSetting conversationSetting = ContentProviderModelUtils.fromCursor(cursor, ConversationSetting.class);
            throw new NotImplementedYetException();
        }

        protected ConversationSetting getConversationSetting(Cursor cursor) {
            // Each call builds a new ConversationSetting from whichever row the cursor is
            // positioned on.
            return ContentProviderModelUtils.fromCursor(cursor, ConversationSetting.class);
        }

        protected View newView(HeterogeneousListAdapter adapter, Context context, Cursor cursor, ViewGroup parent, int layoutId, int[] viewIds) {
            View retVal = LayoutInflater.from(context).inflate(layoutId, parent, false);
            // With null ids no ViewHolder is set as the tag, so only adapters that never read
            // getTag in bindView may pass null.
            if (viewIds != null) {
                retVal.setTag(new ViewHolder(retVal, viewIds));
            }
            return retVal;
        }

        protected void adaptViewText(ViewHolder viewHolder, int resId, String textValue) {
            // resId must be one of the ids the holder was built with, and that view must be a
            // TextView, or the cast fails.
            TextView textView = (TextView) viewHolder.findViewById(resId);
            textView.setText(textValue);
        }

        /**
         * TextView.setText(int) treats the value as a string resource id, so only resource ids may
         * be passed here, never a plain number such as a count.
         */
        protected void adaptViewText(ViewHolder viewHolder, int resId, int textValue) {
            TextView textView = (TextView) viewHolder.findViewById(resId);
            textView.setText(textValue);
        }
    }


    /**
     * Clicking the members-summary row opens the invitations screen for the conversation in that
     * row.
     */
    private static class MemberSummaryUserInput
            extends AbstractConversationSettingUserInput {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id, Cursor cursor) {
            Context context = view.getContext();
            // The full Conversation is looked up by the row's conversationId, because the intent
            // builder takes a Conversation rather than an id.
            Conversation conversation = getConversation(context, cursor);

            InvitationsForConversationActivity.InvitationsForConversationIntentBuilder intentBuilder =
                    new InvitationsForConversationActivity.InvitationsForConversationIntentBuilder();
            Intent intent = intentBuilder.buildIntent(context, conversation);

            context.startActivity(intent);
        }
    }


    /**
     * Adds a member through the contact picker: a broadcast receiver is registered before the
     * picker is started, and the picked contact comes back as a broadcast delivered to onIntent.
     * One instance is held by the observer for all clicks, so mReceiver persists between them.
     */
    private static class AddMemberUserInput
            extends AbstractConversationSettingUserInput
            implements GenericBroadcastReceiver.IListener {

        private ContactPickerActivity.ContactPickerIntentBuilder mContactPickerIntentBuilder =
                new ContactPickerActivity.ContactPickerIntentBuilder();
        private BroadcastReceiver mReceiver = null;

        private void unregisterReceiver(Context context) {

            // Setting the field to null after unregistering makes a second call a no-op, so the
            // same receiver is never unregistered twice.
            if (mReceiver != null) {
                context.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id, Cursor cursor) {
            Context context = view.getContext();
            Conversation conversation = getConversation(context, cursor);

            // Drops the receiver from an earlier click that never got a result, so at most one
            // receiver listens at a time.
            unregisterReceiver(context);
            mReceiver =
                    mContactPickerIntentBuilder.registerBroadcastReceiver(
                            context,
                            this);

            // The conversation id travels through the picker as a pass-through id and is read back
            // as passThroughIds[0] in onIntentContactPicked.
            Intent intent = mContactPickerIntentBuilder.buildIntent(
                    context,
                    new int[]{conversation.mConversationId});

            context.startActivity(intent);
        }

        @Override
        public void onIntent(Context context, Intent intent) {

            // Any other intent is ignored, and the receiver stays registered until a contact is
            // picked.
            if (mContactPickerIntentBuilder.isIntentContactPicked(intent)) {
                onIntentContactPicked(context, intent);
            }
        }

        private void onIntentContactPicked(Context context, Intent intent) {
            // Unregistering first ties each click to one handled pick.
            unregisterReceiver(context);

            Contact contact = mContactPickerIntentBuilder.getContact(intent);
            ContactMethod method = mContactPickerIntentBuilder.getContactMethod(intent);

            // A single invitation is built from the picked contact and contact method and placed
            // in a list of one.
            Invitation invitation =
                    new Invitation.Builder()
                            .withContact(contact)
                            .withMethod(method)
                            .build();

            ArrayList<Invitation> invitations = new ArrayList<>();
            invitations.add(invitation);

            PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
            int[] passThroughIds = mContactPickerIntentBuilder.getPassThroughIds(intent);
            // A null or empty array sends nothing. For example, a picker started with {42} returns
            // {42}, and conversation 42 is queried and invited to.
            if (passThroughIds != null &&  passThroughIds.length > 0) {

                int conversationId = passThroughIds[0];

                Conversation conversation = photoLibrary.queryConversationForConversationId(context, conversationId);

                photoLibrary.addInvitationToConversation(
                        context,
                        invitations,
                        conversation,
                        new Response.Listener<InvitationResponse[]>() {
                            @Override
                            public void onResponse(InvitationResponse[] response) {
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        }
                );

            }
        }
    }


    private static class LabelUserInput
            extends AbstractConversationSettingUserInput {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id, Cursor cursor) {
            // Unlike the other handlers, this one takes the id and current label straight from the
            // row and makes no PhotoLibrary query.
            Context context = view.getContext();
            ConversationSetting conversationSetting = getConversationSetting(cursor);

            EditConversationNameActivity.EditConversationNameIntentBuilder intentBuilder =
                    new EditConversationNameActivity.EditConversationNameIntentBuilder();

            Intent intent = intentBuilder.buildIntent(
                    context,
                    conversationSetting.mConversationId,
                    conversationSetting.mConversationLabel);

            context.startActivity(intent);
        }

    }


    /**
     * Base for the click handlers: every row that has a handler is clickable, and the context-menu
     * calls throw because the observer turns context menus off.
     */
    private static abstract class AbstractConversationSettingUserInput
            implements IHeterogeneousRowUserInput {

        @Override
        public boolean supportsClick() {
            return true;
        }

        @Override
        public void onCreateContextMenu(Activity activity, ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo, Cursor cursor) {
            throw new IllegalStateException("Not supported");
        }

        @Override
        public boolean onContextItemSelected(Activity activity, MenuItem item, Cursor cursor) {
            throw new IllegalStateException("Not supported");
        }

        protected ConversationSetting getConversationSetting(Cursor cursor) {
            return ContentProviderModelUtils.fromCursor(cursor, ConversationSetting.class);
        }

        protected Conversation getConversation(Context context, Cursor cursor) {
            ConversationSetting conversationSetting = getConversationSetting(cursor);
            PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
            // A fresh Conversation is looked up on each click, by the conversationId stored in the
            // clicked row.
            return photoLibrary.queryConversationForConversationId(context, conversationSetting.mConversationId);
        }
    }


    private static class RowAdapterMembersSummary
            extends ConversationSettingRowAdapter {

        /**
         * One id, so the ViewHolder caches only the summary TextView.
         */
        private int[] VIEW_IDS =  new int[] {
                R.id.row_conversation_setting_members_summary_text};

        @Override
        public View newView(HeterogeneousListAdapter adapter, Context context, Cursor cursor, ViewGroup parent) {
            return newView(adapter, context, cursor, parent, R.layout.row_conversation_setting_members_summary, VIEW_IDS);
        }

        @Override
        public void bindView(HeterogeneousListAdapter adapter, View view, Context context, Cursor cursor) {

            // The tag is the ViewHolder set in newView through the non-null VIEW_IDS.
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            ConversationSetting conversationSetting = getConversationSetting(cursor);
            String memberCountString = getMemberCountString(context, conversationSetting);
            adaptViewText(viewHolder, R.id.row_conversation_setting_members_summary_text, memberCountString);
        }

        private String getMemberCountString(Context context, ConversationSetting conversationSetting) {
            String retVal;
            // With mMemberCount 3, the multiple string is formatted with "3". With 1, or with 0 or
            // less, the single string is used and the count is not shown.
            if (conversationSetting.mMemberCount > 1) {
                retVal = context.getResources().getString(
                        R.string.row_conversation_setting_members_summary_multiple,
                        String.valueOf(conversationSetting.mMemberCount));
            } else {
                retVal = context.getResources().getString(
                        R.string.row_conversation_setting_members_summary_single);
            }
            return retVal;
        }
    }


    private static class RowAdapterAddMember
            extends ConversationSettingRowAdapter {

        @Override
        public View newView(HeterogeneousListAdapter adapter, Context context, Cursor cursor, ViewGroup parent) {
            // No ViewHolder is set because bindView reads nothing from this row's view.
            return LayoutInflater.from(context).inflate(R.layout.row_conversation_setting_add_member, parent, false);
        }

        @Override
        public void bindView(HeterogeneousListAdapter adapter, View view, Context context, Cursor cursor) {
            // nothing required
        }
    }


    private static class RowAdapterHeader
            extends ConversationSettingRowAdapter {

        private int[] VIEW_IDS =  new int[] {
                R.id.row_conversation_setting_header_text};

        @Override
        public View newView(HeterogeneousListAdapter adapter, Context context, Cursor cursor, ViewGroup parent) {
            return newView(adapter, context, cursor, parent, R.layout.row_conversation_setting_header, VIEW_IDS);
        }

        @Override
        public void bindView(HeterogeneousListAdapter adapter, View view, Context context, Cursor cursor) {

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // mHeaderTextResId is a string resource id, so the int overload of adaptViewText
            // resolves it.
            adaptViewText(viewHolder, R.id.row_conversation_setting_header_text, getConversationSetting(cursor).mHeaderTextResId);
        }
    }


    private static class RowAdapterAction
            extends ConversationSettingRowAdapter {

        /**
         * The button id is cached too, but bindView sets only the text view.
         */
        private int[] VIEW_IDS =  new int[] {
                R.id.row_conversation_setting_action_text,
                R.id.row_conversation_setting_action_button};

        @Override
        public View newView(HeterogeneousListAdapter adapter, Context context, Cursor cursor, ViewGroup parent) {
            return newView(adapter, context, cursor, parent, R.layout.row_conversation_setting_action, VIEW_IDS);
        }

        @Override
        public void bindView(HeterogeneousListAdapter adapter, View view, Context context, Cursor cursor) {

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            ConversationSetting conversationSetting = getConversationSetting(cursor);

            // The action text comes from the row's own mActionType, separately from the submit
            // button's label; any other value sets no text at all.
            switch (conversationSetting.mActionType) {

                case ConversationSetting.IActionType.LEAVE_GROUP:
                    bindViewLeaveGroup(viewHolder, context, conversationSetting);
                    break;

                case ConversationSetting.IActionType.CLOSE_GROUP:
                    bindViewCloseGroup(viewHolder, context, conversationSetting);
                    break;

                case ConversationSetting.IActionType.DELETE_GROUP:
                    bindViewDeleteGroup(viewHolder, context, conversationSetting);
                    break;
            }
        }

        private void bindViewCloseGroup(ViewHolder viewHolder, Context context, ConversationSetting conversationSetting) {
            adaptViewText(viewHolder, R.id.row_conversation_setting_action_text, R.string.row_conversation_setting_action_close_group);
        }

        private void bindViewDeleteGroup(ViewHolder viewHolder, Context context, ConversationSetting conversationSetting) {
            adaptViewText(viewHolder, R.id.row_conversation_setting_action_text, R.string.row_conversation_setting_action_delete_group);
        }

        private void bindViewLeaveGroup(ViewHolder viewHolder, Context context, ConversationSetting conversationSetting) {
            adaptViewText(viewHolder, R.id.row_conversation_setting_action_text, R.string.row_conversation_setting_action_leave_group);
        }
    }


    private static class RowAdapterLabel
            extends ConversationSettingRowAdapter {

        private int[] VIEW_IDS =  new int[] {
                R.id.row_conversation_setting_label_text};

        @Override
        public View newView(HeterogeneousListAdapter adapter, Context context, Cursor cursor, ViewGroup parent) {
            return newView(adapter, context, cursor, parent, R.layout.row_conversation_setting_label, VIEW_IDS);
        }

        @Override
        public void bindView(HeterogeneousListAdapter adapter, View view, Context context, Cursor cursor) {

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // The label is a String, so the String overload is used and the text is set as is.
            adaptViewText(viewHolder, R.id.row_conversation_setting_label_text, getConversationSetting(cursor).mConversationLabel);
        }
    }
}
