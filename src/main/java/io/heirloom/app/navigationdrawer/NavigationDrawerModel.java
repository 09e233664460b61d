/*
 * Keeps the ordered list of navigation drawer rows and exposes it as a MatrixCursor whose columns
 * are the NavigationDrawerItemModel.IColumns names. The constructor fills five fixed rows. Each
 * queryCursor call first reads the promo settings from AppConfigManager and then adds, retitles or
 * removes a single TRY_APP row at the end before copying the list into the cursor. Badge counts
 * are changed in place by badge key, so a new count appears only in cursors made by later
 * queryCursor calls.
 */
package io.heirloom.app.navigationdrawer;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.config.AppConfigManager;
import io.heirloom.app.fragments.AlbumsFragment;
import io.heirloom.app.fragments.ConversationsFragment;
import io.heirloom.app.fragments.InvitesFragment;
import io.heirloom.app.fragments.PhotosFragment;

import java.util.ArrayList;

/**
 * Model for nav drawer. Takes care of row creation, updating, etc.
 */
public class NavigationDrawerModel {
	
	// Variables
	private Context mContext;
	/**
	 * The list order is the drawer order, and each row's id is the list size at the time the row
	 * was added.
	 */
	private ArrayList<NavigationDrawerItemModel> mItems = null;
	
	// Badge keys
	private static final String CONVERSATIONS_BADGE_KEY = "CONVERSATIONS_BADGE_KEY";
	
	// Constructors
	public NavigationDrawerModel(Context ctx) {
		mContext = ctx;
		
		mItems = new ArrayList<NavigationDrawerItemModel>();
		initItems();
	}
	
	// Public methods
	public Cursor queryCursor() {
		// Update the try app item (if applicable)
		AppConfigManager config = AppHandles.getAppConfigManager(mContext);
		// When the setting is missing, the default "none" hides the try-app row.
		String newPromo = config.getAppConfigValueAsString(mContext, 
				"Settings.Mylestoned.Promo", "none");
		String defaultNavTest = mContext.getString(R.string.nav_drawer_item_try_app);
		// When no title is configured, the title comes from the nav_drawer_item_try_app string
		// resource.
		String navText = config.getAppConfigValueAsString(mContext, 
				"Settings.Mylestoned.Promo.Nav", defaultNavTest);
		// Runs before the cursor is built so that the returned rows reflect the current settings.
		updateTryAppItem(newPromo, navText);
		
		// Create a cursor
		String[] columns = {
				NavigationDrawerItemModel.IColumns._ID,
				NavigationDrawerItemModel.IColumns.TYPE,
				NavigationDrawerItemModel.IColumns.TITLE_RES_ID,
				NavigationDrawerItemModel.IColumns.TITLE_STRING,
				NavigationDrawerItemModel.IColumns.ICON_RES_ID_SELECTED,
				NavigationDrawerItemModel.IColumns.ICON_RES_ID_UNSELECTED,
				NavigationDrawerItemModel.IColumns.FRAGMENT_ID_URI,
				NavigationDrawerItemModel.IColumns.ANALYTICS_EVENT_NAME,
				NavigationDrawerItemModel.IColumns.BADGE_KEY,
				NavigationDrawerItemModel.IColumns.BADGE_NUMBER,
				NavigationDrawerItemModel.IColumns.BADGE_PLUS};
		
		// The cursor is a snapshot of the list. Later badge or promo changes need a new
		// queryCursor call, and colValues must stay in the same order as columns.
		MatrixCursor retVal = new MatrixCursor(columns);
		for (NavigationDrawerItemModel item : mItems) {
			// The Uri object is stored as it is; reading the column as a string gives its
			// toString, which fromCursor parses back into a Uri.
			Object[] colValues = {
					item.mId,
					item.mType,
					item.mTitleResId,
					item.mTitleString,
					item.mIconResIdSelected,
					item.mIconResIdUnselected,
					item.mFragmentIdUri,
					item.mAnalyticsEventName,
					item.mBadgeKey,
					item.mBadgeNumber,
					item.mBadgePlus ? 1 : 0};
			
			retVal.addRow(colValues);
		}
		
		return retVal;
	}

	
	// Promo handling 
	private boolean shouldShowTryApp(String promo) {
		// The comparison ignores case, so "none" and "NONE" both hide the row, while any other
		// value, such as "summer", shows it.
		return !promo.equalsIgnoreCase("none");
	}
	
	private  void updateTryAppItem(String newPromo, String navTitle) {
		// There is at most one TRY_APP row, because a new one is added only when getTryAppItem
		// finds none.
		if (this.shouldShowTryApp(newPromo)) {
			NavigationDrawerItemModel tryAppItem = getTryAppItem();
			if (tryAppItem == null) {
				this.addTryAppItem(navTitle);
			} else {
				// Just update the title
				tryAppItem.mTitleString = navTitle;
			}
		} else {
			this.removeTryAppItem();
		}
	}
	
