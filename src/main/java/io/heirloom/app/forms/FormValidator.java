package io.heirloom.app.forms;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.heirloom.app.common.ViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is used to validate user input forms.
 * It basically is a group of text fields that will be validated automatically, according
 * to the constraints defined by calling the `add` methods normally.
 */
public class FormValidator implements FieldTextWatcher.IListener
{
	/**
	 * Fired on the first validation after register or reset, and after that on every validation
	 * while the form is or was valid.
	 */
	public interface IListener
	{
		/**
		 * Called when the validation state has changed and when the form is first validated.
		 */
		void onFormValidationStateHasChanged(FormValidator form, View field, boolean isValid);
	}

	/**
	 * Listens to the form fields content change, allowing for changes review.
	 */
	public interface ITextChangedListener
	{
		void onFormTextChanged(FormValidator form, View field);
	}

	private static final String LOG_TAG = FormValidator.class.getSimpleName();
	private static final boolean DEBUG = false;

	private WeakReference<View> mViewRef = null;
	private HashMap<Integer, CompositeValidator> mValidatorsByViewResourceId = new HashMap<>();
	private ViewHolder mViewHolder = null;
	private FieldTextWatcher mTextWatcher = null;
	private ArrayList<IListener> mListeners = new ArrayList<>();
	private ArrayList<ITextChangedListener> mTextChangedListeners = new ArrayList<>();
	/**
	 * Last result stored by validate(). Starts false and means nothing until register runs the
	 * first validation.
	 */
	private boolean mValid = false;
	/**
	 * -1 means there is no submit view. Any non-negative id counts as set.
	 */
	private int mSubmitViewResId = -1;
	private boolean mIsFirstValidation = true;

	public FormValidator addNonEmptyTextField(int fieldResourceId)
	{
		NonEmptyTextValidator validator = new NonEmptyTextValidator();
		addFieldValidator(fieldResourceId, validator);
		return this;
	}

	/**
	 * All the ids share one validator instance, which keeps no per-field state.
	 */
	public FormValidator addNonEmptyTextFields(int[] fieldResIds)
	{
		NonEmptyTextValidator validator = new NonEmptyTextValidator();
		addFieldValidator(fieldResIds, validator);
		return this;
	}

	public FormValidator addEmailField(int fieldResourceId)
	{
		EmailTextValidator validator = new EmailTextValidator();
		addFieldValidator(fieldResourceId, validator);
		return this;
	}

	public FormValidator addPasswordField(int fieldResourceId)
	{
		PasswordTextValidator validator = new PasswordTextValidator();
		addFieldValidator(fieldResourceId, validator);
		return this;
	}

	public FormValidator addUserNameField(int fieldResourceId)
	{
		UserNameTextValidator validator = new UserNameTextValidator();
		addFieldValidator(fieldResourceId, validator);
		return this;
	}

	/**
	 * Call before register. The id goes through the same watcher registration as the fields, so
	 * the view must be a TextView (a Button is one).
	 */
	public FormValidator addSubmitView(int viewResourceId)
	{
		mSubmitViewResId = viewResourceId;
		return this;
	}

	/**
	 * Registers a listener that will be notified when the validation state has changed.
	 */
	public synchronized void addListener(IListener listener)
	{
		mListeners.add(listener);
	}

	/**
	 * Registers a listener that will be notified when the content of the fields have changed.
	 */
	public synchronized void addTextChangedListener(ITextChangedListener listener)
	{
		mTextChangedListeners.add(listener);
	}

	/**
	 * Registers the text validation events and fires a first validation.
	 */
	public FormValidator register(View root)
	{
		// Persist reference, for UI callbacks (of listeners only).
		mViewRef = new WeakReference<>(root);

		// The ids are taken once here. Fields or a submit view added after register are never
		// looked up or watched.
		int[] viewResIds = getViewIds();

		mViewHolder = new ViewHolder(root, viewResIds);
		// This only attaches on the first register. A second call without unregister keeps the old
		// watcher and attaches nothing to the new root.
		registerTextWatcher(viewResIds);

		// The first validation always notifies. Listeners must therefore be added before this call
		// to receive the initial state, and the submit view gets its first enabled state here.
		// Passing 0 marks no field as current.
		validate(0);

		return this;
	}

