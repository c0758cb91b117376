/*
 * Inflates the floatwindowsize layout into this LinearLayout and copies the declared layout width
 * and height of its big_window_layout view into static fields, so the most recently constructed
 * instance sets the values every reader sees.
 */
package com.alnora.szgc.floatwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.alnora.szgc.R;

public class FloatWindowRangeSize extends LinearLayout {

    /**
     * 记录大悬浮窗的宽度
     */
    public static int viewWidth;

    /**
     * 记录大悬浮窗的高度
     */
    public static int viewHeight;

    public FloatWindowRangeSize(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.floatwindowsize, this);
        View view = findViewById(R.id.big_window_layout);
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;
    }
}
