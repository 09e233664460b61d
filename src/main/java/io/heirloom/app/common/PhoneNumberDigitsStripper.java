/*
 * Reduces a phone number string to its ASCII digits and drops a '1' when it is the first digit.
 */
package io.heirloom.app.common;

import android.text.TextUtils;

public class PhoneNumberDigitsStripper
{
    public String strip(String phoneNumber)
    {
        String sanitizedNumber = phoneNumber;
        // Null or empty input is returned as it is.
        if (!TextUtils.isEmpty(sanitizedNumber))
        {
            StringBuilder strBuilder = new StringBuilder();
            int numberOfDigits = 0;

            for (int i = 0; i < sanitizedNumber.length(); i++)
            {
                char current = sanitizedNumber.charAt(i);
                if (current >= '0' && current <= '9')
                {
                    // Only the very first digit is checked. The skipped '1' still counts as a
                    // digit, so later ones are kept: "+1 (555) 123-1000" becomes "5551231000" and
                    // "11" becomes "1".
                    if (numberOfDigits == 0 && current == '1')
                    {
                        // skip a leading '1'
                    }
                    else
                    {
                        strBuilder.append(current);
                    }

                    ++numberOfDigits;
                }
            }

            sanitizedNumber = strBuilder.toString();
        }

        return sanitizedNumber;
    }
}
