package com.galvera.Galvera.view.videoplayer;

/**
 * Whether the player's controls are hidden; a tap on the player toggles it.
 */
public final class ControlsVisibility {

    private static boolean hidden;

    public static boolean isHidden() {
        return hidden;
    }

    static void toggle() {
        hidden = !hidden;
    }
}
