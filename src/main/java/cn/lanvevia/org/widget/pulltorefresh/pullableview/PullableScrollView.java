package cn.lanvevia.org.widget.pulltorefresh.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scrolling content of a PullToRefreshLayout: it can be pulled down while scrolled to its
 * top and pulled up while scrolled to its bottom.
 */
public class PullableScrollView extends ScrollView {

	public PullableScrollView(Context context) {
		super(context);
	}

	/**
	 * The three constructors match ScrollView's, so the view can be built in code or inflated from
	 * XML, with or without a style attribute.
	 */
	public PullableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
