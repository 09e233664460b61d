package io.heirloom.app.contacts;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import io.heirloom.app.AppHandles;
import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.net.PaginationConfig;

import java.lang.ref.WeakReference;

/**
 * A custom Controller for handling the behavior of our Contact Picker Screen.  It watches the
 * query box and fetches matching contacts whenever the query changes.
 */
public class ContactPickerController {

    // We use Weak references here to avoid memory leaks if for some reason we don't call
    // 'destroy()' on this object.
    private WeakReference<EditText> mEditTextRef = null;

    // Hold onto an instance of the Text Watcher we used for the 'query' box so we can remove it
    // when we destroy this object
    private TextWatcher mTextWatcher = null;

    // Weak context reference in case something goes wrong and this object isn't properly destroyed
    private WeakReference<Context> mContextRef = null;

    /**
     * Constructor
     */
    public ContactPickerController() {
        // Constructs our 'query' Text Watcher that listens for query changes
        mTextWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing, no op
            }

            // This fires on every edit, including a programmatic setText, so each change to the
            // box starts a new fetch.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When the query text is changed, we fetch more contacts to update the returned UI
                // given the query text that was entered.
                onQueryTextChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do nothing, no op
            }
        };
    }

    /**
     * This method refreshes the contact picker UI.  Called externally by objects using this
     * controller to fetch contacts again for the query text that is currently entered.
     */
    public void refresh(Context context) {
        // Get the contacts manager and fetch again, using the query text that is currently
        // entered to filter results
        EditText editText = mEditTextRef.get();
        // The EditText is held weakly, so once it has been collected a refresh does nothing. An
        // empty box still fetches, with an empty query string.
        if (editText != null) {
            String queryString = editText.getText().toString();
            ContactsManager manager = AppHandles.getContactsManager(context);
            // Each fetch gets a new PaginationConfig instead of one kept on this object, so no
            // paging state is held here between fetches.
            manager.fetch(context, queryString, new PaginationConfig());
        }
    }

    /**
     * This method should be called externally (i.e., from  the hosting {@link android.support.v4.app.Fragment}
     * when this Controller is no longer needed.  This controller should be re-initialized in order
     * to continue using it.  This method cleans up various things like listeners and clears the
     * contact's manager cursor.
     */
    public void destroy() {
        // Remove the listener from the edit text
        EditText editText = mEditTextRef.get();
        if (editText != null) {
            // Removal must happen before mTextWatcher is nulled below: it needs the same instance
            // that setQueryEditText added, or the box keeps calling this controller.
            editText.removeTextChangedListener(mTextWatcher);
        }
        // Nothing here recreates the watcher, so build a new controller rather than reusing this
        // one after destroy.
        mTextWatcher = null;

        // clear out the contacts cursor
        Context context = mContextRef.get();
        // If the Context has already been collected, the manager's cursor is not cleared here.
        if (context != null) {
            ContactsManager manager = AppHandles.getContactsManager(context);
            manager.clear(context);
        }
    }

    /**
     * This method is invoked from the text changed listener on the query watcher.  Whenever the
     * query text changes, it invokes this to internally fetch for contacts that match.
     */
    private void onQueryTextChanged(CharSequence cs) {
        // Get the contacts manager and fetch again, using the query text that is currently
        // entered to filter results
        Context context = mContextRef.get();
        if (context != null) {
            // onTextChanged passes the whole current text, not just the changed span, so this is
            // the full query.
            String queryString = cs.toString();
            ContactsManager manager = AppHandles.getContactsManager(context);
            manager.fetch(context, queryString, new PaginationConfig());
        }
    }

    /**
     * Sets our context reference weakly on this object
     */
    public void setContext(Context context) {
        // Held weakly because the caller may pass an Activity that outlives its use here.
        mContextRef = new WeakReference<Context>(context);
    }

    /**
     * Sets the query edit text and weakly saves a reference to it.  This is the EditText box where
     * they type stuff to search for contacts.
     */
    private void setQueryEditText(EditText queryEditText) {

        // Set this on a weak reference
        mEditTextRef = new WeakReference<EditText>(queryEditText);

        // Add the text watcher to this edit text
        queryEditText.addTextChangedListener(mTextWatcher);
    }

    /**
     * The {@link io.heirloom.app.contacts.ContactPickerController} builder
     *
     */
    public static class Builder extends AbstractBuilder<ContactPickerController> {

        /**
         * Sets the context
         */
        public Builder withContext(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("context");
            }
            init();
            mBuilt.setContext(context);
            return this;
        }

        /**
         * Sets the query edit text
         */
        public Builder withQueryEditText(EditText editText) {
            if (editText == null) {
                throw new IllegalArgumentException("editText");
            }
            // The watcher goes live as soon as it is attached here, before build() returns, and it
            // calls mContextRef.get(); mContextRef stays null until withContext() runs, so call
            // withContext() first.
            init();
            mBuilt.setQueryEditText(editText);
            return this;
        }

        /**
         * Factory method for creating the built object
         */
        @Override
        public ContactPickerController createInstance() {
            return new ContactPickerController();
        }
    }


}
