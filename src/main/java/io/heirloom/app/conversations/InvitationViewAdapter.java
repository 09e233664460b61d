/*
 * Inflates and binds the row view for one invitation, and routes taps on its name and remove icon
 * to two caller-supplied listeners. newView creates the row, and bindView fills it. The selection
 * flag decides the name colour, the row background and whether the remove icon shows. Listeners
 * are held only through weak references, and each row's click handlers reach them through a weak
 * reference to this adapter. A tap therefore does nothing once the listener or the adapter has
 * been garbage collected, so callers must hold their own strong references.
 */
package io.heirloom.app.conversations;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.heirloom.app.R;

import java.lang.ref.WeakReference;

public class InvitationViewAdapter
{
    /**
     * Set to true to log name and colour binding.
     */
    private static boolean DEBUG = false;
    private static String LOG_TAG = InvitationViewAdapter.class.getSimpleName();

    /**
     * Held weakly, so this adapter does not keep the listeners alive.
     */
    private WeakReference<OnInvitationNameClickListener> mNameClickListenerRef = null;
    private WeakReference<OnInvitationRemoveIconClickListener> mRemoveIconClickListenerRef = null;

    public InvitationViewAdapter(OnInvitationNameClickListener nameClickListener,
                                 OnInvitationRemoveIconClickListener removeIconClickListener)
    {
        // Both listeners are required here, even though later lookups tolerate a collected
        // listener.
        if(nameClickListener == null)
        {
            throw new IllegalArgumentException("nameClickListener");
        }

        if(removeIconClickListener == null)
        {
            throw new IllegalArgumentException("removeIconClickListener");
        }

        mNameClickListenerRef = new WeakReference<OnInvitationNameClickListener>(nameClickListener);
        mRemoveIconClickListenerRef = new WeakReference<OnInvitationRemoveIconClickListener>(removeIconClickListener);
    }

    public View newView(Context context, ViewGroup parent, boolean attachToRoot)
    {
        if(context == null)
        {
            throw new IllegalArgumentException("context");
        }

        if(parent == null)
        {
            throw new IllegalArgumentException("parent");
        }

        // attachToRoot is passed straight to the inflater. With true, the row is added to parent
        // and parent is returned; with false, parent only supplies layout parameters and the row
        // itself is returned.
        View retVal = LayoutInflater.from(context).inflate(R.layout.invitation, parent, attachToRoot);
        return retVal;
    }

    public void bindView(Context context, View row, Invitation invitation)
    {
        if(context == null)
        {
            throw new IllegalArgumentException("context");
        }

        if(row == null)
        {
            throw new IllegalArgumentException("view");
        }

        if(invitation == null)
        {
            throw new IllegalArgumentException("invitation");
        }

        // The row must come from newView, since the binders look up the name and remove-icon views
        // by id. Each bind rewrites text, colour, background and icon visibility, so a reused row
        // shows its new invitation.
        bindViewName(context, row, invitation);
        bindViewBackground(row, invitation);
        bindViewRemoveIcon(row, invitation);
    }

    private void bindViewName(Context context, View row, Invitation invitation)
    {
        if(DEBUG)
        {
            Log.d(LOG_TAG, "bindViewName: " + invitation.mToName);
        }

        TextView nameTextView = (TextView)row.findViewById(R.id.invitation_name);
        nameTextView.setText(invitation.mToName);

        // A click handler is attached only while the listener is still reachable. The handler
        // captures this invitation, so a reused row must be rebound to point at its new item.
        final OnInvitationNameClickListener listener = mNameClickListenerRef.get();
        if(listener != null)
        {
            nameTextView.setOnClickListener(new InvitationNameClickListenerAdapter(this, invitation));
        }

        bindViewNameTextColor(context, nameTextView, invitation);
    }

