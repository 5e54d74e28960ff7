/*
 * Subclasses the platform ProgressDialog with only the context constructor and adds no behaviour
 * of its own.
 */
package n0;

import android.content.Context;

/**
 * The player's "Buffering..." box: the platform progress dialog with its spinner.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
    }
}
