/*
 * Defines a default session token and a flag about its use.
 */
package io.heirloom.app.authentication;

public interface AuthenticationConstants {
    String DEFAULT_SESSION_TOKEN = "YOUR_SESSION_TOKEN";
    boolean SHOULD_USE_DEFAULT_SESSION_TOKEN = false;
}
