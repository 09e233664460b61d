/*
 * Holds one navigation drawer row in memory and converts it to and from ContentValues and Cursor
 * rows keyed by the IColumns names. The table methods throw, so the model only ever travels
 * through ContentValues or cursors and never has a table of its own. The nested Builder fills one
 * instance field by field. Its withFragment turns a Fragment class into a URI through
 * FragmentUtils and marks the row as a FRAGMENT row. The badge flag travels as the integer 1 or 0,
 * and the fragment URI travels as its string form.
 */
package io.heirloom.app.navigationdrawer;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.common.model.IContentProviderModel;
import io.heirloom.app.fragments.FragmentUtils;

public class NavigationDrawerItemModel implements IContentProviderModel {

	// Model data
	public int mId = 0;
	/**
	 * Holds one of the IRowTypes values. The default 0 equals FRAGMENT, so a row built without
	 * withType counts as a fragment row.
	 */
	public int mType = 0; 
	public int mTitleResId = 0;
	/**
	 * Used for rows whose text is known only at runtime, such as the try-app row, which sets this
	 * instead of mTitleResId.
	 */
	public String mTitleString = "";
	public int mIconResIdSelected = 0;
	public int mIconResIdUnselected = 0;
	/**
	 * Stays null for rows that open no fragment, such as the CAPTURE row.
	 */
	public Uri mFragmentIdUri = null;
	public String mAnalyticsEventName = null;
	/**
	 * NavigationDrawerModel finds the row to update by this key, so a row with a null key can
	 * never have its badge changed.
	 */
	public String mBadgeKey = null;
	public int mBadgeNumber = 0;
	public boolean mBadgePlus = false;
	
	// Constructors
	public NavigationDrawerItemModel() {
	}
	
	// Constants
	public interface IRowTypes {
		// Semantics:
		// Fragment loaded in main panel
		int FRAGMENT = 0;
		
		// Profile item 
		int PROFILE = 1;
		
		// Capture photos item
		int CAPTURE = 2;

		// Feedback
		int FEEDBACK = 3;
		
		// Try app
		int TRY_APP = 4;
	}
	
	/**
	 * These names are shared by toContentValues, initFrom, fromCursor and the cursor that
	 * NavigationDrawerModel builds, so renaming one means changing all of them together; _ID comes
	 * from BaseColumns.
	 */
	public interface IColumns extends BaseColumns {
		String TYPE = "type";
		String TITLE_RES_ID = "title";
		String TITLE_STRING = "title_string";
		String ICON_RES_ID_SELECTED = "icon_res_id_selected";
		String ICON_RES_ID_UNSELECTED = "icon_res_id_unselected";
		String FRAGMENT_ID_URI = "fragment_uri";
		String ANALYTICS_EVENT_NAME = "analytics_event_name";
		String BADGE_KEY = "badge_key";
		String BADGE_NUMBER = "badge_number";
		String BADGE_PLUS = "badge_plus";
	}
	
	// IContentProviderModel implementation
	@Override
	public String getTableName() {
		// Throwing here marks the model as having no table, so callers must not ask it for a table
		// name or SQL.
		throw new RuntimeException("In-memory only model");
	}

	@Override
	public String getCreateTable() {
		throw new RuntimeException("In-memory only model");
	}

	@Override
	public String getDropTable() {
		throw new RuntimeException("In-memory only model");
	}

