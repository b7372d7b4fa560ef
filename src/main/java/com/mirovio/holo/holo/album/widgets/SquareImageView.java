/*
 * ImageView that measures itself as a fixed square, computed once in the constructor from the
 * screen width, so every instance in a grid gets the same cell size whatever the parent's measure
 * specs.
 */
package com.mirovio.holo.holo.album.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mirovio.holo.holo.album.util.AlbumUtils;

public class SquareImageView extends ImageView {
	int itemSize;
	Context context;
	public SquareImageView(Context context) {
		this(context,null);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		// side length of one cell in a three-column grid
		itemSize = (AlbumUtils.screenWidth(this.context) - AlbumUtils.dpToPx(this.context, 4.0F)) / 3;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
		// Both specs are ignored; e.g. a 1080 px screen with 4 dp = 12 px gives (1080 - 12) / 3 =
		// 356 px, and integer division drops any remainder.
		setMeasuredDimension(itemSize,itemSize);
	}
}
