/*
 * Accepts passwords of 8 or more characters and updates its field's error on every validation, not
 * only when the field loses focus.
 */
package io.heirloom.app.forms;

import android.text.TextUtils;

import io.heirloom.app.R;

/**
 * Accepts non-empty passwords of at least 8 characters.
 */
public class PasswordTextValidator extends NonEmptyTextValidator
{
	@Override
	public boolean isValidText(String text)
	{
		boolean retVal = false;

		if (super.isValidText(text)) {
			retVal = text.length() >= 8;
		}

		return retVal;
	}

	@Override
	protected boolean alwaysShowError() {
		return true;
	}

	@Override
	public int getErrorMessage(String text) {
		// Empty text reuses the shared empty-field message, while non-empty text such as "abc"
		// gets the password message.
		return TextUtils.isEmpty(text) ?
				R.string.validator_empty : R.string.fragment_signup_error_invalid_password;
	}
}