	private void addTryAppItem(String navTitle) {
		// Create 
		NavigationDrawerItemModel item = new NavigationDrawerItemModel.Builder()
			.withRowIndex(mItems.size()) // Add to the end
			.withType(NavigationDrawerItemModel.IRowTypes.TRY_APP) 
			.withTitleString(navTitle)
			.withIcons(R.drawable.nav_drawer_invite_active, R.drawable.nav_drawer_mylestoned_inactive)
			.withAnalyticsEventName("Menu.Actions.tryapp")
			.build();
		
		// Add to list
		this.addItem(item);		
	}
	
	private void removeTryAppItem() {
		// Find it and remove it
		NavigationDrawerItemModel tryAppItem = this.getTryAppItem();
		if (tryAppItem != null) {
			mItems.remove(tryAppItem);
		}
	}
	
	private NavigationDrawerItemModel getTryAppItem() {
		NavigationDrawerItemModel retVal = null;

		// Find if exists
		for (NavigationDrawerItemModel item : mItems) {
			// Returns the first TRY_APP row, or null when there is none.
			if (item.mType == NavigationDrawerItemModel.IRowTypes.TRY_APP) {
				retVal = item;
				break;
			}
		}
		
		return retVal;
	}

	
	// Badge handling
	public boolean updateConversationsBadge(int newBadgeCount) {
		// Returns true or throws; it never returns false.
		return this.updateBadge(CONVERSATIONS_BADGE_KEY, newBadgeCount);
	}	
	
	// Private methods
	private void addItem(NavigationDrawerItemModel item) {
		if (item == null) {
			throw new IllegalArgumentException("item");
		}
		
		mItems.add(item);		
	}
	
	private void initItems() {
		// rowIndex++ gives ids 0 to 4 in insertion order. Rows built with withFragment become
		// FRAGMENT rows, Camera is the only CAPTURE row, and only Conversations has a badge key
		// that updateBadge can match.
		int rowIndex = 0;
		
		// Photos
		addItem(new NavigationDrawerItemModel.Builder()
			.withRowIndex(rowIndex++)
			.withTitle(R.string.nav_drawer_item_photos)
			.withIcons(R.drawable.nav_drawer_moments_active, R.drawable.nav_drawer_moments_inactive)
			.withFragment(PhotosFragment.class)
			.withAnalyticsEventName("Menu.Actions.moments")
			.build());
		
		// Albums
		addItem(new NavigationDrawerItemModel.Builder()
			.withRowIndex(rowIndex++)
			.withTitle(R.string.nav_drawer_item_albums)
			.withIcons(R.drawable.nav_drawer_albums_active, R.drawable.nav_drawer_albums_inactive)
			.withFragment(AlbumsFragment.class)
			.withAnalyticsEventName("Menu.Actions.albums")
			.build());
				
		// Conversations
		addItem(new NavigationDrawerItemModel.Builder()
			.withRowIndex(rowIndex++)
			.withTitle(R.string.nav_drawer_item_conversations)
			.withIcons(R.drawable.nav_drawer_groups_active, R.drawable.nav_drawer_groups_inactive)
			.withFragment(ConversationsFragment.class)
			.withBadgeKey(CONVERSATIONS_BADGE_KEY) 
			.withAnalyticsEventName("Menu.Actions.groups")
			.build());
		
		// Camera
		addItem(new NavigationDrawerItemModel.Builder()
			.withRowIndex(rowIndex++)
			.withType(NavigationDrawerItemModel.IRowTypes.CAPTURE) 
			.withTitle(R.string.nav_drawer_item_capture)
			.withIcons(R.drawable.nav_drawer_capture_active, R.drawable.nav_drawer_capture_inactive)
			.withAnalyticsEventName("Menu.Actions.camera")
			.build());
		
		// Invites
		addItem(new NavigationDrawerItemModel.Builder()
			.withRowIndex(rowIndex++)
			.withTitle(R.string.nav_drawer_item_invites)
			.withIcons(R.drawable.nav_drawer_invite_active, R.drawable.nav_drawer_invite_inactive)
			.withFragment(InvitesFragment.class)
			.withAnalyticsEventName("Menu.Actions.invites")
			.build());
	}
	
	private boolean updateBadge(String badgeKey, int newBadgeCount) {
		// An empty key or a negative count is rejected, while a count of 0 is accepted.
		if (TextUtils.isEmpty(badgeKey)) {
			throw new IllegalArgumentException("badgeKey");
		}
		if (newBadgeCount < 0) {
			throw new IllegalArgumentException("badgeNumber");
		}
		
		// Find it
		for (NavigationDrawerItemModel item : mItems) {
			// Only the first row with a matching key is updated; the loop returns as soon as it
			// finds one.
			if (badgeKey.equals(item.mBadgeKey)) {
				item.mBadgeNumber = newBadgeCount;
				return true; // we're done
			}
		}
		
		// Reaching this line means no row has the key, so the method reports failure by throwing
		// and never by returning false.
		throw new IllegalArgumentException("badgeKey" + " invalid [" + badgeKey + "]");
	}
}
