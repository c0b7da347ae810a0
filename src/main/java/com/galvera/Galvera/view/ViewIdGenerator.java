package com.galvera.Galvera.view;

import android.view.View;

/**
 * Ids for views made in code, so that RelativeLayout rules can refer to them.
 */
public final class ViewIdGenerator {

    public static int generateViewId() {
        return View.generateViewId();
    }
}
