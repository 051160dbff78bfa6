/*
 * Declares one shared array of support mail addresses for the app.
 */
package com.welbebex.android.qbook;

/** App-wide constants. */
public interface Constants {
    String[] SUPPORT_MAIL_ADDRESSES = { "support@storybook-studio.example" };
}
