/*
 * Runs a chain of link handlers against an intent and stops at the first one that reports the link
 * handled. The constructor registers the share, invitation and reset-password handlers in that
 * order, and addProcessor appends more after them.
 */
package io.heirloom.app.deeplinks;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class DeepLinkProcessor implements IDeepLinkProcessor {

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = DeepLinkProcessor.class.getSimpleName();

    private ArrayList<IDeepLinkProcessor> mProcessors = new ArrayList<IDeepLinkProcessor>();

    public DeepLinkProcessor() {
        addProcessor(new ShareDeepLinkProcessor());
        addProcessor(new InvitationDeepLinkProcessor());
        addProcessor(new ResetPasswordDeepLinkProcessor());
    }

    public synchronized void addProcessor(IDeepLinkProcessor deepLinkProcessor) {
        mProcessors.add(deepLinkProcessor);
    }

    @Override
    public boolean process(Context context, Intent intent) {
        boolean retVal = false;
        // Iterates over a copy taken under the lock, so an addProcessor call from another thread
        // cannot change the list mid-loop. A handler added meanwhile runs only on later calls.
        ArrayList<IDeepLinkProcessor> processors = cloneProcessors();
        for (IDeepLinkProcessor processor : processors) {
            if (processor.process(context, intent)) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    private synchronized ArrayList<IDeepLinkProcessor> cloneProcessors() {
        return (ArrayList<IDeepLinkProcessor>) mProcessors.clone();
    }

}
