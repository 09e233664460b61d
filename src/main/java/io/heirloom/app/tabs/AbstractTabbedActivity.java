/*
 * Base activity that keeps a ViewPager and action bar tabs in step. Subclasses supply the layout,
 * the pager's view id and the adapter. onCreate sets the layout, attaches the adapter and page
 * listener, then builds one tab per adapter position. initViewPager has to come before
 * initActionBar because the tab loop reads mTabsPagerAdapter. Choosing a tab moves the pager, and
 * a page change selects the matching tab.
 */
package io.heirloom.app.tabs;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import io.heirloom.app.R;
import io.heirloom.app.activities.BaseActivity;

public abstract class AbstractTabbedActivity extends BaseActivity implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

	/**
	 * Assigned once in initViewPager; it stays null until then.
	 */
	private AbstractTabPagerAdapter mTabsPagerAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContentViewLayout());
		initViewPager();
		initActionBar();
	}

	/**
	 * getSupportActionBar is used without a null check. Tabs are added in adapter order 0 to
	 * count-1, so each tab's position equals its page index.
	 */
	protected void initActionBar() {

		ActionBar actionBar = getSupportActionBar();

		actionBar.setHomeButtonEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		for (int i = 0; i < mTabsPagerAdapter.getCount(); i++) {

			ActionBar.Tab tab = actionBar.newTab();
			int iconResIdForTab = mTabsPagerAdapter.getIconResId(i);

			// Icon if the tab has one, otherwise its title
			if (iconResIdForTab > 0) {
				tab.setIcon(iconResIdForTab);
			} else {
				String titleForTab = mTabsPagerAdapter.getTabTitle(this, i);
				tab.setText(titleForTab);
			}

			tab.setTabListener(this);
			actionBar.addTab(tab);
		}
	}

	////EVENT HANDLERS////////////////////////////////////////////////////////////////////////////

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// The pager is looked up by id on every selection, and the tab position is used directly
		// as the page index.
		ViewPager viewPager = (ViewPager) findViewById(getViewPagerId());
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Selecting the tab can call back into onTabSelected, which asks the pager for the page it
		// already shows.
		getSupportActionBar().setSelectedNavigationItem(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	////INITS/////////////////////////////////////////////////////////////////////////////////////

	private void initViewPager() {
		mTabsPagerAdapter = createViewPager();
		ViewPager viewPager = (ViewPager) findViewById(getViewPagerId());
		viewPager.setAdapter(mTabsPagerAdapter);
		// setOnPageChangeListener replaces any listener set earlier on this pager.
		viewPager.setOnPageChangeListener(this);
	}

	protected abstract int getViewPagerId();

	/**
	 * Returns the adapter, not a pager, and is called once per onCreate.
	 */
	protected abstract AbstractTabPagerAdapter createViewPager();

	protected abstract int getContentViewLayout();
}
