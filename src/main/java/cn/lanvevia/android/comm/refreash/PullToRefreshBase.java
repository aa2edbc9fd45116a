package cn.lanvevia.android.comm.refreash;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Wraps a scrolling view (the refreshable view) between a header and a footer that sit just
 * outside the visible area. Dragging down at the top, or up at the bottom, pulls the header or
 * footer in; letting go once it is fully shown starts a refresh and tells the listener, and
 * onRefreshComplete slides it out again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** Which directions may be pulled. */
	public enum Mode {
		DISABLED, PULL_DOWN_TO_REFRESH, PULL_UP_TO_REFRESH, BOTH;

		boolean canPullDown() {
			return this == PULL_DOWN_TO_REFRESH || this == BOTH;
		}

		boolean canPullUp() {
			return this == PULL_UP_TO_REFRESH || this == BOTH;
		}
	}

	public interface OnRefreshListener2<V extends View> {
		/** The header was pulled down and released. */
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		/** The footer was pulled up and released. */
		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * The strip moves half as far as the finger, so a 240 px drag pulls it in 120 px.
	 */
	private static final float FRICTION = 2.0f;
	/**
	 * Milliseconds for every slide in or out.
	 */
	private static final int ANIMATION_DURATION = 200;

	private static final int STATE_RESET = 0;
	private static final int STATE_PULLING = 1;
	private static final int STATE_RELEASE_TO_REFRESH = 2;
	private static final int STATE_REFRESHING = 3;

	private final T refreshableView;
	private final LoadingLayout headerLayout;
	private final LoadingLayout footerLayout;
	private final int loadingHeight;
	private final int touchSlop;

	private Mode mode = Mode.BOTH;
	private OnRefreshListener2<T> refreshListener;
	private int state = STATE_RESET;
	private boolean beingDragged;
	private boolean pullingDown;
	private float downX, downY, dragStartY;
	private ValueAnimator animator;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60 dp in pixels, which is 180 at density 3.0. Pulling this far arms a refresh, and a
		// refresh holds the strip at this offset.
		loadingHeight = (int) (60 * context.getResources().getDisplayMetrics().density);

		headerLayout = new LoadingLayout(context, true);
		footerLayout = new LoadingLayout(context, false);
		refreshableView = createRefreshableView(context, attrs);

		addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, loadingHeight));
		// Height 0 with weight 1 gives the list all the room left between header and footer.
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(footerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, loadingHeight));
		// The negative padding puts the header above and the footer below the visible area.
		setPadding(0, -loadingHeight, 0, -loadingHeight);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its very top, so a drag down pulls the header. */
	protected abstract boolean isReadyForPullDown();

	/** True when the refreshable view shows its very end, so a drag up pulls the footer. */
	protected abstract boolean isReadyForPullUp();

	/**
	 * Called whenever the header or footer moves. top is true for the header; value is how far
	 * it is pulled in, in pixels.
	 */
	protected void onHeaderScroll(boolean refreshing, boolean top, int value) {
	}

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.refreshListener = listener;
	}

	/** Ends a refresh: the header or footer slides out and the list can be pulled again. */
	public void onRefreshComplete() {
		// Does nothing unless refreshing, so a call without a running refresh, or a second call,
		// changes nothing.
		if (state == STATE_REFRESHING) {
			state = STATE_RESET;
			headerLayout.reset();
			footerLayout.reset();
			smoothScrollTo(0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While refreshing, touches go to the list so it can still scroll. A new pull cannot start
		// until onRefreshComplete.
		if (mode == Mode.DISABLED || state == STATE_REFRESHING) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				beingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!beingDragged) {
					checkStartDrag(ev);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				beingDragged = false;
				break;
		}
		// Returning true takes the rest of the gesture from the list and sends it to onTouchEvent.
		return beingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mode == Mode.DISABLED || state == STATE_REFRESHING) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				beingDragged = false;
				// Claims the gesture only when an edge is reached, so the later moves arrive here.
				return isReadyForPullDown() || isReadyForPullUp();
			case MotionEvent.ACTION_MOVE:
				if (!beingDragged) {
					checkStartDrag(ev);
				}
				if (beingDragged) {
					pullTo(ev.getY());
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (beingDragged) {
					beingDragged = false;
					// Without a listener, a full pull just slides back, since startRefreshing
					// calls the listener.
					if (state == STATE_RELEASE_TO_REFRESH && refreshListener != null) {
						startRefreshing();
					} else {
						state = STATE_RESET;
						headerLayout.reset();
						footerLayout.reset();
						smoothScrollTo(0);
					}
					return true;
				}
				break;
		}
		return false;
	}

	private void checkStartDrag(MotionEvent ev) {
		float dy = ev.getY() - downY;
		float dx = ev.getX() - downX;
		// A drag starts only past the touch slop and when more vertical than horizontal, so
		// sideways swipes stay with the list.
		if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(dx)) {
			return;
		}
		if (dy > 0 && mode.canPullDown() && isReadyForPullDown()) {
			pullingDown = true;
		} else if (dy < 0 && mode.canPullUp() && isReadyForPullUp()) {
			pullingDown = false;
		} else {
			return;
		}
		beingDragged = true;
		// Measuring from here, not from downY, keeps the slop distance out of the pull.
		dragStartY = ev.getY();
		// Stops a slide that is still running so it does not fight the finger.
		if (animator != null) {
			animator.cancel();
		}
	}

	private void pullTo(float y) {
		float moved = dragStartY - y;
		// A pull down gives a negative scroll (header) and a pull up a positive one (footer).
		// Clamping at 0 stops a reversed drag from showing the other strip. For example, 100 px
		// down gives -50.
		int value = Math.round((pullingDown ? Math.min(moved, 0) : Math.max(moved, 0)) / FRICTION);
		scrollTo(0, value);
		LoadingLayout layout = pullingDown ? headerLayout : footerLayout;
		// At loadingHeight the strip is fully shown and releasing will refresh. The state checks
		// change the label only once per crossing.
		if (Math.abs(value) >= loadingHeight) {
			if (state != STATE_RELEASE_TO_REFRESH) {
				state = STATE_RELEASE_TO_REFRESH;
				layout.releaseToRefresh();
			}
		} else if (state != STATE_PULLING) {
			state = STATE_PULLING;
			layout.reset();
		}
	}

	private void startRefreshing() {
		state = STATE_REFRESHING;
		if (pullingDown) {
			headerLayout.refreshing();
			// Holds the strip fully shown during the refresh: negative for the header, positive
			// for the footer.
			smoothScrollTo(-loadingHeight);
			refreshListener.onPullDownToRefresh(this);
		} else {
			footerLayout.refreshing();
			smoothScrollTo(loadingHeight);
			refreshListener.onPullUpToRefresh(this);
		}
	}

	private void smoothScrollTo(int y) {
		// Only one slide runs at a time; a new one replaces the old.
		if (animator != null) {
			animator.cancel();
		}
		// Starts from the current scroll, so a slide cut off halfway goes on smoothly.
		animator = ValueAnimator.ofInt(getScrollY(), y);
		animator.setDuration(ANIMATION_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollTo(0, (Integer) animation.getAnimatedValue());
			}
		});
		animator.start();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// t <= 0 counts as the header side, so at rest (t = 0) top is true with value 0.
		onHeaderScroll(state == STATE_REFRESHING, t <= 0, Math.abs(t));
	}
}
