/*
 * Builds a comma-separated text naming each source a contact came from. The address book and
 * platform labels are read from string resources on the first call and cached for the whole class.
 */
package io.heirloom.app.contacts;

import android.content.Context;

import io.heirloom.app.R;
import io.heirloom.app.common.AbstractTextAdapter;

import java.util.HashMap;

public class SourcesForContactTextAdapter extends AbstractTextAdapter {

    static HashMap<Integer,String> mSourceStringsBySource = null;

    public SourcesForContactTextAdapter() {
        // empty construct
    }

    public String getSources( Context context, Contact contact ) {
        StringBuilder strBuilder = new StringBuilder();

        // The map is filled once, under the class lock, from the first caller's context.
        synchronized (SourcesForContactTextAdapter.class) {
            // The labels come from the first caller's context; later calls reuse them even when
            // given a different context.
            if (null == mSourceStringsBySource) {
                mSourceStringsBySource = new HashMap<Integer,String>();
                mSourceStringsBySource.put(Contact.ISources.ADDRESS_BOOK, context.getString(R.string.contact_source_address_book));
                mSourceStringsBySource.put(Contact.ISources.PLATFORM, context.getString(R.string.contact_source_platform));
            }
        }

        int addedCount = 0;
        // Labels follow HashMap key order with no spaces, so a contact from both sources gives
        // "label1,label2" and one from neither gives "".
        for (int source : mSourceStringsBySource.keySet()) {
            if (contact.isFromSource( source )) {
                if (0 != addedCount) {
                    strBuilder.append(",");
                }

                strBuilder.append(mSourceStringsBySource.get(source));
                addedCount++;
            }
        }

        return strBuilder.toString();
    }

}
