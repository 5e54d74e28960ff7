/*
 * Binds Genre objects to list rows, inflating a new row per call and filling in only the name
 * text. A genre whose id is 0 shows the localized "all" string instead of its own name.
 */
package n0;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelrira.iptvauth.R;

import java.util.ArrayList;

import p0.Genre;

public class GenreAdapter extends ArrayAdapter<Genre> {
    Context context;
    ArrayList<Genre> genres;

    /**
     * Overwritten by each getView call, so it holds the name view of the last row built.
     */
    public TextView nameView;


    public GenreAdapter(@NonNull Context context, ArrayList<Genre> genres) {
        super(context, R.layout.layout_rows, genres);
        this.context = context;
        this.genres = genres;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = layoutInflater.inflate(R.layout.layout_rows_episode, parent, false);
        nameView = row.findViewById(R.id.genreName);

        if (position < genres.size()) {

            // Id 0 acts as the catch-all entry: a genre with id 0 shows the "all" string whatever
            // its name is.
            if(genres.get(position).getId() == 0)
                nameView.setText(context.getString(R.string.all));
            else nameView.setText(genres.get(position).getName());
        }
        return row;
    }
}
