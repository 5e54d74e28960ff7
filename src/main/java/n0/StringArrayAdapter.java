/*
 * Shows a string array in the platform's select-dialog rows. It reuses the superclass view, then
 * sets each row's text to the item string and a fixed dark text color.
 */
package n0;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelrira.iptvauth.R;

public class  StringArrayAdapter extends ArrayAdapter<String> {

    /**
     * Indexed directly by getView, so every position it receives must fall within this array.
     */
    private String[] items; // The string array to use as data source
    Context context;

    public StringArrayAdapter(Context context, String[] items) {
        super(context, android.R.layout.select_dialog_item, items);
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        TextView nameView = row.findViewById(android.R.id.text1);
        nameView.setText(items[position]);
        // Context.getColor(int) needs API level 23 or later.
        nameView.setTextColor(context.getColor( R.color.default_text_dark));

        return row;
    }
}
