package com.mirovio.holo.holo.view.clipview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image under ClipImageBorderView: pinch to zoom, drag to move. The image always
 * covers the square that the border draws (width minus both horizontal paddings, centred
 * vertically), and clip() returns that square.
 */
public class ClipZoomImageView extends ImageView {

	/** Largest zoom, as a multiple of the scale that just fills the square. */
	private static final float MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();
	private final float[] matrixValues = new float[9];
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	/** The scale at which the image just fills the square. */
	private float initScale = 1f;
	private int horizontalPadding;

	public ClipZoomImageView(Context context) {
		this(context, null);
	}

	public ClipZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (scaleDetector.isInProgress())
					return false;
				matrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}
		});
	}

	public void setHorizontalPadding(int horizontalPadding) {
		this.horizontalPadding = horizontalPadding;
	}

	/**
	 * 剪切图片，返回剪切后的bitmap对象
	 */
	public Bitmap clip() {
		Bitmap full = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(full));
		int cropSize = getCropSize();
		return Bitmap.createBitmap(full, horizontalPadding, (getHeight() - cropSize) / 2, cropSize, cropSize);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Called from ImageView's constructor too, before this class's fields exist.
		if (matrixValues != null)
			resetMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	private int getCropSize() {
		return getWidth() - 2 * horizontalPadding;
	}

	/** Fills the square with the image, centred. */
	private void resetMatrix() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
			return;
		int dw = drawable.getIntrinsicWidth();
		int dh = drawable.getIntrinsicHeight();
		int cropSize = getCropSize();
		initScale = Math.max(cropSize / (float) dw, cropSize / (float) dh);
		matrix.reset();
		matrix.postScale(initScale, initScale);
		matrix.postTranslate((getWidth() - dw * initScale) / 2, (getHeight() - dh * initScale) / 2);
		setImageMatrix(matrix);
	}

	private float getScale() {
		matrix.getValues(matrixValues);
		return matrixValues[Matrix.MSCALE_X];
	}

	/** Zooms about (px, py), kept between the filling scale and MAX_ZOOM times it. */
	private void zoomBy(float factor, float px, float py) {
		if (getDrawable() == null)
			return;
		float scale = getScale();
		float target = Math.max(initScale, Math.min(initScale * MAX_ZOOM, scale * factor));
		matrix.postScale(target / scale, target / scale, px, py);
		applyMatrix();
	}

	/** Moves the image back over any edge of the square it has left, then shows it. */
	private void applyMatrix() {
		Drawable drawable = getDrawable();
		if (drawable == null)
			return;
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(rect);
		int cropSize = getCropSize();
		float left = horizontalPadding;
		float top = (getHeight() - cropSize) / 2;
		float dx = 0, dy = 0;
		if (rect.left > left)
			dx = left - rect.left;
		else if (rect.right < left + cropSize)
			dx = left + cropSize - rect.right;
		if (rect.top > top)
			dy = top - rect.top;
		else if (rect.bottom < top + cropSize)
			dy = top + cropSize - rect.bottom;
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}
}
