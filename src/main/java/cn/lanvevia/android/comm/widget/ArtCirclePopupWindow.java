package cn.lanvevia.android.comm.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.lanvevia.android.comm.R;

/**
 * The publish menu of the art circle: 文字 (layout_words), 视频 (layout_videos) and 取消
 * (layout_cancel), sliding in at the bottom over a dimmed screen. The three buttons go to the
 * given listener; a tap above the menu closes it.
 */
public class ArtCirclePopupWindow extends PopupWindow {

	public ArtCirclePopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		final View menuView = LayoutInflater.from(context).inflate(R.layout.popwindow_artcircle, null);
		menuView.findViewById(R.id.layout_words).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.layout_videos).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.layout_cancel).setOnClickListener(itemsOnClick);

		setContentView(menuView);
		// The popup fills the whole screen, so the dim covers everything and taps above the menu
		// reach the touch listener.
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// Focusable, so the back key dismisses it.
		setFocusable(true);
		setAnimationStyle(R.style.AnimBottom);
		setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.float_dialog_bg)));

		menuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Both values are relative to menuView, so a y above the menu's top lies outside
				// it. Every touch is consumed, so nothing below the popup receives it.
				int top = menuView.findViewById(R.id.pop_layout).getTop();
				if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < top) {
					dismiss();
				}
				return true;
			}
		});
	}
}
