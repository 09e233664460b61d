package io.heirloom.app.forms;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Watches the text and the focus of form fields and reports both to one listener.
 */
public class FieldTextWatcher implements TextWatcher, View.OnFocusChangeListener
{
	public interface IListener
	{
		/**
		 * Called after the text of any watched field has changed.
		 */
		void onFormContentHasChanged();

		/**
		 * Called when a watched field gains or loses focus.
		 */
		void onTextViewFieldChanged(View field, boolean hasFocus);
	}

	private IListener mListener = null;

	public FieldTextWatcher(IListener listener)
	{
		mListener = listener;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		mListener.onFormContentHasChanged();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		mListener.onTextViewFieldChanged(v, hasFocus);
	}
}
