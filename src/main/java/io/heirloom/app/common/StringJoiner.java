/*
 * Collects non-empty strings and joins them in insertion order into a phrase like "A, B, and C".
 * The append overloads check and store the parts, and the with methods set an optional separator
 * and an optional conjunction word. join reads all three to build the result and leaves the parts
 * in place, so it can be called again.
 */
package io.heirloom.app.common;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Use this class to join strings like this: A, B, and C
 */
public class StringJoiner {

    /**
     * Parts in append order; every entry is non-empty because all overloads route through
     * append(String).
     */
    private ArrayList<String> mParts = new ArrayList<String>();

    /**
     * e.g. "and", "or", etc.
     */
    private String mAndValue = null;

    /**
     * Null means parts are written with nothing between them, e.g. "AB".
     */
    private CharSequence mSeparator = null;

    public StringJoiner append(String value) {
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException("value");
        }
        this.mParts.add(value);
        return this;
    }

    /**
     * Elements are checked one by one, so an empty element throws after the earlier ones were
     * already stored.
     */
    public StringJoiner append(String[] values) {
        if (values == null) {
            throw new IllegalArgumentException("values");
        }
        for (String value : values) {
            this.append(value);
        }
        return this;
    }

    public StringJoiner append(Collection<String> values) {
        if (values == null) {
            throw new IllegalArgumentException("values");
        }
        for (String value : values) {
            this.append(value);
        }
        return this;
    }

    public StringJoiner append(int[] values) {
        if (values == null) {
            throw new IllegalArgumentException("values");
        }
        for (int value : values) {
            this.append(value);
        }
        return this;
    }

    public StringJoiner append(int value) {
        this.append(String.valueOf(value));
        return this;
    }

    public StringJoiner withCommaSeparator() {
        return this.withSeparator(",");
    }

    public StringJoiner withCommaAndSpaceSeparator() {
        return this.withSeparator(", ");
    }

    public StringJoiner withDotSeparator() {
        return this.withSeparator(".");
    }

    public StringJoiner withAnd() {
        return this.withAnd("and");
    }

    public StringJoiner withAnd(String andValue) {
        if (TextUtils.isEmpty(andValue)) {
            throw new IllegalArgumentException("andValue");
        }
        this.mAndValue = andValue;
        return this;
    }

    public StringJoiner withSeparator(CharSequence separator) {
        if (TextUtils.isEmpty(separator)) {
            throw new IllegalArgumentException("separator");
        }
        this.mSeparator = separator;
        return this;
    }

    /**
     * Trace with separator ", " and "and": A, B, C gives "A, B, and C"; A, B gives "A and B"; a
     * single part gives just "A" and no parts give an empty string.
     */
    public String join() {
        StringBuilder builder = new StringBuilder();
        for (int i=0; i < this.mParts.size(); i++) {
            boolean shouldAddSeparator = this.mSeparator != null;
            // With exactly two parts and a conjunction the separator is dropped, so the result
            // reads "A and B".
            if (shouldAddSeparator && this.mAndValue != null && this.mParts.size() == 2 && i == 1) {
                shouldAddSeparator = false;
            }
            if (shouldAddSeparator && i == 0) {
                shouldAddSeparator = false;
            }
            if (shouldAddSeparator) {
                builder.append(this.mSeparator);
            }

            boolean shouldAddAnd = this.mParts.size() >= 2;

            // An and value only applies when there are two or more items
            if (shouldAddAnd) {
                // If we're on the last element
                if (i == this.mParts.size() - 1) {
                    if (this.mAndValue != null) {
                        // Skips the extra space when the separator already ends with one, so ", "
                        // yields ", and " rather than a doubled space.
                        if (!builder.toString().endsWith(" ")) {
                            builder.append(" ");
                        }
                        builder.append(this.mAndValue);
                        builder.append(" ");
                    }
                }
            }
            builder.append(this.mParts.get(i));
        }
        return builder.toString();
    }
}
