/*
 * Holds one Branch SDK session for an activity and builds invite short links from it. The first
 * init call starts the session with the activity's launch intent data. Later calls skip that and
 * hand the listener the SDK's latest referring params. A session that finishes with an error
 * clears the stored Branch handle, so the next init starts over. getInviteUrl needs a live handle
 * and a signed-in user, tags the link with the user's id, and delivers the URL through the
 * listener asynchronously.
 */
package io.heirloom.app.net;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;
import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.authentication.LoginManager;
import io.heirloom.app.authentication.User;
import io.heirloom.app.authentication.UserNotAuthenticatedException;

import org.json.JSONObject;

public class BranchManager {
    static final String LOG_TAG = BranchManager.class.getSimpleName();
    static final boolean DEBUG = false;

    private Branch mBranch = null;
    private Activity mActivity = null;

    public void init(Activity activity) {
        init(activity, null);
    }

    public synchronized void init(Activity activity, final Branch.BranchReferralInitListener listener) {
        // mBranch is assigned before the session callback arrives. A call made while the first
        // session is still pending therefore also takes this early return, with a null error.
        if (mBranch != null) {
            if (listener != null) {
                listener.onInitFinished(mBranch.getLatestReferringParams(), null);
            }
            return;
        }
        if (activity == null) {
            throw new IllegalArgumentException("activity");
        }
        mActivity = activity;
        Uri data = null;
        // The data URI is passed to initSession with the activity; it stays null when the activity
        // has no intent or the intent carries no data.
        if (mActivity.getIntent() != null) {
            data = mActivity.getIntent().getData();
        }

        // Initialize Branch
        mBranch = Branch.getInstance();
        mBranch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                // The manager's own handler runs first, so on error the handle is already cleared
                // when the caller's listener runs.
                BranchManager.this.onInitFinished(referringParams, error);
                if (listener != null) {
                    listener.onInitFinished(referringParams, error);
                }
            }
        }, data, mActivity);
    }

    public synchronized void close() {
        if (mBranch != null) {
            mBranch = null;
        }
    }

    // build invite url
    public boolean getInviteUrl(final Branch.BranchLinkCreateListener listener) {
        // Any failure to look up the user, not only a missing login, is treated as signed out and
        // makes the method return false.
        User authUser = null;
        try {
            authUser = getAuthUser(mActivity);
        } catch (Exception e) {
            // if null, handled below
        }

        if (authUser == null) {
            return false;
        }
        return getInviteUrl(authUser, listener);
    }

    public boolean getInviteUrl(User authUser, final Branch.BranchLinkCreateListener listener) {
        // Without a live session, whether before init, after a failed init or after close, no link
        // is requested.
        if (mBranch == null) {
            return false;
        }
        BranchUniversalObject branchUniversalObj = new BranchUniversalObject()
            .setCanonicalIdentifier("invite")
            .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);
     
        // If reading the key or the id throws, the link is still built, just without the user id
        // metadata.
        try {
            String branchUserIdTagKey = mActivity.getResources().getString(R.string.branch_user_id_key);
            long userId = authUser.mUserId;
            branchUniversalObj.addContentMetadata(branchUserIdTagKey, Long.toString(userId));
        } catch (Exception e) {
            // if throws, will not affect invite screen.
        }
     
        //define link properties
        LinkProperties linkProperties = new LinkProperties();

        // Generation is asynchronous. Returning true means only that the request was started; the
        // URL or error arrives at the listener.
        branchUniversalObj.generateShortUrl(mActivity, linkProperties,
                listener);
        return true;
    }

    private void onInitFinished(JSONObject referringParams, BranchError error) {
        if (error != null) {
            // Close branch
            mBranch = null;
        }
    }

    private User getAuthUser(Context context) throws UserNotAuthenticatedException {
        LoginManager loginManager = AppHandles.getLoginManager(context);
        return loginManager.queryForAuthenticatedUserOrThrow(context);
    }
}
