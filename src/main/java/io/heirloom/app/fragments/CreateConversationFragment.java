/*
 * Screen for choosing contacts to invite and starting a conversation. The contact list is loaded
 * from the contacts content provider, sorted by priority descending, with pull-to-refresh off. The
 * invitations live in the CreateConversationConfig of the hosting CreateConversationActivity. This
 * fragment mirrors them into a RecipientsListLayout and enables the create button while at least
 * one exists. A ContactPickerController bound to the query field handles contact search. A
 * receiver for contact-picked broadcasts clears the query and refreshes the view. Only the query
 * text is saved across recreation.
 */
package io.heirloom.app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import io.heirloom.app.R;
import io.heirloom.app.activities.CreateConversationActivity;
import io.heirloom.app.common.GenericBroadcastReceiver;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.RecipientsListLayout;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.common.model.IBundleModel;
import io.heirloom.app.common.model.ILoaderIds;
import io.heirloom.app.contacts.ContactPickerActivity;
import io.heirloom.app.contacts.ContactPickerController;
import io.heirloom.app.contacts.ContactRowAdapter;
import io.heirloom.app.contacts.ContactUserInput;
import io.heirloom.app.contacts.ContactsContentProvider;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.conversations.CreateConversationConfig;
import io.heirloom.app.conversations.Invitation;
import io.heirloom.app.conversations.InvitationViewAdapter;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.PaginationConfig;

import java.util.ArrayList;

