/*
 * Stand-in for the SwipyRefreshLayout library's
 * com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout: a ViewGroup hosting
 * one child (a list) that fills it. Pulling down while the child is scrolled to its top (direction
 * TOP or BOTH), or up while it is at its bottom (BOTTOM or BOTH), further than PULL_DISTANCE_DP
 * starts refreshing and calls OnRefreshListener.onRefresh with TOP or BOTTOM. While refreshing, a
 * ring in the first scheme colour is drawn at that edge, and further pulls are ignored until
 * setRefreshing(false). The direction is TOP unless set in code or in XML with the attribute
 * "direction" (top = 0, bottom = 1, both = 2, or the names).
 */
package com.orangegangsters.github.swipyrefreshlayout.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipyRefreshLayout extends ViewGroup {
    private static final int PULL_DISTANCE_DP = 64;
    private static final int RING_SIZE_DP = 32;

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    private final int touchSlop;
    private final float density;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();

    private OnRefreshListener listener;
    private SwipyRefreshLayoutDirection direction = SwipyRefreshLayoutDirection.TOP;
    private boolean refreshing;
    /** The edge of the pull being drawn: TOP or BOTTOM. */
    private SwipyRefreshLayoutDirection edge = SwipyRefreshLayoutDirection.TOP;

    private float downY;
    private boolean dragging;
    private SwipyRefreshLayoutDirection dragEdge;

    public SwipyRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        ringPaint.setColor(Color.rgb(0x2B, 0x8C, 0xE0));
        setWillNotDraw(false);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("direction".equals(attrs.getAttributeName(i))) {
                    SwipyRefreshLayoutDirection fromXml = parseDirection(attrs.getAttributeValue(i));
                    if (fromXml != null) {
                        direction = fromXml;
                    }
                }
            }
        }
    }

    private static SwipyRefreshLayoutDirection parseDirection(String value) {
        if (value == null) {
            return null;
        }
        switch (value.trim().toLowerCase()) {
            case "0":
            case "top":
                return SwipyRefreshLayoutDirection.TOP;
            case "1":
            case "bottom":
                return SwipyRefreshLayoutDirection.BOTTOM;
            case "2":
            case "both":
                return SwipyRefreshLayoutDirection.BOTH;
            default:
                return null;
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Shows or hides the refreshing ring; does not call the listener. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        invalidate();
    }

    public void setDirection(SwipyRefreshLayoutDirection direction) {
        this.direction = direction;
        if (direction != SwipyRefreshLayoutDirection.BOTH) {
            edge = direction;
        }
    }

    /** Colour resources of the ring; the stand-in draws in the first. */
    public void setColorScheme(int... colorResIds) {
        if (colorResIds.length > 0) {
            ringPaint.setColor(getResources().getColor(colorResIds[0]));
            invalidate();
        }
    }

    private View getTarget() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private boolean allows(SwipyRefreshLayoutDirection wanted) {
        return direction == wanted || direction == SwipyRefreshLayoutDirection.BOTH;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        View target = getTarget();
        if (target != null) {
            target.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(width - getPaddingLeft() - getPaddingRight(), 0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(height - getPaddingTop() - getPaddingBottom(), 0), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View target = getTarget();
        if (target != null) {
            target.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + target.getMeasuredWidth(), getPaddingTop() + target.getMeasuredHeight());
        }
    }

    /** Starts a pull when the finger has moved past the slop towards an allowed end the child is at. */
    private void checkPullStart(float y) {
        View target = getTarget();
        float dy = y - downY;
        if (dy > touchSlop && allows(SwipyRefreshLayoutDirection.TOP) && !target.canScrollVertically(-1)) {
            dragging = true;
            dragEdge = SwipyRefreshLayoutDirection.TOP;
        } else if (-dy > touchSlop && allows(SwipyRefreshLayoutDirection.BOTTOM) && !target.canScrollVertically(1)) {
            dragging = true;
            dragEdge = SwipyRefreshLayoutDirection.BOTTOM;
        }
    }

    private boolean canPull() {
        return isEnabled() && !refreshing && getTarget() != null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    checkPullStart(ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canPull()) {
            dragging = false;
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when the child did not take the touch (e.g. an empty list).
                downY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    checkPullStart(ev.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    float pulled = dragEdge == SwipyRefreshLayoutDirection.TOP ? ev.getY() - downY : downY - ev.getY();
                    if (pulled >= PULL_DISTANCE_DP * density) {
                        edge = dragEdge;
                        setRefreshing(true);
                        if (listener != null) {
                            listener.onRefresh(dragEdge);
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        // The hosted list asks this while it scrolls; a pull must still be seen at its ends, so
        // the request only goes on to the parent.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (refreshing) {
            float size = RING_SIZE_DP * density;
            float margin = 16 * density;
            float left = (getWidth() - size) / 2f;
            float top = edge == SwipyRefreshLayoutDirection.BOTTOM ? getHeight() - margin - size : margin;
            ringBounds.set(left, top, left + size, top + size);
            canvas.drawArc(ringBounds, -90, 270, false, ringPaint);
        }
    }
}
