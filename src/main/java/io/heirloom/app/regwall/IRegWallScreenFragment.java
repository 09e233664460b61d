/*
 * Contract for fragments that are handed a RegWallScreen through one setter.
 */
package io.heirloom.app.regwall;

public interface IRegWallScreenFragment {
    void setRegWallScreen(RegWallScreen regWallScreen);
}
