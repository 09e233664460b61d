/*
 * Accumulates the text of a SQL selection through chained append calls, and records every table
 * name it writes so getTableNames can list them. Separators are never added automatically: callers
 * place appendAnd, appendOr and the group calls between terms themselves. build reads the text,
 * and reset clears both the text and the table set before the builder is reused.
 */
package io.heirloom.app.content;

import android.text.TextUtils;

import com.amazonaws.util.StringUtils;

import java.util.HashSet;

/**
 * SQLBuilder can be used to create a SQL Selection statement.  It accepts
 * simple insert instructions for Table Columns, Grouping, "AND", "OR", and
 * NULL values.
 *
 */
public class SQLSelectionBuilder {
    /**
     * Constants
     */
    private static final boolean DEBUG = false;
    private static final String LOG_TAG =
        SQLSelectionBuilder.class.getSimpleName();
    private static final String DOT_SEPARATOR = ".";
    private static final String START_GROUP = "(";
    private static final String END_GROUP = ")";
    private static final String OR = " OR ";
    private static final String AND = " AND ";
    private static final String EQUALS = "=";
    private static final String NOT_EQUALS = "!=";
    private static final String IS_NULL = " IS NULL";
    private static final String IS_NOT_NULL = " IS NOT NULL";
    private static final String COMMA_SEPARATOR = ",";

    /**
     * Instance members
     */
    private StringBuilder mStringBuilder;
    /**
     * Holds each table written by appendTable; as a HashSet it lists a table used many times only
     * once.
     */
    private HashSet<String> mTablesByName;

    /**
     * Constructor(s)
     */
    public SQLSelectionBuilder() {
        this.mStringBuilder = new StringBuilder();
        this.mTablesByName = new HashSet<String>();
    }

    /**
     * Both checks run before anything is appended, so a rejected null or empty name leaves the
     * text unchanged.
     */
    public SQLSelectionBuilder appendTableColumn(String table, String column) {
        // sanity checking...
        if (TextUtils.isEmpty(table)) {
            throw new IllegalArgumentException("table");
        }
        if (TextUtils.isEmpty(column)) {
            throw new IllegalArgumentException("column");
        }

        this.appendTable(table);
        mStringBuilder.append(DOT_SEPARATOR);
        mStringBuilder.append(column);

        return this;
    }

    public SQLSelectionBuilder appendTableColumnValue(String table, String column, int value) {
        return this.appendTableColumnValue(table, column, String.valueOf(value));
    }

    public SQLSelectionBuilder appendTableColumnValue(String table, String column, long value) {
        return this.appendTableColumnValue(table, column, String.valueOf(value));
    }

    /**
     * Wraps a non-empty selection and adds a trailing AND, e.g. "a=1" becomes "(a=1) AND ", so
     * another condition must follow; null or empty input adds nothing.
     */
    public SQLSelectionBuilder appendSelectionIfNeeded(String selection) {
        if (!TextUtils.isEmpty(selection)) {
            mStringBuilder.append(START_GROUP).append(selection).append(END_GROUP).append(AND);
        }
        return this;
    }

    /**
     * value is appended verbatim with no quoting, so text values must arrive already quoted; e.g.
     * ("PostComments", "post_id", "7") appends PostComments.post_id=7.
     */
    public SQLSelectionBuilder appendTableColumnValue(String table, String column, String value) {
        this.appendTableColumn(table, column);
        mStringBuilder.append(EQUALS);
        mStringBuilder.append(value);

        return this;
    }

    public SQLSelectionBuilder appendTableColumnValueNotEqual(String table, String column,
            String value) {
        this.appendTableColumn(table, column);
        mStringBuilder.append(NOT_EQUALS);
        mStringBuilder.append(value);

        return this;
    }

    public SQLSelectionBuilder appendTableColumnIsNull(String table, String column) {
        this.appendTableColumn(table, column);
        mStringBuilder.append(IS_NULL);

        return this;
    }

    public SQLSelectionBuilder appendTableColumnIsNotNull(String table, String column) {
        this.appendTableColumn(table, column);
        mStringBuilder.append(IS_NOT_NULL);

        return this;
    }

    public SQLSelectionBuilder appendTablesColumnsEquals(
            String table1, String column1, String table2, String column2) {
        // If the second table or column is empty, the first column and "=" have already been
        // appended when the exception is thrown.
        this.appendTableColumn(table1, column1);
        mStringBuilder.append(EQUALS);
        this.appendTableColumn(table2, column2);

        return this;
    }

    public SQLSelectionBuilder appendAnd() {
        mStringBuilder.append(AND);
        return this;
    }

    public SQLSelectionBuilder appendOr() {
        mStringBuilder.append(OR);
        return this;
    }

    public SQLSelectionBuilder appendStartGroup() {
        mStringBuilder.append(START_GROUP);
        return this;
    }

    public SQLSelectionBuilder appendEndGroup() {
        mStringBuilder.append(END_GROUP);
        return this;
    }

    /**
     * Does not clear the builder; later appends extend the same text until reset is called.
     */
    public String build() {
        String retVal = mStringBuilder.toString();

        return retVal;
    }

    /**
     * Append this table name to the where clause we are building...
     */
    private SQLSelectionBuilder appendTable(String table) {
        mStringBuilder.append(table);
        mTablesByName.add(table);

        return this;
    }

    /**
     * Build a comma-separated list of table names used on this SQL Select
     * statement.
     */
    public String getTableNames() {
        // The order follows HashSet iteration, not the order in which tables were appended, so
        // names can come out in any order.
        String retVal = "";
        String[] names = new String[mTablesByName.size()];
        int index = 0;
        for (String str : mTablesByName) {
            names[index++] = str;
        }
        retVal = StringUtils.join(COMMA_SEPARATOR, names);

        return retVal;
    }

    /**
     * Reset the SQLBuilder, readying it for a new Select statement.
     */
    public void reset() {
        mStringBuilder.setLength(0);
        mTablesByName.clear();
    }
}
