/*
 * Builds a bottom-anchored control strip from the player_controls layout and drives it from a
 * PlaybackCallback. show() attaches the strip to the anchor once, starts a progress refresh that
 * repeats every second while it is showing, and re-arms an auto-hide timer. hide() detaches the
 * strip and cancels both timers. The pause button and the seek bar act on the callback and then
 * call show(5000), so the strip stays up for another five seconds. Call setMediaPlayer and
 * setAnchorView before show(): with no anchor nothing is added, and with no player the refreshes
 * and clicks do nothing.
 */
package com.pelrira.vodauth;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrira.iptvauth.R;

/**
 * The on-screen controls of the MediaPlayer path: title, story, play/pause, position and seek
 * bar. show() adds them to the anchor view, hide() removes them.
 */
public class PlayerControls extends FrameLayout {

    /**
     * Everything the strip asks of the player. Positions and durations are milliseconds, since
     * updateProgress divides them by 1000 for the seconds-based time labels.
     */
    public interface PlaybackCallback {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }

    /**
     * Null until setMediaPlayer is called; every use checks for null first.
     */
    PlaybackCallback player;
    ViewGroup anchor;
    /**
     * True from the addView in show() until hide(). It keeps show() from adding the view twice,
     * and the progress loop stops once it turns false.
     */
    boolean showing;
    TextView titleView;
    TextView storyView;
    TextView timeView;
    TextView endTimeView;
    SeekBar seekBar;
    ImageButton pauseButton;
    /**
     * Uses the looper of the thread that creates the controls, so both runnables update the views
     * on that thread.
     */
    Handler handler = new Handler();
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    /**
     * Refreshes once, then reposts itself every 1000 ms. The loop ends on the first run after
     * showing turns false.
     */
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (showing) {
                handler.postDelayed(this, 1000L);
            }
        }
    };

    public PlayerControls(Context context, String title) {
        super(context);
        // Inflating into this FrameLayout with attach set to true makes the layout's children
        // reachable by the findViewById calls below.
        LayoutInflater.from(context).inflate(R.layout.player_controls, this, true);
        titleView = (TextView) findViewById(R.id.controlsTitle);
        storyView = (TextView) findViewById(R.id.controlsStory);
        timeView = (TextView) findViewById(R.id.controlsTime);
        endTimeView = (TextView) findViewById(R.id.controlsEndTime);
        seekBar = (SeekBar) findViewById(R.id.controlsSeekBar);
        pauseButton = (ImageButton) findViewById(R.id.controlsPause);
        titleView.setText(title);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player == null) {
                    return;
                }
                // When playing but not pausable, the click does nothing to playback and only
                // restarts the hide timer.
                if (player.isPlaying()) {
                    if (player.canPause()) {
                        player.pause();
                    }
                } else {
                    player.start();
                }
                // Any click, handled or not, gives the strip another five seconds.
                show(5000);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags update the time label, so it follows the thumb before any seek
                // is sent; changes made by updateProgress are left alone here.
                if (fromUser) {
                    timeView.setText(DateUtils.formatElapsedTime(progress / 1000L));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Both timers stop while dragging, so the 1 s refresh cannot pull the thumb back
                // and the strip cannot hide under the finger.
                handler.removeCallbacks(progressRunnable);
                handler.removeCallbacks(hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (player != null) {
                    // Seeks once, on release, to the thumb position in ms; show(5000) then
                    // restarts the refresh and hide timers.
                    player.seekTo(bar.getProgress());
                }
                show(5000);
            }
        });
    }

    public void setMediaPlayer(PlaybackCallback player) {
        this.player = player;
    }

    public void setAnchorView(ViewGroup view) {
        anchor = view;
    }

    public void setMediaInfo(String id, String title, String description) {
        titleView.setText(title);
        storyView.setText(description);
    }

    public void setStory(String story) {
        storyView.setText(story);
    }

    public boolean isVisible() {
        return showing;
    }

    public void show() {
        show(5000);
    }

    // A timeout of 0 keeps the controls on screen until hide().
    public void show(int timeout) {
        // Adding only when not yet showing means a repeated show() just extends the timeout.
        if (!showing && anchor != null) {
            anchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            showing = true;
            // Key focus lands on the pause button, so Enter on a remote toggles playback at once.
            pauseButton.requestFocus();
        }
        // Removing before posting keeps exactly one progress loop running and refreshes the strip
        // immediately.
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
        // Each call replaces the pending hide, so the timeout counts from the latest call:
        // show(5000) at 0 s and again at 3 s hides the strip at 8 s.
        handler.removeCallbacks(hideRunnable);
        if (timeout != 0) {
            handler.postDelayed(hideRunnable, timeout);
        }
    }

    public void hide() {
        // The view is removed only if it was added; the flag and both timers are reset in every
        // case.
        if (showing && anchor != null) {
            anchor.removeView(this);
        }
        showing = false;
        handler.removeCallbacks(progressRunnable);
        handler.removeCallbacks(hideRunnable);
    }

    void updateProgress() {
        if (player == null) {
            return;
        }
        int duration = player.getDuration();
        int position = player.getCurrentPosition();
        // The bar's range is the duration in ms, so its progress and the seekTo argument share one
        // unit.
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        // Buffered span: a duration of 123456 ms at 40 % gives 123456 / 100 = 1234, then 1234 * 40
        // = 49360.
        seekBar.setSecondaryProgress(duration / 100 * player.getBufferPercentage());
        // formatElapsedTime takes seconds: 125000 ms becomes 125 s, shown as 02:05.
        timeView.setText(DateUtils.formatElapsedTime(position / 1000L));
        endTimeView.setText(DateUtils.formatElapsedTime(duration / 1000L));
        pauseButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
