/*
 * Checks SettingsDialog against the code that reads its settings. Each spinner choice must land
 * under the key and type that `AppSettings.prefs` is read with, and must come back at the same
 * position on the next showing. Other tests cover the version line and the parental-lock spinner,
 * plus a theme change and a PIN save. Both of those ask in an AlertDialog and, on yes, end the
 * process. `clickToRestart` refuses that `System.exit` through a security manager and then checks
 * the alarm that relaunches MainActivity. The PIN test also types into a PinDialog to prove that
 * the saved PIN is the one it accepts.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrira.iptvauth.AppPrefs;
import com.pelrira.iptvauth.MyApplicationMain;
import com.pelrira.iptvauth.R;
import com.pelrira.vodauth.AppSettings;
import com.pelrira.vodauth.MainActivity;
import com.pelrira.vodauth.PinDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {
    MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * `runToEndOfTasks` runs every queued main-looper task and advances the clock, so delayed
     * tasks run too, not only those already due.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }

    /**
     * The tests expect `locked` true to leave the parental-lock spinner disabled, and false to
     * enable it.
     */
    SettingsDialog open(boolean locked) {
        SettingsDialog dialog = new SettingsDialog(activity);
        dialog.showWithLock(locked);
        idle();
        return dialog;
    }

    // The restart ends the process with System.exit: refuse it, then look at what was done before.
    void clickToRestart(Button button) {
        // `checkPermission` is emptied so that installing and removing this manager, and
        // everything else, stay allowed; only `checkExit` is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The exit may be refused inside the click handler itself or inside a task run by
            // `idle`; both lie within the `try`.
            button.performClick();
            idle();
            // Reached only if neither step tried to exit; the `catch` swallows the expected
            // refusal.
            fail("no exit");
        } catch (SecurityException expected) {
        } finally {
            // The manager is removed in `finally`, so an assertion failure here cannot leave exits
            // refused for later tests.
            System.setSecurityManager(null);
        }
        // `getNextScheduledAlarm` also takes the alarm off the shadow's list, unlike the peek in
        // the theme test; with no alarm it is null and the next line fails.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    static void type(PinDialog pin, String digits) {
        for (char c : digits.toCharArray()) {
            // Digit key codes are consecutive, so '4' gives `KEYCODE_0` + 4; any character other
            // than a digit gives an unrelated key code.
            int code = KeyEvent.KEYCODE_0 + c - '0';
            pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            idle();
        }
    }

    @Test
    public void storesEveryOptionWhereItIsRead() {
        SettingsDialog dialog = open(true);
        dialog.thumbnailSpinner.setSelection(0);
        dialog.playerSpinner.setSelection(1);
        dialog.decoderSpinner.setSelection(1);
        dialog.playbackBufferSpinner.setSelection(1);
        dialog.chlistTransSpinner.setSelection(2);
        dialog.keymapSpinner.setSelection(1);
        dialog.vpnSpinner.setSelection(1);
        // Spinner selection listeners are delivered through the main looper, so nothing is stored
        // until it is drained.
        idle();

        // The expected mapping from positions to values: thumbnail 0 gives "screenshot" plus
        // `thumbnailreload` true; player 1 gives "external"; decoder 1 gives "sw"; buffer 1 gives
        // true; list transparency 2 gives 30; keymap 1 gives 1 with the second description; VPN 1
        // gives `vpn_stop` false.
        assertEquals("screenshot", AppSettings.prefs.getString("thumbnail", ""));
        assertTrue(AppSettings.prefs.getBoolean("thumbnailreload", false));
        assertEquals("external", AppSettings.prefs.getString("player_iptv", ""));
        assertEquals("sw", AppSettings.prefs.getString("player_renderer", ""));
        assertTrue(AppSettings.prefs.getBoolean("playback_buffer", false));
        assertEquals(30, AppSettings.prefs.getInt("chlist_trans", 0));
        assertEquals(1, AppSettings.prefs.getInt("keymap", 0));
        assertEquals(activity.getString(R.string.iptv_keymap_set2), ((TextView) dialog.findViewById(R.id.keymap_descr)).getText().toString());
        assertFalse(AppSettings.prefs.getBoolean("vpn_stop", true));
        // One of the changes above is expected to raise `authFailCount` to 1; the next test shows
        // that opening alone leaves it at 0.
        assertEquals(1, MyApplicationMain.getIptvAuth().authFailCount);
        dialog.dismiss();

        // The next showing reads back what was stored.
        dialog = open(true);
        assertEquals(0, dialog.thumbnailSpinner.getSelectedItemPosition());
        assertEquals(1, dialog.playerSpinner.getSelectedItemPosition());
        assertEquals(1, dialog.decoderSpinner.getSelectedItemPosition());
        assertEquals(1, dialog.playbackBufferSpinner.getSelectedItemPosition());
        assertEquals(2, dialog.chlistTransSpinner.getSelectedItemPosition());
        assertEquals(1, dialog.keymapSpinner.getSelectedItemPosition());
        assertEquals(1, dialog.vpnSpinner.getSelectedItemPosition());
    }

    @Test
    public void openingChangesNothingShowsDeviceAndLocksParentalMode() {
        // Values are written through `AppPrefs.editor` and read back through `AppSettings.prefs`;
        // the test relies on the two sharing one store.
        AppPrefs.editor.putInt("keymap", 1).putBoolean("vpn_stop", false).putString("pglock_type", "channel").commit();
        SettingsDialog dialog = open(true);
        // Setting the spinners from the stored values while opening must not count as a change:
        // nothing is rewritten and `authFailCount` stays 0.
        assertEquals(0, MyApplicationMain.getIptvAuth().authFailCount);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(1, AppSettings.prefs.getInt("keymap", 0));
        assertEquals(activity.getString(R.string.iptv_keymap_set2), ((TextView) dialog.findViewById(R.id.keymap_descr)).getText().toString());
        assertEquals("channel", AppSettings.prefs.getString("pglock_type", ""));
        assertFalse(dialog.pglockSpinner.isEnabled());
        // The version line without a mobile device ends in "Set-top box" and has no licence part.
        assertEquals("1. 10. 6 / Set-top box", ((TextView) dialog.findViewById(R.id.tvVersion)).getText().toString());
        dialog.dismiss();

        // A phone shows the first 8 characters of its licence.
        MyApplicationMain.isMobileDevice = true;
        MyApplicationMain.deviceLicenseExpire = "ABCDEFGHIJ";
        try {
            dialog = open(false);
        } finally {
            MyApplicationMain.isMobileDevice = false;
            MyApplicationMain.deviceLicenseExpire = "";
        }
        // "ABCDEFGHIJ" is cut to its first 8 characters, "ABCDEFGH".
        assertEquals("1. 10. 6 / Mobile / ABCDEFGH", ((TextView) dialog.findViewById(R.id.tvVersion)).getText().toString());
        assertTrue(dialog.pglockSpinner.isEnabled());
        // Unlocked, position 0 replaces the preset "channel" with "category".
        dialog.pglockSpinner.setSelection(0);
        idle();
        assertEquals("category", AppSettings.prefs.getString("pglock_type", ""));
    }

    @Test
    public void themeChangeAsksAndRestartsMain() {
        SettingsDialog dialog = open(true);
        // Position 1 is the dark theme, which the test expects by default.
        assertEquals(1, dialog.themeSpinner.getSelectedItemPosition());
        dialog.themeSpinner.setSelection(0);
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // "No" puts the spinner back to 1. The unchanged ask shows that this reset did not raise a
        // second question, and the missing alarm shows that nothing restarts.
        assertEquals(1, dialog.themeSpinner.getSelectedItemPosition());
        assertTrue(AppPrefs.isDarkTheme());
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());

        dialog.themeSpinner.setSelection(0);
        idle();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        clickToRestart(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(AppPrefs.isDarkTheme());
        dialog.dismiss();

        // Restarted bright, the dialog asks again before going back to dark.
        dialog = open(true);
        assertEquals(0, dialog.themeSpinner.getSelectedItemPosition());
        dialog.themeSpinner.setSelection(1);
        idle();
        // The old `ask` is evaluated before the assignment, so this proves a new dialog asked and
        // keeps that new dialog in `ask` for the click.
        assertNotSame(ask, ask = ShadowAlertDialog.getLatestAlertDialog());
        clickToRestart(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(AppPrefs.isDarkTheme());
    }

    @Test
    public void savedPinIsTheOnePinDialogAccepts() {
        SettingsDialog dialog = open(true);
        EditText pinView = dialog.findViewById(R.id.pin);
        // The field starts with the stored PIN; the "No" branch below shows that it is "0000".
        assertEquals(MyApplicationMain.getIptvAuth().getPin(), pinView.getText().toString());
        pinView.setText("4821");
        dialog.findViewById(R.id.btnSave).performClick();
        idle();
        // "No" keeps the old PIN and closes the settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("0000", MyApplicationMain.getVodAuth().getPin());

        dialog = open(true);
        ((EditText) dialog.findViewById(R.id.pin)).setText("4821");
        dialog.findViewById(R.id.btnSave).performClick();
        idle();
        // The PIN must already be stored when the exit is refused, since it is checked only
        // afterwards.
        clickToRestart(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("4821", MyApplicationMain.getVodAuth().getPin());

        dialog.findViewById(R.id.btnChangePin).performClick();
        idle();
        PinDialog pin = (PinDialog) ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());
        // The old PIN is rejected with the wrong-password toast and the dialog stays open; the new
        // one closes it.
        type(pin, "0000");
        assertTrue(pin.isShowing());
        assertEquals(activity.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        type(pin, "4821");
        assertFalse(pin.isShowing());
    }
}
