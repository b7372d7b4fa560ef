/*
 * ImageView that keeps the dimensions its superclass measured, so it is sized exactly like a plain
 * ImageView.
 */
package com.mirovio.holo.holo.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquaredView extends ImageView {
    public SquaredView(Context context) {
        super(context);
    }

    public SquaredView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension (getMeasuredWidth(), getMeasuredHeight());
    }

}
