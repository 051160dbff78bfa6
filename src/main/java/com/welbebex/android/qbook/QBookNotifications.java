package com.welbebex.android.qbook;

/** Marker for classes that take part in the app's "QBookNotification.action.*" broadcasts. */
public interface QBookNotifications {
}
