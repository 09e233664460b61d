/*
 * Screen that renames an album. The caller sets the album id, and onStart loads the album from the
 * photo library, puts the name into the field and attaches a FormValidator. The validator's
 * callbacks enable the button only while the name is not empty. The button broadcasts an edit
 * intent built from the loaded album and the typed name, and no reply is awaited. onError shows or
 * hides an error view. The typed name and the id are saved with the instance state, so a recreated
 * screen shows the user's unsaved text.
 */
package io.heirloom.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.EditAlbumActivity;
import io.heirloom.app.common.model.IBundleModel;
import io.heirloom.app.content.Album;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.forms.FormValidator;

public class EditAlbumFragment extends BaseFragment implements IBundleModel, FormValidator.IListener {
	private FormValidator mFormValidator = null;
	/**
	 * Must be set through setAlbumId, or restored from saved state, before onStart; onStart throws
	 * if no album matches the id.
	 */
	private int mAlbumId = 0;
	private Album mAlbum = null;
	/**
	 * Name restored from saved state; it is null on first creation, so onStart falls back to the
	 * album's stored name.
	 */
	private String mAlbumName = null;
	
	public void setAlbumId(int albumId) {
		mAlbumId = albumId;
	}

	@Override
	public int getTitleResourceId() {
		return 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View retVal = inflater.inflate(R.layout.fragment_edit_album, container, false);
		final View editView = retVal.findViewById(R.id.fragment_edit_album_button);
		
		editView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editAlbum();
			}
		});
		
		return retVal;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		registerFormValidator();

		// Throws instead of showing an empty form when the id matches no album.
		mAlbum = queryForAlbum(mAlbumId);
		if (mAlbum == null) {
			throw new IllegalStateException("invalid album");
		}

		String albumName = mAlbumName;
		// An empty restored string also falls back, so a field that was cleared before recreation
		// comes back holding the stored name.
		if (TextUtils.isEmpty(albumName)) {
			albumName = mAlbum.mName;
		}

		EditText nameEditText = (EditText) getView().findViewById(R.id.fragment_edit_album_name);
		nameEditText.setText(albumName);
	}
	
	@Override
	public void onStop() {
		unregisterFormValidator();

		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Also called from onDestroy; the null check in unregisterFormValidator makes a second
		// call after onStop do nothing.
		unregisterFormValidator();

		super.onDestroy();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs before onStart, so the restored id and name are in place by the time onStart
		// queries the album and fills the field.
		if (savedInstanceState != null) {
			fromBundle(savedInstanceState);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		toBundle(outState);
	}

	@Override
	public void toBundle(Bundle bundle) {
		// Saves the field's current text rather than mAlbumName, so an edit that was not submitted
		// survives recreation; the view must exist.
		bundle.putString(IBundleColumns.ALBUM_NAME, ((EditText)getView().findViewById(R.id.fragment_edit_album_name)).getText().toString());
		bundle.putInt(IBundleColumns.ALBUM_ID, mAlbumId);
	}
	
	@Override
	public void fromBundle(Bundle bundle) {
		getView();
		mAlbumName = bundle.getString(IBundleColumns.ALBUM_NAME);
		mAlbumId = bundle.getInt(IBundleColumns.ALBUM_ID);
	}

	// ---- Server action

	public void onError(VolleyError error) {
		// A null error hides the error view and a non-null one shows it, so passing null clears an
		// earlier failure.
		int visibility = (error != null ? View.VISIBLE : View.GONE);
		View errorView = getView().findViewById(R.id.fragment_edit_album_error);
		errorView.setVisibility(visibility);
	}

	// ---- IListener

	@Override
	public void onFormValidationStateHasChanged(FormValidator formValidator, View view, boolean isValid) {
		adaptView();
	}

	// ---- Private methods

	private void adaptView() {
		adaptViewButton();
	}

	/**
	 * Throws when no validator is registered, but returns quietly when the view has already gone.
	 */
	private void adaptViewButton() {
		if (mFormValidator == null) {
			throw new IllegalStateException("Invalid FormValidator");
		}

		View rootView = getView();
		if (rootView == null) {
			return;
		}

		final boolean isValid = mFormValidator.isValid();
		final View editView = rootView.findViewById(R.id.fragment_edit_album_button);
		editView.setEnabled(isValid);
	}
	
	/**
	 * Builds the broadcast from mAlbum, so onStart must already have loaded it.
	 */
	private boolean editAlbum() {
		final Context context = getActivity();
		final EditText nameEdit = (EditText) getView().findViewById(R.id.fragment_edit_album_name);
		final String name = nameEdit.getText().toString();

		EditAlbumActivity.IntentBuilder intentBuilder = new EditAlbumActivity.IntentBuilder();
		final Intent intent = intentBuilder.buildIntentEditAlbumName(mAlbum, name);
		context.sendBroadcast(intent);

		return true;
	}

	private Album queryForAlbum(final int albumId) {
		Context context = getActivity();
		PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
		return photoLibrary.queryAlbumForId(context, albumId);
	}

	/**
	 * Created only once per start; register needs getView, so the view must already be inflated.
	 * Adding this fragment as a listener is what drives adaptViewButton.
	 */
	private void registerFormValidator() {
		if (mFormValidator == null) {
			mFormValidator = new FormValidator()
				.addNonEmptyTextField(R.id.fragment_edit_album_name);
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

	// ---- Interfaces

	public interface IBundleColumns {
		public static final String ALBUM_NAME = "ALBUM_NAME";
		public static final String ALBUM_ID = "ALBUM_ID";
	}
}
