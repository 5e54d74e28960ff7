package com.pelrira.vodauth;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.zxing.BarcodeFormat;
import com.pelrira.iptvauth.AppPrefs;
import com.pelrira.vodauth.widget.SubtitleTextView;
import java.util.HashMap;

import ads.AdConfig;
import dialogs.ControlDialog;
import n0.ProgressDialog;
import n0.QrEncoder;
import json.JsonObject;
import parser.JsonParser;

/**
 * Plays HLS video through ExoPlayer and overlays a timed ad image or QR code driven by a JSON
 * config.
 */
public class PlayActivityMy extends Activity
        implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, PlayerControls.PlaybackCallback {

    public ExoPlayer exoPlayer;
    Handler playbackHandler;
    SubtitleTextView subtitleView;
    public AppSettings settings;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    MediaPlayer mediaPlayer;
    PlayerControls controller;
    ControlDialog controller2;
    ProgressDialog loadingDialog;
    TextView bufferStats;
    TextView positionText;
    TextView durationText;
    TextView titleText;
    TextView statusText;
    TextView speedText;
    TextView resolutionText;
    TextView infoText;
    String mediaDetails;
    String defaultText = "";
    boolean hasResume;
    String movieName;
    String mediaId;
    public int audioTrackIndex;
    long durationMs;
    private final Handler controlsHandler;
    private boolean released;
    private boolean seekPending;
    private final Runnable controlsRunnable;
    Handler dataModeHandler;
    int debugKeyStep;
    private Integer cachedInt;
    Bitmap adBitmap;
    public AdConfig playbackInfo;
    Handler adHandler;
    Runnable hideAdsRunnable2;
    Boolean isLive;
    long lastKnownPosition;
    Runnable playbackRunnable;

    /**
     * Parses the ad config JSON into playbackInfo, stores urlMain, and shows the overlay once per
     * ts value unless ads are suppressed or the config is incomplete.
     */
    void loadAdConfig(String str) {
        JsonParser jsonParser = new JsonParser();
        HashMap jsonObject = null;
        try {
            jsonParser.reset();
            jsonObject = (JsonObject) jsonParser.parse(str);
            // JSON numbers arrive as Long. Any other type for a key read here throws
            // ClassCastException, and the outer catch then drops the rest of the config.
            playbackInfo.enabled = jsonObject.get("show") != null && ((Long) jsonObject.get("show")).longValue() == 1;
            playbackInfo.checkInterval = jsonObject.get("checkInterval") != null ? ((Long) jsonObject.get("checkInterval")).longValue() : 50;
            if (jsonObject.get("urlMain") != null) {
                String urlMain = (String) jsonObject.get("urlMain");
                // urlMain is stored even when ads are disabled.
                AppPrefs.editor.putString("ads_url_main", urlMain);
                AppPrefs.editor.commit();
            }
            if (playbackInfo.enabled) {
                playbackInfo.ts = (String) (jsonObject.get("ts") != null ? jsonObject.get("ts") : "");
                playbackInfo.marginTop = (Long) (jsonObject.get("marginTop") != null ? jsonObject.get("marginTop") : 0L);
                playbackInfo.marginRight = (Long) (jsonObject.get("marginRight") != null ? jsonObject.get("marginRight") : 0L);
                playbackInfo.width = (Long) (jsonObject.get("width") != null ? jsonObject.get("width") : 0L);
                playbackInfo.height = (Long) (jsonObject.get("height") != null ? jsonObject.get("height") : 0L);
                playbackInfo.percent = (Long) (jsonObject.get("percent") != null ? jsonObject.get("percent") : 0L);
                playbackInfo.alpha = (Long) (jsonObject.get("alpha") != null ? jsonObject.get("alpha") : 0L);
                playbackInfo.sid = (String) (jsonObject.get("sid") != null ? jsonObject.get("sid") : "");
                playbackInfo.timeout = (Long) (jsonObject.get("timeout") != null ? jsonObject.get("timeout") : 0L);
                playbackInfo.interval = (Long) (jsonObject.get("interval") != null ? jsonObject.get("interval") : 0L);
                playbackInfo.repeat = (Long) (jsonObject.get("repeat") != null ? jsonObject.get("repeat") : 0L);
                playbackInfo.msgSize = (Long) (jsonObject.get("msgSize") != null ? jsonObject.get("msgSize") : 10L);
                playbackInfo.msgColor = (String) (jsonObject.get("msgColor") != null ? jsonObject.get("msgColor") : "#FFFFFFFF");
                playbackInfo.time1 = (Long) (jsonObject.get("time1") != null ? jsonObject.get("time1") : 500L);
                playbackInfo.time2 = (Long) (jsonObject.get("time2") != null ? jsonObject.get("time2") : 150L);
                playbackInfo.time3 = (Long) (jsonObject.get("time3") != null ? jsonObject.get("time3") : 250L);
                // hideDays is reset on every load. The hide button and its click handler only take
                // effect when it is above zero.
                playbackInfo.hideDays = 0;

                // From API 24 the first entry of the locale list is used; older releases only
                // expose a single locale.
                String language = Build.VERSION.SDK_INT >= 24 ? getResources().getConfiguration().getLocales().get(0).getLanguage() : getResources().getConfiguration().locale.getLanguage();
                // A language-specific key such as "url-" plus the language code takes priority
                // over the plain "url" key. The same rule applies to "msg".
                if (jsonObject.get("url-" + language) != null) {
                    playbackInfo.url = (String) (jsonObject.get("url-" + language) != null ? jsonObject.get("url-" + language) : "");
                } else {
                    playbackInfo.url = (String) (jsonObject.get("url") != null ? jsonObject.get("url") : "");
                }
                playbackInfo.urlText = (String) (jsonObject.get("url_text") != null ? jsonObject.get("url_text") : "");
                if (jsonObject.get("msg-" + language) != null) {
                    playbackInfo.msg = (String) (jsonObject.get("msg-" + language) != null ? jsonObject.get("msg-" + language) : "");
                } else {
                    playbackInfo.msg = (String) (jsonObject.get("msg") != null ? jsonObject.get("msg") : "");
                }

                boolean displayAd = true;
                // "ads_hide_until" is an epoch time in milliseconds. The default of 0 means ads
                // are not suppressed.
                if (System.currentTimeMillis() > AppPrefs.prefs.getLong("ads_hide_until", 0)) {
                    displayAd = true;
                } else {
                    displayAd = false;
                }

                String ts_vod = AppPrefs.prefs.getString("ads_ts_vod", "");
                // The "ads_ts_vod" preference holds every shown ts value joined end to end, so
                // each campaign is shown once. The check is a substring test, so a ts found
                // anywhere inside the stored string also counts as shown.
                if (!playbackInfo.ts.equals("") && !ts_vod.contains(playbackInfo.ts)) {
                    // An image needs a non-empty url and positive width and height even when
                    // percent sizing is used.
                    if (playbackInfo.url != null && !playbackInfo.url.equals("") && playbackInfo.width > 0 && playbackInfo.height > 0 && displayAd) {
                        // The ts is recorded and committed before the overlay is built, so a
                        // campaign counts as shown even if its image later fails to load.
                        AppPrefs.editor.putString("ads_ts_vod", ts_vod + playbackInfo.ts);
                        AppPrefs.editor.commit();
                        // All view changes are posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    LinearLayout layoutAds = (LinearLayout) findViewById(com.pelrira.iptvauth.R.id.layoutAds);
                                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutAds.getLayoutParams();
                                    // Margins are given in dp. For example, marginTop 20 at
                                    // density 2.0 becomes 40 px.
                                    layoutParams.topMargin = (int) (playbackInfo.marginTop * getResources().getDisplayMetrics().density);
                                    layoutParams.rightMargin = (int) (playbackInfo.marginRight * getResources().getDisplayMetrics().density);
                                    layoutAds.setLayoutParams(layoutParams);

                                    TextView btnHideAds = (TextView) findViewById(com.pelrira.iptvauth.R.id.btnHideAds);
                                    // The button and message stay hidden until the image is ready
                                    // and its animation ends.
                                    btnHideAds.setVisibility(View.GONE);

                                    TextView tvAds = (TextView) findViewById(com.pelrira.iptvauth.R.id.tvAds);
                                    tvAds.setVisibility(View.GONE);
                                    tvAds.setText("");
                                    if (playbackInfo.msg != null && !playbackInfo.msg.equals("")) {
                                        tvAds.setText(playbackInfo.msg);
                                        tvAds.setTextColor(Color.parseColor(playbackInfo.msgColor));
                                        tvAds.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) playbackInfo.
                                                msgSize);
                                    }
                                    if (!playbackInfo.url.startsWith("http://") && !playbackInfo.url.startsWith("https://")) {
                                        // Base64-encoded image
                                        ImageView ivAds = (ImageView) findViewById(com.pelrira.iptvauth.R.id.ivAds);
                                        ivAds.setAlpha(0f);
                                        findViewById(com.pelrira.iptvauth.R.id.layoutAds).setVisibility(View.VISIBLE);
                                        // Flag 0 is Base64.DEFAULT. Malformed input throws, and
                                        // the surrounding catch ends the overlay setup.
                                        byte[] decodedBytes = Base64.decode(playbackInfo.url, 0);
                                        // The old bitmap is detached from the view before it is
                                        // recycled, so the view never draws a recycled bitmap.
                                        if (ivAds.getDrawable() != null && adBitmap != null && !adBitmap.isRecycled()) {
                                            ivAds.setImageBitmap(null);
                                            adBitmap.recycle();
                                            adBitmap = null;
                                        }
                                        float logicalWidth = 0;
                                        float logicalHeight = 0;
                                        Resources r = getResources();
                                        if (playbackInfo.percent > 0) {
                                            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                                            logicalWidth = displayMetrics.widthPixels >= displayMetrics.heightPixels ? displayMetrics.heightPixels : displayMetrics.widthPixels;
                                            // The square side is a percentage of the shorter
                                            // screen side, clamped to 50..600 px. For example, on
                                            // 1920x1080 with percent 30 the side is 324 px; with
                                            // percent 80 it would be 864 px, so it is capped at
                                            // 600.
                                            logicalHeight = logicalWidth = Math.max(50, Math.min((int) (logicalWidth * playbackInfo.percent / 100), 600));
                                        } else {
                                            // Without percent, width and height are dp values
                                            // converted to pixels.
                                            logicalWidth = TypedValue.applyDimension(
                                                    TypedValue.COMPLEX_UNIT_DIP,
                                                    playbackInfo.width,
                                                    r.getDisplayMetrics()
                                            );
                                            logicalHeight = TypedValue.applyDimension(
                                                    TypedValue.COMPLEX_UNIT_DIP,
                                                    playbackInfo.height,
                                                    r.getDisplayMetrics()
                                            );
                                        }

                                        final TextView finalTvAds = tvAds;
                                        final TextView finalBtnHideAds = btnHideAds;
                                        final float finalLogicalWidth = logicalWidth;
                                        final float finalLogicalHeight = logicalHeight;
                                        // The ts value is the cache signature, and both caches are
                                        // skipped, so every load decodes fresh. RGB_565 halves
                                        // memory compared with ARGB_8888 but drops the alpha
                                        // channel.
                                        Glide.with(ivAds).load(decodedBytes).signature(new ObjectKey(playbackInfo.ts)).dontTransform()
                                                .skipMemoryCache(true)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE).format(DecodeFormat.PREFER_RGB_565).override((int) logicalWidth,
                                                (int) logicalHeight).listener(new RequestListener<Drawable>() {
                                            private void showTextView(TextView tvAds, TextView btnHideAds) {
                                                if (!tvAds.getText().toString().isEmpty())
                                                    tvAds.setVisibility(View.VISIBLE);
                                                if (playbackInfo.hideDays > 0)
                                                    btnHideAds.setVisibility(View.VISIBLE);
                                            }
                                            // The animation runs as a chain: grow to scaleFactor
                                            // over time1, shrink to 0.8 over time2, then overshoot
                                            // back to 1 over time3. Only after that chain ends are
                                            // the message and hide button revealed.
                                            private void animateIn(ImageView imageView, TextView tvAds, TextView btnHideAds) {
                                                imageView.animate().scaleX(1f).scaleY(1f)
                                                        .setDuration((int) playbackInfo.time3)
                                                        .setInterpolator(new OvershootInterpolator(3f))
                                                        .withEndAction(() -> showTextView(tvAds, btnHideAds)).start();
                                            }
                                            private void animateOut(ImageView imageView, TextView tvAds, TextView btnHideAds) {
                                                imageView.animate().scaleX(0.8f).scaleY(0.8f)
                                                        .setDuration((int) playbackInfo.time2)
                                                        .setInterpolator(new AccelerateInterpolator())
                                                        .withEndAction(() -> animateIn(imageView, tvAds, btnHideAds)).start();
                                            }
                                            @Override
                                            public boolean onLoadFailed(GlideException e, Object model,
                                                                        Target<Drawable> target, boolean isFirstResource) {
                                                // Returning false leaves failure handling to Glide.
                                                // On this path the image stays at alpha 0 and no
                                                // hide timeout is posted.
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Drawable resource, Object model,
                                                                           Target<Drawable> target,
                                                                           DataSource dataSource, boolean isFirstResource) {
                                                // Alpha arrives as a percentage, so 60 becomes 0.6.
                                                // Only the upper bound is clamped, to 1.
                                                float alpha = (float) (playbackInfo.alpha) / 100;
                                                if (alpha > 1) {
                                                    alpha = 1f;
                                                }
                                                boolean enableScalingAnim = true;
                                                if (enableScalingAnim) {
                                                    float maxAllowed = getResources().getDisplayMetrics().heightPixels * 0.5f;
                                                    // The growth scale is capped at 2.5 and at half the
                                                    // screen height. For example, a 324 px image on a
                                                    // 1080 px tall screen gives min(2.5, 540/324) =
                                                    // 1.67.
                                                    float scaleFactor = Math.min(2.5f, maxAllowed / finalLogicalHeight);

                                                    // Set initial size
                                                    ViewGroup.LayoutParams params = ivAds.getLayoutParams();
                                                    params.width = (int) finalLogicalWidth;
                                                    params.height = (int) finalLogicalHeight;
                                                    ivAds.setLayoutParams(params);

                                                    // The pivot is the top-right corner, so scaling
                                                    // keeps the image anchored where marginTop and
                                                    // marginRight place it.
                                                    ivAds.setPivotX(finalLogicalWidth); // top-right
                                                    ivAds.setPivotY(0);
                                                    // The image starts at 20% size and grows from there.
                                                    ivAds.setScaleX(0.2f);
                                                    ivAds.setScaleY(0.2f);

                                                    // Animate
                                                    ivAds.animate()
                                                            .scaleX(scaleFactor)
                                                            .scaleY(scaleFactor)
                                                            .alpha(alpha)
                                                            .setDuration((int) playbackInfo.time1)
                                                            .setInterpolator(new DecelerateInterpolator())
                                                            .withEndAction(() -> animateOut(ivAds, finalTvAds, finalBtnHideAds))
                                                            .start();
                                                } else {
                                                    ivAds.setAlpha(alpha);
                                                    // Show the hide ads button and ads text
                                                    if (!finalTvAds.getText().toString().isEmpty())
                                                        finalTvAds.setVisibility(View.VISIBLE);
                                                    if (playbackInfo.hideDays > 0)
                                                        finalBtnHideAds.setVisibility(View.VISIBLE);
                                                }
                                                // Start the timeout
                                                adHandler.removeCallbacks(hideAdsRunnable2);
                                                // The timeout is in seconds. For example, 15 becomes
                                                // 15000 ms. With a timeout of 0 the overlay is
                                                // hidden as soon as the handler runs.
                                                adHandler.postDelayed(hideAdsRunnable2, playbackInfo.timeout * 1000);
                                                // Returning false lets Glide set the drawable into
                                                // ivAds after these view changes.
                                                return false; // Let Glide handle setting the resource
                                            }
                                        }).into(ivAds);
                                    } else {
                                        // Web address shown as a QR code
                                        ImageView ivAds = (ImageView) findViewById(com.pelrira.iptvauth.R.id.ivAds);
                                        ivAds.setAlpha(0f);
                                        findViewById(com.pelrira.iptvauth.R.id.layoutAds).setVisibility(View.VISIBLE);

                                        try {
                                            float logicalWidth = 0;
                                            float logicalHeight = 0;
                                            Resources resources = getResources();
                                            if (playbackInfo.percent > 0) {
                                                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                                                logicalWidth = displayMetrics.widthPixels >= displayMetrics.heightPixels ? displayMetrics.heightPixels : displayMetrics.widthPixels;
                                                logicalHeight = logicalWidth = Math.max(50, Math.min((int) (logicalWidth * playbackInfo.percent / 100), 600));
                                            } else {
                                                logicalWidth = TypedValue.applyDimension(
                                                        TypedValue.COMPLEX_UNIT_DIP,
                                                        playbackInfo.width,
                                                        resources.getDisplayMetrics()
                                                );
                                                logicalHeight = TypedValue.applyDimension(
                                                        TypedValue.COMPLEX_UNIT_DIP,
                                                        playbackInfo.height,
                                                        resources.getDisplayMetrics()
                                                );
                                            }
                                            // The QR bitmap is rendered at the computed pixel
                                            // size. A null result leaves the previous image in
                                            // place.
                                            Bitmap bmap = QrEncoder.encodeAsBitmap(playbackInfo.url, BarcodeFormat.QR_CODE, (int) logicalWidth, (int) logicalHeight);
                                            if (bmap != null) {
                                                // Clear previous bitmap
                                                if (ivAds.getDrawable() != null && adBitmap != null && !adBitmap.isRecycled()) {
                                                    ivAds.setImageBitmap(null);
                                                    adBitmap.recycle();
                                                    adBitmap = null;
                                                }
                                                ivAds.setImageBitmap(bmap);
                                                adBitmap = bmap;
                                            }
                                        } catch (Exception e) {
                                            // If encoding fails, ivAds keeps its old content, and
                                            // the alpha, message and timeout below still apply.
                                            ;
                                        }

                                        float alpha = (float) (playbackInfo.alpha) / 100;
                                        if (alpha > 1) {
                                            alpha = 1f;
                                        }
                                        ivAds.setAlpha(alpha);

                                        // Show the hide ads button and ads text
                                        if (!tvAds.getText().toString().isEmpty())
                                            tvAds.setVisibility(View.VISIBLE);
                                        if (playbackInfo.hideDays > 0)
                                            btnHideAds.setVisibility(View.VISIBLE);
                                        // Start the timeout
                                        adHandler.removeCallbacks(hideAdsRunnable2);
                                        adHandler.postDelayed(hideAdsRunnable2, playbackInfo.timeout * 1000);
                                    }
                                    if (playbackInfo.hideDays > 0) {
                                        btnHideAds.setText(getResources().getQuantityString(com.pelrira.iptvauth.R.plurals.hide_ads, (int) playbackInfo.hideDays, (int) playbackInfo.hideDays));
                                        btnHideAds.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // One day is 86,400,000 ms, so a hideDays of 3
                                                // suppresses ads for 259,200,000 ms from now.
                                                final long hideUntil = System.currentTimeMillis() + (playbackInfo.hideDays * 24 * 60 * 60 * 1000);
                                                AppPrefs.editor.putLong("ads_hide_until", hideUntil);
                                                AppPrefs.editor.commit();
                                                adHandler.removeCallbacks(hideAdsRunnable2);
                                                // Posting the hide runnable instead of waiting for
                                                // the timeout removes the overlay on the next loop
                                                // pass.
                                                adHandler.post(hideAdsRunnable2); // Execute immediately
                                            }
                                        });
                                        btnHideAds.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                            @Override
                                            public void onFocusChange(View v, boolean hasFocus) {
                                                // The background swaps on focus so the button shows
                                                // as selected under D-pad navigation.
                                                btnHideAds.setBackgroundResource(hasFocus ? com.pelrira.iptvauth.R.drawable.white_rectangle_selector : com.pelrira.iptvauth.R.drawable.button_border);
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    ;
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            // Any parse, cast or preference error ends the config load here.
            ;
        } finally {
            // The parsed map is cleared whether or not loading succeeded.
            if (jsonObject != null)
                jsonObject.clear();
        }
    }

    /**
     * Starts a new HLS stream, resetting per-stream state first so nothing from the previous item
     * carries over.
     */
    void startPlayback(String videoUri) {
        isLive = false;
        lastKnownPosition = 0;
        settings.dataMode = -1;
        released = false;
        seekPending = false;
        // A pending controls runnable from the previous stream is dropped so it cannot fire
        // against the new one.
        controlsHandler.removeCallbacks(controlsRunnable);

        Uri uri = Uri.parse(videoUri);

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // DATA SOURCE
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "exoplayer2example"), bandwidthMeter);

        // MEDIA SOURCE HLS
        HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri));

        // Passing true resets the position, so the new item starts from its default position
        // rather than the old one.
        exoPlayer.setMediaSource(mediaSource, true);
        // Play-when-ready is set before prepare, so playback begins as soon as enough is buffered.
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.prepare();

        controller2.setMediaInfo(movieName, mediaId, mediaDetails);

        loadSubtitles();
        updateControls();
        // Removing the runnable first keeps only one polling loop alive across repeated calls.
        playbackHandler.removeCallbacks(playbackRunnable);
        // The first poll runs 300 ms after start.
        playbackHandler.postDelayed(playbackRunnable, 300);
    }

}
