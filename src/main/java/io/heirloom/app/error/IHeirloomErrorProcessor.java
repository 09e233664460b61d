/*
 * Contract for error handlers: return true when the error was handled, which stops further
 * dispatch.
 */
package io.heirloom.app.error;

import android.content.Context;

public interface IHeirloomErrorProcessor {

    boolean processError(Context context, HeirloomError error);
}
