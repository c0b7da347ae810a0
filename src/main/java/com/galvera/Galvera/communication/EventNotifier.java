package com.galvera.Galvera.communication;

import android.view.View;

/**
 * Hands the SDK's named events (such as "galveraButtonPressed") to the listener that the host app
 * registers; without one they are dropped.
 */
public final class EventNotifier {

    public interface Listener {
        void onEvent(View view, String name);
    }

    private static Listener listener;

    public static void setListener(Listener eventListener) {
        listener = eventListener;
    }

    public static void sendEvent(View view, String name) {
        if (listener != null) {
            listener.onEvent(view, name);
        }
    }
}
