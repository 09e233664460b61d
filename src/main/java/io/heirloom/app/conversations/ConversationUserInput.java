/*
 * Handles taps, long-press menus, confirmations and broadcasts for conversation rows in a list. A
 * tap opens the conversation screen. The context menu offers add photos, add album and add
 * message, each of which opens a composer. Leave and close requests go through a confirmation
 * dialog when the dialog says it should show, and otherwise run at once. When the dialog is
 * accepted, the action stored on it picks leave or close, and the listeners stored on it are
 * reused. A picked-contact broadcast becomes one invitation sent to the conversation named by the
 * first pass-through id.
 */
package io.heirloom.app.conversations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.BaseActivity;
import io.heirloom.app.activities.ConversationActivity;
import io.heirloom.app.activities.CreateAlbumPostActivity;
import io.heirloom.app.activities.CreatePostActivity;
import io.heirloom.app.common.GenericBroadcastReceiver;
import io.heirloom.app.common.hetero.IHeterogeneousRowUserInput;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.common.model.IContentProviderModel;
import io.heirloom.app.contacts.Contact;
import io.heirloom.app.contacts.ContactMethod;
import io.heirloom.app.contacts.ContactPickerActivity;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.dialogs.ConfirmActionDialog;
import io.heirloom.app.dialogs.ConfirmActionOnConversationDialog;
import io.heirloom.app.menus.IMenuAdaptable;
import io.heirloom.app.menus.MenuAdapter;
import io.heirloom.app.net.response.EmptyResponse;
import io.heirloom.app.net.response.InvitationResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ConversationUserInput
implements IHeterogeneousRowUserInput, GenericBroadcastReceiver.IListener,
		ConfirmActionDialog.IObserver {
	private static final boolean DEBUG = false;
	private static final String LOG_TAG = ConversationUserInput.class.getSimpleName();
	/**
	 * One stateless adaptable is shared by every context menu this object builds.
	 */
	private ConversationMenuAdaptable mConversationMenuAdaptable = new ConversationMenuAdaptable();
	
	/**
	 * Serves both to recognise picked-contact intents and to read the ids, contact and contact
	 * method out of them.
	 */
	private ContactPickerActivity.ContactPickerIntentBuilder mContactPickerIntentBuilder = new ContactPickerActivity.ContactPickerIntentBuilder();
	/**
	 * Unregistered from the given context and cleared as soon as a picked-contact intent is
	 * handled.
	 */
	private GenericBroadcastReceiver mContactPickerReceiver = null;
	/**
	 * Holds the confirmation dialog while it is on screen; set only when a dialog is actually
	 * shown, and cleared on dismiss or accept.
	 */
	private ConfirmActionOnConversationDialog mConfirmConversationActionDialog = null;

	public ConversationUserInput() {
	}

	/**
	 * Always reports clicks as supported.
	 */
	@Override
	public boolean supportsClick() {
		return true;
	}

	/**
	 * Builds the conversation model from the cursor's current row and starts the conversation
	 * screen through the BaseActivity resolved from the view's context.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id, Cursor cursor) {
		Context context = view.getContext();
		Conversation conversation = ContentProviderModelUtils.fromCursor(cursor, Conversation.class);
		
		ConversationActivity.IntentBuilder intentBuilder = new ConversationActivity.IntentBuilder();
		Intent intent = intentBuilder.buildIntent(context, conversation);
		BaseActivity activity = BaseActivity.from(context);
		activity.startActivity(intent);
	}

	/**
	 * After inflating the menu, MenuAdapter asks mConversationMenuAdaptable about each item; false
	 * and null mean no multi-selection is in play.
	 */
	@Override
	public void onCreateContextMenu(Activity activity, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Cursor cursor) {
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.conversation_context, menu);
		
		Conversation conversation = ContentProviderModelUtils.fromCursor(cursor, Conversation.class);
		MenuAdapter adapter = new MenuAdapter();
		adapter.adaptMenu(activity, menu, mConversationMenuAdaptable, conversation, false, null);
	}

	/**
	 * Any item id other than the three add actions leaves retVal false, reporting the selection as
	 * not handled here.
	 */
	@Override
	public boolean onContextItemSelected(Activity activity, MenuItem item, Cursor cursor) {
		boolean retVal = false;
		int menuItemResId = item.getItemId();
		Conversation conversation = ContentProviderModelUtils.fromCursor(cursor, Conversation.class);
		switch (menuItemResId) {
		case R.id.action_add_photos:
			retVal = onContextItemSelectedAddPhotos(activity, conversation);
			break;
		case R.id.action_add_album:
			retVal = onContextItemSelectedAddAlbum(activity, conversation);
			break;
		case R.id.action_add_message:
			retVal = onContextItemSelectedAddMessage(activity, conversation);
			break;
		}
		return retVal;
	}

	/**
	 * The single conversation is wrapped in a list because both the dialog and leaveConversations
	 * work on collections. When the dialog declines to show, the leave runs immediately with the
	 * same listeners the dialog would have kept.
	 */
	public void showConfirmationDialogForLeave(Context context, Conversation conversation, Response.Listener<EmptyResponse> responseListener, Response.ErrorListener errorListener) {
		ArrayList<Conversation> targetObjects = new ArrayList<Conversation>();
		targetObjects.add(conversation);
		ConfirmActionOnConversationDialog dialog = new ConfirmActionOnConversationDialog(context, targetObjects, this, ConfirmActionOnConversationDialog.ACTION_LEAVE, responseListener, errorListener);
		if (dialog.shouldShow()) {
			mConfirmConversationActionDialog = dialog;
			dialog.show();
		} else {
			leaveConversations(context, targetObjects, responseListener, errorListener);
		}
	}
	
	/**
	 * Mirrors the leave path, but passes ACTION_CLOSE so that acceptance later routes to
	 * closeConversations.
	 */
	public void showConfirmationDialogForClose(Context context, Conversation conversation, Response.Listener<EmptyResponse> responseListener, Response.ErrorListener errorListener) {

		ArrayList<Conversation> targetObjects = new ArrayList<Conversation>();
		targetObjects.add(conversation);
		ConfirmActionOnConversationDialog dialog = new ConfirmActionOnConversationDialog(context, targetObjects, this, ConfirmActionOnConversationDialog.ACTION_CLOSE, responseListener, errorListener);
		if (dialog.shouldShow()) {
			mConfirmConversationActionDialog = dialog;
			dialog.show();
		} else {
			closeConversations(context, targetObjects, responseListener, errorListener);
		}
	}

	/**
	 * Sends one leave request per conversation and passes the same listener pair to every request;
	 * an empty collection sends nothing.
	 */
	private void leaveConversations(Context context, Collection<Conversation> targetObjects, Response.Listener<EmptyResponse> responseListener, Response.ErrorListener errorListener) {
		PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
		Iterator<Conversation> iterator = targetObjects.iterator();
		while (iterator.hasNext()) {
			Conversation conversation = iterator.next();
			photoLibrary.leaveConversation(context, conversation, responseListener, errorListener);
		}
	}

	/**
	 * Sends one close request per conversation with the shared listener pair; an empty collection
	 * sends nothing.
	 */
	private void closeConversations(Context context, Collection<Conversation> targetObjects, Response.Listener<EmptyResponse> responseListener, Response.ErrorListener errorListener) {
		PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
		Iterator<Conversation> iterator = targetObjects.iterator();
		while (iterator.hasNext()) {
			Conversation conversation = iterator.next();
			photoLibrary.closeConversation(context, conversation, responseListener, errorListener);
		}
	}
	
	//--------------------------------------------------------------------------
	// Context Menu Item Methods
	//--------------------------------------------------------------------------
	private boolean onContextItemSelectedAddMessage(Activity activity, Conversation conversation) {
		// Opens the post composer in message mode for this conversation and always reports the
		// item as handled.
		CreatePostActivity.CreatePostIntentBuilder intentBuilder = new CreatePostActivity.CreatePostIntentBuilder();
		Intent intent = intentBuilder.buildIntentForShowMessage(activity, conversation);
		activity.startActivity(intent);
		return true;
	}

	/**
	 * Photos mode of the same composer; the third argument is passed as null.
	 */
	private boolean onContextItemSelectedAddPhotos(Activity activity, Conversation conversation) {
		CreatePostActivity.CreatePostIntentBuilder intentBuilder = new CreatePostActivity.CreatePostIntentBuilder();
		Intent intent = intentBuilder.buildIntentForShowPhotos(activity, conversation, null);
		activity.startActivity(intent);
		return true;
	}
    
	/**
	 * Opens the album composer for the conversation, with null and 0 as the remaining arguments.
	 */
	private boolean onContextItemSelectedAddAlbum(Activity activity, Conversation conversation) {
		CreateAlbumPostActivity.CreateAlbumPostIntentBuilder intentBuilder = new CreateAlbumPostActivity.CreateAlbumPostIntentBuilder();
		Intent intent = intentBuilder.buildIntent(activity, conversation, null, 0);
		activity.startActivity(intent);
		return true;
	}

	/**
	 * Only picked-contact intents are acted on; any other broadcast is ignored.
	 */
	@Override
	public void onIntent(Context context, Intent intent) {
		if (mContactPickerIntentBuilder.isIntentContactPicked(intent)) {
			onContactInvitedToConversation(context, intent);
		}
		
	}

	/**
	 * The receiver is dropped before the intent is read. A missing pass-through id array, contact
	 * or contact method each throws IllegalStateException before any request is made.
	 */
	private void onContactInvitedToConversation(Context context, Intent intent) {
		if (mContactPickerReceiver != null) {
			context.unregisterReceiver(mContactPickerReceiver);
		}
		mContactPickerReceiver = null;
		
		int[] passThroughIds = mContactPickerIntentBuilder.getPassThroughIds(intent);
		if (passThroughIds == null) {
			throw new IllegalStateException("Invalid passThroughIds");
		}
		Contact contact = mContactPickerIntentBuilder.getContact(intent);
		if (contact == null) {
			throw new IllegalStateException("Invalid contact");
		}
		ContactMethod contactMethod = mContactPickerIntentBuilder.getContactMethod(intent);
		if (contactMethod == null) {
			throw new IllegalStateException("Invalid contact Method");
		}
		// Each pick yields exactly one invitation, built from the picked contact and the chosen
		// method.
		Invitation invitation = new Invitation.Builder()
			.withContact(contact)
			.withMethod(contactMethod)
			.build();
		ArrayList<Invitation> invitations = new ArrayList<Invitation>();
		invitations.add(invitation);
		
		PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
		// passThroughIds[0] is taken as the conversation id, so an empty array throws
		// ArrayIndexOutOfBoundsException here.
		Conversation conversation = photoLibrary.queryConversationForConversationId(context, passThroughIds[0]);
		// Both callbacks have empty bodies, so the outcome of the invitation request is not acted
		// on in this class.
		Response.Listener<InvitationResponse[]> responseListener = new Response.Listener<InvitationResponse[]>() {
			@Override
			public void onResponse(InvitationResponse[] response) {
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};
		
		photoLibrary.addInvitationToConversation(context, invitations, conversation, responseListener, errorListener);
	}

	/**
	 * Dismissal only forgets the pending dialog; no leave or close request is sent.
	 */
	@Override
	public void onConfirmActionDialogDismiss(Context context, ConfirmActionDialog dialog) {
		mConfirmConversationActionDialog = null;
	}

	/**
	 * The dialog is cast to ConfirmActionOnConversationDialog, so any other dialog type fails with
	 * ClassCastException. The listeners come from the dialog, so the caller's callbacks are the
	 * same as on the direct path.
	 */
	@Override
	public void onConfirmActionDialogAccept(Context context, ConfirmActionDialog dialog, Collection targetObjects) {
		mConfirmConversationActionDialog = null;
		
		ConfirmActionOnConversationDialog conversationDialog = (ConfirmActionOnConversationDialog) dialog;
		
		// Any other action throws.
		int action = conversationDialog.getAction();
		switch (action) {
		case ConfirmActionOnConversationDialog.ACTION_LEAVE:
			leaveConversations(context, targetObjects, conversationDialog.getResponseListener(), conversationDialog.getErrorListener());
			break;
		case ConfirmActionOnConversationDialog.ACTION_CLOSE:
			closeConversations(context, targetObjects, conversationDialog.getResponseListener(), conversationDialog.getErrorListener());
			break;
		default:
			throw new IllegalStateException("Invalid action [" + action + "]");
		}
	}
	
	/**
	 * Disables the three add actions for a closed conversation and enables every other item.
	 */
	private static class ConversationMenuAdaptable implements IMenuAdaptable {

		@Override
		public boolean isMenuItemEnabled(Context context, int menuItemResId, IContentProviderModel object,
				boolean multiClickEnabled, Collection<Long> multiClickIds) {
			// Accepts only Conversation or a subclass; a null object fails earlier with
			// NullPointerException at getClass.
			if (!(Conversation.class.isAssignableFrom(object.getClass()))) {
				throw new IllegalArgumentException("Not a conversation");
			}
			Conversation conversation = (Conversation) object;
			boolean retVal = true;
			
			switch (menuItemResId) {
			case R.id.action_add_photos:
			case R.id.action_add_album:
			case R.id.action_add_message:
				// Example: with mIsClosed true, action_add_album yields false, and because
				// visibility delegates to this method, the item is also reported invisible.
				if (conversation.mIsClosed) {
					retVal = false;
				}
				break;
			default:
				retVal = true;
			}
			return retVal;
		}
		
		@Override
		public boolean isMenuItemVisible(Context context, int menuItemResId, IContentProviderModel object,
				boolean multiClickEnabled, Collection<Long> multiClickIds) {
			// Visibility always equals enablement, so an item is never visible while disabled.
			return isMenuItemEnabled(context, menuItemResId, object, multiClickEnabled, multiClickIds);
		}
		
	}

}
