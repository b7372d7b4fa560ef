/*
 * Keeps one scroll position in pixels, currentItem times the row height plus offset, running from
 * 0 up to the last item's row. Drags move it directly. Flings feed a Scroller that computeScroll
 * reads each frame. Every move goes through moveTo, which clamps the position, picks the nearest
 * item and keeps the remainder in offset. When motion stops between items, settle glides offset
 * back to zero. Listeners hear each change of item, including changes in the middle of a drag.
 */
package com.mirovio.holo.holo.view.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.mirovio.holo.holo.view.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker: shows the adapter's items in rows with the current one in the middle band.
 * Dragging or flinging scrolls it and it settles on a whole item; tapping a row above or below
 * the band selects that row. Each change of the current item is told to the changing listeners.
 */
public class WheelView extends View {

	/**
	 * Length of the settling glide, in milliseconds.
	 */
	private static final int SETTLE_DURATION = 200;

	private ArrayWheelAdapter<?> adapter;
	private int currentItem = 0;
	/**
	 * Only used to measure the height; drawing fills whatever height the view gets.
	 */
	private int visibleItems = 5;
	/** Pixels the rows are moved up from the current item's place, within half a row. */
	private int offset = 0;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final int itemHeight;
	private final Scroller scroller;
	private final GestureDetector gestureDetector;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(0xFFCCCCCC);
		linePaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
		// Rows are 2.2 text heights tall. For example, a 32 px text size gives (int) 70.4 = 70 px
		// rows.
		itemHeight = (int) (textPaint.getTextSize() * 2.2f);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Stops a running fling or settle, so the finger takes over from where the rows
				// are now.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is positive when the finger moves up, which moves the position toward
				// later items. For example, position 140 dragged up by 30 becomes 170.
				moveTo(getPosition() + Math.round(distanceY));
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The velocity is negated because an upward fling has a negative velocityY but
				// must raise the position. The fling is bounded by 0 and the last item's row.
				scroller.fling(0, getPosition(), 0, Math.round(-velocityY), 0, 0, 0, getMaxPosition());
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Counts whole rows from the centre. For example, with a height of 350, 70 px rows
				// and a tap at y = 270, (270 − 175) / 70 = 1.36 rounds to 1, which selects the
				// next item.
				int rows = Math.round((e.getY() - getHeight() / 2f) / itemHeight);
				int item = currentItem + rows;
				if (rows != 0 && adapter != null && item >= 0 && item < adapter.getItemsCount())
					setCurrentItem(item);
				return true;
			}
		});
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	/** The caller sets the current item after this; until then it is kept inside the new items. */
	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		scroller.forceFinished(true);
		offset = 0;
		// With an empty adapter, count − 1 is −1, so the max clamps currentItem to 0.
		currentItem = Math.max(0, Math.min(currentItem, adapter.getItemsCount() - 1));
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** An index outside the items is ignored. */
	public void setCurrentItem(int index) {
		if (adapter == null || index < 0 || index >= adapter.getItemsCount())
			return;
		scroller.forceFinished(true);
		offset = 0;
		changeCurrentItem(index);
		invalidate();
	}

	private void changeCurrentItem(int index) {
		if (index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		// Iterates over a copy, so a listener can add listeners while it is being told without
		// breaking the loop.
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners))
			listener.onChanged(this, old, index);
	}

	private int getPosition() {
		return currentItem * itemHeight + offset;
	}

	private int getMaxPosition() {
		return adapter == null ? 0 : Math.max(0, adapter.getItemsCount() - 1) * itemHeight;
	}

	/** Moves the rows to a position in pixels, the nearest item becoming current. */
	private void moveTo(int position) {
		position = Math.max(0, Math.min(getMaxPosition(), position));
		// Rounds to the nearest item. With 70 px rows, position 100 gives item 1 and offset 30,
		// while position 105 gives item 2 and offset −35. offset therefore stays between −35 and
		// 34.
		int item = (position + itemHeight / 2) / itemHeight;
		offset = position - item * itemHeight;
		changeCurrentItem(item);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			// The view calls this while drawing, so each frame of a fling or settle moves the rows
			// once.
			moveTo(scroller.getCurrY());
			// When a fling ends, settle starts a fresh scroll, which keeps this method running
			// until offset reaches zero.
			if (scroller.isFinished())
				settle();
			else
				postInvalidateOnAnimation();
		}
	}

	/** Glides to the current item's place when the rows stopped between two items. */
	private void settle() {
		if (offset != 0) {
			// Scrolls by −offset, so the position ends at exactly currentItem × itemHeight and
			// moveTo leaves offset at 0.
			scroller.startScroll(0, getPosition(), 0, -offset, SETTLE_DURATION);
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || adapter == null)
			return false;
		// Keeps a scrolling parent from taking over the vertical drag.
		getParent().requestDisallowInterceptTouchEvent(true);
		gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// A fling has already started the scroller by ACTION_UP, so settling is skipped here and
		// left to computeScroll when the fling finishes.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished())
			settle();
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float textWidth = 0;
		for (int i = 0; adapter != null && i < adapter.getItemsCount(); i++) {
			CharSequence text = adapter.getItemText(i);
			if (text != null)
				textWidth = Math.max(textWidth, textPaint.measureText(text, 0, text.length()));
		}
		int width = resolveSize((int) Math.ceil(textWidth) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		// The height is the visible rows plus padding. For example, 5 rows of 70 px give 350.
		int height = resolveSize(itemHeight * visibleItems + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int centerY = getHeight() / 2;
		float bandTop = centerY - itemHeight / 2f;
		canvas.drawLine(0, bandTop, getWidth(), bandTop, linePaint);
		canvas.drawLine(0, bandTop + itemHeight, getWidth(), bandTop + itemHeight, linePaint);
		if (adapter == null)
			return;

		float textWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		// Shifts the baseline so the text sits centred on each row's y.
		float baseline = -(textPaint.ascent() + textPaint.descent()) / 2;
		// Draws enough rows to cover half the height on each side, plus one row for the row
		// scrolling in. Rows whose text is null are skipped.
		int rows = getHeight() / itemHeight / 2 + 1;
		for (int i = currentItem - rows; i <= currentItem + rows; i++) {
			CharSequence text = adapter.getItemText(i);
			if (text == null)
				continue;
			// Every row is moved up by offset. For example, with offset 30, the next item is drawn
			// 40 px below the centre instead of 70.
			float y = centerY + (i - currentItem) * itemHeight - offset;
			textPaint.setColor(i == currentItem ? 0xFF333333 : Color.GRAY);
			CharSequence shown = TextUtils.ellipsize(text, textPaint, textWidth, TextUtils.TruncateAt.END);
			canvas.drawText(shown, 0, shown.length(), getPaddingLeft() + textWidth / 2, y + baseline, textPaint);
		}
	}
}
