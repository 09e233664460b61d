/*
 * Contract for errors offering a message and the failing input field.
 */
package io.heirloom.app.authentication;

public interface IAuthenticationError {
    public String getErrorMsg();
    public FailureFieldType getFailureFieldType();
}
