/*
 * A registration-wall screen fragment that only inflates the capture layout: it has no title
 * resource, and its setRegWallScreen does nothing with the screen it receives.
 */
package io.heirloom.app.regwall;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.heirloom.app.R;
import io.heirloom.app.fragments.BaseFragment;

public class RegWallScreenCaptureFragment
    extends BaseFragment
    implements IRegWallScreenFragment {

    @Override
    public int getTitleResourceId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reg_wall_capture, container, false);
    }

    //
    // IRegWallScreenFragment
    //

    @Override
    public void setRegWallScreen(RegWallScreen screen) {

    }
}
