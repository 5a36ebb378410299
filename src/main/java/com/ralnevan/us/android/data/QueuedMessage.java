/*
 * The two strings the queue needs to show any message as an alert.
 */
package com.ralnevan.us.android.data;

import com.ralnevan.annotations.proguard.PrivateAPI;

/**
 * A message that waits in the queue to be shown as an alert.
 */
@PrivateAPI
public interface QueuedMessage {
    String getTitle();

    String getText();
}
