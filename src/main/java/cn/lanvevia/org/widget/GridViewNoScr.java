package cn.lanvevia.org.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that does not scroll: it is as tall as all its rows, for use inside a ScrollView.
 */
public class GridViewNoScr extends GridView {

	public GridViewNoScr(Context context) {
		super(context);
	}

	public GridViewNoScr(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridViewNoScr(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The largest size AT_MOST allows: the grid measures the height of all its rows.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
