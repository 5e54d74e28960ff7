/*
 * Builds a fresh MainActivity before each test and checks two dialogs. QrCodeDialog must show the
 * promo key stored in AppPrefs as text and as a QR image; the test decodes the image back with
 * ZXing to prove what it holds. WorldCupDialog loads a list that depends on the locale, plus
 * images, from the loopback MediaServer, and pages through them with the D-pad; without a server
 * it must show a toast and hide its progress bar. Work the dialogs finish off the main thread is
 * awaited by the two `waitFor` helpers, which sleep and drain the main looper before asserting.
 */
package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelrira.iptvauth.AppPrefs;
import com.pelrira.iptvauth.R;
import com.pelrira.vodauth.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

import n0.WorldCupDialog;
import stubserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    MainActivity activity;

    @Before
    public void setUp() {
        // Glide outlives a test in the sandbox: a fresh one, so its disk cache does not answer for the server.
        Glide.tearDown();
        // The activity is built after the Glide teardown so that the dialogs' image loads go
        // through the fresh Glide instance.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void qrShowsStoredPromoKey() throws Exception {
        QrCodeDialog dialog = new QrCodeDialog(activity, activity);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        // No key: nothing to show.
        assertNull(((ImageView) dialog.findViewById(R.id.ivCode)).getDrawable());
        assertEquals("", ((TextView) dialog.findViewById(R.id.tvCode)).getText().toString());
        dialog.dismiss();

        // A key stored later shows on the next opening.
        AppPrefs.editor.putString("mobile_promo_key", "PROMO-7K2Q-0915").commit();
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PROMO-7K2Q-0915", ((TextView) dialog.findViewById(R.id.tvCode)).getText().toString());
        // The test expects the image view to hold a BitmapDrawable; any other drawable fails the
        // cast.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.ivCode)).getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The ARGB pixels are turned into luminance and binarised; `decode` throws if no QR code
        // is found, which fails the test.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        assertEquals("PROMO-7K2Q-0915", new QRCodeReader().decode(image).getText());
    }

    /**
     * Polls at most 400 times × 25 ms, about 10 s. Each pass drains the main looper so that text
     * posted from background threads reaches the view. The final assert reports the text actually
     * shown.
     */
    static void waitFor(TextView view, String text) throws InterruptedException {
        for (int i = 0; i < 400 && !text.equals(view.getText().toString()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, view.getText().toString());
    }

    /**
     * `requests` is a synchronized list that server threads append to; the assert message names
     * the request that never came.
     */
    static void waitFor(MediaServer server, String request) throws InterruptedException {
        for (int i = 0; i < 400 && !server.requests.contains(request); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(request, server.requests.contains(request));
    }

    @Test
    public void galleryShowsServerListAndPages() throws Exception {
        MediaServer server = MediaServer.start(new File("src/test/resources/media"));
        // The default locale is saved so `finally` can restore it; otherwise later tests in the
        // same JVM would run as pt-BR.
        Locale locale = Locale.getDefault();
        try {
            WorldCupDialog dialog = new WorldCupDialog(activity);
            dialog.show();
            TextView index = dialog.findViewById(R.id.tv_image_index);
            // The index reads one-based position / count: the English list has two entries and
            // starts at the first.
            waitFor(index, "1 / 2");
            assertTrue(server.requests.contains("GET /ServiceAPI/worldcup/list-en.json"));
            waitFor(server, "GET /ServiceAPI/worldcup/1.png");
            dialog.dismiss();

            // A Portuguese device reads the Portuguese list, starts at its default and pages both ways round.
            Locale.setDefault(new Locale("pt", "BR"));
            dialog = new WorldCupDialog(activity);
            dialog.show();
            index = dialog.findViewById(R.id.tv_image_index);
            // The Portuguese list has three entries and the test expects it to open at its
            // default, the second.
            waitFor(index, "2 / 3");
            assertTrue(server.requests.contains("GET /ServiceAPI/worldcup/list-pt.json"));
            waitFor(server, "GET /ServiceAPI/worldcup/2.png");
            // Traced from 2 / 3: left goes to 1, left again wraps to 3, and right wraps back to 1.
            int[] keys = {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT};
            String[] shown = {"1 / 3", "3 / 3", "1 / 3"};
            for (int i = 0; i < keys.length; i++) {
                // Both key-down and key-up are sent, so the test holds whichever of the two the
                // dialog acts on.
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keys[i]));
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keys[i]));
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(shown[i], index.getText().toString());
            }
            dialog.dismiss();
        } finally {
            Locale.setDefault(locale);
            server.stop();
        }

        // No server: the dialog says so and stops its progress bar.
        WorldCupDialog dialog = new WorldCupDialog(activity);
        dialog.show();
        // `getTextOfLatestToast` stays null until a toast is shown; the loop waits up to about 10
        // s for one.
        for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Network problem", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_progress_bar).getVisibility());
    }
}
