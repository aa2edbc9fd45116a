package cn.lanvevia.android.comm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView whose left drawable and text are drawn together in the middle of the view, as on
 * the forward, comment and like buttons of a trend.
 */
public class DrawableCenterTextView extends TextView {

	public DrawableCenterTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Start gravity makes super draw from the left. onDraw then shifts everything by half the
		// free room.
		setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable left = getCompoundDrawables()[0];
		float bodyWidth = getPaint().measureText(getText().toString());
		if (left != null) {
			bodyWidth += left.getIntrinsicWidth() + getCompoundDrawablePadding();
		}
		// Width 300, no padding, text 100 + icon 40 + padding 10 leaves 150 free, so the shift is
		// 75. When free is negative, there is no shift.
		float free = getWidth() - getPaddingLeft() - getPaddingRight() - bodyWidth;
		canvas.save();
		canvas.translate(Math.max(0, free / 2), 0);
		super.onDraw(canvas);
		canvas.restore();
	}
}
