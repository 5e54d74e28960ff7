/*
 * A full-screen dialog that downloads a JSON list of image URLs and lets the user page through
 * them with the left and right D-pad keys. Each onStart resets the index and runs fetchData on a
 * background thread. parseData hands the list and the starting index to the main thread through
 * handler. showImage then loads the chosen URL with Glide and refreshes the "n / total" label.
 * Network and parse failures go to showError, which hides the spinner and shows a toast, and
 * onStop clears the Glide load for the view.
 */
package n0;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.pelrira.iptvauth.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorldCupDialog extends Dialog {
    private List<String> images = new ArrayList<>();
    private int index = 0;
    /**
     * Holds the JSON "ver" value. It is used as the Glide cache signature, so a new value makes
     * images load again instead of coming from the disk cache.
     */
    private int version = 0;
    private ImageView imageView;
    private ProgressBar progressBar;
    /**
     * Static, so all instances share it. Each constructor overwrites it according to the device's
     * current language: Portuguese gets one list, every other language gets the English one.
     */
    private static String dataUrl = "http://media-host.example:80/ServiceAPI/worldcup/list-en.json";
    private TextView indexText;

    public WorldCupDialog(@NonNull Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        if(Locale.getDefault().getLanguage().equals("pt"))
            dataUrl = "http://media-host.example:80/ServiceAPI/worldcup/list-pt.json";
        else  dataUrl = "http://media-host.example:80/ServiceAPI/worldcup/list-en.json";

    }


    /**
     * Bound to the main looper so posted work may touch views; every UI update from the fetch
     * thread goes through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    static String getUrl(){
        return dataUrl;
    }
    /**
     * Runs the request on a new thread, since network I/O is not allowed on the main thread. The
     * connect timeout is 5 s and the read timeout 10 s. A non-200 response reports "Get data
     * error", and any exception, including a timeout, reports "Network problem".
     */
    private void fetchData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(getUrl());
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);

                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder response = new StringBuilder();
                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            // readLine strips line breaks, so the lines are joined without them;
                            // JSON parsing is unaffected because whitespace between tokens is
                            // optional.
                            response.append(inputLine);
                        }
                        in.close();
                        parseData(response.toString());
                    } else {
                        showError("Get data error");
                    }
                } catch (Exception e) {
                    showError("Network problem");
                } finally {
                    // Releases the connection whether the request succeeded or failed.
                    if (connection != null) connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Can be called from any thread, because the view and toast work is posted to the main looper.
     */
    private void showError(String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * idx must lie within images; callers pass an index that has already been wrapped or clamped.
     * Both listener callbacks return false, so Glide still sets the image or the error drawable on
     * the view itself.
     */
    private void showImage(int idx) {
        if (images != null && !images.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            String imageUrl = images.get(idx);
            Glide.with(getContext())
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .signature(new ObjectKey(String.valueOf(version)))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .error(android.R.drawable.ic_dialog_alert)
                    .into(imageView);

            updateIndex();
        }
    }

    private void move(boolean toNext) {
        if (images == null || images.isEmpty()) return;
        int imagesSize = images.size();
        if (toNext) {
            index = (index + 1) % imagesSize;
        } else {
            // Adding imagesSize keeps the result non-negative. With 5 images, going back from 0
            // gives (0 - 1 + 5) % 5 = 4, and going forward from 4 gives (4 + 1) % 5 = 0.
            index = (index - 1 + imagesSize) % imagesSize;
        }
        showImage(index);
    }

    /**
     * Runs on the fetch thread; the new list and index are set on the main thread. A missing
     * "images" array or malformed JSON reports "Data error". An empty array reports "No data".
     */
    private void parseData(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing "default" or "ver" falls back to 0; only the "images" array is required.
            int defaultIndex = jsonObject.optInt("default", 0);
            version = jsonObject.optInt("ver", 0);
            JSONArray imagesArray = jsonObject.getJSONArray("images");
            final List<String> list = new ArrayList<>();
            for (int i = 0; i < imagesArray.length(); i++) {
                list.add(imagesArray.getString(i));
            }
            // Posted before the index update below. The main looper runs posts in order, so images
            // already holds the new list when the index is checked against its size.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    images = list;
                }
            });
            if (!list.isEmpty()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An out-of-range default falls back to the first image; for example,
                        // default 7 with 3 images gives index 0.
                        index = (defaultIndex >= 0 && defaultIndex < images.size()) ? defaultIndex : 0;
                        showImage(index);
                    }
                });
            } else {
                showError("No data");
            }
        } catch (Exception e) {
            showError("Data error");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_wc);

        imageView = findViewById(R.id.dialog_image_view);
        progressBar = findViewById(R.id.dialog_progress_bar);
        indexText = findViewById(R.id.tv_image_index);

        // Gives the image view focus so that D-pad presses are delivered while the dialog is
        // showing.
        imageView.setFocusable(true);
        imageView.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Until a non-empty list has arrived, every key, back included, goes to the default
        // handling.
        if (images == null || images.isEmpty()) {
            return super.onKeyDown(keyCode, event);
        }
        if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
            move(true);
            return true;

        }else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
            move(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every start begins again from the first image and fetches the list again.
        this.index = 0;
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        fetchData();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (imageView != null) {
            // Clears any pending or displayed Glide load for the view when the dialog stops.
            Glide.with(getContext()).clear(imageView);
        }
    }

    private void updateIndex() {
        if (images != null && !images.isEmpty() && indexText != null) {
            int total = images.size();
            // index is zero-based, so the first of five images shows as "1 / 5".
            int current = index + 1;
            indexText.setText(current + " / " + total);
        }
    }
}
