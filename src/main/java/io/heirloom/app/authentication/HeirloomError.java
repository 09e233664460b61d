/*
 * Base for error bodies parsed with Gson, supplying a generic message from the _messages or
 * _general arrays plus a field slot that subclasses fill.
 */
package io.heirloom.app.authentication;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public abstract class HeirloomError implements IAuthenticationError {

    @Expose
    @SerializedName("_messages")
    public String[] mOtherMessages = null;

    @Expose
    @SerializedName("_general")
    public String[] mGeneralMessages = null;

    public FailureFieldType mFailureFieldType;

    /**
     * Returns the first _messages entry when that array is non-empty, else the first _general
     * entry, else null.
     */
    @Override
    public String getErrorMsg() {

        String retVal = null;
        if (mOtherMessages != null && mOtherMessages.length > 0) {
            retVal = mOtherMessages[0];
        } else if (mGeneralMessages != null && mGeneralMessages.length > 0) {
            retVal = mGeneralMessages[0];
        }
        return retVal;
    }
}
