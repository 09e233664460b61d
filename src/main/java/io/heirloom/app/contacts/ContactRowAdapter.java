package io.heirloom.app.contacts;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.heirloom.app.R;
import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousRowAdapter;
import io.heirloom.app.common.model.ContentProviderModelUtils;

/**
 * The row adapter for the contact row view that denotes one entry in the list for a contact.  This
 * is used to map various fields to the contact row view, including name, email addresses, phone
 * numbers, and sources.  Additionally, there are various property
 * setters so that the rendering of certain key fields can be turned on/off such as emails and
 * phones.
 *
 */
public class ContactRowAdapter implements IHeterogeneousRowAdapter {

    /**
     * Static initialization for the VIEW ID's of views which are retained on this row using the
     * {@link ViewHolder} pattern
     */
    private static final int[] VIEW_IDS = new int[] {R.id.row_contact_name,
        R.id.row_contact_emails, R.id.row_contact_phones, R.id.row_contact_score,
        R.id.row_contact_sources, R.id.user_icon_container};

    // The various 'should show' flags that can be adjusted by this row adapter
    private boolean mShouldShowScore = false;
    /**
     * All show flags default to false, so a field stays hidden unless the builder turns it on. The
     * name has no flag and shows whenever it is non-empty.
     */
    private boolean mShouldShowPhones = false;
    private boolean mShouldShowEmails = false;
    private boolean mShouldShowSources = false;

    // Static adapter for the name
    private static NameForContactTextAdapter mNameAdapter = null;

    // Static adapter for sources
    private static SourcesForContactTextAdapter mSourcesAdapter = null;

    // Static Adapter for the user icon view
    private static UserIconViewAdapter mUserIconViewAdapter = null;

    // Initialize the static adapters so we don't have to keep creating them
    static {
        // These adapters are static, so one instance of each serves every ContactRowAdapter and
        // every row.
        mNameAdapter = new NameForContactTextAdapter();
        mSourcesAdapter = new SourcesForContactTextAdapter();
        mUserIconViewAdapter = new UserIconViewAdapter();
    }

    /**
     * Creates a new view for this adapter by inflating the contact row layout without attaching
     * it to the parent.
     */
    @Override
    public View newView(HeterogeneousListAdapter adapter, Context context, Cursor cursor, ViewGroup parent) {

        // Create a new view using the layout inflater and set the view holder as its tag.
        View retVal = LayoutInflater.from(context).inflate(R.layout.row_contact, parent, false);
        // bindView() casts the tag back to ViewHolder, so only rows made here can be bound.
        // Inflating with attachToRoot false lets the list add the row itself, while parent still
        // supplies layout params.
        retVal.setTag(new ViewHolder(retVal, VIEW_IDS));
        return retVal;
    }

    /**
     * Binds the views on this row to the passed in cursor positional data.
     */
    @Override
    public void bindView(HeterogeneousListAdapter adapter, View view, Context context, Cursor cursor) {

        // Extract the contact from the cursor.  This is a model that allows us to get to any bit of
        // data that we need to display in any of the child views on this row adapter.
        Contact contact = ContentProviderModelUtils.fromCursor(cursor, Contact.class);

        // Get the root view holder for this view
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        // Bind the Contact Name
        bindViewContactName(context, viewHolder, contact);

        // Bind the user icon to this view
        bindViewUserIcon(context, viewHolder, contact);

        // Bind the Emails
        bindViewContactEmails(context, viewHolder, contact);

        // Bind the Contact Phones
        bindViewContactPhones(context, viewHolder, contact);

        // Bind the source flags
        bindViewContactSources(context, viewHolder, contact);

        // Bind the contact score
        bindViewContactScore(context, viewHolder, contact);

        // Bind the heirloom user icon to this view
        bindViewHeirloomUserIcon(context, viewHolder, contact);
    }

    private void setTextAndVisibility(String value, TextView textView) {
        // Used for the name, which has no show flag: it is visible whenever it is non-empty.
        setTextAndVisibility(value, textView, true);
    }

    /**
     * Utility method for setting the text of a {@link TextView} and manages its' visibility as well.
     */
    private void setTextAndVisibility(String value, TextView textView, boolean adapterShouldShow) {
        // The text is set even when the view ends up hidden, so a recycled row never keeps the
        // previous contact's text.
        textView.setText(value);
        int visibility = View.VISIBLE;
        if (adapterShouldShow) {
            // Null and empty both hide the view: a contact with no emails hides the emails line
            // even when mShouldShowEmails is true.
            visibility = (TextUtils.isEmpty(value))
                ? View.GONE  : View.VISIBLE;
        } else {
            // A false flag hides the view whatever the value.
            visibility = View.GONE;
        }
        textView.setVisibility(visibility);
    }

