/*
 * Image viewer with pinch zoom, drag, a double-tap zoom toggle and long press, plus an animated
 * transition between a thumbnail rectangle and the image fitted to the view. Zoom and pan are held
 * in matrix and applied with setImageMatrix. setFrame and setupGestures reset matrix to fit the
 * view width, and clampTranslation keeps the image in bounds or centred after each change. For the
 * transition, callers pass the thumbnail bounds to setOriginalInfo and then call animateIn or
 * animateOut. The next onDraw builds a Transform, draws the first frame and starts a
 * ValueAnimator, whose updates drive later frames until onAnimationEnd notifies the
 * TransformListener.
 */
package com.mirovio.holo.holo.view;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import java.lang.reflect.Field;

import com.mirovio.holo.holo.Logger;
import com.mirovio.holo.holo.helper.callback.ListenerMarker;
import com.mirovio.holo.holo.helper.callback.RetryCallback;
import com.mirovio.holo.holo.helper.callback.TouchCallback;

public class ScaleImageView extends ImageView implements View.OnTouchListener {

    /**
     * Scratch array reused by getMatrixValue, so reading one matrix entry allocates nothing.
     */
    private final float[] matrixValues = new float[9];
    /**
     * Opaque black backdrop. Its alpha is overridden by paint.setAlpha before each backdrop is
     * drawn.
     */
    private final int backgroundColor = 0xFF000000;
    String tag = "ScaleImageView";
    private GestureDetector gestureDetector;
    private Matrix matrix;
    /**
     * Last single-finger position, used for drag deltas. It is not updated while the image is at
     * minimum scale, so movement there is measured from the down position.
     */
    private int lastX;
    private int lastY;
    /**
     * Lowest zoom allowed. setupGestures and setFrame set it to fitScale, the scale at which the
     * image width equals the view width.
     */
    private float minScale;
    private int viewWidth;
    private int viewHeight;
    private float fitScale;
    /**
     * Intrinsic drawable size, read in setupGestures. clampTranslation multiplies it by the
     * current scale to get the displayed size.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Finger distance at the previous pinch event. Each move scales by the ratio of the new
     * distance to this one.
     */
    private float lastSpan;
    /**
     * True from a two-pointer down until an up or cancel reports at most one pointer. While true,
     * single-finger drags are not applied.
     */
    private boolean isScaling;
    /**
     * Its onRetry is called on a long press.
     */
    private RetryCallback longClickListener;
    private ListenerMarker clickListener;

    private boolean touchable;

    /**
     * contentWidth, contentHeight, originalLeft and originalTop come from setOriginalInfo.
     * Together they form the transition's start rectangle and its center-crop scale.
     */
    private int contentWidth;

    private int contentHeight;

    private int originalLeft;

    private int originalTop;

    /**
     * Reset to 0 only when an entry animation ends; after an exit the view keeps drawing in
     * transition mode.
     */
    private int mode = 0; //0为普通 1为动画进入 2为动画退出

    /**
     * Start, end and current values of the transition. It stays null until prepareTransform
     * succeeds.
     */
    private Transform transform;

    private TransformListener transformListener;

    /**
     * Bitmap of the current drawable, cached for the transition. prepareTransform and getBmpMatrix
     * fetch it again when it is recycled or replaced.
     */
    private Bitmap bitmap;

    private Paint paint;

    /**
     * Maps the bitmap into the current transition rectangle; getBmpMatrix rebuilds it on each
     * transition frame.
     */
    private Matrix baseMatrix;

    /**
     * Upper zoom bound. scaleAt ignores zoom-ins past it, and a double tap at minimum zooms
     * straight to it.
     */
    private float maxScale = 5f;

    /**
     * Set by animateIn and animateOut. It tells the next onDraw to rebuild the Transform, jump to
     * its first frame and start the animator; it is then cleared.
     */
    private boolean needsUpdate = false;

