/*
 * Builds a new two-row list dialog on every show(): row 0 opens the activity's audio-track menu
 * and any other row opens its exit dialog. The latest dialog is kept so dismiss() can close it;
 * dismiss() before any show() does nothing.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelrira.iptvauth.R;
import com.pelrira.vodauth.PlayActivityMy;

import n0.StringArrayAdapter;

/**
 * The player menu: the audio-track menu and leaving playback.
 */
public class MenuDialog {

    PlayActivityMy activity;
    AlertDialog dialog;

    public MenuDialog(PlayActivityMy activity) {
        this.activity = activity;
    }

    public void show() {
        String[] items = {activity.getString(R.string.player_menu_audio), activity.getString(R.string.player_menu_exit)};
        dialog = new AlertDialog.Builder(activity)
                .setAdapter(new StringArrayAdapter(activity, items), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Row order matches items: 0 is audio and 1 is exit.
                        if (which == 0) {
                            activity.audioTrackDialog.show();
                        } else {
                            activity.showExitDialog();
                        }
                    }
                })
                .create();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
