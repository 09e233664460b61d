/*
 * Reg-wall splash fragment implementing IRegWallScreenFragment; RegWallScreenFragmentFactory has
 * no path for it, so that factory can neither map nor build it.
 */
package io.heirloom.app.regwall;

import io.heirloom.app.fragments.BaseFragment;

public class RegWallScreenSplashFragment extends BaseFragment implements IRegWallScreenFragment {

  /**
   * {@inheritDoc}
   */
  @Override
  public int getTitleResourceId() {
    int retVal = 0; // HL_FIXME: Not defined
    return retVal;
  }

  @Override
  public void setRegWallScreen(RegWallScreen screen) {
    // No-op
  }
}
