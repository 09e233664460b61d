/*
 * Accepts text only if the parent's non-empty check passes and Android's email address pattern
 * matches the whole string.
 */
package io.heirloom.app.forms;

import android.text.TextUtils;
import android.util.Patterns;

import io.heirloom.app.R;

public class EmailTextValidator extends NonEmptyTextValidator {

    public EmailTextValidator() {
        super();
    }

    @Override
    public boolean isValidText(String text) {
        boolean result = false;

        if(super.isValidText(text)) {
            result = isValidEmail(text);
        }

        return result;
    }

    private boolean isValidEmail(String text) {
        boolean result = false;

        if (text != null) {
            result = Patterns.EMAIL_ADDRESS.matcher(text).matches();
        }

        return result;
    }


    @Override
    public int getErrorMessage(String text) {
        // Null or empty text gets the empty-field message; any other rejected text, such as one
        // lacking an at sign, gets the invalid-email message.
        return TextUtils.isEmpty(text) ? R.string.validator_empty : R.string.validator_email_invalid;
    }
}
