/*
 * A full-screen fragment used as a confirmation dialog, showing the given title and message with
 * commit and cancel buttons. Commit runs the caller's listener and then pops the back stack. Taps
 * on the content panel are swallowed, while taps on the root backdrop, cancel or any other wired
 * view just pop it.
 */
package cn.lanvevia.org.fragment;

import android.view.View;
import android.widget.TextView;

import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.org.R;

public class FloatDialogFragment extends BaseFragment implements View.OnClickListener {

    public static String TAG = FloatDialogFragment.class.getSimpleName();
    private String title;
    private String message;
    private View.OnClickListener listener;
    private TextView reasonTextView;

    /**
     * The values are kept in fields and applied in initView, so they can only be supplied here;
     * the listener may be null.
     */
    public FloatDialogFragment(String title, String message, View.OnClickListener listener) {

        this.title = title;
        this.message = message;
        this.listener = listener;
    }

    @Override protected int getLayoutId() {
        return R.layout.fragment_float_dialog;
    }

    @Override protected boolean showActionBar() {
        return false;
    }

    @Override protected String getActionBarTitle() {
        return null;
    }

    @Override protected boolean showRightButton() {
        return false;
    }

    @Override protected void initView(View rootView) {
        rootView.setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.tv_title)).setText(title);
        ((TextView) rootView.findViewById(R.id.tv_message)).setText(message);
        reasonTextView = (TextView) rootView.findViewById(R.id.tv_order_reason);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        // A listener makes the panel clickable, so taps on it are consumed there. Otherwise they
        // would fall through to the root, whose click closes the dialog.
        rootView.findViewById(R.id.content).setOnClickListener(this);
        rootView.findViewById(R.id.btn_commit).setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        switch (v.getId()) {
            case R.id.btn_commit:
                // When breakViewClick reports true, the commit is dropped entirely: no listener
                // call and no pop.
                if (NetWorkHelper.breakViewClick(v)) return;
                if (listener != null) {
                    listener.onClick(v);
                }
                getFragmentManager().popBackStack();
                break;

            case R.id.content:
                break;

            default:
                getFragmentManager().popBackStack();
                break;
        }
    }

}
