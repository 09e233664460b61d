/*
 * Turns an invitation state string into the localized text shown to the user, through a map from
 * each IStates value to a string resource id that the constructor fills.
 */
package io.heirloom.app.conversations;

import android.content.Context;

import io.heirloom.app.R;

import java.util.HashMap;

public class InvitationStateAdapter
{
    private HashMap<String, Integer> mDisplayStringForInvitationByState = new HashMap<String, Integer>();

    public InvitationStateAdapter()
    {
        mDisplayStringForInvitationByState.put(Invitation.IStates.PENDING, R.string.invitation_state_pending);
        mDisplayStringForInvitationByState.put(Invitation.IStates.ACCEPTED, R.string.invitation_state_accepted);
        mDisplayStringForInvitationByState.put(Invitation.IStates.SENDING, R.string.invitation_state_sending);
        mDisplayStringForInvitationByState.put(Invitation.IStates.SENT, R.string.invitation_state_sent);
        mDisplayStringForInvitationByState.put(Invitation.IStates.REJECTED, R.string.invitation_state_rejected);
        mDisplayStringForInvitationByState.put(Invitation.IStates.REVOKED, R.string.invitation_state_revoked);
        mDisplayStringForInvitationByState.put(Invitation.IStates.UNSUBSCRIBED, R.string.invitation_state_unsubscribed);
    }

    public String getVisibleState(Context context, String invitationState)
    {
        // Unknown states, null included, throw instead of producing blank text, so every IStates
        // value needs an entry in the map.
        if(!mDisplayStringForInvitationByState.containsKey(invitationState))
        {
            throw new IllegalArgumentException("Unsupported invitation state [" + invitationState + "]");
        }

        final int invitationStrResId = mDisplayStringForInvitationByState.get(invitationState);
        // The resource is resolved on each call through the given context, so the text follows
        // that context's current locale.
        return context.getString(invitationStrResId);
    }

    public String getVisibleState(Context context, Invitation invitation)
    {
        // Reads the invitation's mState; the same exception rule applies.
        return getVisibleState(context, invitation.mState);
    }
}
