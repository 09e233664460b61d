/*
 * Holds the per-key message arrays of a login error object and picks one message from them.
 */
package io.heirloom.app.authentication;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginErrorMessages {

    @Expose
    @SerializedName("base")
    public String[] mBaseMessages;

    @Expose
    @SerializedName("login")
    public String[] mLoginMessages;

    @Expose
    @SerializedName("password")
    public String[] mPasswordMessages;

    public LoginErrorMessages() {}

    /**
     * Tries login, then password, then base, taking each array's first entry and moving on when it
     * is null or empty. Example: empty login with password ["wrong"] gives "wrong".
     */
    public String getErrorMsg() {
        String retVal = getErrorMsgFromArray(mLoginMessages);
        if (TextUtils.isEmpty(retVal)) {
            retVal = getErrorMsgFromArray(mPasswordMessages);
        }
        if (TextUtils.isEmpty(retVal)) {
            retVal = getErrorMsgFromArray(mBaseMessages);
        }
        return retVal;
    }

    private String getErrorMsgFromArray(String[] vals) {
        String retVal = null;

        if (vals != null && vals.length > 0) {
            retVal = vals[0];
        }

        return retVal;
    }

}
