package com.pelrira.iptvauth;

import android.app.Dialog;
import android.content.Context;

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
