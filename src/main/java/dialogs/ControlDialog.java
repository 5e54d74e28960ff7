/*
 * Shows a dialog window at the bottom of the screen holding title, details and story text. The
 * setters store their values and redraw only once the views exist, so they can be called before or
 * after creation; onCreate then copies whatever was stored. Each show() restarts a five-second
 * dismiss timer, and dismiss() cancels it so a stale timer cannot fire later.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelrira.iptvauth.R;

/**
 * The on-screen info panel of the ExoPlayer path: title, details and story at the bottom of the
 * screen. It takes no key focus, so the player keeps its keys, and it hides itself after 5 s.
 */
public class ControlDialog extends Dialog {

    public interface Callback {
    }

    Callback callback;
    /**
     * Starting as empty strings means the views never receive null before the first setter call.
     */
    String title = "";
    String details = "";
    String story = "";
    TextView titleView;
    TextView detailsView;
    TextView storyView;
    Handler hideHandler = new Handler();
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public ControlDialog(Context context, String config, Callback callback) {
        super(context, R.style.ControlDialog);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_dialog);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        titleView = (TextView) findViewById(R.id.tvControlTitle);
        detailsView = (TextView) findViewById(R.id.tvControlDetails);
        storyView = (TextView) findViewById(R.id.tvControlStory);
        updateViews();
    }

    public void setMediaInfo(String title, String id, String details) {
        // A null argument is stored as "".
        this.title = title == null ? "" : title;
        this.details = details == null ? "" : details;
        updateViews();
    }

    public void setStory(String story) {
        this.story = story == null ? "" : story;
        updateViews();
    }

    @Override
    public void show() {
        super.show();
        // Removing the old timer first makes a repeated show() last 5 s from now rather than keep
        // the earlier deadline.
        hideHandler.removeCallbacks(hideRunnable);
        hideHandler.postDelayed(hideRunnable, 5000);
    }

    @Override
    public void dismiss() {
        // Cancelling here keeps a timer left from an earlier show() from cutting a later one
        // short.
        hideHandler.removeCallbacks(hideRunnable);
        super.dismiss();
    }

    void updateViews() {
        // Before onCreate there are no views yet; onCreate fills them.
        if (titleView == null) {
            return;
        }
        titleView.setText(title);
        detailsView.setText(details);
        storyView.setText(story);
    }
}
