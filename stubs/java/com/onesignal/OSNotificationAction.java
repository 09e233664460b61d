// Stand-in for com.onesignal.OSNotificationAction (push service SDK): the user's action on a
// notification; the stand-in only delivers taps that open it.
package com.onesignal;

public class OSNotificationAction {
    public ActionType type;

    public enum ActionType {
        Opened
    }
}
