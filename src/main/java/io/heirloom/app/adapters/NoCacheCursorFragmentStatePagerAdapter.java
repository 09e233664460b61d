package io.heirloom.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;

import io.heirloom.app.common.CursorFragmentStatePagerAdapter;

/**
 * Keeps no page across notifyDataSetChanged: every page is built again from the current cursor.
 */
public abstract class NoCacheCursorFragmentStatePagerAdapter extends CursorFragmentStatePagerAdapter {

    public NoCacheCursorFragmentStatePagerAdapter(Context context, FragmentManager fragmentManager,
            Cursor cursor) {
        super(context, fragmentManager, cursor);
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }
}
