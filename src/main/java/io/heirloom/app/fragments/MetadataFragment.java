/*
 * Shows a photo's description, date, location and tags, lets the user edit each through its own
 * dialog, and reports each completed edit to a listener. Each field can be set by the host through
 * a setter or by a dialog's onDone callback. Both paths store the value and then call an update
 * method, which renders the text and dims the row when it is empty. Empty description and location
 * values are replaced in their fields by placeholder strings, so later code checks for those
 * placeholders before treating a value as real.
 */
package io.heirloom.app.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.location.Address;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.heirloom.app.R;
import io.heirloom.app.content.PhotoDate;

import java.util.Locale;

/**
 * Fragment that displays and managers metadata information.
 */
public class MetadataFragment
    extends Fragment
    implements
        LocationDialogFragment.IListener,
        MetadataDescriptionDialogFragment.IListener,
        DatePickerDialogFragment.IListener,
        TagsDialogFragment.IListener {

    /**
     * Fired only from the dialogs' onDone callbacks, after the new value is stored and shown; the
     * host's own setter calls never trigger these.
     */
    public interface IListener {
        void onDescriptionUpdated( MetadataFragment fragment );
        void onLocationUpdated( MetadataFragment fragment );
        void onDateUpdated( MetadataFragment fragment );
        void onTagsUpdated( MetadataFragment fragment );
    }

    static final String LOG_TAG = MetadataFragment.class.getSimpleName();
    static final boolean DEBUG = false;

    /**
     * Applied to a row's text and icon: full opacity when it holds a value, half when it shows the
     * empty placeholder.
     */
    private static final float ACTIVE_ALPHA = 1.0f;
    private static final float INACTIVE_ALPHA = 0.5f;

    private View mView = null;
    private IListener mListener = null;

    private String mDescription = null;
    private String mDisplayLocation = null;
    private Address mLocation = null;
    private PhotoDate mPhotoDate = null;
    private String[] mTags = null;

    /**
     * True only when mDescription holds real text rather than the placeholder that
     * updateDescription writes into it.
     */
    private boolean mValidDescription = false;
    private Bitmap mPhotoBitmap = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Starts with a fresh PhotoDate unless a date was set before the view was created.
        if ( mPhotoDate == null ) mPhotoDate = new PhotoDate();
        mView = inflater.inflate(R.layout.fragment_metadata, container, false);
        addListeners( mView );

        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
    }

    public void setListener( IListener listener ) {
        mListener = listener;
    }

    public String getDescription() {
        // Hides the placeholder, so callers get "" instead of the empty-description string.
        return mValidDescription ? mDescription : "";
    }

    public String getDate() {
        // mPhotoDate is null until onCreateView or setDate runs, so this needs one of them first.
        return mPhotoDate.toCompactString();
    }

    public double getLatitude() {
        // mLocation starts null and is filled only by setLocation or the location dialog, so one
        // of those must run before the latitude or longitude getters.
        return mLocation.getLatitude();
    }

    public double getLongitude() {
        return mLocation.getLongitude();
    }

    public String getLocationName() {
        // May return the empty-location placeholder, because updateDisplayLocation stores it in
        // this field.
        return mDisplayLocation;
    }

    public String[] getTags() {
        // Returns the stored array itself, which is null until tags are set.
        return mTags;
    }

    public void setPhotoBitmap( Bitmap photoBitmap ) {
        mPhotoBitmap = photoBitmap;

        updateBackground();
    }

    public void setDescription( String description ) {
        mDescription = description;

        updateDescription();
    }

    public void setDate( String compactDate ) {
        // Replaces the whole date with one parsed from the compact form, the same form getDate
        // returns.
        mPhotoDate = new PhotoDate( compactDate );

        updateDisplayDate();
    }

    public void setLocation( double latitude, double longitude, String name ) {
        // The Address holds only the coordinates; an empty name is later swapped for the
        // placeholder by updateDisplayLocation.
        mLocation = new Address( Locale.getDefault() );
        mLocation.setLatitude( latitude );
        mLocation.setLongitude( longitude );
        mDisplayLocation = name;

        updateDisplayLocation();
    }

    public void setTags( String[] tags ) {
        mTags = tags;

        updateTags();
    }

    public void onDescriptionClicked() {
        MetadataDescriptionDialogFragment dialog = new MetadataDescriptionDialogFragment();
        // Passes only real text, so the dialog never opens prefilled with the placeholder.
        if ( mValidDescription ) dialog.setDescription( mDescription );
        dialog.setListener( this );
        dialog.show( getFragmentManager(), null );
    }

    public void onDateClicked() {
        DatePickerDialogFragment dialog = new DatePickerDialogFragment();
        dialog.setPhotoDate( mPhotoDate );
        dialog.setListener( this );
        dialog.show( getFragmentManager(), null );
    }

    public void onLocationClicked() {
        LocationDialogFragment dialog = new LocationDialogFragment();
        // Maps a null name or the placeholder back to "", so the dialog starts blank instead of
        // showing placeholder text as an address.
        if ( mDisplayLocation == null
                || mDisplayLocation.equals( getResources().getString( R.string.metadata_empty_location ) ) ) {
            dialog.setAddress( mLocation, "" );
        } else {
            dialog.setAddress( mLocation, mDisplayLocation );
        }
        dialog.setListener( this );
        dialog.show( getFragmentManager(), null );
    }

    public void onTagsClicked() {
        TagsDialogFragment dialog = new TagsDialogFragment();
        dialog.setTags( mTags );
        dialog.setListener( this );
        dialog.show( getFragmentManager(), null );
    }

    @Override
    public void onDone( MetadataDescriptionDialogFragment dialogFragment ) {
        mDescription = dialogFragment.getDescription();
        updateDescription();
        if ( mListener != null ) mListener.onDescriptionUpdated( this );
    }

    @Override
    public void onDone( LocationDialogFragment dialogFragment ) {
        // The dialog's address replaces the stored one outright, including its coordinates.
        mLocation = dialogFragment.getAddress();
        mDisplayLocation = dialogFragment.getDisplayAddress();
        updateDisplayLocation();
        if ( mListener != null ) mListener.onLocationUpdated( this );
    }

    @Override
    public void onDone( DatePickerDialogFragment dialogFragment ) {
        mPhotoDate = dialogFragment.getPhotoDate();
        updateDisplayDate();
        if ( mListener != null ) mListener.onDateUpdated( this );
    }

    @Override
    public void onDone( TagsDialogFragment dialogFragment ) {
        // Stores the dialog's array as-is; a null or empty result shows the tags placeholder.
        mTags = dialogFragment.getTags();
        updateTags();

        if ( mListener != null ) mListener.onTagsUpdated( this );
    }

    private void addListeners( View view ) {
        // Fails fast, because the click wiring below cannot work without the inflated layout.
        if ( view == null ) throw new RuntimeException( "No view specified" );

        View backButton = view.findViewById( R.id.back_arrow );
        // The back arrow is optional in the layout, but the four metadata views below are used
        // without null checks.
        if ( backButton != null ) {
            backButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    getActivity().finish();
                }
            } );
        }

        View description = view.findViewById( R.id.fragment_metadata_description );
        description.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                onDescriptionClicked();
            }
        } );

        View date = view.findViewById( R.id.fragment_metadata_date );
        date.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                onDateClicked();
            }
        } );

        View location = view.findViewById( R.id.fragment_metadata_location );
        location.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                onLocationClicked();
            }
        } );

        View tags = view.findViewById( R.id.fragment_metadata_tags );
        tags.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                onTagsClicked();
            }
        } );
    }

    /**
     * Does nothing before the view exists. A missing bitmap hides the image view rather than
     * leaving the old picture in place.
     */
    private void updateBackground() {
        if ( mView != null ) {
            ImageView backgroundView = (ImageView)mView.findViewById(
                    R.id.fragment_metadata_background_image );
            if ( mPhotoBitmap != null ) {
                backgroundView.setImageBitmap( mPhotoBitmap );
                backgroundView.setVisibility( View.VISIBLE );
            } else {
                backgroundView.setVisibility( View.GONE );
            }
        }
    }

    private void updateDescription() {
        float alpha = ACTIVE_ALPHA;
        // TextUtils.isEmpty treats both null and "" as empty, so either one becomes the
        // placeholder.
        if ( TextUtils.isEmpty( mDescription ) ) {
            mDescription = getResources().getString( R.string.metadata_empty_description );
            mValidDescription = false;
            alpha = INACTIVE_ALPHA;
        } else {
            mValidDescription = true;
        }

        // getView() is null before the view is created, and any exception here is caught and
        // ignored, so setters can run at any time with only the fields updated.
        try {
            TextView textView = (TextView)getView().findViewById(
                    R.id.fragment_metadata_description );

            textView.setText( mDescription );
            textView.setAlpha( alpha );
        } catch ( Exception ignored ) {}
    }

    private void updateDisplayDate() {
        // An empty display string from PhotoDate counts as no date, which shows the placeholder
        // dimmed.
        String displayDate = mPhotoDate.toDisplayString();
        float alpha = ACTIVE_ALPHA;
        if ( TextUtils.isEmpty( displayDate ) ) {
            displayDate = getResources().getString( R.string.metadata_empty_date );
            alpha = INACTIVE_ALPHA;
        }

        try {
            TextView textView = (TextView)getView().findViewById(
                    R.id.fragment_metadata_date_text );
            textView.setText( displayDate );
            textView.setAlpha( alpha );

            ImageView iconView = (ImageView)getView().findViewById(
                    R.id.fragment_metadata_date_icon );
            iconView.setAlpha( alpha );
        } catch ( Exception ignored ) {}
    }

    private void updateDisplayLocation() {
        float alpha = ACTIVE_ALPHA;
        // Null or empty names become the placeholder and are stored, so mDisplayLocation is not
        // null after this.
        if ( TextUtils.isEmpty( mDisplayLocation ) ) {
            mDisplayLocation = getResources().getString( R.string.metadata_empty_location );
        }
        // Compares against the placeholder rather than reusing the emptiness check, so a name that
        // already equals the placeholder, such as one stored by an earlier call, is dimmed too.
        if ( mDisplayLocation.equals( getResources().getString( R.string.metadata_empty_location ) ) ) {
            alpha = INACTIVE_ALPHA;
        }

        try {
            TextView textView = (TextView)getView().findViewById(
                    R.id.fragment_metadata_location_text );
            textView.setText( mDisplayLocation );
            textView.setAlpha( alpha );

            ImageView iconView = (ImageView)getView().findViewById(
                    R.id.fragment_metadata_location_icon );
            iconView.setAlpha( alpha );
        } catch ( Exception ignored ) {}
    }

    private void updateTags() {
        String tagText = getTagText();
        // Dims only when getTagText produced the placeholder, which happens for a null or
        // zero-length array.
        float alpha = (tagText.equals( getResources().getString( R.string.metadata_empty_tags ) ) ?
                INACTIVE_ALPHA : ACTIVE_ALPHA);

        try {
            TextView textView = (TextView)getView().findViewById(
                    R.id.metadata_tags_text );
            // getTagText is called again here, which builds the same string a second time.
            textView.setText( getTagText() );
            textView.setAlpha( alpha );

            ImageView iconView = (ImageView)getView().findViewById(
                    R.id.fragment_metadata_tags_icon );
            iconView.setAlpha( alpha );
        } catch ( Exception ignored ) {}
    }

    /**
     * Joins tags with ", " and puts no separator after the last one; for example
     * {"beach","family"} gives "beach, family". A null or empty array gives the placeholder
     * instead.
     */
    private String getTagText() {
        String retVal = "";

        if ( mTags != null && mTags.length > 0 ) {
            for ( int i = 0; i < mTags.length; i++ ) {
                retVal += mTags[i];

                if ( i < mTags.length - 1 ) {
                    retVal += ", ";
                }
            }
        } else {
            retVal = getResources().getString( R.string.metadata_empty_tags );
        }

        return retVal;
    }
}
