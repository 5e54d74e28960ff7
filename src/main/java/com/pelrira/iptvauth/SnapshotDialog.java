/*
 * A plain Dialog with no content of its own. release() dismisses it only while it is showing, so
 * calling release on a hidden dialog does nothing.
 */
package com.pelrira.iptvauth;

import android.app.Dialog;
import android.content.Context;

/**
 * The player's snapshot preview dialog; the player only releases it.
 */
public class SnapshotDialog extends Dialog {

    public SnapshotDialog(Context context) {
        super(context);
    }

    public void release() {
        if (isShowing()) {
            dismiss();
        }
    }
}