	@Override
	public ContentValues toContentValues() {
		// Writes one entry per IColumns name, which is the same set of keys that initFrom reads
		// back.
		ContentValues retVal = new ContentValues();
		
		retVal.put(IColumns._ID, mId);
		retVal.put(IColumns.TYPE, mType);
		retVal.put(IColumns.TITLE_RES_ID, mTitleResId);
		retVal.put(IColumns.TITLE_STRING, mTitleString);
		retVal.put(IColumns.ICON_RES_ID_SELECTED, mIconResIdSelected);
		retVal.put(IColumns.ICON_RES_ID_UNSELECTED, mIconResIdUnselected);
		
		// Fragment URI can be null
		String fragmentIdUriStr = null;
		// Only a non-null Uri is converted, since calling toString on null would throw; otherwise
		// the column holds null.
		if (mFragmentIdUri != null) {
			fragmentIdUriStr = mFragmentIdUri.toString();
		}
		retVal.put(IColumns.FRAGMENT_ID_URI, fragmentIdUriStr);
		retVal.put(IColumns.ANALYTICS_EVENT_NAME, mAnalyticsEventName);
		
		// Badge key can be null
		retVal.put(IColumns.BADGE_KEY, mBadgeKey);
		retVal.put(IColumns.BADGE_NUMBER, mBadgeNumber);
		// Stored as 1 or 0; initFrom and fromCursor treat any nonzero value as true.
		retVal.put(IColumns.BADGE_PLUS, mBadgePlus ? 1 : 0);
		
		return retVal;
	}
	
	@Override
	public void initFrom(ContentValues cv) {
		// Each integer key must be present with a value, because the Integer returned by
		// getAsInteger is unboxed into an int field.
		mId = cv.getAsInteger(IColumns._ID);
		mType = cv.getAsInteger(IColumns.TYPE);
		mTitleResId = cv.getAsInteger(IColumns.TITLE_RES_ID);
		mTitleString = cv.getAsString(IColumns.TITLE_STRING);
		mIconResIdSelected = cv.getAsInteger(IColumns.ICON_RES_ID_SELECTED);
		mIconResIdUnselected = cv.getAsInteger(IColumns.ICON_RES_ID_UNSELECTED);
		String fragmentIdUriStr = cv.getAsString(IColumns.FRAGMENT_ID_URI);
		// A Uri is parsed only from a non-empty string; for a null or empty string the field keeps
		// its current value.
		if (!TextUtils.isEmpty(fragmentIdUriStr)) {
			mFragmentIdUri = Uri.parse(fragmentIdUriStr);
		}
		mAnalyticsEventName = cv.getAsString(IColumns.ANALYTICS_EVENT_NAME);
		mBadgeKey = cv.getAsString(IColumns.BADGE_KEY);
		mBadgeNumber = cv.getAsInteger(IColumns.BADGE_NUMBER);
		mBadgePlus = cv.getAsInteger(IColumns.BADGE_PLUS).intValue() != 0;
	}

