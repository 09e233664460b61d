package io.heirloom.app.forms;

import android.text.TextUtils;
import android.util.Patterns;

import io.heirloom.app.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is used as a username is not the same as an email (let's assume so).
 */
public class UserNameTextValidator extends NonEmptyTextValidator
{
	@Override
	public boolean isValidText(String text)
	{
		boolean retVal = false;

		if (super.isValidText(text))
		{
			// An email fails here. Since '@' is also an illegal character, getErrorMessage repeats
			// this test to choose the email-specific message.
			retVal = !isValidEmail(text);
		}

		// Check for special characters.
		if (retVal)
		{
			// For example, "john.doe" passes, while "john_doe" fails on '_'.
			retVal = !containsIllegalCharacters(text);
		}

		return retVal;
	}

	/**
	 * @return true if the text contains any of the illegal characters.
	 */
	private boolean containsIllegalCharacters(String text)
	{
		// This only takes in consideration these characters:
		// ~, #, @, *, +, %, {}, <>, [], |, ", _, ^
		Pattern pattern = Pattern.compile("[~#@*+%{}<>\\[\\]|\"\\_^]");
		Matcher matcher = pattern.matcher(text);

		return matcher.find();
	}

	/**
	 * @return true if this IS an email address.
	 */
	private boolean isValidEmail(String text)
	{
		return Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}

	@Override
	public int getErrorMessage(String text)
	{
		// The tests run in the same order as isValidText, so the message matches the first rule
		// that failed.
		return TextUtils.isEmpty(text) ? R.string.validator_empty :
				isValidEmail(text) ? R.string.validator_username_cant_be_email :
						R.string.validator_username_invalid;
	}
}
