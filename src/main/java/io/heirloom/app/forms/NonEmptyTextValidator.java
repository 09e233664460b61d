/*
 * Rejects empty field text and always reports the shared empty-field message; TextUtils.isEmpty
 * treats null and "" alike.
 */
package io.heirloom.app.forms;

import android.text.TextUtils;

import io.heirloom.app.R;

public class NonEmptyTextValidator extends TextValidator
{
	@Override
	public boolean isValidText(String text)
	{
		boolean retVal = !TextUtils.isEmpty(text);
		return retVal;
	}

	@Override
	public int getErrorMessage(String text)
	{
		return R.string.validator_empty;
	}
}
