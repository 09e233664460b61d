/*
 * Reg-wall landing screen, built by RegWallScreenFragmentFactory for the "landing" path; it
 * inflates its layout and, as an IRegWallScreenFragment, is handed its RegWallScreen by that
 * factory.
 */
package io.heirloom.app.regwall;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.heirloom.app.R;
import io.heirloom.app.fragments.BaseFragment;

public class RegWallScreenLandingFragment extends BaseFragment implements  IRegWallScreenFragment {

  /**
   * {@inheritDoc}
   */
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // attachToRoot is false because the fragment framework adds the returned view to the container
    // itself.
    View retVal = inflater.inflate(R.layout.fragment_reg_wall_landing, container, false);
  
    // HL_FIXME: Setup the callbacks for each button.

    return retVal;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getTitleResourceId() {
    int retVal = 0; // HL_FIXME: No resource ID.
    return retVal;
  }

  @Override
  public void setRegWallScreen(RegWallScreen screen) {
    // No-op
  }
}
