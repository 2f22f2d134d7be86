/*
 * Text view drawn rotated 45 degrees clockwise about its centre, for use as a corner badge.
 */
package com.elrevan.wifi.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 *
 * @ClassName: TiltedTextView
 * @Description: 自定义角标
 */
public class TiltedTextView extends TextView {
    public TiltedTextView(Context context) {
        this(context, null);
    }

    public TiltedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TiltedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onDraw(Canvas canvas) {
        // The pivot uses integer halves of the measured size, so a 101 by 40 view turns about (50,
        // 20).
        canvas.rotate(45.0f, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        super.onDraw(canvas);
    }
}