	/**
	 * Unregisters all external callbacks from the app UI components.
	 * This is IMPORTANT to call this, otherwise your fragments won't be released.
	 */
	public synchronized void unregister()
	{
		// Watchers must come off first, because the ids and views are found through the map and
		// holder that are dropped below.
		int[] viewResIds = getViewIds();
		unregisterTextWatcher(viewResIds);

		// Release listeners.
		mListeners.clear();
		mTextChangedListeners.clear();

		// Release all references.
		mValidatorsByViewResourceId = null;
		mViewHolder = null;
		mViewRef = null;
	}

	public boolean isValid()
	{
		return isValid(0);
	}

	public boolean isValid(int currentViewResId)
	{
		// Every field is checked even after a failure, so each one gets its error text set or
		// cleared. Stopping early would leave later fields showing stale errors.
		boolean valid = true;

		// Execute all validators for each registered field.
		for (int fieldResId : mValidatorsByViewResourceId.keySet())
		{
			// Do the validation and flag an error if it is the current
			// item.
			IFieldValidator validator = mValidatorsByViewResourceId.get(fieldResId);
			// Only the field whose id equals currentViewResId may show its error, unless its
			// validator always shows errors. Key order is unspecified.
			if (!validator.isValid(mViewHolder, fieldResId, fieldResId == currentViewResId))
			{
				valid = false;
			}
		}

		return valid;
	}

	public void reset()
	{
		// The next validation will notify listeners and refresh the submit view even if validity
		// has not changed.
		mIsFirstValidation = true;
	}

	///////////////////////////////////////
	////////////// Callbacks //////////////
	///////////////////////////////////////

	@Override
	public void onFormContentHasChanged()
	{
		// Tell everyone that formation has changed.
		notifyTextChangedListeners();

		// No field is marked current while typing, so ordinary validators do not show errors
		// mid-edit.
		validate(0);
	}

	@Override
	public void onTextViewFieldChanged(View field, boolean hasFocus)
	{
		// Flag only the errors when we finish focusing the field.
		int currentViewResId = !hasFocus ? field.getId() : 0;
		// Errors are flagged when focus leaves the field (its id is passed), but not on focus gain
		// (0 is passed). This assumes no registered field has id 0.
		validate(currentViewResId);
	}

	/**
	 * Properly clones the listeners for notifications. Use to avoid concurrent modification issue.
	 */
	private synchronized ArrayList<IListener> cloneListeners()
	{
		return (ArrayList) mListeners.clone();
	}

	/**
	 * Properly clones the text-changed listeners for notifications. Use to avoid concurrent modification issue.
	 */
	private synchronized ArrayList<ITextChangedListener> cloneTextChangedListeners()
	{
		return (ArrayList) mTextChangedListeners.clone();
	}

	private void validate(int currentViewResId)
	{
		// Execute validation.
		boolean valid = isValid(currentViewResId);

		// Fire listeners only if the state of validation is considered changed.
		if (hasValidateStateChanged(valid))
		{
			// Stored only when a notification is due. When none is due, the new result already
			// equals the stored one.
			mValid = valid;
			onValidationStateChanged();
		}
	}

	/**
	 * Returns true if the validation state is to be treated as changed.
	 * Always true on the first validation, and whenever the form was valid before.
	 */
	private boolean hasValidateStateChanged(boolean valid)
	{
		boolean validationStateChanged;
		if (mIsFirstValidation)
		{
			mIsFirstValidation = false;
			validationStateChanged = true;
		}
		else
		{
			// While the form stays valid, every validation re-notifies and re-enables the submit
			// view; while it stays invalid, none does. For example, true then true notifies, false
			// then false does not.
			validationStateChanged = mValid || mValid != valid;
		}

		return validationStateChanged;
	}

