/*
 * Wrapping row layout for invitation recipient views. Child 0 is a count view, and each later
 * child shows one invitation. setInvitations makes the number of invitation children match the
 * list, binds each through the InvitationViewAdapter and then picks collapsed or expanded mode.
 * Collapsed mode shows only the last three invitation views, and the count view reports how many
 * are hidden. onMeasure and onLayout place visible children left to right with the same wrap
 * arithmetic, starting a new line when a child would overflow the width.
 */
package io.heirloom.app.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.heirloom.app.R;
import io.heirloom.app.conversations.Invitation;
import io.heirloom.app.conversations.InvitationViewAdapter;

import java.util.ArrayList;

public class RecipientsListLayout extends WrapLayout
{

	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;
	@SuppressWarnings("unused")
	private static final String LOG_TAG = RecipientsListLayout.class
			.getSimpleName();
	
    /**
     * More than this many invitations triggers collapsing; exactly three stays expanded.
     */
    private static final int NUMBER_OF_VISIBLE_INVITATIONS_COLLAPSED = 3;
    
    /**
     * These 1-pixel defaults are overwritten from dimension resources in init.
     */
    private int mPaddingHorizontal = 1;
    private int mPaddingVertical = 1;
    private InvitationViewAdapter mInvitationViewAdapter = null;
    /**
     * The layout starts out expanded.
     */
    private boolean mCollapsed = false;

    public RecipientsListLayout(Context context)
    {
        this(context, null/*attrs*/);
    }

