package cn.lanvevia.org.widget.time;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker wheel drawn in code: the items of its adapter stand in a column with the current one
 * in the middle band; dragging turns the wheel and it settles on the item nearest the band.
 */
public class WheelView extends View {

	/** Rows on show; the middle one is the current item. */
	private static final int VISIBLE_ITEMS = 5;

	/** Size of the item text in pixels; may be set before the wheel is laid out. */
	public int TEXT_SIZE;

	/**
	 * Told whenever the current item changes.
	 */
	public interface OnWheelChangedListener {
		void onChanged(WheelView wheel, int oldValue, int newValue);
	}

	private WheelAdapter adapter;
	private boolean cyclic;
	private int currentItem;
	private String label;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();

	/** Distance the items are dragged from their rest position, in pixels. */
	private float scrollingOffset;
	private float lastTouchY;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		// Default of 18 density-independent pixels, e.g. 54 px at density 3. Callers may overwrite
		// it before layout.
		TEXT_SIZE = (int) (18 * density);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(0xFF4A90E2);
		// At least 1 px, so the band lines stay visible when density is below 1.
		linePaint.setStrokeWidth(Math.max(1, density));
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Keeps currentItem inside the new items without telling listeners. An empty adapter
		// leaves it at 0.
		if (adapter != null && currentItem >= adapter.getItemsCount()) {
			currentItem = Math.max(0, adapter.getItemsCount() - 1);
		}
		// The width depends on the adapter's longest item, so the view is measured again.
		requestLayout();
		invalidate();
	}

	/**
	 * @param isCyclic whether the first item follows the last one
	 */
	public void setCyclic(boolean isCyclic) {
		cyclic = isCyclic;
		invalidate();
	}

	/**
	 * Text drawn after the current item, e.g. "年".
	 */
	public void setLabel(String newLabel) {
		label = newLabel;
		// The label adds to the measured width.
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * An index outside the items wraps round on a cyclic wheel and is ignored otherwise.
	 */
	public void setCurrentItem(int index) {
		// A wheel with no items keeps its current item.
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			// Java's % keeps the sign, so -1 % 12 is -1, which is then moved up to 11.
			index %= count;
			if (index < 0) {
				index += count;
			}
		}
		// Listeners hear only real changes, and only after currentItem holds the new value, so
		// getCurrentItem already agrees with newValue.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
		}
		invalidate();
	}

	private int getItemHeight() {
		// Each row is twice the text size, e.g. 108 px rows for 54 px text.
		return TEXT_SIZE * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Applied here because TEXT_SIZE may have changed since the paint was set up.
		itemPaint.setTextSize(TEXT_SIZE);
		int maxLength = adapter != null ? adapter.getMaximumLength() : 0;
		// Width is estimated as the width of "0" times the longest item's length, with at least
		// one character.
		float textWidth = itemPaint.measureText("0") * Math.max(maxLength, 1);
		float labelWidth = label != null ? itemPaint.measureText(label) : 0;
		// Another 1.5 text sizes leave room around the digits and before the label.
		int width = (int) (textWidth + labelWidth + TEXT_SIZE * 1.5f) + getPaddingLeft() + getPaddingRight();
		int height = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	/**
	 * @return the text of the item offset rows from the current one, or null past the ends of
	 * a wheel that is not cyclic
	 */
	private String getTextAt(int offset) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return null;
		}
		int count = adapter.getItemsCount();
		int index = currentItem + offset;
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return null;
			}
			index %= count;
			if (index < 0) {
				index += count;
			}
		}
		return adapter.getItem(index);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		itemPaint.setTextSize(TEXT_SIZE);
		int itemHeight = getItemHeight();
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		Paint.FontMetrics fm = itemPaint.getFontMetrics();
		// Shifting the baseline by half of ascent plus descent centres the text vertically on y.
		float baselineShift = -(fm.ascent + fm.descent) / 2;

		// The band of the current item.
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);

		// One row past each visible edge (3 each way from the middle), so rows sliding in during a
		// drag are drawn.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			String text = getTextAt(i);
			if (text == null) {
				continue;
			}
			float y = centerY + i * itemHeight + scrollingOffset;
			boolean current = i == 0;
			itemPaint.setColor(current ? Color.BLACK : Color.GRAY);
			itemPaint.setFakeBoldText(current);
			canvas.drawText(text, centerX, y + baselineShift, itemPaint);
		}
		if (label != null) {
			itemPaint.setColor(Color.BLACK);
			itemPaint.setFakeBoldText(false);
			itemPaint.setTextAlign(Paint.Align.LEFT);
			// The label sits right of the current item's text, a quarter text size away. The
			// alignment is set back to CENTER afterwards for the next draw.
			float textWidth = itemPaint.measureText(getTextAt(0) != null ? getTextAt(0) : "");
			canvas.drawText(label, centerX + textWidth / 2 + TEXT_SIZE / 4f, centerY + baselineShift, itemPaint);
			itemPaint.setTextAlign(Paint.Align.CENTER);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			// Touches are consumed even with no items, so a parent never gets this gesture.
			return true;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over the drag once it has started.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			scrollBy(event.getY() - lastTouchY);
			lastTouchY = event.getY();
			break;
		// The current item already moved during the drag, so dropping the leftover offset snaps it
		// into the band.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Settle on the item in the band.
			scrollingOffset = 0;
			invalidate();
			break;
		}
		return true;
	}

	/**
	 * Drags the items by dy pixels (down is positive): each whole row passed moves the current
	 * item, and the ends of a wheel that is not cyclic stop it.
	 */
	private void scrollBy(float dy) {
		int itemHeight = getItemHeight();
		scrollingOffset += dy;
		int count = adapter.getItemsCount();
		// Past half a row the next item takes the band. Dragging down brings earlier items.
		while (scrollingOffset > itemHeight / 2f) {
			if (!cyclic && currentItem == 0) {
				// At the first item of a wheel that is not cyclic, the drag stops at half a row
				// past the end.
				scrollingOffset = Math.min(scrollingOffset, itemHeight / 2f);
				break;
			}
			// Moving by a whole row keeps the offset within half a row of rest once the item
			// changes.
			scrollingOffset -= itemHeight;
			// Each step notifies listeners, so one fast move can report several changes.
			setCurrentItem(cyclic ? (currentItem - 1 + count) % count : currentItem - 1);
		}
		while (scrollingOffset < -itemHeight / 2f) {
			if (!cyclic && currentItem == count - 1) {
				scrollingOffset = Math.max(scrollingOffset, -itemHeight / 2f);
				break;
			}
			scrollingOffset += itemHeight;
			setCurrentItem(cyclic ? (currentItem + 1) % count : currentItem + 1);
		}
		invalidate();
	}
}