	/**
	 * This method should be called when the states is different from before.
	 */
	private void notifyListenersValidationStateChanged(boolean valid)
	{
		// This is the view that the listeners expect to be passed back.
		View view = mViewRef.get();
		// Once the root view has been collected, validation still runs but listeners are skipped.
		if (view != null)
		{
			ArrayList<IListener> listeners = cloneListeners();
			for (FormValidator.IListener listener : listeners)
			{
				listener.onFormValidationStateHasChanged(this, view, valid);
			}
		}
	}

	/**
	 * This method should be called when the text content has changed.
	 */
	private void notifyTextChangedListeners()
	{
		// This is the view that the listeners expect to be passed back.
		View view = mViewRef.get();
		if (view != null)
		{
			ArrayList<ITextChangedListener> listeners = cloneTextChangedListeners();
			for (FormValidator.ITextChangedListener listener : listeners)
			{
				listener.onFormTextChanged(this, view);
			}
		}
	}

	private void onValidationStateChanged()
	{
		// The submit view is updated before listeners run, so they see it already enabled or
		// disabled.
		adaptSubmitView();
		notifyListenersValidationStateChanged(mValid);
	}

	/**
	 * Returns true if the client has specified a submit button resource id.
	 */
	private boolean haveValidSubmitViewResourceId()
	{
		return mSubmitViewResId >= 0;
	}

	/**
	 * If there is a registered submit button, then that one gets enabled based on the validity of the
	 * form.
	 */
	private void adaptSubmitView()
	{
		if (haveValidSubmitViewResourceId())
		{
			// Needs register to have run: mViewHolder is null before it and after unregister.
			View submitView = mViewHolder.findViewById(mSubmitViewResId);
			submitView.setEnabled(mValid);
		}
	}

	/**
	 * @return true if this view was handled properly.
	 */
	private boolean registerWatcherForTextView(View field)
	{
		boolean handled;
		if (TextView.class.isAssignableFrom(field.getClass()))
		{
			TextView textView = (TextView)field;
			textView.addTextChangedListener(mTextWatcher);
			// This replaces any focus listener the view already had. Unregistering sets it to null
			// rather than restoring the old one.
			textView.setOnFocusChangeListener(mTextWatcher);
			handled = true;
		}
		else
		{
			handled = false;
		}

		return handled;
	}

	/**
	 * @return true if this view was handled properly.
	 */
	private boolean unregisterWatcherForTextView(View field)
	{
		boolean handled;
		if (TextView.class.isAssignableFrom(field.getClass()))
		{
			TextView textView = (TextView)field;
			textView.removeTextChangedListener(mTextWatcher);
			textView.setOnFocusChangeListener(null);
			handled = true;
		}
		else
		{
			handled = false;
		}

		return handled;
	}

	/**
	 * @return true if this view was handled properly.
	 */
	private boolean registerWatcherForEditText(View field)
	{
		boolean handled;
		if (EditText.class.isAssignableFrom(field.getClass()))
		{
			EditText textView = (EditText)field;
			textView.addTextChangedListener(mTextWatcher);
			textView.setOnFocusChangeListener(mTextWatcher);
			handled = true;
		}
		else
		{
			handled = false;
		}

		return handled;
	}

	/**
	 * @return true if this view was handled properly.
	 */
	private boolean unregisterWatcherForEditText(View field)
	{
		boolean handled;
		if (EditText.class.isAssignableFrom(field.getClass()))
		{
			EditText textView = (EditText)field;
			textView.removeTextChangedListener(mTextWatcher);
			textView.setOnFocusChangeListener(null);
			handled = true;
		}
		else
		{
			handled = false;
		}

		return handled;
	}

