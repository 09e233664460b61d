/*
 * Shows the capture tutorial layout; its button closes the tutorial by sending a back press to the
 * host activity.
 */
package io.heirloom.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.heirloom.app.R;

public class CaptureTutorialFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_capture_tutorial, container, false);
	}

	@Override
	public int getTitleResourceId() {
		return 0;
	}

	public static Fragment getInstance() {
		return new CaptureTutorialFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Wired in onActivityCreated, after onCreateView, so getView() is set. The null check
		// covers a click that arrives after the fragment is detached.
		getView().findViewById(R.id.fragment_capture_tutorial_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final FragmentActivity activity = getActivity();
				if (activity != null) {
					activity.onBackPressed();
				}
			}
		});
	}
}