    /**
     * Opacity of the black backdrop during a transition, animated 0 to 255 on entry and 255 to 0
     * on exit.
     */
    private int alpha;

    private boolean ready;

    private Context context;

    /**
     * Notified of single-finger down events.
     */
    public TouchCallback primaryTouchListener;

    /**
     * Notified of single-finger moves while the image is at its minimum scale.
     */
    public TouchCallback secondaryTouchListener;

    /**
     * Both constructors enable touch and create the paint and gesture detector. A drawable set
     * later is fitted by setImageResource, setImageBitmap or setFrame.
     */
    public ScaleImageView(Context context) {
        super(context);
        this.touchable = true;
        this.ready = true;

        this.context = context;
        this.initPaints();
        this.setupGestures();
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.touchable = true;
        this.ready = true;
        this.context = context;
        initPaints();
        setupGestures();
    }

    /**
     * Euclidean distance. The arguments are ordered as both x values, then both y values.
     */
    private float distance(float x0, float x1, float y0, float y1) {
        float xOffset = x0 - x1;
        float yOffset = y0 - y1;
        return (float) Math.sqrt(xOffset * xOffset + yOffset * yOffset);
    }

    /**
     * Reads the status bar height by reflection on the platform's internal dimension resource
     * class. Any exception is printed and 0 is returned.
     */
    public static int getStatusBarHeight(Context context) {
        Class<?> c;
        Object obj;
        Field field;
        int x, statusBarHeight = 0;
        try {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    /**
     * Sets the click listener.
     *
     * @param listener the listener to keep
     */
    public void setOnClickevent(ListenerMarker listener) {
        this.clickListener = listener;
    }

    /**
     * Sets callback for long click event
     *
     * @param listerner What will happen when long click events
     */
    public void setOnLongClickEvent(RetryCallback listerner) {
        this.longClickListener = listerner;
    }

    /**
     * Sets callbacks for transform complete.
     *
     * @param listener Callback when the transform completed.
     */
    public void setOnTransformListener(TransformListener listener) {
        this.transformListener = listener;
    }

    /**
     * The status bar height is subtracted from y before it is stored as originalTop, the top of
     * the start rectangle.
     */
    public void setOriginalInfo(int width, int height, int x, int y) {
        contentWidth = width;
        contentHeight = height;
        originalLeft = x;
        originalTop = y;
        originalTop -= getStatusBarHeight(getContext());
    }

    @Override
    public void setImageResource(int resId) {
        // Re-running setupGestures makes the new drawable's size reset the fit scale and matrix.
        super.setImageResource(resId);
        setupGestures();
    }

    /**
     * Animates scale, rectangle and backdrop alpha over 300 ms. Mode 1 runs from the thumbnail
     * values to the fitted values, and any other mode runs in reverse. Nothing happens if no
     * Transform was prepared.
     */
    private void animateTransform(final int mode) {
        if (transform == null) {
            return;
        }
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setDuration(300);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        if (mode == 1) {
            valueAnimator.setValues(PropertyValuesHolder.ofFloat("scale", transform.startScale, transform.endScale),
                    PropertyValuesHolder.ofFloat("left", transform.startRect.left, transform.endRect.left),
                    PropertyValuesHolder.ofFloat("top", transform.startRect.top, transform.endRect.top),
                    PropertyValuesHolder.ofFloat("width", transform.startRect.width, transform.endRect.width),
                    PropertyValuesHolder.ofFloat("height", transform.startRect.height, transform.endRect.height),
                    PropertyValuesHolder.ofInt("alpha", 0, 255)
            );
        } else {
            valueAnimator.setValues(PropertyValuesHolder.ofFloat("scale", transform.endScale, transform.startScale),
                    PropertyValuesHolder.ofFloat("left", transform.endRect.left, transform.startRect.left),
                    PropertyValuesHolder.ofFloat("top", transform.endRect.top, transform.startRect.top),
                    PropertyValuesHolder.ofFloat("width", transform.endRect.width, transform.startRect.width),
                    PropertyValuesHolder.ofFloat("height", transform.endRect.height, transform.startRect.height),
                    PropertyValuesHolder.ofInt("alpha", 255, 0)
            );
        }

        // Each frame writes the interpolated values into transform.scale and transform.rect, which
        // onDraw and getBmpMatrix read. It also invalidates the window's decor view, which
        // requires the context to be an Activity.
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public synchronized void onAnimationUpdate(ValueAnimator valueAnimator) {
                transform.scale = (float) valueAnimator.getAnimatedValue("scale");
                transform.rect.left = (float) valueAnimator.getAnimatedValue("left");
                transform.rect.top = (float) valueAnimator.getAnimatedValue("top");
                transform.rect.width = (float) valueAnimator.getAnimatedValue("width");
                transform.rect.height = (float) valueAnimator.getAnimatedValue("height");
                alpha = (int) valueAnimator.getAnimatedValue("alpha");
                ScaleImageView.this.invalidate();
                ((Activity) ScaleImageView.this.getContext()).getWindow().getDecorView().invalidate();
            }
        });

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Only an entry returns the view to normal drawing with the zoom matrix. After an
                // exit, mode stays 2.
                if (mode == 1) {
                    ScaleImageView.this.mode = 0;
                }

                if (transformListener != null) {
                    transformListener.onTransformEnd(mode);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        valueAnimator.start();
    }

    private void initPaints() {
        baseMatrix = new Matrix();
        paint = new Paint();
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Forces the MATRIX scale type and replaces matrix with an identity matrix. When a drawable
     * exists and the view already has a width, fitScale = viewWidth / imageWidth. For example, a
     * 1080-wide view and a 540-wide image give 2.0, and scaleAt(2.0, centre) from identity gives
     * scale 2.0 before clamping.
     */
    private void setupGestures() {
        setScaleType(ScaleType.MATRIX);
        matrix = new Matrix();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            imageWidth = drawable.getIntrinsicWidth();
            imageHeight = drawable.getIntrinsicHeight();
            // The touch listener is installed only once a drawable is present.
            setOnTouchListener(this);
            if (viewWidth > 0) {
                fitScale = (float) viewWidth / imageWidth;
                minScale = fitScale;
                setImageMatrix(matrix);
                scaleAt(fitScale, viewWidth / 2, viewHeight / 2);
                clampTranslation();
            }
        }

        // The detector is created once and reused across drawable changes.
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    zoomToggle((int) event.getX(), (int) event.getY());
                    clampTranslation();
                    return super.onDoubleTap(event);
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    super.onLongPress(e);
                    if (longClickListener != null) {
                        longClickListener.onRetry();
                    }
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // A confirmed single tap starts the exit transition. prepareTransform builds
                    // the rectangles, and animateOut makes the next onDraw start the animation.
                    prepareTransform();
                    animateOut();
                    return super.onSingleTapConfirmed(e);
                }
            });
        }
    }

    /**
     * Scales the bitmap by transform.scale and shifts it so its centre lands on the centre of
     * transform.rect, in the rectangle's own coordinates, since onDraw has already translated to
     * rect.left and rect.top. For example, a 200-wide bitmap at scale 0.5 in a 300-wide rect gives
     * a shift of -(50 - 150) = 100, placing the 100-wide image at 100 to 200.
     */
    private void getBmpMatrix() {
        if (getDrawable() == null || transform == null) {
            return;
        }

        if (bitmap == null || bitmap.isRecycled() || bitmap != ((BitmapDrawable) getDrawable()).getBitmap()) {
            bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        }

        baseMatrix.setScale(transform.scale, transform.scale);
        baseMatrix.postTranslate(-(transform.scale * bitmap.getWidth() / 2 - transform.rect.width / 2),
                -(transform.scale * bitmap.getHeight() / 2 - transform.rect.height / 2));
    }

    /**
     * 这里的算法即，大图整体移动到中心，注意预留出中间空的部分的缩放即可
     */
    private void getCenterCropMatrix() {
        if (getDrawable() == null) {
            return;
        }

        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        }

        float scaleType = 1;
        float scaleWidth = (float) contentWidth / bitmap.getWidth();
        float scaleHeight = (float) contentHeight / bitmap.getHeight();
        if (scaleWidth > scaleHeight) {
            scaleType = scaleWidth;
        } else {
            scaleType = scaleHeight;
        }

        baseMatrix.reset();
        baseMatrix.setScale(scaleType, scaleType);
        baseMatrix.postTranslate(-(bitmap.getWidth() * scaleType / 2 - contentWidth / 2),
                -(bitmap.getHeight() * scaleType / 2 - contentHeight / 2));
    }

    /**
     * Builds a new Transform. startScale is a center-crop that covers the thumbnail (the larger
     * ratio), and endScale fits the whole bitmap in the view (the smaller ratio).
     */
    private void prepareTransform() {
        if (getDrawable() == null) {
            return;
        }
        if (bitmap == null || bitmap.isRecycled() || bitmap != ((BitmapDrawable) getDrawable()).getBitmap()) {
            bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        }

        //在view尚未加载的时候就点了，那一定都没东西！
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        transform = new Transform();

        // Example: a 100×100 thumbnail and an 800×400 bitmap give ratios 0.125 and 0.25.
        // startScale is 0.25, a 200×100 image that the clip trims to 100×100.
        float scaleType = 1;
        float scaleWidth = (float) contentWidth / bitmap.getWidth();
        float scaleHeight = (float) contentHeight / bitmap.getHeight();
        if (scaleWidth > scaleHeight) {
            scaleType = scaleWidth;
        } else {
            scaleType = scaleHeight;
        }

        transform.startScale = scaleType;

        // Continuing the example, a 1080×1920 view gives 1.35 and 4.8, so endScale is 1.35 and the
        // image is 1080×540.
        scaleWidth = (float) getWidth() / bitmap.getWidth();
        scaleHeight = (float) getHeight() / bitmap.getHeight();
        if (scaleWidth < scaleHeight) {
            scaleType = scaleWidth;
        } else {
            scaleType = scaleHeight;
        }

        transform.endScale = scaleType;
        transform.startRect = new TransformRect();
        transform.startRect.left = originalLeft;
        transform.startRect.top = originalTop;
        transform.startRect.width = contentWidth;
        transform.startRect.height = contentHeight;

        transform.endRect = new TransformRect();
        float fitWidth = bitmap.getWidth() * transform.endScale;
        float fitHeight = bitmap.getHeight() * transform.endScale;

        // The end rectangle centres the fitted image in the view; in the example, top = (1920 -
        // 540) / 2 = 690.
        transform.endRect.left = (getWidth() - fitWidth) / 2f;
        transform.endRect.top = (getHeight() - fitHeight) / 2f;
        transform.endRect.width = fitWidth;
        transform.endRect.height = fitHeight;

        // Current animated rectangle. applyStart or applyEnd replaces it with a copy before the
        // first frame is drawn.
        transform.rect = new TransformRect();

    }

    /**
     * Copies all nine matrix values into matrixValues and returns the one at valueIndex, such as
     * Matrix.MSCALE_X.
     */
    protected float getMatrixValue(Matrix matrix, int valueIndex) {
        matrix.getValues(matrixValues);
        return matrixValues[valueIndex];
    }

    /**
     * Prevents image from translating outside parent, or when smaller then
     * parent - keeps it in the center.
     */
    public void clampTranslation() {
        // as matrix represented (dropped 5,6 rows)
        // [m00, m01, m02, m10, m11, m12, m20, m21, m22]
        // [scaleX, skewX, tranX, skewY, scaleY, tranY, pers1, pers2, pers3]

        float scaleX = getScale();

        // Displayed image size at the current scale, truncated to whole pixels.
        int width = (int) (imageWidth * getScale());
        int height = (int) (imageHeight * getScale());

        float scaleY = getScale();

        // If the right edge has moved left of the view's right edge, shift the image right to
        // align them. If the left edge is right of 0, shift it back to 0. For an image narrower
        // than the view, both rules end with translate x at 0 before centring.
        if (getTranslateX() < -(width - viewWidth)) {
            matrix.postTranslate(-(getTranslateX() + width - viewWidth), 0);
        }
        if (getTranslateX() > 0) {
            matrix.postTranslate(-getTranslateX(), 0);
        }
        // Same two bounds on the vertical axis.
        if (getTranslateY() < -(height - viewHeight)) {
            matrix.postTranslate(0, -(getTranslateY() + height - viewHeight));
        }
        if (getTranslateY() > 0) {
            matrix.postTranslate(0, -getTranslateY());
        }

        // center
        if (width < viewWidth) {
            // Adds half the spare space, using integer division. For example, a 540-wide image in
            // a 1080-wide view ends at translate x = 270.
            matrix.postTranslate((viewWidth - width) / 2, 0);
        }
        if (height < viewHeight) {
            matrix.postTranslate(0, (viewHeight - height) / 2);
        }
        setImageMatrix(matrix);
    }

    /**
     * deltaScale is relative to the current scale. Results below minScale are raised to it. A
     * zoom-in past maxScale (or past minScale when that is larger) is ignored, not clamped.
     * Scaling is about the origin; the translations
     * then recentre on the view centre and shift by the pivot's offset × deltaScale.
     */
    public void scaleAt(float deltaScale, int px, int py) {
        // 超出最小值时
        if (getScale() * deltaScale < minScale) {
            // Example: at scale 2 with minScale 1.5, delta 0.5 would give 1.0, so delta becomes
            // 0.75 and the result is exactly 1.5.
            deltaScale = minScale / getScale();
        }

        // 超出最大值时
        if (deltaScale >= 1 && getScale() * deltaScale > Math.max(maxScale, minScale)) {
            return;
        }

        matrix.postScale(deltaScale, deltaScale);

        // 居中
        matrix.postTranslate(-(viewWidth * deltaScale - viewWidth) / 2,
                -(viewHeight * deltaScale - viewHeight) / 2);

        // 移向缩放点
        matrix.postTranslate(-(px - viewWidth / 2) * deltaScale, 0);
        // A pivot at the view centre adds no shift, as in the pinch and fit callers. An off-centre
        // double tap shifts by its offset from the centre times deltaScale.
        matrix.postTranslate(0, -(py - viewHeight / 2) * deltaScale);

        setImageMatrix(matrix);
    }

    /**
     * If the current scale is more than 0.1 above minScale, zoom out to minScale; otherwise zoom
     * in to maxScale about the tapped point. Example: minScale 1.35 and scale 1.4 count as
     * minimum, so a double tap zooms to 5.
     */
    protected void zoomToggle(int px, int py) {
        //让他直接看全局把
        if (minScale != getScale() && getScale() - minScale > 0.1f) {
            scaleAt(minScale / getScale(), px, py);
        } else {
            scaleAt(maxScale / getScale(), px, py);
        }
    }

    /**
     * Uses the same 0.1 threshold as zoomToggle. The pivot (0, 0) is the view's top-left, and
     * clampTranslation then pulls the image back into bounds.
     */
    public void zoomOutToMin() {
        if (minScale != getScale() && getScale() - minScale > 0.1f) {
            scaleAt(minScale / getScale(), 0, 0);
            clampTranslation();
        }
    }

    /**
     * Any scale below minScale or up to 0.1 above it counts as minimum. onTouchEvent then hands
     * drags to secondaryTouchListener instead of panning.
     */
    public boolean isAtMinScale() {
        return minScale == getScale() || !(getScale() - minScale > 0.1f);
    }

    public void animateIn() {
        // Only flags the transition; the Transform is built in the next onDraw. setOriginalInfo
        // should already have supplied the start rectangle.
        mode = 1;
        needsUpdate = true;
        invalidate();
    }

    public void animateOut() {
        mode = 2;
        needsUpdate = true;
        invalidate();
    }

    public boolean getIsScaling() {
        return isScaling;
    }

    /**
     * Only the x scale is read. scaleAt always scales both axes equally, so this value stands for
     * both.
     */
    protected float getScale() {
        return getMatrixValue(matrix, Matrix.MSCALE_X);
    }

    public float getTranslateX() {
        return getMatrixValue(matrix, Matrix.MTRANS_X);
    }

    protected float getTranslateY() {
        return getMatrixValue(matrix, Matrix.MTRANS_Y);
    }


    /**
     * In modes 1 and 2, the view paints a black backdrop at the animated alpha, then the drawable
     * clipped to transform.rect and mapped by baseMatrix. In mode 0, it paints an opaque backdrop
     * and lets ImageView draw with matrix.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() == null) {
            return;
        }

        if (mode == 1 || mode == 2) {
            // needsUpdate marks the first frame: the Transform is rebuilt and jumped to its start
            // for entry or its end for exit. The animator starts after that frame is drawn.
            if (needsUpdate) {
                prepareTransform();
            }
            // When no Transform exists yet, for example because the view had no size, normal
            // drawing is used. needsUpdate stays set, so a later draw tries again.
            if (transform == null) {
                super.onDraw(canvas);
                return;
            }
            if (needsUpdate) {
                if (mode == 1) {
                    transform.applyStart();
                } else {
                    transform.applyEnd();
                }
            }

            if (needsUpdate) {
                Logger.debug("Dean", "mTransfrom.startScale:" + transform.startScale);
                Logger.debug("Dean", "mTransfrom.startScale:" + transform.endScale);
                Logger.debug("Dean", "mTransfrom.scale:" + transform.scale);
                Logger.debug("Dean", "mTransfrom.startRect:" + transform.startRect.toString());
                Logger.debug("Dean", "mTransfrom.endRect:" + transform.endRect.toString());
                Logger.debug("Dean", "mTransfrom.rect:" + transform.rect.toString());
            }

            paint.setAlpha(alpha);
            canvas.drawPaint(paint);

            // Saving and restoring around translate, clip and concat keeps them from affecting the
            // rest of the canvas.
            int saveCount = canvas.getSaveCount();
            canvas.save();
            getBmpMatrix();
            canvas.translate(transform.rect.left, transform.rect.top);
            canvas.clipRect(0, 0, transform.rect.width, transform.rect.height);
            canvas.concat(baseMatrix);
            getDrawable().draw(canvas);
            canvas.restoreToCount(saveCount);
            if (needsUpdate) {
                needsUpdate = false;
                // Started after the first frame, so the animation begins from the state just
                // shown.
                animateTransform(mode);
            }
            return;
        } else {
            paint.setAlpha(255);
            canvas.drawPaint(paint);
        }

        super.onDraw(canvas);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // As the listener installed in setupGestures, this runs before onTouchEvent. It passes the
        // event to the inherited handler, and the view's own onTouchEvent runs only if that
        // returns false.
        return super.onTouchEvent(event);
    }

    /**
     * Handles pinch zoom and single-finger drag when the gesture detector does not consume the event.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean onTouchEvent(MotionEvent event) {
        // With touch disabled, every event is consumed and ignored.
        if (!touchable) {
            return true;
        }
        // Only events the gesture detector does not report as handled reach the zoom and drag
        // logic. The method returns true on every path.
        if (!gestureDetector.onTouchEvent(event)) {
            int action = event.getAction();
            int pointCount = event.getPointerCount();

            switch (action) {
                case MotionEvent.ACTION_DOWN:  //单指按住
                case MotionEvent.ACTION_POINTER_DOWN:// 多指按住
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    // A second finger starts a pinch, and its distance becomes the baseline span.
                    // A single finger records the drag origin and notifies primaryTouchListener.
                    if (pointCount >= 2) {
                        lastSpan = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
                        isScaling = true;
                    } else {
                        lastX = (int) event.getX();
                        lastY = (int) event.getY();
                        if (primaryTouchListener != null) {
                            primaryTouchListener.onTouch(event);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_POINTER_2_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (event.getPointerCount() <= 1) {
                        isScaling = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if ((pointCount >= 2 && isScaling)) { //双触滑动
                        float span = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
                        // Example: fingers moving from 200 to 300 pixels apart give deltaScale
                        // 1.5, applied about the view centre.
                        float deltaScale = span / lastSpan;
                        lastSpan = span;
                        scaleAt(deltaScale, viewWidth / 2, viewHeight / 2);
                        clampTranslation();
                        break;
                    } else if (!isScaling) {
                        int currX = (int) event.getX();
                        int currY = (int) event.getY();
                        int deltaX = lastX - currX;
                        int deltaY = lastY - currY;


                        // At minimum zoom the drag is not applied. The move goes to
                        // secondaryTouchListener, and lastX and lastY stay unchanged.
                        if (isAtMinScale()) {
                            if (secondaryTouchListener != null) {
                                secondaryTouchListener.onTouch(event);
                            }
                            return true;
                        }
                        lastX = currX;
                        lastY = currY;
                        // The delta is previous minus current, so negating it moves the image with
                        // the finger.
                        matrix.postTranslate(-deltaX, -deltaY);
                        clampTranslation();
                        break;
                    }

                // A single pointer while pinch mode is still set falls through to here and is
                // ignored.
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Runs on each layout with the new bounds. It resets matrix, sets fitScale and minScale to
        // viewWidth / imageWidth, scales to fit about the centre and clamps. If no drawable has
        // set imageWidth, it is 0 and the division gives infinity.
        viewWidth = right - left;
        viewHeight = bottom - top;
        matrix.reset();

        fitScale = (float) (right - left) / imageWidth;
        matrix.postTranslate(0, 0);

        setImageMatrix(matrix);

        minScale = fitScale;
        scaleAt(fitScale, viewWidth / 2, viewHeight / 2);
        clampTranslation();
        return super.setFrame(left, top, right, bottom);
    }

    @Override
    public void setImageBitmap(Bitmap imageBitmap) {
        super.setImageBitmap(imageBitmap);
        // Also caches the bitmap for the transition code and re-runs setupGestures to fit it.
        bitmap = imageBitmap;
        setupGestures();
    }

    /**
     * Represents a rectangle area. before and after animation, the rectangle are different(scroll position or resize). so that we use the rectangles to calculate the transform.
     */
    private class TransformRect implements Cloneable {
        float left;
        float top;
        float width;
        float height;

        @Override
        public Object clone() throws CloneNotSupportedException {
            // A shallow copy is enough because every field is a primitive. Animation updates then
            // change rect without altering startRect or endRect.
            return super.clone();
        }

        @Override
        public String toString() {
            return new StringBuilder().append("[left:").append(left).append(" top:").append(top).append(" width:").append(width).append(" height:").append(height).append("]").toString();
        }
    }

    /**
     * represents the transform info
     */
    private class Transform {
        float startScale;
        float endScale;

        /**
         * Current animated scale, read by getBmpMatrix.
         */
        float scale;


        TransformRect startRect;
        TransformRect endRect;

        /**
         * Current animated rectangle; onDraw translates and clips the canvas to it.
         */
        TransformRect rect;

        void applyStart() {
            scale = startScale;
            try {
                rect = (TransformRect) startRect.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        void applyEnd() {
            scale = endScale;
            try {
                rect = (TransformRect) endRect.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 为了作动画
     */
    public interface TransformListener {
        /**
         * Receives the mode the finished animation ran in: 1 for entry, 2 for exit.
         */
        void onTransformEnd(int mode);
    }
}
