/*
 * Collects audio tracks as (group, track) pairs with display labels, then shows them as a
 * single-choice list with the current track checked. Picking an entry stores it as the selection
 * and asks the activity to switch to it. Make the addTrack calls before show(); setSelectedTrack
 * decides which entry starts checked.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelrira.iptvauth.R;
import com.pelrira.vodauth.PlayActivityMy;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The audio-track menu of the player: the tracks the player reported, by language; picking one
 * selects it through the activity.
 */
public class AudioTrackDialog {

    PlayActivityMy activity;
    /**
     * tracks and labels are parallel lists: entry i of one matches entry i of the other and row i
     * of the list.
     */
    ArrayList<int[]> tracks = new ArrayList<>();
    ArrayList<String> labels = new ArrayList<>();
    int selectedGroup = -1;
    int selectedTrack = 0;

    public AudioTrackDialog(PlayActivityMy activity) {
        this.activity = activity;
    }

    /**
     * The group that plays now (-1: the player's own choice).
     */
    public void setSelectedTrack(int group) {
        selectedGroup = group;
        // After this call, only track 0 of the given group can show as checked.
        selectedTrack = 0;
    }

    public void addTrack(int group, int track, String language) {
        tracks.add(new int[]{group, track});
        // Language codes become names in the device locale, so "de" shows as German on an English
        // device. A null language gets the unnamed label, numbered from 1 by list position.
        labels.add(language != null ? new Locale(language).getDisplayLanguage()
                : activity.getString(R.string.audio_track_unnamed, tracks.size()));
    }

    public void show() {
        // Stays -1 when no entry matches, which leaves every row unchecked.
        int checked = -1;
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i)[0] == selectedGroup && tracks.get(i)[1] == selectedTrack) {
                checked = i;
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.audio_track_title)
                .setSingleChoiceItems(labels.toArray(new String[0]), checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedGroup = tracks.get(which)[0];
                        selectedTrack = tracks.get(which)[1];
                        activity.selectAudioTrack(selectedGroup, selectedTrack);
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
