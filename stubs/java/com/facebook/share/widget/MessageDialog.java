// Stand-in for the Facebook SDK's com.facebook.share.widget.MessageDialog, which can't be had
// here: hands a shared link to the Messenger app (package com.facebook.orca) by an ACTION_SEND
// text/plain intent started from the fragment.
package com.facebook.share.widget;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public class MessageDialog {
    private static final String MESSENGER_PACKAGE = "com.facebook.orca";

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType);
    }

    public static void show(Fragment fragment, ShareContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(MESSENGER_PACKAGE);
        intent.putExtra(Intent.EXTRA_TEXT, String.valueOf(content.getContentUrl()));
        if (content instanceof ShareLinkContent) {
            intent.putExtra(Intent.EXTRA_SUBJECT, ((ShareLinkContent) content).getContentTitle());
        }
        fragment.startActivity(intent);
    }
}