	@Override
	public IContentProviderModel fromCursor(Cursor cursor) {
		NavigationDrawerItemModel retVal = new NavigationDrawerItemModel();
		
		// Fills a new instance rather than this one. getColumnIndexOrThrow throws
		// IllegalArgumentException if the cursor lacks any IColumns name.
		retVal.mId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns._ID));		
		retVal.mType = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.TYPE));
		retVal.mTitleResId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.TITLE_RES_ID));
		retVal.mTitleString = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.TITLE_STRING));
		retVal.mIconResIdSelected = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.ICON_RES_ID_SELECTED));
		retVal.mIconResIdUnselected = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.ICON_RES_ID_UNSELECTED));		
		String fragmentIdUriStr = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.FRAGMENT_ID_URI));
		// A null or empty string leaves the new instance's mFragmentIdUri null.
		if (!TextUtils.isEmpty(fragmentIdUriStr)) {
			retVal.mFragmentIdUri = Uri.parse(fragmentIdUriStr);
		}
		retVal.mAnalyticsEventName = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.ANALYTICS_EVENT_NAME));
		retVal.mBadgeKey = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.BADGE_KEY));
		retVal.mBadgeNumber = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.BADGE_NUMBER));
		retVal.mBadgePlus = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.BADGE_PLUS)) != 0;
		
		return retVal;
	}
	
	@Override
	public void dump(String logTag, String prefixMsg) {
		Log.d(logTag, prefixMsg + " dump: start");
		Log.d(logTag, prefixMsg + " dump: mId=[" + mId + "]");
		Log.d(logTag, prefixMsg + " dump: mType=[" + mType + "]");
		Log.d(logTag, prefixMsg + " dump: mTitleResId=[" + mTitleResId + "]");
		Log.d(logTag, prefixMsg + " dump: mTitleString=[" + mTitleString + "]");
		Log.d(logTag, prefixMsg + " dump: mIconResIdSelected=[" + mIconResIdSelected + "]");
		Log.d(logTag, prefixMsg + " dump: mIconResIdUnselected=[" + mIconResIdUnselected + "]");
		Log.d(logTag, prefixMsg + " dump: mId=[" + mFragmentIdUri + "]");
		Log.d(logTag, prefixMsg + " dump: mAnalyticsEventName=[" + mAnalyticsEventName + "]");
		Log.d(logTag, prefixMsg + " dump: mBadgeKey=[" + mBadgeKey + "]");
		Log.d(logTag, prefixMsg + " dump: mBadgeNumber=[" + mBadgeNumber + "]");
		Log.d(logTag, prefixMsg + " dump: mBadgePlus=[" + mBadgePlus + "]");		
		Log.d(logTag, prefixMsg + " dump: end");
	}

	/**
	 * Each with method calls the inherited init() before writing to mBuilt, and returns the
	 * builder so that calls can be chained before build().
	 */
	public static class Builder extends AbstractBuilder<NavigationDrawerItemModel> {
		
		@Override
		public NavigationDrawerItemModel createInstance() {
			return new NavigationDrawerItemModel();
		}    
	
		// Utils
		FragmentUtils mFragmentUtils = new FragmentUtils();
		
		public Builder() {
		}
		
		public Builder withRowIndex(int rowIndex) {
			init();
			mBuilt.mId = rowIndex;
			return this;
		}
		
		public Builder withType(int type) {
			init();
			mBuilt.mType = type;
			return this;	
		}
		
		public Builder withTitle(int titleResId) {
			init();
			mBuilt.mTitleResId = titleResId;
			return this;
		}
		
		public Builder withTitleString(String titleString) {
			init();
			mBuilt.mTitleString = titleString;
			return this;
		}
		
		public Builder withIcons(int selectedIconId, int unselectedIconId) {
			init();
			mBuilt.mIconResIdSelected = selectedIconId;
			mBuilt.mIconResIdUnselected = unselectedIconId;
			return this;
		}
		
		/**
		 * A null class returns the builder unchanged and leaves the type alone. A non-null class
		 * goes through withFragmentUri, which also forces the type to FRAGMENT and overrides any
		 * earlier withType.
		 */
		public Builder withFragment(Class<? extends Fragment> fragmentClass) {
			Builder retVal = this;
			if (fragmentClass != null) {
				Uri fragmentUri = mFragmentUtils.buildUriForFragmentClass(fragmentClass);
				retVal = withFragmentUri(fragmentUri);
			}
			return retVal;		
		}
		
		public Builder withAnalyticsEventName(String analyticsEventName) {
			init();
			mBuilt.mAnalyticsEventName = analyticsEventName;
			return this;
		}
		
		public Builder withBadgeKey(String badgeKey) {
			init();
			mBuilt.mBadgeKey = badgeKey;
			return this;			
		}
		
		public Builder withBadgeNumber(int badgeNumber, boolean badgePlus) {
			init();
			mBuilt.mBadgeNumber = badgeNumber;
			mBuilt.mBadgePlus = badgePlus;
			return this;
		}
		
		// Helper methods
		private Builder withFragmentUri(Uri fragmentUri) {
			// Rejects a null URI coming back from FragmentUtils, so a fragment row never ends up
			// without its URI.
			if (fragmentUri == null) {
				throw new IllegalArgumentException("fragmentUri");
			}
			
			init();
			mBuilt.mFragmentIdUri = fragmentUri;
			mBuilt.mType = IRowTypes.FRAGMENT;
			return this;			
		}
	}
    
	
}
