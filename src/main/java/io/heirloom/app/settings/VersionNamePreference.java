/*
 * Preference whose summary shows the app's version name, read through PackageManagerHelper each
 * time its view is created.
 */
package io.heirloom.app.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import io.heirloom.app.common.PackageManagerHelper;

public class VersionNamePreference extends Preference {

  public VersionNamePreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public VersionNamePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public VersionNamePreference(Context context) {
    super(context);
  }

  @Override
  protected View onCreateView(ViewGroup parent) {
    // The base view is created first; setSummary then updates the preference, and the text reaches
    // the view when the framework binds it.
    View retVal = super.onCreateView(parent);

    Context appContext = parent.getContext();
    PackageManagerHelper helper = new PackageManagerHelper(appContext);
    String versionName = helper.getVersionName();

    setSummary(versionName);

    return retVal;
  }
}
