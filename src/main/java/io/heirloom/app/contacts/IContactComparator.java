package io.heirloom.app.contacts;

import java.util.Comparator;

/**
 * Sub-class of Comparator&lt;Contact&gt; with a mutator to set the query string for the consuming
 * object.
 */
public interface IContactComparator extends Comparator<Contact> {
    /**
     * Gives the comparator the current query string before it compares contacts.
     */
    public void setQuery(String query);
}
