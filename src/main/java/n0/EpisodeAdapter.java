/*
 * Binds Episode objects to rows of layout_rows_episode, inflating a new row on every call. Each
 * row shows the episode name, plus a lock icon and a "new" marker driven by the episode's flags.
 * An extra icon is shown when the episode URL equals "__SEARCH__".
 */
package n0;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelrira.iptvauth.R;

import java.util.ArrayList;

import p0.Episode;

public class EpisodeAdapter extends ArrayAdapter<Episode> {
    Context context;
    ArrayList<Episode> episodes;
    /**
     * Public and overwritten by every getView call, so it only refers to the row built most
     * recently.
     */
    public TextView nameView;
    ImageView lockIcon;

    public EpisodeAdapter(@NonNull Context context, ArrayList<Episode> episodes) {
        super(context, R.layout.layout_rows_episode, episodes);
        this.context = context;
        this.episodes = episodes;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = layoutInflater.inflate(R.layout.layout_rows_episode, parent, false);
        nameView = row.findViewById(R.id.genreName);
        lockIcon = row.findViewById(R.id.ivLock);

        // For a position at or past the list size, the row is returned with its layout defaults
        // instead of throwing.
        if (position < episodes.size()) {
            nameView.setText(episodes.get(position).getName());
            if (episodes.get(position).isLocked()) {
                lockIcon.setVisibility(View.VISIBLE);
            } else lockIcon.setVisibility(View.GONE);
            if (episodes.get(position).isNew()) {
                row.findViewById(R.id.tvNew).setVisibility(View.VISIBLE);
            } else row.findViewById(R.id.tvNew).setVisibility(View.GONE);
            // This icon is only ever made visible here; for other URLs it keeps the visibility the
            // layout declares. getUrl() must not return null, or equals throws.
            if (episodes.get(position).getUrl().equals("__SEARCH__"))
                row.findViewById(com.bumptech.glide.R.id.icon).setVisibility(View.VISIBLE);
        }
        return row;
    }
}