	/**
	 * Adds a compound text watcher in charge of validating some fields.
	 */
	private void registerTextWatcher(int[] viewResIds)
	{
		if (mTextWatcher == null)
		{
			mTextWatcher = new FieldTextWatcher(this);

			for (int fieldResId : viewResIds)
			{
				View field = mViewHolder.findViewById(fieldResId);

				// Try to register a text-view.
				boolean handled = registerWatcherForTextView(field);

				// .. or maybe an edit-text.
				if (!handled)
				{
					handled = registerWatcherForEditText(field);
				}

				// We cannot handle any other type of view at the moment.
				if (!handled)
				{
					// Throwing here stops registration part-way, and the fields handled before
					// this one stay watched.
					throw new IllegalStateException("Cannot support [" + field.getClass().getCanonicalName() + "]");
				}
			}
		}
	}

	/**
	 * Removes the compound validator instance.
	 */
	private void unregisterTextWatcher(int[] viewResIds)
	{
		if (mTextWatcher != null)
		{
			for (int fieldResId : viewResIds)
			{
				View field = mViewHolder.findViewById(fieldResId);

				boolean handled = unregisterWatcherForTextView(field);
				if (!handled)
				{
					handled = unregisterWatcherForEditText(field);
				}

				if (!handled)
				{
					throw new IllegalStateException("Cannot support [" + field.getClass().getCanonicalName() + "]");
				}
			}

			// Cleared so that a later registerTextWatcher attaches a fresh watcher.
			mTextWatcher = null;
		}
	}

	//////////////////////////////////////
	////////////// Helpers ///////////////
	//////////////////////////////////////

	private int[] getViewIds()
	{
		// Field ids come first, in hash-map order; the submit id comes last.
		ArrayList<Integer> viewIds = new ArrayList<Integer>();
		viewIds.addAll(mValidatorsByViewResourceId.keySet());

		if (mSubmitViewResId >= 0)
		{
			viewIds.add(mSubmitViewResId);
		}

		int[] retVal = new int[viewIds.size()];
		for (int i = 0; i < viewIds.size(); ++i)
		{
			retVal[i] = viewIds.get(i);
		}

		return retVal;
	}

	/**
	 * Adds the same validator to several fields.
	 */
	private void addFieldValidator(int[] fieldResIds, IFieldValidator validator)
	{
		for (int fieldResId : fieldResIds)
		{
			addFieldValidator(fieldResId, validator);
		}
	}

	/**
	 * Registers a compound validator per field - some validators for a field.
	 */
	private void addFieldValidator(int fieldResId, IFieldValidator validator)
	{
		// Do we have a validator for this field yet?
		if (!mValidatorsByViewResourceId.containsKey(fieldResId))
		{
			mValidatorsByViewResourceId.put(fieldResId,
					new CompositeValidator());
		}

		CompositeValidator composite = mValidatorsByViewResourceId.get(fieldResId);
		// Adding the same kind twice appends a second check. Checks run in the order they were
		// added.
		composite.add(validator);
	}

	/**
	 * Composite validator.
	 */
	private static class CompositeValidator implements IFieldValidator
	{
		ArrayList<IFieldValidator> mValidators = new ArrayList<IFieldValidator>();

		public void add(IFieldValidator validator)
		{
			mValidators.add(validator);
		}

		@Override
		public boolean isValid(ViewHolder viewHolder, int fieldResId, boolean isCurrentFieldInInputForm)
		{
			boolean retVal = true;

			for (IFieldValidator validator : mValidators)
			{
				// Break early if any of the validators fail.
				if (!validator.isValid(viewHolder, fieldResId, isCurrentFieldInInputForm))
				{
					// Stopping at the first failure keeps its error text. A later passing
					// TextValidator would otherwise clear it with setError(null).
					retVal = false;
					break;
				}
			}

			return retVal;
		}
	}
}
