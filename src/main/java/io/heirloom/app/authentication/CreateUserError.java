/*
 * Reads a registration failure response and reports one field-level message by a fixed priority,
 * falling back to the base class's general messages.
 */
package io.heirloom.app.authentication;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CreateUserError extends HeirloomError {

    @Expose
    @SerializedName("username")
    public String mUserNameMsg = null;

    @Expose
    @SerializedName("email")
    public String mEmailMsg = null;

    @Expose
    @SerializedName("password")
    public String[] mPasswordMsgs = null;

    @Expose
    @SerializedName("name")
    public String[] mNameMsgs = null;

    /**
     * Priority is username, email, first password entry, first name entry, then the base result.
     * Each hit also records its field in mFailureFieldType, while the fallback leaves the field
     * unchanged. Example: email "taken" plus password ["short"] returns "taken" with Email.
     */
    @Override
    public String getErrorMsg() {
        String retVal = mUserNameMsg;
        if (!TextUtils.isEmpty(retVal)) {
            mFailureFieldType = FailureFieldType.Username;
        } else {
            retVal = mEmailMsg;
            if (!TextUtils.isEmpty(retVal)) {
                mFailureFieldType = FailureFieldType.Email;
            } else {
                retVal = getErrorMsgFromArray(mPasswordMsgs);
                if (!TextUtils.isEmpty(retVal)) {
                    mFailureFieldType = FailureFieldType.Password;
                } else {
                    retVal = getErrorMsgFromArray(mNameMsgs);
                    if (!TextUtils.isEmpty(retVal)) {
                        mFailureFieldType = FailureFieldType.Name;
                    } else {
                        retVal = super.getErrorMsg();
                    }
                }
            }
        }
        return retVal;
    }

    @Override
    public FailureFieldType getFailureFieldType() {
        return mFailureFieldType;
    }

    /**
     * First element, or null for a null or empty array; an empty first string is treated by the
     * caller as no message.
     */
    private String getErrorMsgFromArray(String[] vals) {
        String retVal = null;

        if (vals != null && vals.length > 0) {
            retVal = vals[0];
        }

        return retVal;
    }
}
