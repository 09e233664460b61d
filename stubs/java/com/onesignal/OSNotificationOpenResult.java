// Stand-in for com.onesignal.OSNotificationOpenResult (push service SDK): what was opened and how.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
    public OSNotificationAction action;
}
