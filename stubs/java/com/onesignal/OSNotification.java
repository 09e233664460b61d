// Stand-in for com.onesignal.OSNotification (push service SDK): a received notification.
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
