/*
 * Names which input field an authentication error refers to.
 */
package io.heirloom.app.authentication;

public enum  FailureFieldType {
    Username,
    Password,
    Email,
    Name
}
