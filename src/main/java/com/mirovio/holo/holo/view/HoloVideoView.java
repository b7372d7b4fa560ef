/*
 * A video view whose measured size is fixed by the first two dimension attributes of its
 * HoloVideoView styleable, read once in the constructor.
 */
package com.mirovio.holo.holo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.mirovio.holo.holo.R;

public class HoloVideoView extends VideoView {
    private int videoWidth, videoHeight;
    TypedArray attributes;

    public HoloVideoView(Context context) {
        this(context,null);
    }

    public HoloVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HoloVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        attributes = context.obtainStyledAttributes(attrs, R.styleable.HoloVideoView);
        // 属性索引 0：宽度，1：高度
        videoWidth = attributes.getDimensionPixelSize(0, 0);
        videoHeight = attributes.getDimensionPixelSize(1, 0);
        attributes.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored; if either attribute is missing, that side is
        // measured as 0.
        setMeasuredDimension(videoWidth, videoHeight);
    }
}
