/*
 * Collects the conversation and ordered invitations for creating a conversation, and writes them
 * to or reads them from an Android Bundle. Each invitation's keys are namespaced by its list
 * index, and the invitation count is stored alongside them so that reading knows how many to
 * rebuild. A default conversation name is joined from the invitees' first names.
 */
package io.heirloom.app.conversations;

import android.os.Bundle;

import io.heirloom.app.common.StringJoiner;
import io.heirloom.app.common.model.IBundleModel;
import io.heirloom.app.content.Conversation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class CreateConversationConfig implements IBundleModel {
	private static final boolean DEBUG = false;
	private static final String LOG_TAG = CreateConversationConfig.class.getSimpleName();
	/**
	 * Stays null until set or restored; while null, getName returns null and toBundle writes no
	 * conversation fields.
	 */
	private Conversation mConversation = null;
	/**
	 * List order fixes the index used in each invitation's bundle keys.
	 */
	private ArrayList<Invitation> mInvitations = new ArrayList<Invitation>();
	
	public CreateConversationConfig() {
		
	}
	
	//--------------------------------------------------------------------------
	// Accessor Methods
	//--------------------------------------------------------------------------
	public void setConversation(Conversation conversation) {
		if (conversation == null) {
			throw new IllegalArgumentException("conversation");
		}
		mConversation = conversation;
	}
	
	/**
	 * Stores the caller's list itself, so later changes through either reference are shared.
	 */
	public void setInvitations(ArrayList<Invitation> invitations){
		mInvitations = invitations;
	}
	
	/**
	 * Returns defValue only while no conversation has been set or restored.
	 */
	public Conversation getConversation(Conversation defValue) {
		return (mConversation != null) ? mConversation : defValue;
	}
	
	public void addInvitation(Invitation invitation) {
		if (invitation == null) {
			throw new IllegalArgumentException("invitation");
		}
		mInvitations.add(invitation);
	}

	/**
	 * ArrayList.remove(Object) drops the first element equal to the argument; an absent invitation
	 * leaves the list unchanged.
	 */
	public void removeInvitation(Invitation invitation) {
		if (invitation == null) {
			throw new IllegalArgumentException("invitation");
		}
		mInvitations.remove(invitation);
	}

	/**
	 * An out-of-range index raises IllegalArgumentException rather than the list's own
	 * IndexOutOfBoundsException.
	 */
	public Invitation getInvitation(int index) {
		if ((index < 0) || (index >= mInvitations.size())) {
			throw new IllegalArgumentException("index");
		}
		return mInvitations.get(index);
	}
	
	public int getNumberOfInvitations() {
		int retVal = mInvitations.size();
		return retVal;
	}
	
	public boolean hasInvitations() {
		boolean retVal = (mInvitations.size() > 0);
		return retVal;
	}
	
	public String getName() {
		String retVal = (mConversation != null) ? mConversation.mName : null;
		return retVal;
	}
	
	/**
	 * Recomputed on every call from the invitees' first names, using a comma-and-space separator
	 * with "and" enabled.
	 */
	public String getDefaultName() {
		ConversationNameFromInvitationsTextAdapter textAdapter = new ConversationNameFromInvitationsTextAdapter();
		String retVal = textAdapter.getName(mInvitations);
		return retVal;
	}
	
	/**
	 * Clears mIsSelected on every invitation; the list itself is not changed.
	 */
	public void resetInvitationSelectionStates() {
		Iterator<Invitation> iterator = mInvitations.iterator();
		while (iterator.hasNext()) {
			Invitation invitation = iterator.next();
			invitation.mIsSelected = false;
		}
	}

	//--------------------------------------------------------------------------
	// Private Methods
	//--------------------------------------------------------------------------
	private String createInvitationPrefix(int index) {
		// Example: index 2 gives PREFIX + "INVITATION_INDEX_2".
		String retVal = IBundleColumns.INVITATION_INDEX + index;
		return retVal;
	}

	@Override
	public void toBundle(Bundle bundle) {
		if (mConversation != null) {
			mConversation.toBundle(bundle);
		}
		// The count is always written, even when it is 0, so fromBundle reads back the exact
		// number of invitations.
		bundle.putInt(IBundleColumns.NUMBER_OF_INVITATIONS, mInvitations.size());
		for (int i = 0; i < mInvitations.size(); i++) {
			Invitation invitation = mInvitations.get(i);
			invitation.toBundle(bundle, createInvitationPrefix(i));
		}
	}
	
	@Override
	public void fromBundle(Bundle bundle) {
		// A fresh Conversation is always created and filled from the bundle, so after a restore
		// mConversation is never null.
		mConversation = new Conversation();
		mConversation.fromBundle(bundle);
		mInvitations.clear();
		// A bundle without the count reads as 0, leaving the invitation list empty.
		int numberOfInvitations = bundle.getInt(IBundleColumns.NUMBER_OF_INVITATIONS, 0);
		for (int i = 0; i < numberOfInvitations; i++) {
			Invitation invitation = new Invitation();
			invitation.fromBundle(bundle, createInvitationPrefix(i));
			mInvitations.add(invitation);
		}
	}

	private interface IBundleColumns {
		/**
		 * The class's canonical name prefixes every key so these entries stay apart from the other
		 * keys in the same bundle.
		 */
		public static final String PREFIX = CreateConversationConfig.class.getCanonicalName();
		public static final String NUMBER_OF_INVITATIONS = PREFIX + "NUMBER_OF_INVITATIONS";
		public static final String INVITATION_INDEX = PREFIX + "INVITATION_INDEX_";
	}
	
	private static class ConversationNameFromInvitationsTextAdapter {
		public ConversationNameFromInvitationsTextAdapter() {
		}
		
		public String getName(Collection<Invitation> invitations) {
			StringJoiner stringJoiner = new StringJoiner()
				.withCommaAndSpaceSeparator()
				.withAnd();
			
			String retVal = null;
			Iterator<Invitation> iterator = invitations.iterator();
			while (iterator.hasNext()) {
				Invitation invitation = iterator.next();
				
				String name = invitation.getContactFirstName();
				stringJoiner.append(name);
			}
			retVal = stringJoiner.join();
			return retVal;
		}
	}
	
}