    private void bindViewNameTextColor(Context context, TextView nameTextView, Invitation invitation)
    {
        // Selected invitations use the selected text colour; all others use the normal one.
        final int colorId = (invitation.mIsSelected
                             ? R.color.invitation_name_text_selected
                             : R.color.invitation_name_text);
        final int color = context.getResources().getColor(colorId);
        nameTextView.setTextColor(color);

        if(DEBUG)
        {
            Log.d(LOG_TAG, "bindViewNameTextColor: " + color);
        }
    }

    private void bindViewBackground(View row, Invitation invitation)
    {
        // The background follows the same selection flag as the text colour.
        final int drawableResId = (invitation.mIsSelected
                                   ? R.drawable.invitation_background_selected
                                   : R.drawable.invitation_background);
        row.setBackgroundResource(drawableResId);
    }

    private void bindViewRemoveIcon(View row, Invitation invitation)
    {
        // GONE rather than INVISIBLE, so an unselected row reserves no space for the icon.
        final int visibility = (invitation.mIsSelected ? View.VISIBLE : View.GONE);
        View removeIconView = row.findViewById(R.id.invitation_remove_icon);
        removeIconView.setVisibility(visibility);

        OnInvitationRemoveIconClickListener listener = mRemoveIconClickListenerRef.get();
        if(listener != null)
        {
            removeIconView.setOnClickListener(new InvitationRemoveIconListenerAdapter(this, invitation));
        }
    }

    /**
     * The listener is looked up again at click time because it may have been collected since
     * binding.
     */
    private void onInvitationNameClicked(final Context context, Invitation invitation)
    {
        OnInvitationNameClickListener listener = mNameClickListenerRef.get();
        if(listener != null)
        {
            listener.onInvitationNameClicked(context, invitation);
        }
    }

    private void onInvitationRemoveIconClicked(final Context context, Invitation invitation)
    {
        OnInvitationRemoveIconClickListener listener = mRemoveIconClickListenerRef.get();
        if(listener != null)
        {
            listener.onInvitationRemoveIconClicked(context, invitation);
        }
    }

    /**
     * A static nested class, so it holds no implicit reference to the adapter. It keeps the
     * adapter weakly and the bound invitation strongly.
     */
    private static class InvitationNameClickListenerAdapter implements View.OnClickListener
    {
        private WeakReference<InvitationViewAdapter> mAdapterRef = null;
        private Invitation mInvitation = null;

        public InvitationNameClickListenerAdapter(InvitationViewAdapter adapter, Invitation invitation)
        {
            mAdapterRef = new WeakReference<InvitationViewAdapter>(adapter);
            mInvitation = invitation;
        }

        @Override
        public void onClick(View view)
        {
            InvitationViewAdapter adapter = mAdapterRef.get();
            if(adapter != null)
            {
                // The tapped view's own context is passed on, not the context used at bind time.
                adapter.onInvitationNameClicked(view.getContext(), mInvitation);
            }
        }
    }

    /**
     * Same pattern as the name handler, for the remove icon.
     */
    private static class InvitationRemoveIconListenerAdapter implements View.OnClickListener
    {
        private WeakReference<InvitationViewAdapter> mAdapterRef = null;
        private Invitation mInvitation = null;

        public InvitationRemoveIconListenerAdapter(InvitationViewAdapter adapter, Invitation invitation)
        {
            mAdapterRef = new WeakReference<InvitationViewAdapter>(adapter);
            mInvitation = invitation;
        }

        @Override
        public void onClick(View view)
        {
            InvitationViewAdapter adapter = mAdapterRef.get();
            if(adapter != null)
            {
                adapter.onInvitationRemoveIconClicked(view.getContext(), mInvitation);
            }
        }
    }

    /**
     * Implemented by the caller to react to a tap on an invitation's name.
     */
    public static interface OnInvitationNameClickListener
    {
        void onInvitationNameClicked(final Context context, Invitation invitation);
    }

    /**
     * Implemented by the caller to react to a tap on a selected invitation's remove icon.
     */
    public static interface OnInvitationRemoveIconClickListener
    {
        void onInvitationRemoveIconClicked(final Context context, Invitation invitation);
    }
}
