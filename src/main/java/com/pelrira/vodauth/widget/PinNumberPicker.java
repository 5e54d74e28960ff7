/*
 * Pickers are chained through setNextNumberPicker and share one PinDialog. loadResources must run
 * before any updateDisplay, because the text size and colours are static fields that stay zero
 * until then. Every focus change redraws the picker, so moving along the chain reveals one digit
 * at a time. The last picker has no next picker, so it asks the dialog for the entered PIN and has
 * the dialog check it.
 */
package com.pelrira.vodauth.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.pelrira.iptvauth.R;
import com.pelrira.vodauth.PinDialog;

/**
 * One digit of the PIN dialog. Up and down step the digit, a number key sets it; a number key,
 * Enter or centre moves on to the next picker, and on the last one hands the PIN to the dialog.
 * Only the focused picker shows its digit.
 */
public class PinNumberPicker extends TextView {

    /**
     * Shared by every picker and zero until loadResources runs.
     */
    static float textSizePx;
    static int normalColor;
    static int focusedColor;

    int minValue;
    int maxValue;
    int value;
    PinDialog dialog;
    PinNumberPicker nextPicker;

    public PinNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setGravity(Gravity.CENTER);
    }

    public static void loadResources(Context context) {
        // 36 sp converted to pixels for this display. The same value is the minimum width, so the
        // box is always at least one text size wide.
        textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 36, context.getResources().getDisplayMetrics());
        normalColor = context.getColor(R.color.default_text_dark);
        focusedColor = context.getColor(R.color.selector_focused);
    }

    public void setValueRange(int min, int max) {
        minValue = min;
        maxValue = max;
        // Setting a range also resets the digit to the range's minimum.
        value = min;
        updateDisplay();
    }

    public void setPinDialogFragment(PinDialog dialog) {
        this.dialog = dialog;
    }

    public void setNextNumberPicker(PinNumberPicker next) {
        nextPicker = next;
    }

    public void updateDisplay() {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        setMinWidth((int) textSizePx);
        setTextColor(hasFocus() ? focusedColor : normalColor);
        // An unfocused picker shows a bullet instead of its digit.
        setText(hasFocus() ? String.valueOf(value) : "\u2022");
    }

    public void commitValue() {
        // Throws when the value is outside the range from setValueRange; the up and down keys keep
        // it inside by wrapping.
        if (value < minValue || value > maxValue) {
            throw new IllegalStateException("Value out of range: " + value);
        }
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateDisplay();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Wraps around: with a range of 0..9, up from 9 gives 0.
            value = value >= maxValue ? minValue : value + 1;
            updateDisplay();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Wraps the other way: down from 0 gives 9.
            value = value <= minValue ? maxValue : value - 1;
            updateDisplay();
            return true;
        }
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // KEYCODE_0..KEYCODE_9 are consecutive, so KEYCODE_7 minus KEYCODE_0 gives 7.
            value = keyCode - KeyEvent.KEYCODE_0;
            updateDisplay();
            moveOn();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            moveOn();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    void moveOn() {
        // Focus moves on first so the next digit shows at once. Only the last picker, which has no
        // next picker, triggers checkPin.
        if (nextPicker != null) {
            nextPicker.requestFocus();
        } else if (dialog != null) {
            dialog.checkPin(dialog.getEnteredPin());
        }
    }
}