public class CreateConversationFragment
  extends HeterogeneousListFragment
  implements IBundleModel, GenericBroadcastReceiver.IListener, InvitationViewAdapter.OnInvitationRemoveIconClickListener,
  InvitationViewAdapter.OnInvitationNameClickListener
{
  private static final String LOG_TAG = CreateConversationFragment.class.getSimpleName();
  private static final boolean DEBUG = false;

  /**
   * The key has no separator: "CreateConversationFragmentQUERY_STRING".
   */
  private static class IBundleColumns {
    public final static String QUERY_STRING = CreateConversationFragment.class.getSimpleName() + "QUERY_STRING";
  }

  /**
   * Restored in fromBundle and applied to the query field in onStart; null shows as empty.
   */
  private String mQueryString                                             = null;
  private InvitationViewAdapter mInvitationViewAdapter                    = null;
  private ContactPickerController mContactPickerController                = null;
  private BroadcastReceiver mContactPickerReceiver                        = null;
  /**
   * One builder both registers the receiver and recognises contact-picked intents, so the two
   * always agree.
   */
  private final ContactPickerActivity.ContactPickerIntentBuilder mContactPickerIntentBuilder = new ContactPickerActivity.ContactPickerIntentBuilder();

  @Override
  public int getTitleResourceId()
  {
    return 0;
  }

  @Override
  protected Uri[] getUrisForProviderContentObserver()
  {
    return new Uri[] {
      ContactsContentProvider.buildContentUriContacts()
    };
  }

  @Override
  public QueryConfig getQueryConfig()
  {
    // Rows come from the contacts URI under the CONTACTS loader id, highest priority first.
    return new QueryConfig.Builder()
      .withLoaderId(ILoaderIds.CONTACTS)
      .withUri(ContactsContentProvider.buildContentUriContacts())
      .withSortOrder("priority DESC")
    .build();
  }

  @Override
  protected int getHeteroAdaptableViewResourceId()
  {
    return R.id.fragment_create_conversation_contact_picker_list;
  }

  @Override
  protected int getEmptyViewResourceId()
  {
    return R.id.fragment_create_conversation_contact_picker_empty;
  }

  @Override
  protected int getContentViewResourceId()
  {
    return R.layout.fragment_create_conversation;
  }

  @Override
  protected IHeterogeneousListObserver createHeterogeneousListObserver()
  {
    return new CreateConversationHeterogeneousListObserver(this);
  }

  @Override
  protected boolean supportsOptionsMenu()
  {
    return false;
  }

  @Override
  protected boolean supportsPullToRefresh()
  {
    return false;
  }

  @Override
  protected int getPullToRefreshContainerResourceId()
  {
    return 0;
  }

  @Override
  protected int[] getPullToRefreshChildrenResourceIds()
  {
    return new int[0];
  }

  @Override
  protected Uri getPullToRefreshDeleteUri()
  {
    return null;
  }

  @Override protected boolean isUserAuthenticationRequired()
  {
    return true;
  }

  @Override
  protected GsonRequest buildFetchRequestForPage(final PaginationConfig page, final ContentFetchedListener listener)
  {
    // Returns no request, so this fragment defines no network page fetch.
    return null;
  }

  @Override
  public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    // Only mQueryString is restored here; it reaches the field in onStart, once the view exists.
    if( savedInstanceState != null ) fromBundle(savedInstanceState);

    final View retVal = super.onCreateView(layoutInflater, container, savedInstanceState);
    final View createButton = retVal.findViewById(R.id.fragment_create_conversation_button);
    createButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        onCreateClicked();
      }
    });

    // This fragment is both the name-click and the remove-icon listener for the recipient views.
    mInvitationViewAdapter = new InvitationViewAdapter(this, this);
    final RecipientsListLayout recipientsListLayout =
      (RecipientsListLayout)retVal.findViewById(R.id.fragment_create_conversation_invitations_container);
    recipientsListLayout.setInvitationViewAdapter(mInvitationViewAdapter);
    final View recipientsChildCountView = retVal.findViewById(R.id.recipients_list_child_count_text);
    recipientsChildCountView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v)
      {
        onChildCountViewClicked();
      }
    });
    final View queryView = retVal.findViewById(R.id.fragment_create_conversation_invitation_query);
    queryView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v)
      {
        onQueryViewClicked();
      }
    });

    return retVal;
  }

  /**
   * Expanding the recipients list hides the keyboard; tapping the query field collapses the list
   * again.
   */
  private void onChildCountViewClicked()
  {
    final RecipientsListLayout recipientsListLayout =
      (RecipientsListLayout)getView().findViewById(R.id.fragment_create_conversation_invitations_container);
    recipientsListLayout.expand();
    hideSoftKeyBoard();
  }

  private void onQueryViewClicked()
  {
    final RecipientsListLayout recipientsListLayout =
      (RecipientsListLayout)getView().findViewById(R.id.fragment_create_conversation_invitations_container);
    recipientsListLayout.collapse();
  }

  @Override
  public void onSaveInstanceState(final Bundle saveInstanceState)
  {
    super.onSaveInstanceState(saveInstanceState);
    toBundle(saveInstanceState);
  }

  @Override
  public void onStart()
  {
    super.onStart();

    final EditText queryEditText = (EditText)getView().findViewById(R.id.fragment_create_conversation_invitation_query);
    // The controller is built once per fragment instance on the first start, bound to the query
    // field, and kept until onDestroy.
    if( mContactPickerController == null ) {
      mContactPickerController = new ContactPickerController.Builder()
        .withContext(getActivity())
        .withQueryEditText(queryEditText)
      .build();
    }
    // The saved query text is put back after the controller exists.
    queryEditText.setText(mQueryString);

    adaptView(getActivity());

    // Registered on start but unregistered only in onDestroy; the guard in registerReceiver stops
    // a second registration on later starts.
    registerReceiver();
  }

  @Override
  public void onDestroy()
  {
    if( mContactPickerController != null ) {
      mContactPickerController.destroy();
      mContactPickerController = null;
    }

    unregisterReceiver();

    super.onDestroy();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Relies on onStart having built the controller; forceLoader then reloads the contact rows.
    mContactPickerController.refresh(getActivity());
    forceLoader();
  }

  @Override
  public void onScrollStateChanged(final int position)
  {
    hideSoftKeyBoard();
  }

  @Override
  public void onIntent(Context context, Intent intent)
  {
    // Only contact-picked intents are handled; any other broadcast is ignored.
    if( mContactPickerIntentBuilder.isIntentContactPicked(intent) ) {
      onIntentContactPicked(context, intent);
    }
  }

  @Override
  public void onInvitationNameClicked(final Context context, final Invitation invitation)
  {
    // The toggled value is computed before resetInvitationSelectionStates, which may change this
    // invitation's flag too. Example: clicking a selected invitation leaves it unselected;
    // clicking an unselected one sets it selected.
    final boolean selected                    = !invitation.mIsSelected;
    final CreateConversationConfig config = getCreateConversationConfig();
    config.resetInvitationSelectionStates();
    invitation.mIsSelected = selected;

    adaptView(context);
  }

  @Override
  public void onInvitationRemoveIconClicked(final Context context, final Invitation invitation)
  {
    // The config is the single source of invitations; adaptView rebuilds the recipient list and
    // button state from it.
    final CreateConversationConfig config = getCreateConversationConfig();
    config.removeInvitation(invitation);

    adaptView(context);
  }

  private void clearQueryString()
  {
    mQueryString = null;
    final EditText queryEditText = (EditText)getView().findViewById(R.id.fragment_create_conversation_invitation_query);
    queryEditText.setText(mQueryString);
  }

  private void onIntentContactPicked(final Context context, final Intent intent)
  {
    // The picked contact is not read here; the view is refreshed from the config and the query
    // cleared.
    clearQueryString();

    adaptView(context);
  }

  private void registerReceiver()
  {
    if( mContactPickerReceiver == null ) {
      final Context context = getActivity();
      if( context != null ) {
        mContactPickerReceiver = mContactPickerIntentBuilder.registerBroadcastReceiver(context, this);
      }
    }
  }

  private void unregisterReceiver()
  {
    // Unregistering needs a Context, and the field is cleared only after unregisterReceiver has
    // run.
    if( mContactPickerReceiver != null ) {
      final Context context = getActivity();
      if( context != null ) {
        context.unregisterReceiver(mContactPickerReceiver);
        mContactPickerReceiver = null;
      }
    }
  }

  /**
   * The invitation list is refreshed before the create button, both from one config lookup.
   */
  private void adaptView(final Context context)
  {
    final CreateConversationConfig config = getCreateConversationConfig();
    adaptInvitations(context, config);
    adaptCreateButton(context, config);
  }

  private void adaptCreateButton(final Context context, final CreateConversationConfig config)
  {
    // The button depends only on invitations existing, not on the query text.
    final boolean canCreate = config.hasInvitations();

    final View createButton = getView().findViewById(R.id.fragment_create_conversation_button);
    createButton.setEnabled(canCreate);
  }

  private void onCreateClicked()
  {
    final View rootView = getView();
    final Context context = rootView.getContext();

    // Only the config's default name goes into the new Conversation; the broadcast carries that
    // conversation.
    final String conversationName = getCreateConversationConfig().getDefaultName();
    final Conversation conversation = new Conversation.Builder()
      .withName(conversationName)
    .build();

    final CreateConversationActivity.CreateConversationIntentBuilder intentBuilder = new CreateConversationActivity.CreateConversationIntentBuilder();
    final Intent intent = intentBuilder.buildIntentCreateConversation(conversation);
    context.sendBroadcast(intent);
  }

  private void adaptInvitations(final Context context, final CreateConversationConfig config)
  {
    final RecipientsListLayout invitationsContainer =
      (RecipientsListLayout)getView().findViewById(R.id.fragment_create_conversation_invitations_container);
    // Throws if the layout has no invitations container, instead of failing later on a null view.
    if( invitationsContainer == null ) {
      throw new IllegalStateException("Could not find container for invitations");
    }

    // A new list of the config's invitations is handed over, so changes to that list do not alter
    // the config's own storage.
    final ArrayList<Invitation> invitations = cloneInvitations();
    invitationsContainer.setInvitations(getActivity(), invitations);
  }

  /**
   * Throws IllegalStateException when the host is not a CreateConversationActivity or has no
   * config, so callers get a non-null config.
   */
  private CreateConversationConfig getCreateConversationConfig()
  {
    CreateConversationConfig retVal = null;
    final CreateConversationActivity createConversationActivity = CreateConversationActivity.from(getActivity());
    if( createConversationActivity != null ) {
      retVal = createConversationActivity.getConversationConfig();
    }

    if( retVal == null ) {
      throw new IllegalStateException("could not find config");
    }

    return retVal;
  }

  private ArrayList<Invitation> cloneInvitations()
  {
    final ArrayList<Invitation> retVal = new ArrayList<Invitation>();
    final CreateConversationConfig config = getCreateConversationConfig();
    if( config != null ) {
      for(int i = 0; i < config.getNumberOfInvitations(); i++) {
        retVal.add(config.getInvitation(i));
      }
    }

    return retVal;
  }

  @Override
  public void toBundle(final Bundle bundle)
  {
    // Reads the live query text, so this needs the fragment's view; mQueryString is refreshed as a
    // side effect.
    final EditText queryEditText = (EditText)getView().findViewById(R.id.fragment_create_conversation_invitation_query);
    mQueryString = queryEditText.getText().toString();

    bundle.putString(IBundleColumns.QUERY_STRING, mQueryString);
  }

  @Override
  public void fromBundle(final Bundle bundle)
  {
    mQueryString = bundle.getString(IBundleColumns.QUERY_STRING);
  }

  /**
   * A single view type with one contact row adapter and one ContactUserInput; context menus and
   * multi-click are both off.
   */
  private static class CreateConversationHeterogeneousListObserver extends AbstractHeterogeneousListObserver
  {

    public CreateConversationHeterogeneousListObserver(final CreateConversationFragment fragment)
    {
      final  ContactRowAdapter contactRowAdapter
        = new  ContactRowAdapter.Builder()
        .build();
      addRowAdapter(0, contactRowAdapter);
      addUserInput(0, new ContactUserInput(null));
    }

    @Override public int getItemViewType(final int position, final Cursor _cursor)
    {
      return 0;
    }

    @Override public boolean supportsContextMenu()
    {
      return false;
    }

    @Override public boolean supportsMultiClick()
    {
      return false;
    }
  }

}
