/*
 * Draws the crop overlay over an image: four translucent bands dim everything outside a centered
 * square, and a stroked rectangle outlines that square. The square's side is the view width minus
 * twice the horizontal padding, and the vertical padding is whatever height remains, split evenly.
 * Both are recomputed on every draw. For example, width 1080, padding 60 and height 1600 give a
 * 960 square with 320 above and below.
 */
package com.mirovio.holo.holo.view.clipview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ClipImageBorderView extends View
{

	/**
	 * 边框的颜色，默认为白色
	 */
	private int borderColor = Color.parseColor("#FFFFFF");
	/**
	 * 边框的宽度 单位dp
	 */
	private int borderWidth = 1;


	private Paint paint;

	/**
	 * 左右两边padding
	 */
	
	private int  horizontalPadding;

	private  int   cropSize;

	private  int   verticalPadding;

	public ClipImageBorderView(Context context)
	{
		this(context, null);
	}

	public ClipImageBorderView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ClipImageBorderView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);

		// Converts the 1 dp default to pixels once; at density 3 this gives 3 px.
		borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth,
				getResources().getDisplayMetrics());
		paint = new Paint();
		paint.setAntiAlias(true);
		
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Recomputed in each draw, so a new padding or view size takes effect on the next draw.
		cropSize=   getWidth()-2*horizontalPadding;
		verticalPadding = (getHeight() - cropSize)/2;

//		上下左右四块阴影
		paint.setColor(Color.parseColor("#aa000000"));
		paint.setStyle(Paint.Style.FILL);
		// Left and right bands span the full height. Top and bottom bands cover only the space
		// between them, so no area is dimmed twice.
		canvas.drawRect(0,0,horizontalPadding,getHeight(),paint);//左
		canvas.drawRect(getWidth()-horizontalPadding,0,getWidth(),getHeight(),paint);//右
		canvas.drawRect(horizontalPadding,0,getWidth()-horizontalPadding,verticalPadding,paint);//上
		canvas.drawRect(horizontalPadding,getHeight()-verticalPadding,getWidth()-horizontalPadding,getHeight(),paint);//下


		//画笔
		paint.setColor(borderColor);
		paint.setStrokeWidth(borderWidth);
		paint.setStyle(Paint.Style.STROKE);
		// The stroke is centered on the square's edges, so half of its width falls inside the crop
		// area.
		canvas.drawRect(horizontalPadding, verticalPadding, getWidth()-horizontalPadding, getHeight()-verticalPadding, paint);

	}

//  左右两边留多少边距

	public void setHorizontalPadding(int horizontalPadding){
		// Stores the value without invalidating; callers must trigger a redraw themselves.
		this.horizontalPadding=horizontalPadding;
	}


}
