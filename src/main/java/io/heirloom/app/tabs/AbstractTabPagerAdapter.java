/*
 * Fragment pager adapter whose pages are described by TabConfig entries keyed by position.
 * Subclasses register them with addTab before the pager uses the adapter. getItem builds a new
 * fragment by reflection from the config's class, and the title and icon lookups use the same
 * position checks. getCount is the number of registered entries, so with positions 0 and 2
 * registered the count is 2 and getItem(1) throws.
 */
package io.heirloom.app.tabs;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.HashMap;

public abstract class AbstractTabPagerAdapter extends FragmentPagerAdapter {

	private HashMap<Integer,TabConfig> mTabConfigsByPosition = new HashMap<>();

	public AbstractTabPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Registering the same position twice replaces the earlier config instead of adding a tab.
	 */
	protected void addTab(int position, TabConfig config) {
		mTabConfigsByPosition.put(position, config);
	}

	@Override
	public Fragment getItem(int position) {

		Fragment retVal = null;
		TabConfig tabConfig = null;

		if (position < 0) {
			throw new IllegalArgumentException("position less than zero");
		} else {

			tabConfig = mTabConfigsByPosition.get(position);

			if (tabConfig == null) {
				throw new IllegalArgumentException("position no config");
			} else {

				if (tabConfig.mFragmentClass == null) {
					throw new IllegalStateException("No fragment class for config");
				}

				// newInstance needs an accessible no-argument constructor. If it fails, the stack
				// trace is printed and null is returned to the pager.
				try {
					retVal = tabConfig.mFragmentClass.newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}

		return retVal;
	}

	@Override
	public int getCount() {
		return mTabConfigsByPosition.size();
	}

	public String getTabTitle(Context context, int position) {

		TabConfig tabConfig = null;

		if (position < 0) {
			throw new IllegalArgumentException("position less than zero");
		} else {

			tabConfig = mTabConfigsByPosition.get(position);

			if (tabConfig == null) {
				throw new IllegalArgumentException("position no config");
			}
		}

		return context.getString(tabConfig.mTitleResId);
	}

	public int getIconResId(int position) {

		TabConfig tabConfig = null;

		if (position < 0) {
			throw new IllegalArgumentException("position less than zero");
		} else {

			tabConfig = mTabConfigsByPosition.get(position);

			if (tabConfig == null) {
				throw new IllegalArgumentException("position no config");
			}
		}

		// This stays 0 when the config never called withIcon; AbstractTabbedActivity then shows
		// the title instead.
		return tabConfig.mIconResId;
	}
}
