package io.heirloom.app.forms;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import io.heirloom.app.common.ViewHolder;

/**
 * Validates the text content of a text field.
 */
public abstract class TextValidator implements IFieldValidator
{
	@Override
	public boolean isValid(ViewHolder viewHolder, int fieldResId, boolean isCurrentFieldInInputForm)
	{
		// Find the view.
		TextView view = (TextView)viewHolder.findViewById(fieldResId);

		// .. and take the text based on the instance.
		String text;
		if (EditText.class.isAssignableFrom(view.getClass()))
		{
			EditText editText = (EditText)view;
			text = editText.getText().toString();
		}
		else if (TextView.class.isAssignableFrom(view.getClass()))
		{
			TextView textView = view;
			text = textView.getText().toString();
		}
		else
		{
			throw new IllegalStateException("Unsupported view [" + view.getClass() + "]");
		}

		// Validate the text.
		boolean validText = isValidText(text);

		// Update the error state only if the field is the current input form,
		// or if this validator always shows its errors.
		if ((isCurrentFieldInInputForm || alwaysShowError())
				&& EditText.class.isAssignableFrom(view.getClass()))
		{
			// Only an EditText shows errors. A plain TextView is validated silently.
			EditText editText = (EditText)view;
			Context context = editText.getContext();
			if (context != null)
			{
				// setError(null) clears an earlier message, so a field that becomes valid drops
				// its error.
				editText.setError(!validText ? context.getResources().getString(getErrorMessage(text)) : null);
			}
		}

		return validText;
	}

	public abstract boolean isValidText(String text);

	/**
	 * Return true to set the error even when the field is not the current one.
	 */
	protected boolean alwaysShowError() {
		return false;
	}

	/**
	 * ID to a R.string.xxx constant, to show to the user (UI).
	 */
	public abstract int getErrorMessage(String textContent);
}
