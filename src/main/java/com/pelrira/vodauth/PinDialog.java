/*
 * Shows a four-digit PIN entry dialog and reports whether the user entered the PIN held by the
 * application's VodAuth instance. onCreate builds and chains the pickers and installs the show and
 * dismiss listeners. checkPin compares an entered string with the stored PIN and either dismisses
 * after setting pinVerified or resets the pickers. Every way of closing runs the dismiss listener,
 * which calls onSuccess when pinVerified is set and otherwise onCancel with the key code last
 * recorded by onKeyDown.
 */
package com.pelrira.vodauth;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.pelrira.iptvauth.MyApplicationMain;
import com.pelrira.iptvauth.R;
import com.pelrira.vodauth.widget.PinNumberPicker;

public class PinDialog extends Dialog {

    private final String tag = PinDialog.class.getSimpleName();
    private Context context;

    VodAuth pinProvider;
    /**
     * View ids of the four pickers; the pickers array is sized from this list and chained in this
     * order.
     */
    private static final int PIN_IDS[] = {
            R.id.first, R.id.second, R.id.third, R.id.fourth};
    private PinNumberPicker[] pickers;

    /**
     * Outcome receiver; onCancel is given the key code that onKeyDown last recorded.
     */
    public interface PinCallback {
        void onSuccess();

        void onCancel(int keyCode);
    }

    private PinCallback callback;

    /**
     * Decides whether keys other than digits, the D-pad and Enter close the dialog or are
     * swallowed.
     */
    private boolean cancellable = true;

    public PinDialog(Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
        pinProvider = MyApplicationMain.getVodAuth();
    }

    public interface PinDialogListener {
        void onResult(int result);
    }

    /**
     * The listener hears RESULT_OK after a correct PIN and RESULT_CANCELED when the dialog is left.
     */
    public PinDialog(Context context, final PinDialogListener listener) {
        this(context);
        setCallback(new PinCallback() {
            @Override
            public void onSuccess() {
                listener.onResult(android.app.Activity.RESULT_OK);
            }

            @Override
            public void onCancel(int keyCode) {
                listener.onResult(android.app.Activity.RESULT_CANCELED);
            }
        });
    }

    /**
     * Set only by a matching checkPin and cleared on each show, so the dismiss listener can tell
     * success from every other way of closing.
     */
    private boolean pinVerified;
    private int lastKeyCode;

    /**
     * Converts the stored PIN to digit values by subtracting the character code of '0' (48), so
     * "2580" gives {2,5,8,0}; the stored PIN must have at least four characters or charAt throws.
     */
    private int[] getPinDigits() {
        String pin = pinProvider.getPin();
        int digits[] = new int[4];
        digits[0] = (pin.charAt(0) - 48);
        digits[1] = (pin.charAt(1) - 48);
        digits[2] = (pin.charAt(2) - 48);
        digits[3] = (pin.charAt(3) - 48);
        return digits;
    }

    /**
     * Reapplies the 0..9 range to each picker and moves focus to the first so input restarts at
     * the leftmost digit.
     */
    private void resetPickers() {
        for (PinNumberPicker picker : pickers) {
            picker.setValueRange(0, 9);
        }
        pickers[0].requestFocus();
    }

