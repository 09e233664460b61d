/*
 * Holds the flags for one registration-wall screen and converts them between ContentValues, a
 * Cursor row and a Bundle. All three formats use the same column names and store each boolean as 1
 * or 0, read back as nonzero for true. The table-schema methods throw, so this type has no table
 * definition of its own. The Builder fills a new instance field by field and draws ids from a
 * counter shared across the process.
 */
package io.heirloom.app.regwall;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.common.model.IBundleModel;
import io.heirloom.app.common.model.IContentProviderModel;

public class RegWallScreen
    implements IContentProviderModel, IBundleModel {

    /**
     * Column names shared by ContentValues and cursor reads; the Bundle uses the same names behind
     * a prefix. _ID comes from BaseColumns.
     */
    public interface IColumns
            extends BaseColumns {
        String SHOULD_SHOW             = "should_show";
        String SHOULD_SHOW_AUTH_BUTTONS = "should_show_auth_buttons";
        String SCREEN_INDEX            = "screen_index";
        String IS_SIGN_UP_TARGET       = "is_sign_up_target";
        String IS_SIGN_IN_TARGET       = "is_sign_in_target";
        String FRAGMENT_URI            = "fragment_uri";
        String SHOULD_SHOW_INDICATOR   = "should_show_indicator";
    }

    /**
     * Gives bundle keys such as "RegWallScreen.should_show", from the simple name, a dot and the
     * column.
     */
    private static final String BUNDLE_PREFIX = RegWallScreen.class.getSimpleName() + ".";

    /**
     * Fields are public; the overview fragment reads mShouldShowAuthButtons and
     * mShouldShowIndicator directly.
     */
    public long    mId                 = 0;
    public boolean mShouldShow         = false;
    public boolean mShouldShowAuthButtons = false;
    public int     mScreenIndex        = 0;
    public boolean mIsSignUpTarget     = false;
    public boolean mIsSignInTarget     = false;
    public String  mFragmentUri        = null;
    public boolean mShouldShowIndicator = false;

    //
    // IContentProviderModel
    //

    @Override
    public String getTableName() {
        // All three schema methods throw IllegalStateException, so callers must not treat this
        // model as a table.
        throw new IllegalStateException("Not supported");
    }

    @Override
    public String getCreateTable() {
        throw new IllegalStateException("Not supported");
    }

    @Override
    public String getDropTable() {
        throw new IllegalStateException("Not supported");
    }

    @Override
    public ContentValues toContentValues() {
        // Writes every column except _ID, and each boolean as 1 or 0.
        ContentValues retVal = new ContentValues();
        retVal.put(IColumns.SHOULD_SHOW, mShouldShow ? 1 : 0);
        retVal.put(IColumns.SHOULD_SHOW_AUTH_BUTTONS, mShouldShowAuthButtons ? 1 : 0);
        retVal.put(IColumns.SCREEN_INDEX, mScreenIndex);
        retVal.put(IColumns.IS_SIGN_UP_TARGET, mIsSignUpTarget ? 1 : 0);
        retVal.put(IColumns.IS_SIGN_IN_TARGET, mIsSignInTarget ? 1 : 0);
        retVal.put(IColumns.FRAGMENT_URI, mFragmentUri);
        retVal.put(IColumns.SHOULD_SHOW_INDICATOR, mShouldShowIndicator ? 1 : 0);
        return retVal;
    }

    @Override
    public void initFrom(ContentValues cv) {
        // Any nonzero integer reads back as true.
        mId                 = cv.getAsLong(BaseColumns._ID);
        mShouldShow         = cv.getAsInteger(IColumns.SHOULD_SHOW) != 0;
        mShouldShowAuthButtons = cv.getAsInteger(IColumns.SHOULD_SHOW_AUTH_BUTTONS) != 0;
        mScreenIndex        = cv.getAsInteger(IColumns.SCREEN_INDEX);
        mIsSignUpTarget     = cv.getAsInteger(IColumns.IS_SIGN_UP_TARGET) != 0;
        mIsSignInTarget     = cv.getAsInteger(IColumns.IS_SIGN_IN_TARGET) != 0;
        mFragmentUri        = cv.getAsString(IColumns.FRAGMENT_URI);
        mShouldShowIndicator = cv.getAsInteger(IColumns.SHOULD_SHOW_INDICATOR) != 0;
    }

    @Override
    public IContentProviderModel fromCursor(Cursor cursor) {
        // Builds a new instance from the cursor's current row and leaves this one untouched.
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing.
        RegWallScreen retVal = new RegWallScreen();
        retVal.mId                  = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
        retVal.mShouldShow          = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.SHOULD_SHOW)) != 0;
        retVal.mShouldShowAuthButtons = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.SHOULD_SHOW_AUTH_BUTTONS)) != 0;
        retVal.mScreenIndex         = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.SCREEN_INDEX));
        retVal.mIsSignUpTarget      = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.IS_SIGN_UP_TARGET)) != 0;
        retVal.mIsSignInTarget      = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.IS_SIGN_IN_TARGET)) != 0;
        retVal.mFragmentUri         = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.FRAGMENT_URI));
        retVal.mShouldShowIndicator = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.SHOULD_SHOW_INDICATOR)) != 0;
        return retVal;
    }

    @Override
    public void dump(String logTag, String prefix) {
        // Logs each field at debug level on its own line, with the caller's prefix.
        Log.d(logTag, prefix + " mId=[" + mId + "]");
        Log.d(logTag, prefix + " mShouldShow=[" + mShouldShow + "]");
        Log.d(logTag, prefix + " mShouldShowAuthButtons=[" + mShouldShowAuthButtons + "]");
        Log.d(logTag, prefix + " mScreenIndex=[" + mScreenIndex + "]");
        Log.d(logTag, prefix + " mIsSignUpTarget=[" + mIsSignUpTarget + "]");
        Log.d(logTag, prefix + " mIsSignInTarget=[" + mIsSignInTarget + "]");
        Log.d(logTag, prefix + " mFragmentUri=[" + mFragmentUri + "]");
        Log.d(logTag, prefix + " mShouldShowIndicator=[" + mShouldShowIndicator + "]");
    }

    //
    // IBundleModel
    //

    @Override
    public void toBundle(Bundle bundle) {
        // Uses the same 1/0 encoding as toContentValues, under prefixed keys.
        bundle.putLong(BUNDLE_PREFIX + BaseColumns._ID, mId);
        bundle.putInt(BUNDLE_PREFIX + IColumns.SHOULD_SHOW, mShouldShow ? 1 : 0);
        bundle.putInt(BUNDLE_PREFIX + IColumns.SHOULD_SHOW_AUTH_BUTTONS, mShouldShowAuthButtons ? 1 : 0);
        bundle.putInt(BUNDLE_PREFIX + IColumns.SCREEN_INDEX, mScreenIndex);
        bundle.putInt(BUNDLE_PREFIX + IColumns.IS_SIGN_UP_TARGET, mIsSignUpTarget ? 1 : 0);
        bundle.putInt(BUNDLE_PREFIX + IColumns.IS_SIGN_IN_TARGET, mIsSignInTarget ? 1 : 0);
        bundle.putString(BUNDLE_PREFIX + IColumns.FRAGMENT_URI, mFragmentUri);
        bundle.putInt(BUNDLE_PREFIX + IColumns.SHOULD_SHOW_INDICATOR, mShouldShowIndicator ? 1 : 0);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        // Absent keys give 0 or false, and a null fragment URI.
        mId                 = bundle.getLong(BUNDLE_PREFIX + BaseColumns._ID, 0);
        mShouldShow         = bundle.getInt(BUNDLE_PREFIX + IColumns.SHOULD_SHOW, 0) != 0;
        mShouldShowAuthButtons = bundle.getInt(BUNDLE_PREFIX + IColumns.SHOULD_SHOW_AUTH_BUTTONS, 0) != 0;
        mScreenIndex        = bundle.getInt(BUNDLE_PREFIX + IColumns.SCREEN_INDEX, 0);
        mIsSignUpTarget     = bundle.getInt(BUNDLE_PREFIX + IColumns.IS_SIGN_UP_TARGET, 0) != 0;
        mIsSignInTarget     = bundle.getInt(BUNDLE_PREFIX + IColumns.IS_SIGN_IN_TARGET, 0) != 0;
        mFragmentUri        = bundle.getString(BUNDLE_PREFIX + IColumns.FRAGMENT_URI);
        mShouldShowIndicator = bundle.getInt(BUNDLE_PREFIX + IColumns.SHOULD_SHOW_INDICATOR, 0) != 0;
    }

    //
    // Builder
    //

    public static class Builder
            extends AbstractBuilder<RegWallScreen>{

        /**
         * Static, so every Builder in the process draws from one sequence, which starts at 0.
         */
        private static long mAutoIncrementIndex = 0;

        /**
         * Each call takes the next counter value: the first builder to call it gets id 0 and the
         * next gets 1.
         */
        public Builder withAutoIncrementId() {
            init();
            mBuilt.mId = incrementIndex();
            return this;
        }

        public Builder withShouldShow(boolean shouldShow) {
            init();
            mBuilt.mShouldShow = shouldShow;
            return this;
        }

        public Builder withShouldAuthButtons(boolean shouldShowAuthButtons) {
            init();
            mBuilt.mShouldShowAuthButtons = shouldShowAuthButtons;
            return this;
        }

        /**
         * Negative indexes throw before anything is built.
         */
        public Builder withScreenIndex(int screenIndex) {
            if (screenIndex < 0) {
                throw new IllegalArgumentException("screenIndex");
            }
            init();
            mBuilt.mScreenIndex = screenIndex;
            return this;
        }

        public Builder withIsSignUpTarget(boolean isSignUpTarget) {
            init();
            mBuilt.mIsSignUpTarget = isSignUpTarget;
            return this;
        }

        public Builder withSignInTarget(boolean isSignInTarget) {
            init();
            mBuilt.mIsSignInTarget = isSignInTarget;
            return this;
        }

        public Builder withFragmentUri(String fragmentUri) {
            // Rejects both null and empty URIs.
            if (TextUtils.isEmpty(fragmentUri)) {
                throw new IllegalArgumentException("fragmentUri");
            }
            init();
            mBuilt.mFragmentUri = fragmentUri;
            return this;
        }

        public Builder withShouldShowIndicator(boolean shouldShowIndicator) {
            init();
            mBuilt.mShouldShowIndicator = shouldShowIndicator;
            return this;
        }

        @Override
        public RegWallScreen createInstance() {
            return new RegWallScreen();
        }

        /**
         * The lock on Builder.class gives concurrent callers distinct values; it returns the value
         * before the increment.
         */
        private static long incrementIndex() {
            long retVal = 0;
            synchronized (Builder.class) {
                retVal = mAutoIncrementIndex;
                ++mAutoIncrementIndex;
            }
            return retVal;
        }
    }
}
