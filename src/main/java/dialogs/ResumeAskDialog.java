/*
 * Asks whether playback should resume from a saved position, showing position and duration and a
 * countdown that resumes on its own when it runs out. Showing the dialog resets the count and
 * starts the ticking task on the main-thread handler, and each tick reposts itself until the count
 * hits zero. The yes button, the no button and the timeout all close through dismissSafely and
 * then report one choice to the listener, while the dismiss listener stops further ticks.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.pelrira.iptvauth.R;
import com.pelrira.vodauth.PlayActivity;

import java.lang.ref.WeakReference;

public class ResumeAskDialog extends Dialog  {
    private WeakReference<PlayActivity> activityRef;
    private ResumeAskListener listener;

    int secondsLeft = 10;
    Button noButton;
    Button yesButton;
    TextView timeoutText;
    TextView positionText;
    int position;
    int duration;

    public interface ResumeAskListener {
        void onChoice(boolean resume);
    }

    public ResumeAskDialog(PlayActivity context, int position, int duration, ResumeAskListener listener) {
        super(context, R.style.SettingDialog);

        this.activityRef = new WeakReference<>(context);
        this.listener = listener;
        this.position = position;
        this.duration = duration;
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds, e.g. 3725 gives 01:02:05; hours
     * are not wrapped, so 90000 gives 25:00:00.
     */
    private String formatTime(int seconds) {
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;

        return String.format("%02d:%02d:%02d", h, m, s);
    }

    /**
     * Set once the dialog is closing, so dismissSafely calls dismiss at most once per showing; the
     * show listener clears it again.
     */
    private boolean closed = false;

        private Handler handler = new Handler(Looper.getMainLooper());

    // Counts down once per second and resumes automatically when it reaches zero
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;

            // Starting from 15 with the first tick 100 ms after showing, the count reaches zero on
            // the fifteenth tick, about 14.1 s after the dialog appears.
            if (secondsLeft <= 0) {
                if (isShowing()) { // avoid acting on a dismissed dialog
                    dismissSafely();
                    listener.onChoice(true);
                }
            } else {
                // Reposting before the text update keeps exactly one pending tick alive until the
                // count reaches zero or the dismiss listener removes it.
                handler.postDelayed(this, 1000);
                timeoutText.setText(secondsLeft + "");
            }
        }
    };
    public void dismissSafely() {
        if (closed) return;
        closed = true;
        try { dismiss(); } catch (Exception ignored) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_dialog_resumeask);

        // Initialize UI
        timeoutText = findViewById(R.id.tvAskTimeout);
        positionText = findViewById(R.id.tvPosition);

        noButton = findViewById(R.id.no);
        yesButton = findViewById(R.id.yes);

        noButton.setOnClickListener(v -> {
            dismissSafely();
            listener.onChoice(false);
        });

        // Swaps in a highlight background while the button has focus and clears it when focus
        // leaves.
        noButton.setOnFocusChangeListener((v, hasFocus) -> {
            int bgRes = hasFocus ? R.drawable.white_rectangle_selector : R.color.transparent;
            v.setBackgroundResource(bgRes);
        });


        yesButton.setOnClickListener(v -> {
            dismissSafely();
            listener.onChoice(true);
        });

        yesButton.setOnFocusChangeListener((v, hasFocus) -> {
            int bgRes = hasFocus ? R.drawable.white_rectangle_selector : R.color.transparent;
            v.setBackgroundResource(bgRes);
        });


        this.setOnShowListener(dialog -> {
            closed = false;
            secondsLeft = 15;
            timeoutText.setText(secondsLeft + "");

            positionText.setText(new StringBuilder().append(formatTime(position)).append(" ").append(activityRef.get().getString(R.string.of)).append(" ").append(formatTime(duration)));

            handler.postDelayed(countdownTask, 100);
            yesButton.requestFocus();
        });

        // When dialog is dismissed
        this.setOnDismissListener(dialog -> {
            closed = true;
            // Removing the pending tick keeps the countdown from reporting a resume after the user
            // has already chosen or the dialog was closed another way.
            handler.removeCallbacks(countdownTask);
        });
    }
}