    public RecipientsListLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0/*defStyle*/);
    }

    public RecipientsListLayout(
            Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public synchronized void toggleExpansion()
    {
        if (mCollapsed)
        {
            expand();
        }
        else
        {
            collapse();
        }
    }
    
    public synchronized void expand()
    {
        mCollapsed = false;

        // hide the child count view
        // set the visibility on the children to visible
        setChildCountViewVisibility(View.GONE);
        // Starts at 1 to skip the count view at index 0, which was just hidden.
        for (int i = 1; i < getChildCount(); i++)
        {
            getChildAt(i).setVisibility(View.VISIBLE);    
        }

        // When expanded, the hidden count works out to 0.
        adaptChildCountView();
    }

    public synchronized void collapse()
    {
        // With three or fewer invitation views nothing changes, and mCollapsed keeps its current
        // value.
        if (shouldCollapse(getNumberOfInvitationViews()))
        {
            mCollapsed = true;

            // make the child count view visible
            // make only the last n children visible
            setChildCountViewVisibility(View.VISIBLE);
            int numberOfVisibleViews = 0;
            // Walking from the end keeps the last three visible. With invitation children 1 to 5,
            // children 5, 4 and 3 stay shown and 2 and 1 are hidden.
            for (int i = getChildCount() - 1; i >= 1; i--)
            {
                View childView = getChildAt(i);
                if (numberOfVisibleViews >= NUMBER_OF_VISIBLE_INVITATIONS_COLLAPSED)
                {
                    childView.setVisibility(View.GONE);
                }
                else
                {
                    childView.setVisibility(View.VISIBLE);
                    numberOfVisibleViews++;
                }
            }

            // Example: 5 invitation views collapsed, so the count view reports 5 - 3 = 2.
            adaptChildCountView();
        }
    }

    public void setInvitations(
            Context context, ArrayList<Invitation> invitations)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("context");
        }
        if (invitations == null)
        {
            throw new IllegalArgumentException("invitations");
        }
        // setInvitationViewAdapter must be called before this; views cannot be created or bound
        // without the adapter.
        if (mInvitationViewAdapter == null)
        {
            throw new IllegalStateException("Invalid Invitation View Adapter");
        }

        adaptInvitations(context, invitations);
        
        // Unless an invitation is selected, re-apply the collapsed or expanded
        // mode for the new number of invitations and adapt the child count view.
        if( !anyInvitationsSelected(invitations) ){
            // The four branches cover every mix of current mode and new size. Even when the mode
            // stays the same, collapse or expand runs again. That way newly added views get the
            // right visibility and the count text is refreshed, e.g. collapsed at 4 and now 6
            // re-hides the extra views.
            if (!mCollapsed && shouldCollapse(invitations.size()))
            {
                collapse();
            }
            else if (mCollapsed && !shouldCollapse(invitations.size()))
            {
                expand();
            }
            else if (mCollapsed)
            {
                collapse();
            }
            else
            {
                expand();
            }
        }
    }

    private boolean anyInvitationsSelected(ArrayList<Invitation> invitations)
    {
        for( Invitation i: invitations ){
            if( i.mIsSelected ){
                return true;
            }
        }
        return false;
    }

    private boolean shouldCollapse(int numberOfInvitations)
    {
        // Example: 3 gives false and 4 gives true.
        return numberOfInvitations > NUMBER_OF_VISIBLE_INVITATIONS_COLLAPSED;
    }

    public void setInvitationViewAdapter(InvitationViewAdapter adapter)
    {
        if (adapter == null)
        {
            throw new IllegalArgumentException("adapter");
        }

        mInvitationViewAdapter = adapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // regular variables
        int childLeft = getPaddingLeft();
        int childTop = getPaddingTop();
        int lineHeight = 0;
 
        // measure specs
        int myWidth = resolveSize(100, widthMeasureSpec);
        // Stays 0, so the height is the last line's top plus its height plus the bottom padding.
        int wantedHeight = 0;
 
        // specific child
        View child;
        int childWidth;
        int childHeight;
 
        for (int i = 0; i < getChildCount(); i++)
        {
            child = getChildAt(i);
 
            // if visibility is GONE, don't count this child
            if (child.getVisibility() == View.GONE)
            {
                continue;
            }
 
            // Measure the child.
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Passing 0 as padding measures each child against the full parent spec, without
            // subtracting this layout's padding.
            child.measure(getChildMeasureSpec(widthMeasureSpec, 0, lp.width),
                 getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
            
            childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();
            lineHeight = Math.max(childHeight, lineHeight);
 
            // automatic wrap?
            if (childWidth + childLeft + getPaddingRight() > myWidth)
            {
                childLeft = getPaddingLeft();
                childTop += mPaddingVertical + lineHeight;
                lineHeight = childHeight;
            }
            // The horizontal gap is added after every child, including the last on a line.
            childLeft += mPaddingHorizontal + childWidth;
        }
 
        // Give children what they want, but the width is independent of children
        setMeasuredDimension(
                myWidth,
                resolveSize(wantedHeight + childTop
                        + lineHeight + getPaddingBottom(),
                        heightMeasureSpec));
    }
 
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Uses the width actually assigned by the parent, which can differ from the width chosen
        // in onMeasure.
        int w = r - l;
        int childLeft = getPaddingLeft();
        int childTop = getPaddingTop();
        int lineHeight = 0;
 
        View child;
        int childWidth;
        int childHeight;
 
        for (int i = 0; i < getChildCount(); i++)
        {
            child = getChildAt(i);
            if (child.getVisibility() == View.GONE)
            {
                continue;
            }
 
            childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();
 
            lineHeight = Math.max(childHeight, lineHeight);
            // Must stay identical to the wrap test in onMeasure, or children would be placed
            // outside the measured height.
            if (childWidth + childLeft + getPaddingRight() > w)
            {
                childLeft = getPaddingLeft();
                childTop += mPaddingVertical + lineHeight;
                lineHeight = childHeight;
            }
 
            child.layout(childLeft, childTop, childLeft + childWidth,
                    childTop + childHeight);
            childLeft += mPaddingHorizontal + childWidth;
        }
    }

    private void init(Context context)
    {
        Resources res = getResources();
        // Spacing between children horizontally and between lines comes from these two dimension
        // resources.
        mPaddingHorizontal = res.getDimensionPixelSize(R.dimen.wrap_layout_horizontal_padding);
        mPaddingVertical = res.getDimensionPixelSize(R.dimen.wrap_layout_vertical_padding);
    }

    private View getChildCountView()
    {
        // Every caller assumes the count view is always child 0.
        return getChildAt(0);
    }
    
    private void setChildCountViewVisibility(int visibility)
    {
        View childCountView = getChildCountView();
        childCountView.setVisibility(visibility);
    }

    private void adaptInvitations(Context context, ArrayList<Invitation> invitations)
    {
        createAndRemoveViewsForInvitations(context, invitations);
        bindViewsForInvitations(context, invitations);
        setVisibility(invitations.size() > 0
                ? View.VISIBLE
                : View.GONE);
    }

    private void createAndRemoveViewsForInvitations(Context context, ArrayList<Invitation> invitations)
    {
        int numberOfInvitations = invitations.size();
        while (true)
        {
            // Minus one because the count view is not an invitation.
            int invitationChildCount = getChildCount() - 1;
            if (numberOfInvitations == invitationChildCount)
            {
                break;
            }

            if (numberOfInvitations > invitationChildCount)
            {   
                // The loop relies on this call adding one child to this layout; otherwise the
                // child count never reaches the target.
                mInvitationViewAdapter.newView(context, this, true);
            }
            else
            {
                // Removes from the end, so the count view at index 0 is never removed while any
                // invitation children remain.
                removeViewAt(getChildCount() - 1);
            }
        }
    }

    private void bindViewsForInvitations(Context context, ArrayList<Invitation> invitations)
    {
        // Invitation i is bound to child i + 1.
        for (int i = 0; i < invitations.size(); i++)
        {
            if (i >= getNumberOfInvitationViews())
            {
                break;
            }

            View invitationView = getInvitationView(i);
            if (invitationView == null)
            {
                throw new IllegalStateException("Invalid invitation view");
            }

            Invitation invitation = invitations.get(i);
            if (invitation == null)
            {
                throw new IllegalStateException("invalid invitation");
            }

            mInvitationViewAdapter.bindView(context, invitationView, invitation);
        }
    }

    private int getNumberOfInvitationViews()
    {
        return getChildCount() - 1;
    }
    
    private View getInvitationView(int index)
    {
        return getChildAt(index + 1); // account for child count view at index 0
    }
    
    private void adaptChildCountView()
    {
        // Expanded mode treats every view as visible, which gives a hidden count of 0. Collapsed
        // mode assumes three are visible.
        int numberOfVisibleInvitations = getNumberOfInvitationViews();
        if (mCollapsed)
        {
            numberOfVisibleInvitations = NUMBER_OF_VISIBLE_INVITATIONS_COLLAPSED;
        }
        
        int childCount = getNumberOfInvitationViews() - numberOfVisibleInvitations;
        // Clamped at 0 for collapsed mode with fewer than three invitation views.
        if (childCount < 0)
        {
            childCount = 0;
        }

        String childCountStr = getContext().getString(
        		R.string.recipients_list_child_count,
        		String.valueOf(childCount));
        // Found by id anywhere in this layout's subtree, not taken directly as child 0.
        TextView childCountView = (TextView) findViewById(R.id.recipients_list_child_count_text);
        childCountView.setText(childCountStr);
        // The background is applied again on every update along with the text.
        childCountView.setBackgroundResource(R.drawable.invitation_background);
    }
}
