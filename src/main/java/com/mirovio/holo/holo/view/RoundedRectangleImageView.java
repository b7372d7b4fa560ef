/*
 * Draws its drawable as a bitmap with rounded corners, stretched over the whole view on a white
 * background. On every onDraw, makeRoundedBitmap allocates a new ARGB_8888 bitmap and paints a
 * rounded rectangle into it. It then draws the source through an SRC_IN transfer mode, so only
 * pixels inside the rectangle remain. The drawable must be a BitmapDrawable, because onDraw casts
 * it; with no drawable, the normal ImageView drawing runs.
 */
package com.mirovio.holo.holo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 这个类是做头像圆角的
 */
public class RoundedRectangleImageView extends ImageView {

    /**
     * Shared by both drawing steps. makeRoundedBitmap leaves the SRC_IN mode set on it, so onDraw
     * resets it before drawing the result.
     */
    private Paint paint = new Paint();


    public RoundedRectangleImageView(Context context) {
        this(context, null);
    }

    public RoundedRectangleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedRectangleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * 把一个bitmap图片处理成圆角的图片
     *
     * @param pixels 圆角的值
     */
    private Bitmap makeRoundedBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);


        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent, so the corners outside the rounded rectangle
        // stay empty.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);

        int width = bitmap.getWidth();

        canvas.drawRoundRect(rectF, pixels, pixels, paint);
        // SRC_IN keeps source pixels only where the rounded rectangle was already painted, which
        // cuts the image's corners away.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            canvas.drawColor(0xFFFFFFFF);
            // The 20-pixel radius is in bitmap pixels. The result is then scaled to the view, so
            // the radius on screen grows or shrinks with that scale.
            Bitmap bitmap = makeRoundedBitmap(((BitmapDrawable) drawable).getBitmap(), 20);
            final int intrinsicWidth = bitmap.getWidth();
            final int intrinsicHeight = bitmap.getHeight();

            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final Rect rectDesc = new Rect(0, 0, getWidth(), getHeight());
            float scaleWidth = (float) getWidth() / intrinsicWidth;
            float scaleHeight = (float) getHeight() / intrinsicHeight;
            paint.reset();
            // The source rect is the whole bitmap and the destination is the whole view, so the
            // image is stretched to fill the view without keeping its aspect ratio.
            canvas.drawBitmap(bitmap, rect, rectDesc, paint);
        } else {
            super.onDraw(canvas);
        }
    }


}
