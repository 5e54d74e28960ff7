/*
 * Binds Movie objects to rows of vod_vod_listitem, showing a title, a lock marker and a "new"
 * marker. Each poster is loaded over HTTP with Glide from a URL built from the movie's poster id.
 * The request waits until the row's icon view has been laid out, so the image can be decoded at
 * the view's own pixel size.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.pelrira.iptvauth.R;

import java.util.ArrayList;

import p0.Movie;

public class VodListAdapter extends ArrayAdapter<Movie> {
    private final Context context;
    private final ArrayList<Movie> vods;

    public VodListAdapter(@NonNull Context context, ArrayList<Movie> cateArray) {
        super(context, R.layout.vod_vod_listitem, cateArray);
        this.context = context;
        vods = cateArray;
    }

    /**
     * Reads the view size at call time. The request skips Glide's memory cache and decodes as
     * RGB_565, which uses two bytes per pixel instead of four and halves bitmap memory. A failed
     * load shows no_image, and any exception thrown while building the request is caught and
     * dropped.
     */
    private void loadPoster(ImageView iconView, int position){
        int width = iconView.getWidth();
        int height = iconView.getHeight();
        try {
            String poster_id = vods.get(position).getPosterId();

            Glide.with(context)
                    .load("http://media-host.example/ServiceAPI/files/"+poster_id+"/poster.jpg")
                    .skipMemoryCache(true)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .apply(new RequestOptions().error(R.drawable.no_image))
                    .override(width, height)
                    .dontAnimate()
                    .dontTransform()
                    .into(iconView);
        }catch (Exception ignored){}
    }



    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A new row is inflated on every call, so each row makes its own poster request.
        View row = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.vod_vod_listitem, parent, false);

        ImageView iconView = row.findViewById(com.bumptech.glide.R.id.icon);

        // Load after layout so the view's size is known
        iconView.post(() -> loadPoster(iconView, position));

        TextView titleView = row.findViewById(R.id.tvVodTitle);

        // There is no bound check here, so position must be a valid index into vods.
        titleView.setText(vods.get(position).getTitle());

        ImageView ivLock = row.findViewById(R.id.ivLock);
        if(vods.get(position).isLocked())
            ivLock.setVisibility(View.VISIBLE);
        else ivLock .setVisibility(View.GONE);

        if(vods.get(position).isNew())
            row.findViewById(R.id.ivNew).setVisibility(View.VISIBLE);
        else row.findViewById(R.id.ivNew).setVisibility(View.GONE);

        return row;
    }
}
