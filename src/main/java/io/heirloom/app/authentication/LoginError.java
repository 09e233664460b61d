/*
 * Reads a login failure body, preferring the nested errors object over the base messages.
 */
package io.heirloom.app.authentication;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginError extends HeirloomError {

    @Expose
    @SerializedName("errors")
    public LoginErrorMessages mMessages = null;

    @Override
    public String getErrorMsg() {
        String retVal = null;
        // Once errors is present its result is returned as is, even null, without consulting the
        // base messages.
        if (mMessages != null) {
            retVal = mMessages.getErrorMsg();
        } else {
            retVal = super.getErrorMsg();
        }

        return retVal;
    }

    @Override
    public FailureFieldType getFailureFieldType() {
        return null;
    }
}
