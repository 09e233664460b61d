/*
 * Holds one tab's icon resource, title resource and fragment class, filled through a fluent
 * Builder. The title must be positive and the fragment class non-null, while the icon is not
 * checked.
 */
package io.heirloom.app.tabs;

import android.support.v4.app.Fragment;

import io.heirloom.app.common.AbstractBuilder;

public class TabConfig {

	public int mIconResId;
	public int mTitleResId;
	public Class<? extends Fragment> mFragmentClass;

	public static class Builder extends AbstractBuilder<TabConfig> {

		/**
		 * No check here, so an icon of 0 is accepted and means the tab shows its title.
		 */
		public Builder withIcon(int iconResId) {
			init();
			mBuilt.mIconResId = iconResId;
			return this;
		}

		public Builder withTitle(int resId) {

			if (resId <= 0) {
				throw new IllegalArgumentException("resId");
			}

			init();
			mBuilt.mTitleResId = resId;
			return this;
		}

		public Builder withFragmentClass(Class<? extends Fragment> fragmentClass) {

			if (fragmentClass == null) {
				throw new IllegalArgumentException("fragmentClass");
			}

			init();
			mBuilt.mFragmentClass = fragmentClass;
			return this;
		}

		@Override
		public TabConfig createInstance() {
			return new TabConfig();
		}
	}
}