    /**
     * Binds the Contact name text view to the view represented by the view holder
     */
    private void bindViewContactName(Context context, ViewHolder viewHolder, Contact contact) {
        // Extract the contact's name
        String name = mNameAdapter.getName(contact);

        // Set the text and the visibility
        TextView nameView = ((TextView) viewHolder.findViewById(R.id.row_contact_name));
        setTextAndVisibility(name, nameView);
    }

    /**
     * Binds the contact email text view to the view represented by the view holder
     */
    private void bindViewContactEmails(Context context, ViewHolder viewHolder, Contact contact) {
        String emails = contact.getEmails();
        TextView emailsView = ((TextView) viewHolder.findViewById(R.id.row_contact_emails));
        setTextAndVisibility(emails, emailsView, mShouldShowEmails);
    }

    /**
     * Binds the contact phones text view to the view represented by the view holder
     */
    private void bindViewContactPhones(Context context, ViewHolder viewHolder, Contact contact) {
        String phones = contact.getPhones();
        TextView phonesView = ((TextView) viewHolder.findViewById(R.id.row_contact_phones));
        setTextAndVisibility(phones, phonesView, mShouldShowPhones);
    }

    /**
     * Binds the sources to the text view
     */
    private void bindViewContactSources(Context context, ViewHolder viewHolder, Contact contact) {
        String sources = mSourcesAdapter.getSources(context, contact);
        TextView sourcesView = ((TextView) viewHolder.findViewById(R.id.row_contact_sources));
        setTextAndVisibility(sources, sourcesView, mShouldShowSources);
    }

    /**
     * Binds the user icon view to the view represented by the user icon container view in the
     * view holder.
     */
    private void bindViewUserIcon(Context context, ViewHolder viewHolder, Contact contact) {
        // Build the user icon adaptable
        UserIconViewAdapter.UserIconAdaptable userIconAdaptable =
            new UserIconViewAdapter.UserIconAdaptable.Builder()
                .withAddressBookContactId(contact.mContactId)
                .withName(contact.mFirstName, contact.mLastName)
                .build();

        // Get the container and bind it to the view
        View userIconContainerView = viewHolder.findViewById(R.id.user_icon_container);
        mUserIconViewAdapter.bindView(context, userIconContainerView, userIconAdaptable);
    }

    /**
     * Shows or hides the heirloom user icon on the row
     */
    private void bindViewHeirloomUserIcon(Context context, ViewHolder viewHolder, Contact contact) {
        ImageView heirloomUserView = ((ImageView) viewHolder.findViewById(R.id.row_contact_heirloom_user_icon));
        // Visibility is set in both branches because rows are recycled; GONE also removes the icon
        // from the layout.
        boolean shouldShow = shouldShowHeirloomUserIcon(contact);
        if (shouldShow) {
            heirloomUserView.setVisibility(View.VISIBLE);
        } else {
            heirloomUserView.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the priority score
     */
    private void bindViewContactScore(Context context, ViewHolder viewHolder, Contact contact) {
        TextView scoreView = (TextView) viewHolder.findViewById(R.id.row_contact_score);
        // String.valueOf on a number is never empty, so the score's visibility depends only on
        // mShouldShowScore.
        String score = String.valueOf(contact.mPriority);
        setTextAndVisibility(score, scoreView, mShouldShowScore);
    }

    /**
     * Utility method for determining if the contact should show the heirloom user icon: the
     * contact's sources must be 2 and the user must not be pending.
     */
    private boolean shouldShowHeirloomUserIcon(Contact contact) {
        // Both conditions are needed: mSources must equal exactly 2, and a pending user never
        // shows the icon even then.
        return (contact.mSources == Contact.ISources.PLATFORM && !contact.mPendingUser)
            ? true
            : false;
    }

    /**
     * The Contact Row Adapter Builder.
     *
     */
    public static class Builder extends AbstractBuilder<ContactRowAdapter> {

        /**
         * Flag that sets whether or not to show the priority scores on this row
         */
        public Builder withShouldShowScore(boolean shouldShowScore) {
            // Each setter changes one independent flag, so they can be chained in any order; flags
            // left unset stay false.
            init();
            mBuilt.mShouldShowScore = shouldShowScore;
            return this;
        }

        /**
         * Flag that enables showing the phone numbers on this row.
         */
        public Builder withShouldShowPhones(boolean shouldShowPhones) {
            init();
            mBuilt.mShouldShowPhones = shouldShowPhones;
            return this;
        }

        /**
         * Flag that enables showing the emails on this row.
         */
        public Builder withShouldShowEmails(boolean shouldShowEmails) {
            init();
            mBuilt.mShouldShowEmails = shouldShowEmails;
            return this;
        }

        /**
         * Flag that when set to true will show the contact's sources.
         */
        public Builder withShouldShowSources(boolean shouldShowSources) {
            init();
            mBuilt.mShouldShowSources = shouldShowSources;
            return this;
        }

        /**
         * Factory method for creating the {@link io.heirloom.app.contacts.ContactRowAdapter}
         */
        @Override
        public ContactRowAdapter createInstance() {
            return new ContactRowAdapter();
        }
    }



}
