package cn.lanvevia.android.comm.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanvevia.android.comm.R;

/**
 * Base of the screens that consist of one layout, optionally under the title bar (layout head:
 * back arrow, title, right button). The view is built once per instance and initView runs once;
 * later onCreateView calls hand back the same view.
 */
public abstract class BaseFragment extends Fragment {
    /** The activity, kept after detach so late callbacks can still show toasts. */
    protected Context mContext;
    /** The root given to initView: the title bar and the layout, or the layout alone. */
    protected View rootView;
    /** The right button of the title bar (action_next). */
    protected TextView btn_action_next;

    protected abstract int getLayoutId();

    protected abstract boolean showActionBar();

    protected abstract String getActionBarTitle();

    protected abstract boolean showRightButton();

    protected abstract void initView(View rootView);

    protected String getRightButtonText() {
        return null;
    }

    protected void onRightButtonClicked() {
    }

    /** The support library of this build has no Fragment.getContext(). */
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            View content = inflater.inflate(getLayoutId(), container, false);
            if (showActionBar()) {
                LinearLayout layout = new LinearLayout(inflater.getContext());
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setBackgroundColor(Color.WHITE);
                layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                View head = inflater.inflate(R.layout.head, layout, false);
                layout.addView(head);
                layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                initActionBar(head);
                rootView = layout;
            } else {
                rootView = content;
            }
            initView(rootView);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    private void initActionBar(View head) {
        head.findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        ((TextView) head.findViewById(R.id.action_title)).setText(getActionBarTitle());
        btn_action_next = (TextView) head.findViewById(R.id.action_next);
        if (showRightButton()) {
            btn_action_next.setVisibility(View.VISIBLE);
            btn_action_next.setText(getRightButtonText());
            btn_action_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRightButtonClicked();
                }
            });
        } else {
            btn_action_next.setVisibility(View.GONE);
        }
    }
}
