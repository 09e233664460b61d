/*
 * Checked exception with no message or cause, caught in UserUtil wherever a request is built.
 */
package io.heirloom.app.authentication;

public class UserNotAuthenticatedException extends Exception {

    public UserNotAuthenticatedException() {
        super();
    }
}
