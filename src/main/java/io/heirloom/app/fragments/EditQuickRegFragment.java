/*
 * Screen for editing a stored username and pass, kept in a private SharedPreferences file. onStart
 * registers a validator, loads the saved values and copies them into the two fields. Each
 * validation change rebuilds the options menu, so the edit item is enabled only while both fields
 * are non-empty. The edit item saves both fields and finishes the activity. The reset item clears
 * the stored values and empties the fields. SharedPreferencesManager does all the reading and
 * writing of the file, and opens it again on every call.
 */
package io.heirloom.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import io.heirloom.app.R;
import io.heirloom.app.common.model.IBundleModel;
import io.heirloom.app.forms.FormValidator;

public class EditQuickRegFragment extends BaseFragment implements IBundleModel, FormValidator.IListener {
    /**
     * The preferences file is named after this class's canonical name.
     */
    public static final String SHARED_PREFERENCES_NAME = EditQuickRegFragment.class.getCanonicalName();

    private static final String SHARED_PREFERENCES_KEY_USERNAME = "SHARED_PREFERENCES_USERNAME";
    private static final String SHARED_PREFERENCES_KEY_PASS = "SHARED_PREFERENCES_KEY_PASS";

    private String mUsername = null;
    private String mPass = null;

    private FormValidator mFormValidator = null;

    /**
     * Holds no state of its own; each call opens the preferences file again.
     */
    private SharedPreferencesManager mPrefsManager = new SharedPreferencesManager();

    // ---- Life cycle

    public EditQuickRegFragment() {
    }

    @Override
    public int getTitleResourceId() { return R.string.fragment_edit_quick_reg; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restored values are loaded before the view is inflated; onStart later replaces them with
        // the saved preferences.
        if (savedInstanceState != null) {
            fromBundle(savedInstanceState);
        }

        final View retVal = inflater.inflate(R.layout.fragment_edit_quick_reg, container, false);

        // Needed so onCreateOptionsMenu is called and the edit and reset items appear.
        setHasOptionsMenu(true);

        return retVal;
    }

    @Override
    public void onStart() {
        super.onStart();

        registerFormValidator();
        initWithExistingAppSettings();
        refresh();
    }

    @Override
    public void onStop() {
        unregisterFormValidator();

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_edit_quick_reg, menu);

        final MenuItem item = menu.findItem(R.id.action_edit_reg);
        // The menu can be built before onStart registers the validator; in that case the edit item
        // starts disabled.
        final boolean isValid = (mFormValidator != null) ? mFormValidator.isValid() : false;
        item.setEnabled(isValid);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;

        // Ids that are not handled return false, so other handlers can still process them.
        switch (item.getItemId()) {
            case R.id.action_edit_reg:
                retVal = onOptionsMenuItemEditReg();
                break;
            case R.id.action_reset_reg:
                retVal = onOptionsMenuItemResetReg();
                break;
        }
        return retVal;
    }

    // ---- IBundleModel

    public void toBundle(Bundle bundle) {
        bundle.putString(IBundleColumns.USERNAME, mUsername);
        bundle.putString(IBundleColumns.PASS, mPass);
    }

    public void fromBundle(Bundle bundle) {
        mUsername = bundle.getString(IBundleColumns.USERNAME);
        mPass = bundle.getString(IBundleColumns.PASS);
    }

    // ---- FormValidator.IListener

    @Override
    public void onFormValidationStateHasChanged(FormValidator formValidator, View view, boolean isValid) {
        // Rebuilding the menu calls onCreateOptionsMenu again, which reads isValid and enables or
        // disables the edit item.
        getActivity().supportInvalidateOptionsMenu();
    }

    // ---- Private methods

    private boolean onOptionsMenuItemEditReg() {
        View rootView = getView();

        final EditText usernameEditText = (EditText) rootView.findViewById(R.id.fragment_edit_quick_reg_username);
        // The field text is copied into the members first so that toBundle saves the same values
        // that are written to preferences.
        mUsername = usernameEditText.getText().toString();

        final EditText passEditText = (EditText) rootView.findViewById(R.id.fragment_edit_quick_reg_pass);
        mPass = passEditText.getText().toString();

        Activity activity = getActivity();
        // commit writes synchronously, so the values are stored before the activity finishes.
        mPrefsManager.putUsernameAndPass(activity, mUsername, mPass);

        activity.finish();

        return true;
    }

    private void refresh() {
        View rootView = getView();

        final EditText usernameEditText = (EditText) rootView.findViewById(R.id.fragment_edit_quick_reg_username);
        usernameEditText.setText(mUsername);

        final EditText passEditText = (EditText) rootView.findViewById(R.id.fragment_edit_quick_reg_pass);
        passEditText.setText(mPass);
    }

    private boolean onOptionsMenuItemResetReg() {
        mUsername = null;
        mPass = null;

        // Putting null removes both keys, so getValue then returns its null default.
        mPrefsManager.putUsernameAndPass(getActivity(), null, null);

        // Filling the fields with nulls empties them, which makes the validator report invalid and
        // disables the edit item.
        refresh();

        return true;
    }

    private void initWithExistingAppSettings() {
        Context context = getActivity();
        // Uses a new manager instead of mPrefsManager; both open the same file.
        SharedPreferencesManager manager = new SharedPreferencesManager();
        mUsername = manager.getUsername(context);
        mPass = manager.getPass(context);
    }

    private void registerFormValidator() {
        if (mFormValidator == null) {
            mFormValidator = new FormValidator()
                    .addNonEmptyTextField(R.id.fragment_edit_quick_reg_username)
                    .addNonEmptyTextField(R.id.fragment_edit_quick_reg_pass);
            mFormValidator.register(getView());
            mFormValidator.addListener(this);
        }
    }

    private void unregisterFormValidator() {
        if (mFormValidator != null) {
            mFormValidator.unregister();
            mFormValidator = null;
        }
    }

    // ---- Inner types

    public static class SharedPreferencesManager {
        public String getUsername(Context context) {
            return getValue(context, SHARED_PREFERENCES_KEY_USERNAME);
        }

        public String getPass(Context context) {
            return getValue(context, SHARED_PREFERENCES_KEY_PASS);
        }

        public void putUsernameAndPass(Context context, String username, String pass) {
            // MODE_PRIVATE restricts the file to this app.
            SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_PREFERENCES_KEY_USERNAME, username);
            editor.putString(SHARED_PREFERENCES_KEY_PASS, pass);
            editor.commit();
        }

        private String getValue(Context context, String key) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            // Returns null when the key is missing, for example after a reset.
            return sharedPrefs.getString(key, null);
        }
    }

    public interface IBundleColumns {
        /**
         * Keys carry the class's simple name as a prefix, for example
         * "EditQuickRegFragment_USERNAME", so they do not clash in a shared bundle.
         */
        public static final String BUNDLE_COLUMN_PREFIX = EditQuickRegFragment.class.getSimpleName() + "_";
        public static final String USERNAME = BUNDLE_COLUMN_PREFIX + "USERNAME";
        public static final String PASS = BUNDLE_COLUMN_PREFIX + "PASS";
    }
}
