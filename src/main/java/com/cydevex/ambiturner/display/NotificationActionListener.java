package com.cydevex.ambiturner.display;

/**
 * Told by NotificationAdapter2 when a notification's first action was sent and needs the screen
 * behind the overlay (it opens an activity or asks for input).
 */
public interface NotificationActionListener {
    void onInteractiveActionSent();
}
