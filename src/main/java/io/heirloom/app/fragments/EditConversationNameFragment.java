/*
 * Screen that renames a conversation. setConversation supplies the conversation on first creation.
 * After recreation, the conversation, the submission view model and the typed name are rebuilt
 * from saved state instead. onStart fills the name field, registers a validator that ties the
 * submit view to a non-empty name, and binds the view model to the view. Submitting clears any
 * error, rebinds and broadcasts an edit intent. onError folds a Volley error into the model and
 * rebinds. Each change builds a new model from the previous one through the Builder and reassigns
 * the field.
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

import io.heirloom.app.R;
import io.heirloom.app.activities.EditConversationNameActivity;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.forms.FormSubmissionViewAdapter;
import io.heirloom.app.forms.FormSubmissionViewModel;
import io.heirloom.app.forms.FormValidator;

public class EditConversationNameFragment extends BaseFragment {
	private FormValidator mFormValidator = null;
	/**
	 * Typed name restored from saved state; it is null on first creation.
	 */
	private String mNewConversationName = null;

	private Conversation mConversation = null;

	private FormSubmissionViewModel mSubmissionViewModel = null;
	/**
	 * A single adapter is reused for every bind of the current model.
	 */
	private FormSubmissionViewAdapter mSubmissionViewAdapter = new FormSubmissionViewAdapter();

	@Override
	public int getTitleResourceId() { return 0; }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View retVal = inflater.inflate(R.layout.fragment_edit_conversation_name, container, false);
        final View editButton = retVal.findViewById(R.id.form_submission_submit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEditButtonClicked();
            }
        });

		return retVal;
	}

    // ---- Life cycle

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Context context = getActivity();
		// The conversation is rebuilt from the bundle, so setConversation is only needed on first
		// creation.
		if (savedInstanceState != null) {
			mConversation = new Conversation();
			mConversation.fromBundle(savedInstanceState);
			mSubmissionViewModel = new FormSubmissionViewModel.Builder()
					.withBundle(savedInstanceState)
					.build();
			mNewConversationName = savedInstanceState.getString(IBundleColumns.CONVERSATION_NAME);
		} else {
			// On a fresh start the model carries only the submit label; it has no error yet.
			mSubmissionViewModel = new FormSubmissionViewModel.Builder()
					.withSubmitTextId(context, R.string.fragment_edit_conversation_name_button)
					.build();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		View rootView = getView();
		String conversationName = mNewConversationName;
		// mConversation must be set by now, either by setConversation or from saved state; an
		// empty restored name falls back to the conversation's own name.
		if (TextUtils.isEmpty(conversationName)) {
			conversationName = mConversation.mName;
		}

		final EditText nameEdit = (EditText) rootView.findViewById(R.id.fragment_edit_conversation_name_edit);
		nameEdit.setText(conversationName);

		// The validator is registered after the field is filled, and adaptView then applies the
		// current model to the view.
		registerFormValidator();
		adaptView();
	}

	public void setConversation(Conversation conversation) {
		mConversation = conversation;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved under the key that onActivityCreated reads back into mNewConversationName.
		outState.putString(IBundleColumns.CONVERSATION_NAME, ((EditText)getView().findViewById(R.id.fragment_edit_conversation_name_edit)).getText().toString());

		mSubmissionViewModel.toBundle(outState);

		Conversation conversation = mConversation;
		// The conversation writes its own keys into the same bundle, and Conversation.fromBundle
		// reads them after recreation.
		conversation.toBundle(outState);
	}

	@Override
	public void onStop() {
		unregisterFormValidator();

		super.onStop();
	}

    // ---- Server action

    public void onError(Context context, VolleyError error) {
		// Builds a new model from the current one plus the error and a string resource id, then
		// rebinds so the view shows it.
		mSubmissionViewModel = new FormSubmissionViewModel.Builder()
				.withModel(mSubmissionViewModel).withVolleyError(context, error, R.string.fragment_create_album_error)
				.build();
		adaptView();
    }

    // ---- Private methods

	private void adaptView() {
		mSubmissionViewAdapter.bindView(getView(), mSubmissionViewModel);
	}

	private void registerFormValidator() {
		if (mFormValidator == null) {
			// The submit view is passed to the validator through addSubmitView; this fragment adds
			// no listener of its own.
			mFormValidator = new FormValidator()
				.addNonEmptyTextField(R.id.fragment_edit_conversation_name_edit)
				.addSubmitView(R.id.form_submission_submit)
				.register(getView());
		}
	}

	private void unregisterFormValidator() {
		if (mFormValidator != null) {
			mFormValidator.unregister();
			mFormValidator = null;
		}
	}

    private void onEditButtonClicked() {
        // Any earlier error is cleared from the model and shown as cleared before the new request
        // goes out.
        mSubmissionViewModel = new FormSubmissionViewModel.Builder()
				.withModel(mSubmissionViewModel).withNoError()
				.build();
        
        adaptView();

        Context context = getActivity();
        final EditText nameEdit = (EditText) getView().findViewById(R.id.fragment_edit_conversation_name_edit);
        final String newConversationName = nameEdit.getText().toString();

		EditConversationNameActivity.EditConversationNameIntentBuilder intentBuilder = new EditConversationNameActivity.EditConversationNameIntentBuilder();
		final Intent intent = intentBuilder.buildIntentEditConversation(mConversation, newConversationName);

		// No reply is awaited here; failures come back through onError.
		context.sendBroadcast(intent);
    }

	public interface IBundleColumns {
		public static final String CONVERSATION_NAME = "CONVERSATION_NAME";
	}
}
