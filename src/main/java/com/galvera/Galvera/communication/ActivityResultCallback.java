package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the result of a page that ActivityLauncher opened, when its activity finishes.
 */
public interface ActivityResultCallback {

    void onResult(int resultCode, Intent data, Bundle bundle);
}
