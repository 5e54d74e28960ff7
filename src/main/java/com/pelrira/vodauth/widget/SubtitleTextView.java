/*
 * A plain TextView subclass with only the inflation constructor, which lets layouts name the
 * subtitle view by its own class.
 */
package com.pelrira.vodauth.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The subtitle line of the player layout.
 */
public class SubtitleTextView extends TextView {

    public SubtitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
