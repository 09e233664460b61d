package io.heirloom.app.regwall;

import android.content.UriMatcher;
import android.net.Uri;
import android.text.TextUtils;

import io.heirloom.app.fragments.BaseFragment;
import io.heirloom.app.fragments.LoginFragment;
import io.heirloom.app.fragments.SignUpFragment;

public class RegWallScreenFragmentFactory {

  private static final String AUTHORITY = RegWallScreenFragmentFactory.class.getCanonicalName();

  private static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";

  private static UriMatcher mUriMatcher = null;

  private static Uri mBaseContentUri = Uri.parse(CONTENT_AUTHORITY_SLASH);

  static {
    // Filled once at class load and shared by every instance; a URI with another authority or an
    // unregistered path matches nothing and gets NO_MATCH.
    mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    mUriMatcher.addURI(AUTHORITY, "sign_up", IMatches.SIGN_UP);
    mUriMatcher.addURI(AUTHORITY, "sign_in", IMatches.SIGN_IN);
    mUriMatcher.addURI(AUTHORITY, "landing", IMatches.LANDING);
    mUriMatcher.addURI(AUTHORITY, "capture", IMatches.CAPTURE);
    mUriMatcher.addURI(AUTHORITY, "organize", IMatches.ORGANIZE);
    mUriMatcher.addURI(AUTHORITY, "share", IMatches.SHARE);
  }

  /**
   * Match codes returned by mUriMatcher; they must stay distinct from each other and from
   * NO_MATCH.
   */
  private interface IMatches {
    public int SIGN_UP = 1;
    public int SIGN_IN = 2;
    public int LANDING = 3;
    public int CAPTURE = 4;
    public int ORGANIZE = 5;
    public int SHARE = 6;
  }

  /**
   * Compares exact class identity, so a subclass of a listed fragment is rejected like any unknown
   * class.
   */
  public Uri buildUriForFragmentClass(Class<? extends BaseFragment> clazz) {
    if (clazz == null) {
      throw new IllegalArgumentException("clazz");
    }

    Uri uri;

    if (clazz == SignUpFragment.class) {
      uri = buildUri("sign_up");
    } else if (clazz == LoginFragment.class) {
      uri = buildUri("sign_in");
    } else if (clazz == RegWallScreenLandingFragment.class) {
      uri = buildUri("landing");
    } else if (clazz == RegWallScreenCaptureFragment.class) {
      uri = buildUri("capture");
    } else if (clazz == RegWallScreenOrganizeFragment.class) {
      uri = buildUri("organize");
    } else if (clazz == RegWallScreenShareFragment.class) {
      uri = buildUri("share");
    } else {
      throw new IllegalArgumentException("Unsupported class [" + clazz.getCanonicalName() + "]");
    }

    return uri;
  }

  private Uri buildUri(String path) {
    return Uri.withAppendedPath(mBaseContentUri, path);
  }

  public BaseFragment buildFragmentRegWallScreenFragment(RegWallScreen screen) {
    if (screen == null) {
      throw new IllegalArgumentException("screen");
    }

    if (TextUtils.isEmpty(screen.mFragmentUri)) {
      throw new IllegalArgumentException("screen.mFragmentUri");
    }

    // The instance must exist before initFragment, which inspects its runtime class to decide
    // whether it can take the screen.
    BaseFragment retVal = createFragmentForScreen(screen);
    initFragment(retVal, screen);

    return retVal;
  }

  public Class<? extends BaseFragment> getFragmentClassForRegWallScreen(RegWallScreen screen) {
    if (screen == null) {
      throw new IllegalArgumentException("screen");
    }

    if (TextUtils.isEmpty(screen.mFragmentUri)) {
      throw new IllegalArgumentException("screen.mFragmentUri");
    }

    Uri uri = Uri.parse(screen.mFragmentUri);
    // Only the exact registered paths match; an extra path segment or a different authority falls
    // through to the default branch.
    int match = mUriMatcher.match(uri);

    Class<? extends BaseFragment> retVal;

    switch (match) {
      case IMatches.SIGN_UP: {
        retVal = SignUpFragment.class;
      }
      break;

      case IMatches.SIGN_IN: {
        retVal = LoginFragment.class;
      }
      break;

      case IMatches.LANDING: {
        retVal = RegWallScreenLandingFragment.class;
      }
      break;

      case IMatches.CAPTURE: {
        retVal = RegWallScreenCaptureFragment.class;
      }
      break;

      case IMatches.ORGANIZE: {
        retVal = RegWallScreenOrganizeFragment.class;
      }
      break;

      case IMatches.SHARE: {
        retVal = RegWallScreenShareFragment.class;
      }
      break;

      default: {
        throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
      }
    }

    return retVal;
  }

  private BaseFragment createFragmentForScreen(RegWallScreen screen) {
    Class<? extends BaseFragment> fragmentClassForRegWallScreen = getFragmentClassForRegWallScreen(screen);
    BaseFragment retVal = null;

    try {
      // newInstance needs a public no-argument constructor on every mapped fragment class; if
      // reflection fails, retVal remains null.
      retVal = fragmentClassForRegWallScreen.newInstance();
    } catch (InstantiationException | IllegalAccessException e) {
      // No-op
    }

    return retVal;
  }

  private void initFragment(BaseFragment baseFragment, RegWallScreen screen) {
    // Fragments that do not implement IRegWallScreenFragment are returned without the screen.
    if (IRegWallScreenFragment.class.isAssignableFrom(baseFragment.getClass())) {
      IRegWallScreenFragment regWallScreenFragment = (IRegWallScreenFragment) baseFragment;
      regWallScreenFragment.setRegWallScreen(screen);
    }
  }
}
