package cn.lanvevia.org.widget.pulltorefresh.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Holds one scrolling view (e.g. a PullableScrollView). Pulled down while the content is at its
 * top it shows a header and, released far enough, asks the listener to refresh; pulled up at the
 * bottom it does the same for loading more. The header (or footer) stays open until
 * refreshFinish is called.
 */
public class PullToRefreshLayout extends FrameLayout {

	/** refreshFinish result: the refresh worked. */
	public static final int SUCCEED = 0;
	/** refreshFinish result: the refresh failed. */
	public static final int FAIL = 1;

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	/**
	 * The states run from INIT, to RELEASE_* while pulled far enough, to REFRESHING or LOADING on
	 * release, to DONE in refreshFinish, and back to INIT through closeRunnable.
	 */
	private static final int INIT = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int RELEASE_TO_LOAD = 3;
	private static final int LOADING = 4;
	private static final int DONE = 5;

	/** How long the result stays on show before the header closes. */
	private static final long RESULT_SHOWN_MS = 800;

	private int state = INIT;
	private OnRefreshListener mListener;
	private boolean canPullDown;
	private boolean canPullUp;

	private final TextView headView;
	private final TextView footView;
	/** Pull distance that triggers a refresh, and the open header's height. */
	private final float refreshDist;
	private final int touchSlop;

	/** Content offset: positive when pulled down, negative when pulled up. */
	private float offset;
	private float downY;
	private float lastY;
	private boolean dragging;
	private boolean pullingDown;

	/**
	 * This runs directly to close at once, or is posted to close after the result has shown.
	 */
	private final Runnable closeRunnable = new Runnable() {
		@Override
		public void run() {
			state = INIT;
			offset = 0;
			apply();
		}
	};

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// For example, density 2 gives 120 px.
		refreshDist = 60 * context.getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headView = newIndicator(context, Gravity.TOP);
		footView = newIndicator(context, Gravity.BOTTOM);
		apply();
	}

	private TextView newIndicator(Context context, int gravity) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		// The indicators are added in the constructor, before any children from XML, and content()
		// skips them.
		addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, (int) refreshDist, gravity));
		return tv;
	}

	/**
	 * @param canPullDown whether pulling down refreshes
	 * @param canPullUp   whether pulling up loads more
	 */
	public void setOnRefreshListener(OnRefreshListener listener, boolean canPullDown, boolean canPullUp) {
		mListener = listener;
		this.canPullDown = canPullDown;
		this.canPullUp = canPullUp;
	}

	/**
	 * Ends the refresh (or load) in progress: the result is shown briefly, then the header or
	 * footer closes. Without one in progress it only makes sure the content is in place.
	 *
	 * @param refreshResult SUCCEED or FAIL
	 */
	public void refreshFinish(int refreshResult) {
		// This stops a close queued by an earlier finish from cutting the new result short.
		removeCallbacks(closeRunnable);
		if (state == REFRESHING || state == LOADING) {
			TextView indicator = state == REFRESHING ? headView : footView;
			if (state == REFRESHING) {
				indicator.setText(refreshResult == SUCCEED ? "刷新成功" : "刷新失败");
			} else {
				indicator.setText(refreshResult == SUCCEED ? "加载成功" : "加载失败");
			}
			state = DONE;
			postDelayed(closeRunnable, RESULT_SHOWN_MS);
		} else if (!dragging) {
			closeRunnable.run();
		}
	}

	/** The scrolling view: the child that is not the header or footer. */
	private View content() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != headView && child != footView) {
				return child;
			}
		}
		return null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfPulled(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		// Returning true takes the gesture from the content, and the rest of it goes to
		// onTouchEvent.
		return dragging;
	}

	/**
	 * A drag starts once the finger has moved past the touch slop towards an allowed pull and
	 * the content cannot scroll further that way.
	 */
	private void startDragIfPulled(MotionEvent ev) {
		View content = content();
		// New drags start only in INIT, so no pull begins while refreshing or while a result is
		// shown. It also means mListener is non-null whenever dragging is true.
		if (dragging || state != INIT || mListener == null || content == null) {
			return;
		}
		float dy = ev.getY() - downY;
		if (Math.abs(dy) > touchSlop) {
			// canScrollVertically(-1) being false means the content is at its top.
			if (dy > 0 && canPullDown && !content.canScrollVertically(-1)) {
				dragging = true;
				pullingDown = true;
			} else if (dy < 0 && canPullUp && !content.canScrollVertically(1)) {
				dragging = true;
				pullingDown = false;
			}
			// The drag starts from here, so the offset does not jump by the slop.
			lastY = ev.getY();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = ev.getY();
			// Claiming the down keeps the moves coming here when no child took the gesture.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				startDragIfPulled(ev);
				return true;
			}
			// Half the finger's travel: the pull feels resistant.
			offset += (ev.getY() - lastY) / 2;
			lastY = ev.getY();
			if (pullingDown) {
				// A pull down never turns into a pull up within one drag.
				offset = Math.max(offset, 0);
				state = offset >= refreshDist ? RELEASE_TO_REFRESH : INIT;
			} else {
				offset = Math.min(offset, 0);
				state = -offset >= refreshDist ? RELEASE_TO_LOAD : INIT;
			}
			apply();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				if (state == RELEASE_TO_REFRESH) {
					state = REFRESHING;
					// The header snaps to exactly its full height and stays open until
					// refreshFinish is called.
					offset = refreshDist;
					apply();
					mListener.onRefresh(this);
				} else if (state == RELEASE_TO_LOAD) {
					state = LOADING;
					offset = -refreshDist;
					apply();
					mListener.onLoadMore(this);
				} else {
					closeRunnable.run();
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/** Moves the content by offset and shows the header/footer text for the state. */
	private void apply() {
		View content = content();
		if (content != null) {
			content.setTranslationY(offset);
		}
		// The header sits one refreshDist above the content's top, so it shows only as the content
		// moves down. The footer works the same way below.
		headView.setTranslationY(offset - refreshDist);
		footView.setTranslationY(offset + refreshDist);
		// DONE has no case, so the result text set in refreshFinish stays until the close.
		switch (state) {
		case INIT:
			headView.setText("下拉刷新");
			footView.setText("上拉加载更多");
			break;
		case RELEASE_TO_REFRESH:
			headView.setText("释放立即刷新");
			break;
		case REFRESHING:
			headView.setText("正在刷新...");
			break;
		case RELEASE_TO_LOAD:
			footView.setText("释放立即加载");
			break;
		case LOADING:
			footView.setText("正在加载...");
			break;
		}
	}
}