    private void showToast(int tMessage) {
        android.widget.Toast toast = android.widget.Toast.makeText(context,
                tMessage, android.widget.Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Needs exact string equality with the stored PIN; pinVerified is set before dismiss because
     * dismiss runs the listener that reads it.
     */
    public void checkPin(String pin) {
        if (pin.equals(pinProvider.getPin())) {
            pinVerified = true;
            dismiss();
        } else {
            resetPickers();
            showToast(R.string.wrong_password);
        }
    }

    // Returns an empty string if any picker fails to commit its value.
    public String getEnteredPin() {
        String pin = "";
        try {
            String entered = "";
            // Each picker commits its pending value before it is read, so values 1, 2, 3, 4 build
            // "1234"; the result is kept only after all four succeed.
            for (PinNumberPicker picker : pickers) {
                picker.commitValue();
                entered += picker.getValue();
            }
            pin = entered;
        } catch (IllegalStateException ex) {
        }
        return pin;
    }

    public PinDialog setCallback(PinCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_passwd_dialog2);
        PinNumberPicker.loadResources(this.getContext());
        {
            pickers = new PinNumberPicker[PIN_IDS.length];
            for (int i = 0; i < PIN_IDS.length; i++) {
                pickers[i] = (PinNumberPicker) findViewById(PIN_IDS[i]);
                pickers[i].setValueRange(0, 9);
                pickers[i].setPinDialogFragment(this);
                pickers[i].updateDisplay();
            }
            // Links each picker to the one on its right; the last has no successor, so the chain
            // ends at the fourth digit.
            for (int i = 0; i < PIN_IDS.length - 1; i++) {
                pickers[i].setNextNumberPicker(pickers[i + 1]);
            }

            Handler autoCancelHandler = new Handler();
            final Runnable autoCancelRunnable = new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            };

            setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    String logTag = tag;
                    // Cleared on every show so a reused dialog that succeeded before does not
                    // report success again.
                    pinVerified = false;
                    int[] pinDigits = getPinDigits();
                }
            });

            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Without a callback the result is dropped; otherwise exactly one of onSuccess
                    // or onCancel runs per dismiss.
                    if (callback != null) {
                        if (pinVerified) {
                            callback.onSuccess();
                        } else {
                            callback.onCancel(lastKeyCode);
                        }
                    }
                }

            });
        }

    }

    // Digits, D-pad and Enter go to the pickers; any other key closes the dialog when cancellable.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Recorded before the switch so a key that leads to dismissal is the one later passed to
        // onCancel.
        lastKeyCode = keyCode;
        switch (keyCode) {
            case  KeyEvent.KEYCODE_DPAD_DOWN:
            case  KeyEvent.KEYCODE_DPAD_UP:
            case  KeyEvent.KEYCODE_DPAD_LEFT:
            case  KeyEvent.KEYCODE_DPAD_RIGHT:
            case  KeyEvent.KEYCODE_DPAD_CENTER:
            case  KeyEvent.KEYCODE_ENTER:
            case  KeyEvent.KEYCODE_0:
            case  KeyEvent.KEYCODE_1:
            case  KeyEvent.KEYCODE_2:
            case  KeyEvent.KEYCODE_3:
            case  KeyEvent.KEYCODE_4:
            case  KeyEvent.KEYCODE_5:
            case  KeyEvent.KEYCODE_6:
            case  KeyEvent.KEYCODE_7:
            case  KeyEvent.KEYCODE_8:
            case  KeyEvent.KEYCODE_9:
                // Input and navigation keys go to the default dialog handling and are not used to
                // close the dialog here.
                return super.onKeyDown(keyCode, event);
        }
        if (cancellable) {
            dismiss();
        } else {
            // When not cancellable the key is consumed, so the default handling never sees it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back closes the dialog on release regardless of cancellable, with lastKeyCode still
            // holding the key recorded by the last onKeyDown.
            case KeyEvent.KEYCODE_BACK:
                dismiss();
                return super.onKeyUp(keyCode, event);
            case  KeyEvent.KEYCODE_DPAD_DOWN:
            case  KeyEvent.KEYCODE_DPAD_UP:
            case  KeyEvent.KEYCODE_DPAD_LEFT:
            case  KeyEvent.KEYCODE_DPAD_RIGHT:
            case  KeyEvent.KEYCODE_DPAD_CENTER:
            case  KeyEvent.KEYCODE_ENTER:
            case  KeyEvent.KEYCODE_0:
            case  KeyEvent.KEYCODE_1:
            case  KeyEvent.KEYCODE_2:
            case  KeyEvent.KEYCODE_3:
            case  KeyEvent.KEYCODE_4:
            case  KeyEvent.KEYCODE_5:
            case  KeyEvent.KEYCODE_6:
            case  KeyEvent.KEYCODE_7:
            case  KeyEvent.KEYCODE_8:
            case  KeyEvent.KEYCODE_9:
                return super.onKeyUp(keyCode, event);
        }
        if (cancellable) {
            dismiss();
        } else {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }
}
