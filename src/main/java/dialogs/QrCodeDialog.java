/*
 * Displays a saved promo key as text and as a QR code image each time the dialog is shown. The
 * activity is held weakly and read only inside the show listener, so the key is fetched from its
 * preferences fresh on every show.
 */
package dialogs;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.pelrira.iptvauth.R;
import com.pelrira.vodauth.MainActivity;

import java.lang.ref.WeakReference;

import n0.QrEncoder;

public class QrCodeDialog extends Dialog {

    private WeakReference<MainActivity> activityRef;

    public interface QrDialogTarget {
    }

    public QrCodeDialog(MainActivity context, QrDialogTarget target) {
        super(context, R.style.MyDialog);
        this.activityRef = new WeakReference<>(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_qr);

        setOnShowListener(dialog -> {
            MainActivity activity = activityRef.get();
            // An absent key yields the empty string, which skips both the text and the image so
            // the layout's defaults stay.
            String code = activity.settings.prefs.getString("mobile_promo_key", "");

            if (!code.equals("")) {
                ((TextView) findViewById(R.id.tvCode)).setText(code);

                try {
                    Resources r = activity.getResources();
                    // 300 dp converted to pixels for this screen, e.g. 600 px at density 2, used
                    // for both sides of a square code.
                    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, r.getDisplayMetrics());
                    Bitmap bitmap = QrEncoder.encodeAsBitmap(code, BarcodeFormat.QR_CODE, px, px);
                    if (bitmap != null) {
                        ((ImageView) findViewById(R.id.ivCode)).setImageBitmap(bitmap);
                    }
                } catch (Exception e) {
                }
            }
        });

        setOnDismissListener(dialog -> {
        });
    }
}
