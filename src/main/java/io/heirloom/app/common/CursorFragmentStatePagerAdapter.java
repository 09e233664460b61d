package io.heirloom.app.common;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page per cursor row. The cursor is owned by the caller (usually a loader): swapping does
 * not close the old one. Pages already made stay in place after a swap.
 */
public abstract class CursorFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private Context mContext = null;
    private Cursor mCursor = null;

    public CursorFragmentStatePagerAdapter(Context context, FragmentManager fragmentManager,
            Cursor cursor) {
        super(fragmentManager);
        mContext = context;
        mCursor = cursor;
    }

    /**
     * Builds the page for the row the cursor is moved to.
     */
    public abstract Fragment getItem(Context context, Cursor cursor);

    /**
     * The caller calls notifyDataSetChanged afterwards.
     */
    public void swapCursor(Cursor cursor) {
        mCursor = cursor;
    }

    @Override
    public Fragment getItem(int position) {
        mCursor.moveToPosition(position);
        return getItem(mContext, mCursor);
    }

    @Override
    public int getCount() {
        return (mCursor == null) ? 0 : mCursor.getCount();
    }
}
