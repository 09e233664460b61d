/*
 * Splits a full name on single spaces into first and last names. Set the name with withName first;
 * each split method re-splits it and throws when none was set.
 */
package io.heirloom.app.contacts;

import android.text.TextUtils;

/**
 * Splits a full name into its first and last name pieces
 */
public class UserNameSplitter {

    private String mName = null;

    public UserNameSplitter() { }

    public UserNameSplitter withName(String name) {
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("name");
        }
        mName = name;
        return this;
    }

    public String splitFirstName() {
        if (TextUtils.isEmpty(mName)) {
            throw new IllegalStateException("do not have original name");
        }
        String[] nameParts = this.split();
        return nameParts != null && nameParts.length > 0 ? nameParts[0] : null;
    }

    public String splitLastName() {
        if (TextUtils.isEmpty(mName)) {
            throw new IllegalStateException("do not have original name");
        }
        String[] nameParts = this.split();
        // Example: "Mary Ann Smith" gives "Smith" and drops the middle part; a one-word name gives
        // null.
        return nameParts != null && nameParts.length > 1 ? nameParts[nameParts.length - 1] : null;
    }

    private String[] split() {
        return mName.split(" ");
    }

}
