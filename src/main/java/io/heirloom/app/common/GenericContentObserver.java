package io.heirloom.app.common;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

/**
 * Hands every change it is told about to its observer, on the handler's thread.
 */
public class GenericContentObserver extends ContentObserver {

    public interface IObserver {
        void onContentChange(boolean selfChange, Uri uri);
    }

    private IObserver mObserver = null;

    public GenericContentObserver(Handler handler, IObserver observer) {
        super(handler);
        mObserver = observer;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        mObserver.onContentChange(selfChange, uri);
    }
}
