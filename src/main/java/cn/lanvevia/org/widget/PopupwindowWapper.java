/*
 * Wraps a PopupWindow that fills the screen with an inflated frame and places caller content
 * inside the frame's content container. Tapping the frame outside the content, or its close icon,
 * dismisses the window. The (context, layout) constructor inflates the layout and hands it to the
 * (context, View) constructor. That constructor first builds the frame through the base
 * constructor and then adds the view.
 */
package cn.lanvevia.org.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.lanvevia.org.R;

public class PopupwindowWapper {
    private PopupWindow mWindow;
    private View mContentView;
    private ViewGroup mContainerView;
    private Context mContext;
    private View view;

    public PopupwindowWapper(Context context) {
        mContext = context;
        // MATCH_PARENT in both directions makes the frame cover the whole area the window is shown
        // in.
        mWindow = new PopupWindow(mContext);
        mWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        mWindow.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.float_dialog_bg)));

        view = View.inflate(mContext, R.layout.popupwindow_float_dialog, null);
        // Clicks that no child view consumes reach the frame root and close the window.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWindow.dismiss();
            }
        });

        mWindow.setContentView(view);
        // Focusable with INPUT_METHOD_NEEDED lets text fields in the content take input and show
        // the soft keyboard.
        mWindow.setFocusable(true);
        mWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        mContainerView = (ViewGroup) view.findViewById(R.id.content);
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWindow.dismiss();
            }
        });
    }

    public PopupwindowWapper(Context context, int layout) {
        this(context, View.inflate(context, layout, null));
    }

    public PopupwindowWapper(Context context, View content) {
        this(context);
        mContentView = content;
        // Same view as mContainerView, which the base constructor has already set.
        ViewGroup vg = (ViewGroup) view.findViewById(R.id.content);
        vg.addView(mContentView);
    }

    public View getContentView() {
        return mContentView;
    }

    /**
     * Replaces every view in the container; update refreshes the window if it is showing.
     */
    public void setContentView(View content) {
        mContentView = content;
        mContainerView.removeAllViews();
        mContainerView.addView(content);
        mWindow.update();
    }

    public boolean isShowing() {
        return mWindow.isShowing();
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        mWindow.showAtLocation(parent, gravity, x, y);
    }

    public void showAsDropDown(View anchor) {
        mWindow.showAsDropDown(anchor);
    }

    public void showAsDropDown(View anchor, int xoff, int yoff) {
        mWindow.showAsDropDown(anchor, xoff, yoff);
    }

    public void dismiss() {
        mWindow.dismiss();
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener d) {
        mWindow.setOnDismissListener(d);
    }

    public ViewGroup getContainerView() {
        return mContainerView;
    }

}
