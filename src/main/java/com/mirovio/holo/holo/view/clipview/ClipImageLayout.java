/*
 * Stacks a ClipZoomImageView under a ClipImageBorderView, both filling the layout, and gives them
 * the same horizontal padding so the outlined square matches the area the zoom view clips.
 * Cropping is delegated to the zoom view's clip().
 */
package com.mirovio.holo.holo.view.clipview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

public class ClipImageLayout extends RelativeLayout {

	private ClipZoomImageView zoomImageView;
	private ClipImageBorderView borderView;
	/**
	 * 左右两边的padding大小
	 */
	private int horizontalPadding = 20;

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		zoomImageView = new ClipZoomImageView(context);
		borderView = new ClipImageBorderView(context);

		android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// The border view is added second, so it draws on top of the image.
		this.addView(zoomImageView, lp);
		this.addView(borderView, lp);

		// 计算padding的px
		horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				horizontalPadding, getResources().getDisplayMetrics());
		zoomImageView.setHorizontalPadding(horizontalPadding);

		borderView.setHorizontalPadding(horizontalPadding);

	}

	/**
	 * 对外公布设置边距的方法
	 */
	public void setHorizontalPadding(int horizontalPadding) {
		// Unlike the constructor default, this value is used as pixels with no conversion. Only
		// the border view is invalidated.
		this.horizontalPadding = horizontalPadding;
		zoomImageView.setHorizontalPadding(horizontalPadding);
		borderView.setHorizontalPadding(horizontalPadding);
		borderView.invalidate();
		
	}

	/**
	 * 裁切图片
	 */
	public Bitmap getClipBitmap() {
		return zoomImageView.clip();
	}
	
	public void setmZoomImageView(Bitmap bitmap){
		zoomImageView.setImageBitmap(bitmap);
	}
	
}
